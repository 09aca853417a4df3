/*
 * Powers on a named VM and then waits until VMware Tools reports running in its guest. powerOnVM
 * uses one server session to find and start the VM, then logs out. waitForGuestToBeReady then
 * opens a second session and polls the guest status once a minute for up to 15 minutes.
 */
package com.zallador.vm.utils;

import com.vmware.vim25.VirtualMachinePowerState;
import com.vmware.vim25.mo.Folder;
import com.vmware.vim25.mo.InventoryNavigator;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.VirtualMachine;

import java.net.URL;

public class VMPowerOps {
    /**
     * The power-on task runs only when the VM is not already poweredOn, and waitForMe blocks until
     * that task ends. The readiness wait runs in either case, after the first session is logged
     * out.
     */
    public static void powerOnVM(String vmServerName,String vmServerUser,String vmServerPass,String guestVMName) throws Exception
    {
        ServiceInstance si = new ServiceInstance(new URL("https://"+vmServerName+"/sdk"),vmServerUser
                ,vmServerPass, false);
        try {
            VirtualMachine vm = (VirtualMachine)
                    new InventoryNavigator(si.getRootFolder()).searchManagedEntity(
                            "VirtualMachine", guestVMName);
            if (vm == null)
            {
                throw new Exception("No VM found with the name: " + guestVMName);
            }
            if (vm.getRuntime().getPowerState() != VirtualMachinePowerState.poweredOn)
            {
                vm.powerOnVM_Task(null).waitForMe();
            }
        } finally {
            si.getServerConnection().logout();
        }
        waitForGuestToBeReady(vmServerName, vmServerUser, vmServerPass, guestVMName);
    }

    public static void powerOffVM(String vmServerName,String vmServerUser,String vmServerPass,String guestVMName) throws Exception
    {

    }

    /**
     * Checks the status, then sleeps a minute; the check after the loop decides success or
     * failure. Starting at t=0 with a deadline of 900000 ms, checks run at 0 s, 60 s, and so on up
     * to 840 s. The loop exits at about 900 s, and the final check runs then.
     */
    private static  void waitForGuestToBeReady(String vmServer,String vmServerUser,String vmServerPass,String guestVMName) throws Exception
      {
          String url = "https://"+vmServer+"/sdk";
          ServiceInstance si = new ServiceInstance(new URL(url),vmServerUser
                  ,vmServerPass, false);
          try {
              Folder rootFolder = si.getRootFolder();
              VirtualMachine vm = (VirtualMachine)
                      new InventoryNavigator(rootFolder).searchManagedEntity(
                              "VirtualMachine", guestVMName);

                    long currentTime = System.currentTimeMillis();
                  // 1000 * 60 * 15 = 900000 ms; the int product fits and widens to long in the
                  // addition.
                  long endTime = currentTime + (1000 * 60 * 15);//Wait for 15 minutes

                  while (endTime>System.currentTimeMillis()) {
                      if (vm.getGuest().getToolsRunningStatus().equalsIgnoreCase("guestToolsRunning"))
                      {
                          System.out.println("VMWare Tools Running on Guest OS");
                          return;
                      }
                      System.out.println("Waiting for the VMWare Tools to Run on guest vm. Current Status " + vm.getGuest().getToolsRunningStatus());
                      try {
                          // An interrupt only ends this sleep early; the loop keeps polling until
                          // the deadline.
                          Thread.sleep(1000*60);
                      } catch (InterruptedException e) {
                      }
                  }
              if(!vm.getGuest().getToolsRunningStatus().equalsIgnoreCase("guestToolsRunning"))
              {
                  throw new Exception("VMWare tools not started on Guest VM within 15 minutes");
              }
          } finally {
              si.getServerConnection().logout();
          }
      }


}
