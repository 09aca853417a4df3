/*
 * Builds a govmomi vCenter simulator if needed, starts it on a free local port and makes HTTPS
 * trust the certificate it prints. It then drives VMOperations, VMTemplateDeployer and
 * GuestOSHandler against the simulator, calling them with the arguments their command-line users
 * pass. Jobs go through run, which puts the shared address and credentials in front of the
 * operation. Results are read back through check, which opens its own session each time and logs
 * it out. The process, address, guest folder and captured output are set once in startVCenter and
 * shared by every test, so trust must be in place before any test connects.
 */
package com.wm.cis.ant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.vmware.vim25.VirtualDevice;
import com.vmware.vim25.VirtualDisk;
import com.vmware.vim25.VirtualDiskFlatVer2BackingInfo;
import com.vmware.vim25.VirtualMachineSnapshotTree;
import com.vmware.vim25.mo.InventoryNavigator;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.VirtualMachine;
import com.wm.cis.CISTestSupport;
import com.wm.cis.ant.taskdefs.VMOperations;
import com.wm.cis.exception.CISException;
import com.zallador.vm.utils.GuestOSHandler;
import com.zallador.vm.utils.VMTemplateDeployer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The VM jobs, run as their users run them, against the vCenter stand-in of stubs/vcsim (built
 * here with Debian's golang-go and golang-github-vmware-govmomi-dev, which .ci/run installs).
 */
public class VMOperationsTest {

    /**
     * The simulator process; destroyed in stopVCenter, and still null if the build assumption
     * skipped the class before it was started.
     */
    private static Process vcenter;

    /**
     * The simulator's "host:port". It is the first argument of every job and is used to build the
     * /sdk URL in check.
     */
    private static String address;

    /**
     * Temporary folder given to the simulator as its last argument; guest file operations land
     * under guests/<vm name>/…, which the guest test reads directly.
     */
    private static File guests;

    /** What the stand-in logged after it started. */
    private static final StringBuffer log = new StringBuffer();

    @BeforeClass
    public static void startVCenter() throws Exception {
        // Made absolute because go build runs with stubs/vcsim as its working directory, where a
        // relative -o path would otherwise resolve.
        File binary = new File("target/vcsim").getAbsoluteFile();
        // A binary left from an earlier build is reused, so the compiler is needed only the first
        // time.
        if (!binary.exists()) {
            // A failed assumption marks every test of the class as skipped rather than failed when
            // the govmomi simulator sources are not installed.
            Assume.assumeTrue("needs Debian's golang-go and golang-github-vmware-govmomi-dev",
                    new File("/usr/share/gocode/src/github.com/vmware/govmomi/simulator").isDirectory());
            ProcessBuilder go = new ProcessBuilder("go", "build", "-o", binary.getPath(), ".").directory(new File("stubs/vcsim"));
            // With modules off, go build resolves imports from GOPATH, here the packaged sources
            // under /usr/share/gocode, instead of fetching modules.
            go.environment().put("GO111MODULE", "off");
            go.environment().put("GOPATH", "/usr/share/gocode");
            // The build cache is kept under target so it is writable and is removed with the other
            // build output.
            go.environment().put("GOCACHE", new File("target/go-cache").getAbsolutePath());
            // inheritIO shows compiler messages in the test output, and a non-zero exit code fails
            // the class setup.
            assertEquals("go build of the vCenter stand-in", 0, go.inheritIO().start().waitFor());
        }
        guests = Files.createTempDirectory("cis-guests").toFile();
        address = "127.0.0.1:" + CISTestSupport.freePort();
        // Arguments are address, user, password and guest folder; stderr is merged so the one
        // reader below sees all of the simulator's output.
        vcenter = new ProcessBuilder(binary.getPath(), address, "cis", "secret", guests.getPath()).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(vcenter.getInputStream(), StandardCharsets.UTF_8));
        // The first line must announce that the simulator is listening; its last space-separated
        // word is taken as the certificate file, so a line ending in " /run/x/cert.pem" trusts
        // /run/x/cert.pem.
        String started = out.readLine();
        assertTrue(started, started.contains("listening"));
        trust(new File(started.substring(started.lastIndexOf(' ') + 1)));
        // Drains the rest of the output into log so the process never blocks on a full pipe, and
        // so the deploy test can search the lines it reports.
        Thread reader = new Thread(() -> {
            try {
                for (String line = out.readLine(); null != line; line = out.readLine()) {
                    log.append(line).append('\n');
                }
            } catch (java.io.IOException ended) {
            }
        });
        // Daemon, so the JVM can exit while this thread is still blocked in readLine.
        reader.setDaemon(true);
        reader.start();
    }

    /** Makes HTTPS connections trust the stand-in's certificate. */
    private static void trust(File certificate) throws Exception {
        // An empty in-memory store that will hold only the simulator's certificate.
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        FileInputStream in = new FileInputStream(certificate);
        store.setCertificateEntry("vcsim", CertificateFactory.getInstance("X.509").generateCertificate(in));
        in.close();
        // Initialised with that store alone, the trust managers accept only chains ending in the
        // simulator's certificate, not the JVM's default authorities.
        TrustManagerFactory standIn = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        standIn.init(store);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, standIn.getTrustManagers(), null);
        // This replaces the JVM-wide default, so it applies to every HttpsURLConnection opened
        // afterwards, including those the jobs open; the certificate test swaps it out and
        // restores it.
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
    }

    @AfterClass
    public static void stopVCenter() {
        // Null when the class was skipped or failed before the process started.
        if (null != vcenter) {
            vcenter.destroy();
        }
    }

    /**
     * Builds address, user, password and VM name followed by the operation and its parameters; for
     * example, run("X", "poweroff") passes five arguments with "poweroff" last.
     */
    private static void run(String vm, String... operation) throws Exception {
        String[] args = new String[4 + operation.length];
        System.arraycopy(new String[] {address, "cis", "secret", vm}, 0, args, 0, 4);
        System.arraycopy(operation, 0, args, 4, operation.length);
        VMOperations.main(args);
    }

    /**
     * Needed instead of a standard functional interface so that checks can throw checked
     * exceptions.
     */
    private interface Check {
        void on(VirtualMachine vm) throws Exception;
    }

    /**
     * Opens a fresh session for each check and logs out in finally, so a failing assertion does
     * not leave a session open on the simulator.
     */
    private static void check(String name, Check check) throws Exception {
        ServiceInstance si = new ServiceInstance(new URL("https://" + address + "/sdk"), "cis", "secret", false);
        try {
            check.on((VirtualMachine) new InventoryNavigator(si.getRootFolder()).searchManagedEntity("VirtualMachine", name));
        } finally {
            si.getServerConnection().logout();
        }
    }

    /**
     * Lists only root-level snapshots as "name/description"; children are not descended into, and
     * a VM without a snapshot tree gives an empty list.
     */
    private static List<String> snapshots(VirtualMachine vm) {
        List<String> names = new ArrayList<String>();
        if (null != vm.getSnapshot()) {
            for (VirtualMachineSnapshotTree tree : vm.getSnapshot().getRootSnapshotList()) {
                names.add(tree.getName() + "/" + tree.getDescription());
            }
        }
        return names;
    }

    private static String power(String name) throws Exception {
        // A one-element array lets the lambda hand back its result; the text is "<power state>
        // <tools running status>".
        final String[] state = new String[1];
        check(name, vm -> state[0] = vm.getRuntime().getPowerState() + " " + vm.getGuest().getToolsRunningStatus());
        return state[0];
    }

    @Test
    public void snapshotsAreTakenRevertedRenamedAndRemoved() throws Exception {
        run("DC0_H0_VM0", "take.snapshot", "clean", "before tests", "false", "false");
        check("DC0_H0_VM0", vm -> assertEquals("[clean/before tests]", snapshots(vm).toString()));
        run("DC0_H0_VM0", "revert.snapshot", "clean");
        run("DC0_H0_VM0", "rename.snapshot", "clean", "before tests", "base");
        check("DC0_H0_VM0", vm -> assertEquals("[base/before tests]", snapshots(vm).toString()));
        // After the rename the old name no longer resolves, and the job reports this as a
        // CISException mentioning "Invalid snapshot".
        try {
            run("DC0_H0_VM0", "revert.snapshot", "clean");
            fail("reverted to a snapshot that is no more");
        } catch (CISException expected) {
            assertTrue(expected.getMessage().contains("Invalid snapshot"));
        }
        run("DC0_H0_VM0", "remove.snapshot", "base", "false");
        check("DC0_H0_VM0", vm -> assertTrue(snapshots(vm).isEmpty()));
        // Builds a chain clean → child, reverts to clean and removes only clean. The expected list
        // shows its child moving up to the root level, next to the snapshot taken afterwards.
        run("DC0_H0_VM0", "take.snapshot", "clean", "root", "false", "false");
        run("DC0_H0_VM0", "take.snapshot", "child", "of clean", "false", "false");
        run("DC0_H0_VM0", "revert.snapshot", "clean");
        run("DC0_H0_VM0", "remove.snapshot", "clean", "false");
        run("DC0_H0_VM0", "take.snapshot", "next", "after removing the current root", "false", "false");
        check("DC0_H0_VM0", vm -> assertEquals("[child/of clean, next/after removing the current root]", snapshots(vm).toString()));
    }

    @Test
    public void aVCenterWhoseCertificateIsNotTrustedIsRefused() throws Exception {
        // Kept so that finally can restore the factory that trusts the simulator.
        SSLSocketFactory trusting = HttpsURLConnection.getDefaultSSLSocketFactory();
        // The JVM's default context does not hold the simulator's certificate, so the job's
        // handshake fails; the job surfaces this as a RemoteException naming
        // SSLHandshakeException.
        HttpsURLConnection.setDefaultSSLSocketFactory(SSLContext.getDefault().getSocketFactory());
        try {
            run("DC0_H0_VM0", "verify.disk.mode", "persistent");
            fail("trusted a certificate that no trust store holds");
        } catch (java.rmi.RemoteException expected) {
            assertTrue(expected.toString(), expected.toString().contains("SSLHandshakeException"));
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(trusting);
        }
    }

    @Test
    public void powerOperationsChangeThePowerStateAndTheTools() throws Exception {
        run("DC0_H0_VM1", "poweroff");
        assertEquals("poweredOff guestToolsNotRunning", power("DC0_H0_VM1"));
        run("DC0_H0_VM1", "poweron");
        assertEquals("poweredOn guestToolsRunning", power("DC0_H0_VM1"));
        run("DC0_H0_VM1", "shutdown");
        // Only the power state is asserted after a shutdown, not the tools status.
        assertTrue(power("DC0_H0_VM1").startsWith("poweredOff"));
        run("DC0_H0_VM1", "restart");
        run("DC0_H0_VM1", "reset");
        // Waiting after restart and reset lets the final check see the VM powered on with tools
        // running.
        run("DC0_H0_VM1", "wait.for.vm.to.be.ready");
        assertEquals("poweredOn guestToolsRunning", power("DC0_H0_VM1"));
        try {
            // Any exception is accepted for an unknown VM, as long as its message names the
            // missing VM.
            run("NoSuchVM", "poweron");
            fail("found a VM that does not exist");
        } catch (Exception expected) {
            assertTrue(expected.getMessage().contains("No VM found with the name: NoSuchVM"));
        }
    }

    @Test
    public void aTemplateIsDeployedWithItsDiskAndPoweredOn() throws Exception {
        // Arguments are address, user, password, the name of the new VM and the OVF file to
        // deploy.
        VMTemplateDeployer.main(new String[] {address, "cis", "secret", "Deployed", new File("src/test/resources/vm/template.ovf").getPath()});
        assertEquals("poweredOn guestToolsRunning", power("Deployed"));
        // The simulator reports the disk upload in its own output after the deploy returns, so the
        // captured log is polled up to 20 times at 100 ms (about two seconds).
        for (int i = 0; i < 20 && !log.toString().contains("/Deployed/disk-0.vmdk: transferred 13 bytes"); i++) {
            CISTestSupport.sleep(100);
        }
        assertTrue(log.toString(), log.toString().contains("/Deployed/disk-0.vmdk: transferred 13 bytes"));
    }

    @Test
    public void theDiskModeIsChangedAndVerified() throws Exception {
        run("DC0_C0_RP0_VM0", "change.disk.mode", "independent_nonpersistent");
        check("DC0_C0_RP0_VM0", vm -> {
            // Every virtual disk of the VM must carry the new mode; the cast expects flat
            // version-2 backings.
            for (VirtualDevice device : vm.getConfig().getHardware().getDevice()) {
                if (device instanceof VirtualDisk) {
                    assertEquals("independent_nonpersistent", ((VirtualDiskFlatVer2BackingInfo) device.getBacking()).getDiskMode());
                }
            }
        });
        run("DC0_C0_RP0_VM0", "verify.disk.mode", "independent_nonpersistent");
        // Verifying a mode the disks do not have fails with a RemoteException whose message
        // reports the mismatch.
        try {
            run("DC0_C0_RP0_VM0", "verify.disk.mode", "persistent");
            fail("verified a disk mode that the VM does not have");
        } catch (java.rmi.RemoteException expected) {
            assertTrue(expected.getMessage().contains("not same as expected disk mode"));
        }
    }

    @Test
    public void theGuestRunsAProgramAndTakesAndDeletesAFile() throws Exception {
        String vm = "DC0_C0_RP0_VM1";
        // The file to upload lives on the host, inside the simulator's guest folder.
        File upload = new File(guests, "upload.txt");
        FileUtils.writeStringToFile(upload, "uploaded", StandardCharsets.UTF_8);
        // The simulator runs guest programs inside guests/<vm>, so ran.txt is expected there.
        GuestOSHandler.executeProgramOnGuest(address, "cis", "secret", vm, "root", "pw", "/bin/sh -c 'echo ran > ran.txt'");
        GuestOSHandler.uploadFileToGuest(address, "cis", "secret", vm, "root", "pw", upload.getPath(), "/tmp/copy.txt");
        // The guest path /tmp/copy.txt maps to guests/<vm>/tmp/copy.txt on the host.
        File copy = new File(guests, vm + "/tmp/copy.txt");
        assertEquals("uploaded", FileUtils.readFileToString(copy, StandardCharsets.UTF_8));
        GuestOSHandler.deleteFileOnGuest(address, "cis", "secret", vm, "root", "pw", "/tmp/copy.txt");
        assertFalse(copy.exists());
        File ran = new File(guests, vm + "/ran.txt");
        // The guest program may finish after the call returns, so its output file is polled for up
        // to two seconds.
        for (int i = 0; i < 20 && !ran.exists(); i++) {
            CISTestSupport.sleep(100);
        }
        assertEquals("ran\n", FileUtils.readFileToString(ran, StandardCharsets.UTF_8));
    }
}
