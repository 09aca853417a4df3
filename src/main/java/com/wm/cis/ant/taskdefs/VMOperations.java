/*
 * Command-line tool that uses the vim25 managed-object API to log into a vSphere SDK endpoint,
 * find one virtual machine by name and run one named operation on it: creating, reverting,
 * removing or renaming snapshots, powering on or off, guest shutdown, reset, changing or checking
 * disk mode, or waiting until the guest is ready. Power changes start a server task or guest
 * request and then call polling helpers that re-read the VM state every 30 seconds until a
 * deadline. Two system properties, read once when the class loads, skip the tools wait and set the
 * shutdown deadline. Snapshot lookups walk the snapshot tree depth-first, matching the name as a
 * regular expression and, optionally, the description.
 */
package com.wm.cis.ant.taskdefs;

import com.vmware.vim25.FileFault;
import com.vmware.vim25.InsufficientResourcesFault;
import com.vmware.vim25.InvalidName;
import com.vmware.vim25.InvalidState;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.NotFound;
import com.vmware.vim25.RuntimeFault;
import com.vmware.vim25.SnapshotFault;
import com.vmware.vim25.TaskInProgress;
import com.vmware.vim25.VirtualDevice;
import com.vmware.vim25.VirtualDeviceConfigSpec;
import com.vmware.vim25.VirtualDeviceConfigSpecOperation;
import com.vmware.vim25.VirtualDisk;
import com.vmware.vim25.VirtualDiskFlatVer2BackingInfo;
import com.vmware.vim25.VirtualMachineConfigInfo;
import com.vmware.vim25.VirtualMachineConfigSpec;
import com.vmware.vim25.VirtualMachinePowerState;
import com.vmware.vim25.VirtualMachineSnapshotInfo;
import com.vmware.vim25.VirtualMachineSnapshotTree;
import com.vmware.vim25.VirtualMachineToolsRunningStatus;
import com.vmware.vim25.VmConfigFault;
import com.vmware.vim25.mo.Folder;
import com.vmware.vim25.mo.InventoryNavigator;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.Task;
import com.vmware.vim25.mo.VirtualMachine;
import com.vmware.vim25.mo.VirtualMachineSnapshot;
import com.wm.cis.constants.CISConstants;
import com.wm.cis.exception.CISException;

