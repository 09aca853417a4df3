/*
 * Runs a program on the guest OS of a named VM, uploads a file to it or deletes a file from it
 * through the vSphere web-services API. Each public operation opens its own ServiceInstance to the
 * server's /sdk endpoint and looks up the VM by name from the root folder. It then checks that
 * VMware Tools reports guestToolsRunning before any guest call. It logs out on the not-found and
 * tools-not-running exits, and in a finally block around the guest call. main runs
 * executeProgramOnGuest with fixed settings.
 */
package com.zallador.vm.utils;

import com.vmware.vim25.NamePasswordAuthentication;
import com.vmware.vim25.mo.Folder;
import com.vmware.vim25.mo.GuestFileManager;
import com.vmware.vim25.mo.InventoryNavigator;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.VirtualMachine;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;

import org.doublecloud.vi.vmware.guest.GuestFileDirector;
import org.doublecloud.vi.vmware.guest.GuestProcessDirector;

public class GuestOSHandler {

    /**
     * Starts a Java program on the guest using hardcoded server, guest name, credentials and
     * command line.
     */
    public static void main(String args[]) throws Exception {

        String vmServer = "10.60.27.226";
        String vmServerUser = "root";
        String vmServerPass = "<password>";
        String guestVMName = "NewRHEL";

        String guestRootUser = "root";
        String guestRootPass = "<password>";

        String commandToExecute = "/usr/lib/jvm/java-1.6.0-openjdk-1.6.0.0/jre/bin/java -jar /home/automation/swarm-client-1.10-jar-with-dependencies.jar -description JenkinsAutoSlave -executors 1 -fsroot /home/jenkinsSlave -master http://ci-master.example:8080 -mode normal -name JenkinsAutoSlave";
        executeProgramOnGuest(vmServer, vmServerUser, vmServerPass,
                guestVMName, guestRootUser, guestRootPass, commandToExecute);

    }

    /**
     * Starts commandToExecute in the guest under the guest account and prints the process id it
     * gets back. A missing VM raises RemoteException. A guest whose Tools are not running only
     * prints a message and returns normally, without running anything.
     */
    public static void executeProgramOnGuest(String vmServer, String vmServerUser, String vmServerPass, String guestVMName, String guestRootUser, String guestRootPass, String commandToExecute) throws RemoteException, MalformedURLException {
        ServiceInstance si = new ServiceInstance(new URL("https://" + vmServer + "/sdk"),
                vmServerUser, vmServerPass, false);
        Folder rootFolder = si.getRootFolder();
        // searchManagedEntity returns null when no VM has this name; that case is handled just
        // below.
        VirtualMachine vm = (VirtualMachine) new InventoryNavigator(
                rootFolder).searchManagedEntity("VirtualMachine", guestVMName);
        if (vm == null) {
            // Logs out before throwing because the try/finally further down does not cover this
            // exit.
            si.getServerConnection().logout();
            throw new RemoteException("No VM found with the name: " + guestVMName);
        }
        System.out.println("guest tool status:" + vm.getGuest().toolsRunningStatus);
        // The constant is on the left, so a null tools status counts as not running instead of
        // throwing.
        if (!("guestToolsRunning").equals(vm.getGuest().toolsRunningStatus)) {
            System.out.println("The VMware Tools is not running in the Guest OS on VM: " + vm.getName());
            System.out.println("Exiting...");
            si.getServerConnection().logout();
            return;
        }

        try {
            // Guest calls authenticate with the guest OS account, which is separate from the
            // server login used for si.
            GuestProcessDirector progDir = new GuestProcessDirector(vm, guestRootUser, guestRootPass);
            long pid = progDir.run(commandToExecute);

            System.out.println("pid: " + pid);
        } finally {
            si.getServerConnection().logout();
        }

    }

    /**
     * Copies a local file to filePathOnGuest through GuestFileDirector, using the same lookup,
     * Tools check and logout steps as executeProgramOnGuest. vmServer is passed to uploadFile
     * along with both paths.
     */
    public static void uploadFileToGuest(String vmServer, String vmServerUser, String vmServerPass, String guestVMName, String guestRootUser, String guestRootPass, String srcFilePath, String filePathOnGuest) throws IOException {
        String url = "https://" + vmServer + "/sdk";

        ServiceInstance si = new ServiceInstance(new URL(url),
                vmServerUser, vmServerPass, false);
        Folder rootFolder = si.getRootFolder();
        VirtualMachine vm = (VirtualMachine) new InventoryNavigator(
                rootFolder).searchManagedEntity("VirtualMachine", guestVMName);
        if (vm == null) {
            si.getServerConnection().logout();
            throw new RemoteException("No VM found with the name: " + guestVMName);
        }
        System.out.println("guest tool status:" + vm.getGuest().toolsRunningStatus);
        if (!("guestToolsRunning").equals(vm.getGuest().toolsRunningStatus)) {
            System.out.println("The VMware Tools is not running in the Guest OS on VM: " + vm.getName());
            System.out.println("Exiting...");
            si.getServerConnection().logout();
            return;
        }

        try {
            GuestFileDirector fd = new GuestFileDirector(vm, guestRootUser, guestRootPass);
            fd.uploadFile(vmServer, srcFilePath, filePathOnGuest);
        } finally {
            si.getServerConnection().logout();
        }


    }

    /**
     * Deletes filePathOnGuest by calling the guest operations file manager directly, rather than
     * through a director class.
     */
    public static void deleteFileOnGuest(String vmServer, String vmServerUser, String vmServerPass, String guestVMName, String guestRootUser, String guestRootPass, String filePathOnGuest) throws IOException {
        String url = "https://" + vmServer + "/sdk";

        ServiceInstance si = new ServiceInstance(new URL(url),
                vmServerUser, vmServerPass, false);
        Folder rootFolder = si.getRootFolder();
        VirtualMachine vm = (VirtualMachine) new InventoryNavigator(
                rootFolder).searchManagedEntity("VirtualMachine", guestVMName);
        if (vm == null) {
            si.getServerConnection().logout();
            throw new RemoteException("No VM found with the name: " + guestVMName);
        }
        System.out.println("guest tool status:" + vm.getGuest().toolsRunningStatus);
        if (!("guestToolsRunning").equals(vm.getGuest().toolsRunningStatus)) {
            System.out.println("The VMware Tools is not running in the Guest OS on VM: " + vm.getName());
            System.out.println("Exiting...");
            si.getServerConnection().logout();
            return;
        }

        try {
            GuestFileManager fileManager = si.getGuestOperationsManager().getFileManager(vm);
            // The authentication object carries only the guest user name and password and is
            // handed to the delete call.
            NamePasswordAuthentication auth = new NamePasswordAuthentication();

            auth.setUsername(guestRootUser);
            auth.setPassword(guestRootPass);

            fileManager.deleteFileInGuest(auth, filePathOnGuest);
        } finally {
            si.getServerConnection().logout();
        }
    }
}
