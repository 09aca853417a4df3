/*
 * Stand-in for the guest process helper of the doublecloud library (not served by any registry).
 * See README, "Stand-ins". Written over vijava's guest operations manager.
 */
package org.doublecloud.vi.vmware.guest;

import com.vmware.vim25.GuestProgramSpec;
import com.vmware.vim25.NamePasswordAuthentication;
import com.vmware.vim25.mo.GuestOperationsManager;
import com.vmware.vim25.mo.VirtualMachine;

import java.rmi.RemoteException;

public class GuestProcessDirector {

    private final VirtualMachine vm;

    private final NamePasswordAuthentication auth = new NamePasswordAuthentication();

    public GuestProcessDirector(VirtualMachine vm, String user, String password) {
        this.vm = vm;
        auth.setUsername(user);
        auth.setPassword(password);
    }

    /**
     * Starts the command line in the guest: its first word is the program, the rest its
     * arguments. Returns the pid of the started program.
     */
    public long run(String command) throws RemoteException {
        String[] parts = command.trim().split("\\s+", 2);
        GuestProgramSpec spec = new GuestProgramSpec();
        spec.setProgramPath(parts[0]);
        spec.setArguments(parts.length > 1 ? parts[1] : "");
        GuestOperationsManager manager = vm.getServerConnection().getServiceInstance().getGuestOperationsManager();
        return manager.getProcessManager(vm).startProgramInGuest(auth, spec);
    }
}