import java.net.URL;
import java.rmi.RemoteException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VMOperations {

	/**
	 * Only the value "false", in any case, makes waitForGuestToBeReady return at once; an unset
	 * property or any other value means waiting for tools.
	 */
	public static String waitForTools = System.getProperty("wait.for.tools");
	/**
	 * Whole minutes allowed for shutdown or power-off, parsed on each wait; unset means 15, and a
	 * non-numeric value throws NumberFormatException there.
	 */
	public static String shutdownTime = System.getProperty("shutdownTime");

	/**
	 * Walks every virtual disk and reconfigures, one edit task per disk, only those whose mode
	 * differs after trimming and ignoring case. Each task is waited on before the next disk; a
	 * failed task prints nothing and throws nothing. The backing cast assumes flat version-2 disk
	 * files; any other backing type throws ClassCastException.
	 */
	private static void changeDiskMode(VirtualMachine vm, String diskMode)
			throws TaskInProgress, InvalidState, RuntimeFault, RemoteException,
			CISException {
		VirtualMachineConfigInfo vmConfigInfo = vm.getConfig();
		VirtualDisk disk = null;

		VirtualDevice[] devices = vmConfigInfo.getHardware().getDevice();
		for (VirtualDevice element : devices) {
			if (element instanceof VirtualDisk) {
				disk = (VirtualDisk) element;

				VirtualDiskFlatVer2BackingInfo backing = (VirtualDiskFlatVer2BackingInfo) disk
						.getBacking();
				String currentDiskMode = backing.getDiskMode();
				if (!currentDiskMode.trim().equalsIgnoreCase(diskMode.trim())) {
					System.out.println("Current disk mode " + currentDiskMode
							+ ". Changing it to" + diskMode);
					backing.setDiskMode(diskMode);
					disk.setBacking(backing);

					VirtualMachineConfigSpec vmConfigSpec = new VirtualMachineConfigSpec();
					VirtualDeviceConfigSpec vdConfigSpec = new VirtualDeviceConfigSpec();
					vdConfigSpec
							.setOperation(VirtualDeviceConfigSpecOperation.edit);
					vdConfigSpec.setDevice(disk);
					vmConfigSpec
							.setDeviceChange(new VirtualDeviceConfigSpec[] { vdConfigSpec });

					Task reconfigVM_Task = vm.reconfigVM_Task(vmConfigSpec);
					if (reconfigVM_Task.waitForMe() == Task.SUCCESS) {
						System.out.println("Configured Successfully: "
								+ vm.getName());
					}
				}
			}
		}
	}

	
	public static ManagedObjectReference findSnapshotInTree(
			VirtualMachineSnapshotTree[] snapTree, String snapNamePattern, String description) {
		// Pre-order search that returns the first hit. matches() needs the whole name to match, so
		// "base.*" finds "base-1" but not "my-base". The pattern is compiled again for each node,
		// and an invalid pattern throws PatternSyntaxException.
		for (VirtualMachineSnapshotTree node : snapTree) {
			Pattern r = Pattern.compile(snapNamePattern);
			Matcher m = r.matcher(node.getName());
			if(m.matches()){
				// A null description accepts any matching name. Otherwise the description must
				// equal the node's ignoring case, and a name match with the wrong description
				// still goes on to search that node's children.
				if(null == description){
					return node.getSnapshot();
				}else if (null != description && description.equalsIgnoreCase(node.getDescription())){
						return node.getSnapshot();
					}
				
				VirtualMachineSnapshotTree[] childTree = node
						.getChildSnapshotList();
				if (childTree != null) {
					ManagedObjectReference mor = findSnapshotInTree(childTree,snapNamePattern,description);
					if(mor != null){
						return mor;
					}
				}
			}else{
				VirtualMachineSnapshotTree[] childTree = node
						.getChildSnapshotList();
				if (childTree != null) {
					ManagedObjectReference mor = findSnapshotInTree(childTree,snapNamePattern,description);
					if(mor != null){
						return mor;
					}
				}
			}
		}
		return null;
	}

	public static VirtualMachineSnapshot getSnapshotInTree(VirtualMachine vm,
			String snapName, String description) {
		// Returns null when the VM has no snapshots at all, so callers treat "no snapshots" and
		// "no match" the same way.
		if (vm == null || snapName == null || vm.getSnapshot() == null) {
			return null;
		}

		VirtualMachineSnapshotTree[] snapTree = vm.getSnapshot()
				.getRootSnapshotList();
		if (snapTree != null) {
			ManagedObjectReference mor = findSnapshotInTree(snapTree, snapName, description);
			if (mor != null) {
				// Wraps the reference in a snapshot object on the VM's own connection so that
				// snapshot tasks can be started on it.
				return new VirtualMachineSnapshot(vm.getServerConnection(), mor);
			}
		}
		return null;
	}

	public static void listSnapshots(VirtualMachine vm) {
		if (vm == null) {
			return;
		}
		VirtualMachineSnapshotInfo snapInfo = vm.getSnapshot();
		VirtualMachineSnapshotTree[] snapTree = snapInfo
				.getRootSnapshotList();
		printSnapshots(snapTree);
	}

	public static void main(String[] args) throws Exception {
		// Arguments are positional: server, user, password, VM name, operation, then
		// operation-specific values from index 5 on. Too few arguments throw
		// ArrayIndexOutOfBoundsException.
		String vmServerName = args[0];
		String vmServerUser = args[1];
		String vmServerPass = args[2];
		String vmName = args[3];
		String operation = args[4];

		String url = "https://" + vmServerName + "/sdk";
		System.out.println("VMServer: " + vmServerName + " VM: " + vmName
				+ " Operation: " + operation + " VMServerUser: "
				+ vmServerUser + " URL: "
				+ url);

		ServiceInstance si = new ServiceInstance(new URL(url), vmServerUser,
				vmServerPass, false);
		Folder rootFolder = si.getRootFolder();

		VirtualMachine vm = (VirtualMachine) new InventoryNavigator(rootFolder)
				.searchManagedEntity("VirtualMachine", vmName);

		// searchManagedEntity gives null when no VM has that name; the session is closed before
		// the exception.
		if (vm == null) {
			si.getServerConnection().logout();
			throw new Exception("No VM found with the name: " + vmName);
		}

		if (operation.equalsIgnoreCase("take.snapshot")) {
			// Expects name, description, memory flag and quiesce flag in args[5] to args[8].
			takeSnapshot(vm, args[5], args[6],args[7],args[8]);
		} else if (operation.equalsIgnoreCase("revert.snapshot")) {
			String vmDescription = null;
			if(args.length > 6){
				vmDescription = args[6];
			}
			revertToSnapshot(vm, args[5], vmDescription);
		} else if (operation.equalsIgnoreCase("remove.snapshot")) {
			String vmDescription = null;
			if(args.length > 7){
				vmDescription = args[7];
			}
			// Expects the name pattern in args[5] and the remove-children flag in args[6]; the
			// description in args[7] is optional.
			removeSnapshot(vm, args[5], args[6], vmDescription);
		} else if (operation.equalsIgnoreCase("poweroff")) {
			powerOffVM(vm);
		} else if (operation.equalsIgnoreCase("poweron")) {
			powerOnVM(vm);
		} else if (operation.equalsIgnoreCase("shutdown")) {
			shutdownGuest(vm);
		} else if (operation.equalsIgnoreCase("reset")) {
			resetGuest(vm);
		} else if (operation.equalsIgnoreCase("wait.for.vm.to.be.ready")) {
			waitForGuestVMToPowerOn(vm);
			waitForGuestToBeReady(vm);
		} else if (operation.equalsIgnoreCase("change.disk.mode")) {
			// The VM is powered off, with the wait for it to reach poweredOff, before its disk
			// mode is changed.
			powerOffVM(vm);
			changeDiskMode(vm, args[5]);
		} else if (operation.equalsIgnoreCase("restart")) {
			shutdownGuest(vm);
			// powerOnVM also waits for tools, so restart returns only after the guest is back up
			// or a timeout exception is thrown.
			powerOnVM(vm);
		} else if (operation.equalsIgnoreCase("rename.snapshot")) {
			shutdownGuest(vm);
			String vmDescription = null;
			if(args.length > 7){
				vmDescription = args[6];
			}
			// Needs at least eight arguments: when this call is reached, args[6] is always the
			// description and args[7] the new name.
			renameSnapshot(vm, args[5], vmDescription, args[7]);
		} else if (operation.equalsIgnoreCase("verify.disk.mode")) {
			verifyDiskMode(vm, args[5]);
		} else {
			System.out.println("Invalid VM operation: " + operation);
		}

		// Reached only when the operation returns normally; an exception from an operation leaves
		// main before logout.
		si.getServerConnection().logout();
	}

	private static void powerOffVM(VirtualMachine vm) throws TaskInProgress,
			InvalidState, RuntimeFault, RemoteException, CISException {
		// Power states are compared by name, ignoring case, against the enum constant's name.
		if (vm.getRuntime().getPowerState().toString()
				.equalsIgnoreCase(VirtualMachinePowerState.poweredOff.name())) {
			System.out.println("VM Already powered off.");
			return;
		}

		Task task = vm.powerOffVM_Task();
		if (task.waitForMe() == Task.SUCCESS) {
			System.out.println("Powered off: " + vm.getName());
		}
		// The wait returns at once when the task already left the VM poweredOff; otherwise it
		// polls until the deadline.
		waitForGuestVMToPowerOff(vm);
	}

	private static void powerOnVM(VirtualMachine vm) throws VmConfigFault,
			TaskInProgress, FileFault, InvalidState, InsufficientResourcesFault,
			RuntimeFault, RemoteException, CISException {
		if (vm.getRuntime().getPowerState().toString().equalsIgnoreCase(
				VirtualMachinePowerState.poweredOn.name())) {
			System.out.println("VM Already powered on.");
			return;
		}

		// No host is named for the power-on. After the task the VM's power state and then its
		// tools status are both awaited.
		Task task = vm.powerOnVM_Task(null);
		if (task.waitForMe() == Task.SUCCESS) {
			System.out.println("Powered on: " + vm.getName());
		}
		waitForGuestVMToPowerOn(vm);
		waitForGuestToBeReady(vm);
	}

	public static void printSnapshots(VirtualMachineSnapshotTree[] snapTree) {

		// Prints names in pre-order with no indentation, so the parent-child structure is not
		// shown.
		for (int i = 0; snapTree != null && i < snapTree.length; i++) {
			VirtualMachineSnapshotTree node = snapTree[i];
			System.out.println("Snapshot Name : " + node.getName());
			VirtualMachineSnapshotTree[] childTree = node
					.getChildSnapshotList();
			if (childTree != null) {
				printSnapshots(childTree);
			}
		}
	}

	private static void removeSnapshot(VirtualMachine vm,
			String snapshotName, String removeChild, String description) throws TaskInProgress,
			RuntimeFault, RemoteException, CISException {
			// Removes every matching snapshot; fails if none matched at all or a removal fails
			for(int i = 1; i > 0; i++){
				// The tree is looked up again on every pass because each removal changes it. For
				// example, with two snapshots matching "nightly.*", passes 1 and 2 each remove one
				// and pass 3 finds none and stops.
				VirtualMachineSnapshot vmsnap = getSnapshotInTree(vm, snapshotName,
						description);
				if (vmsnap != null) {
					// parseBoolean gives true only for "true" in any case; any other text, or
					// null, keeps the child snapshots.
					Task task = vmsnap.removeSnapshot_Task(Boolean
							.parseBoolean(removeChild));
					if (task.waitForMe() == Task.SUCCESS) {
						System.out.println("Removed snapshot with name = "+ snapshotName + " description = " + description);
					} else {
						throw new CISException("Failed to remove snapshot: " + snapshotName);
					}
				} else {
					// i is 1 only on the first pass, so a missing match fails only when nothing
					// was removed at all.
					if(i == 1){
						String errMsg = "No vm found with specified details. snapshotName = " + snapshotName +" vmDescription = " + description;
						System.err.println(errMsg);
						throw new CISException(errMsg);
					}
					break;
				}				
			}	
	}
	
	private static void renameSnapshot(VirtualMachine vm,
			String snapshotName, String description, String newSnapshotName) throws TaskInProgress,
			RuntimeFault, RemoteException, CISException {
		VirtualMachineSnapshot vmsnap = getSnapshotInTree(vm, snapshotName,
				description);
		if (vmsnap != null) {
			System.out.println("Renaming the snapshot " + snapshotName + " to " + newSnapshotName);
			// The same description used for lookup is also passed as the snapshot's description.
			vmsnap.renameSnapshot(newSnapshotName, description);
		} else {
			String errMsg = "No vm found with specified details. snapshotName = " + snapshotName +" vmDescription = " + description;
			System.err.println(errMsg);
			throw new CISException(errMsg);
		}	
}

	private static void resetGuest(VirtualMachine vm) throws VmConfigFault,
			TaskInProgress, FileFault, InvalidState, InsufficientResourcesFault,
			RuntimeFault, RemoteException, CISException {
		// A powered-off VM is left as it is. The reset task's result is not checked; only the
		// power state is awaited afterwards, not tools.
		if (vm.getRuntime().getPowerState().toString()
				.equalsIgnoreCase(VirtualMachinePowerState.poweredOff.name())) {
			System.out.println("VM Already powered off.");
			return;
		}
		vm.resetVM_Task().waitForMe();
		waitForGuestVMToPowerOn(vm);
	}

	public static void revertToSnapshot(VirtualMachine vm,
			String snapshotName, String description) throws VmConfigFault, SnapshotFault,
			TaskInProgress, InvalidState, InsufficientResourcesFault,
			NotFound, RuntimeFault, RemoteException, CISException {
		VirtualMachineSnapshot vmsnap = getSnapshotInTree(vm, snapshotName, description);
		if (vmsnap != null) {
			// No host is named for the revert. A task failure and a missing snapshot both end in
			// CISException.
			Task task = vmsnap.revertToSnapshot_Task(null);
			if (task.waitForMe() == Task.SUCCESS) {
				System.out.println("Reverted to snapshot: " + snapshotName);
			}else{ 
				throw new CISException("Failed to revert snapshot: " + snapshotName);
			}
		} else {		
			throw new CISException("Invalid snapshot:  " + snapshotName);
		}
	}

	private static void shutdownGuest(VirtualMachine vm) throws VmConfigFault,
			TaskInProgress, FileFault, InvalidState, InsufficientResourcesFault,
			RuntimeFault, RemoteException, CISException {
		if (vm.getRuntime().getPowerState().toString()
				.equalsIgnoreCase(VirtualMachinePowerState.poweredOff.name())) {
			System.out.println("VM Already powered off.");
			return;
		}
		// shutdownGuest asks the guest OS to shut down and returns without a task object, so the
		// polling below is what confirms power-off.
		vm.shutdownGuest();
		waitForGuestVMToPowerOff(vm);
	}

	public static void takeSnapshot(VirtualMachine vm, String snapshotName,
			String snapshotDescription, String snapshotMemory, String quiesceFS)
			throws InvalidName, VmConfigFault, SnapshotFault, TaskInProgress,
			FileFault, InvalidState, RuntimeFault, RemoteException {
		System.out.println("Creating snapshot with following details: ");
		System.out.println("Name: " + snapshotName);
		System.out.println("Description: " + snapshotDescription);
		System.out.println("SnapshotMemory " + Boolean.parseBoolean(snapshotMemory));
		System.out.println("Quiesce FS: " + Boolean.parseBoolean(quiesceFS));
		// Only a successful task prints confirmation; a failed task throws nothing.
		Task task = vm.createSnapshot_Task(snapshotName, snapshotDescription,
				Boolean.parseBoolean(snapshotMemory), Boolean.parseBoolean(quiesceFS));
		if (task.waitForMe() == Task.SUCCESS) {
			System.out.println("Created snapshot: " + snapshotName);
		}
	}

	/**
	 * Only the first virtual disk found is checked: a match returns, and a mismatch throws
	 * RemoteException. Unlike changeDiskMode the modes are not trimmed, and a VM with no disks
	 * passes silently.
	 */
	private static void verifyDiskMode(VirtualMachine vm, String expectedDiskMode)
			throws TaskInProgress, InvalidState, RuntimeFault, RemoteException {
		VirtualMachineConfigInfo vmConfigInfo = vm.getConfig();
		VirtualDisk disk = null;

		VirtualDevice[] devices = vmConfigInfo.getHardware().getDevice();
		for (VirtualDevice element : devices) {
			if (element instanceof VirtualDisk) {
				disk = (VirtualDisk) element;

				VirtualDiskFlatVer2BackingInfo backing = (VirtualDiskFlatVer2BackingInfo) disk
						.getBacking();
				String currentDiskMode = backing.getDiskMode();
				if (currentDiskMode.equalsIgnoreCase(expectedDiskMode)){
					System.out.println("Machine is in expectedDiskMode : " + currentDiskMode );
					return;
				}
				throw new RemoteException("Machine's current disk mode is : " + currentDiskMode + " is not same as expected disk mode : " + expectedDiskMode);
			}
		}

	}

	private static void waitForGuestToBeReady(VirtualMachine vm) throws CISException {
		if (null != waitForTools && waitForTools.equalsIgnoreCase("false")) {
			return;
		}
		long currentTime = System.currentTimeMillis();
		// With polls every 30 seconds, a 15-minute deadline allows about 30 checks before giving
		// up.
		long endTime = currentTime + 15 * CISConstants.MINUTE_TO_MILLISECOND_CONVERSION_FACTOR;
		while (endTime > System.currentTimeMillis()) {
			if (vm.getGuest().getToolsRunningStatus().equalsIgnoreCase(
					VirtualMachineToolsRunningStatus.guestToolsRunning.name())) {
				System.out.println("VMWare Tools Running on Guest OS");
				return;
			} else {
				System.out
						.println("Waiting for the VMWare Tools to Run on guest vm. Current Status "
								+ vm.getGuest().getToolsRunningStatus());
				try {
					// An interrupt during sleep is ignored, and the loop goes on until the
					// deadline.
					Thread.sleep(30000);
				} catch (InterruptedException e) {
				}
			}
		}
		// Checked once more after the loop, because the status may have changed during the last
		// sleep.
		if (!vm.getGuest().getToolsRunningStatus().equalsIgnoreCase(
				VirtualMachineToolsRunningStatus.guestToolsRunning.name())) {
			throw new CISException(
					"VMWare tools not started on Guest VM within 15 minutes");
		}
	}

	private static void waitForGuestVMToPowerOff(VirtualMachine vm) throws CISException {

		long currentTime = System.currentTimeMillis();
		int shutdownInMin = 15;
		if (null != shutdownTime) {
			shutdownInMin = Integer.parseInt(shutdownTime);
		}
		// For example, shutdownTime=5 sets the deadline five minutes ahead; unset keeps the
		// default of 15.
		long endTime = currentTime + shutdownInMin * CISConstants.MINUTE_TO_MILLISECOND_CONVERSION_FACTOR;
		while (endTime > System.currentTimeMillis()) {
			if (vm.getRuntime().getPowerState().toString().equalsIgnoreCase(
					VirtualMachinePowerState.poweredOff.name())) {
				System.out.println("Guest OS Shutdown complete");
				return;
			} else {
				System.out
						.println("Waiting for the guest vm to shutdown/poweroff. Current state:  "
								+ vm.getRuntime().getPowerState().toString());
				try {
					Thread.sleep(30000);
				} catch (InterruptedException e) {
				}
			}
		}

		if (!vm.getRuntime().getPowerState().toString().equalsIgnoreCase(
				VirtualMachinePowerState.poweredOff.name())) {
			// The message says 15 minutes even when shutdownTime set a different limit.
			throw new CISException("Guest VM Did not shutdown within 15 minutes");
		}
	}

	/**
	 * Waits only for the poweredOn state, which can come before the guest OS has booted;
	 * waitForGuestToBeReady covers tools.
	 */
	private static void waitForGuestVMToPowerOn(VirtualMachine vm) throws CISException {

		long currentTime = System.currentTimeMillis();
		long endTime = currentTime + 15 * CISConstants.MINUTE_TO_MILLISECOND_CONVERSION_FACTOR;

		while (endTime > System.currentTimeMillis()) {
			if (vm.getRuntime().getPowerState().toString().equalsIgnoreCase(
					VirtualMachinePowerState.poweredOn.name())) {
				System.out.println("Guest OS Powered On");
				return;
			} else {
				System.out
						.println("Waiting for the guest vm to poweron. Current state:  "
								+ vm.getRuntime().getPowerState().toString());
				try {
					Thread.sleep(30000);
				} catch (InterruptedException e) {
				}
			}
		}

		// Last check after the loop catches a power-on that happened during the final 30-second
		// sleep.
		if (!vm.getRuntime().getPowerState().toString().equalsIgnoreCase(
				VirtualMachinePowerState.poweredOn.name())) {
			throw new CISException("Guest VM Did not start within 15 minutes");
		}
	}
}
