/*
 * Deploys an OVF template as a new VM through the vSphere API and powers it on. main fills the
 * static settings from five command-line arguments or built-in defaults, then derives the sdk url.
 * It times deployTemplate and then calls VMPowerOps.powerOnVM, which waits for the guest's Tools.
 * deployTemplate reads the static fields, so main must set them first.
 */
package com.zallador.vm.utils;

import com.vmware.vim25.HttpNfcLeaseDeviceUrl;
import com.vmware.vim25.HttpNfcLeaseState;
import com.vmware.vim25.OvfCreateImportSpecParams;
import com.vmware.vim25.OvfCreateImportSpecResult;
import com.vmware.vim25.OvfFileItem;
import com.vmware.vim25.mo.ComputeResource;
import com.vmware.vim25.mo.Datacenter;
import com.vmware.vim25.mo.Folder;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.HttpNfcLease;
import com.vmware.vim25.mo.InventoryNavigator;
import com.vmware.vim25.mo.ResourcePool;
import com.vmware.vim25.mo.ServiceInstance;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.time.StopWatch;

public class VMTemplateDeployer {

    /**
     * Shared by main and deployTemplate; url is derived from vmServer in main.
     */
    private static String vmServer;
    private static String url;
    private static String vmServerUser;
    private static String vmServerPass;
    private static String guestVMName;

    private static String guestRootUser ;
    private static String guestRootPass;

    private static String templateToImport ;

    private static String commandToExecute ;

    private static String srcFilePath;
    private static String destFilePathInGuest ;


    public static void main(String args[]) throws Exception {
        // Any argument selects the positional form, which reads indices 0 to 4. One to four
        // arguments therefore throw ArrayIndexOutOfBoundsException.
        if(args.length>0)
        {
            vmServer = args[0];

            vmServerUser = args[1];
            vmServerPass = args[2];
            guestVMName = args[3];

            templateToImport = args[4];


        }
        else
        {
            vmServer = "10.60.27.226";
            vmServerUser = "root";
            vmServerPass = "<password>";
            guestVMName = "TestVM";

            templateToImport = "https://10.60.27.226/folder/jdoe/Vista.ovf?dcPath=ha%2ddatacenter&dsName=datastore1";

        }
        url = "https://"+vmServer+"/sdk";

        // StopWatch.toString prints the elapsed time as hours:minutes:seconds.milliseconds.
        StopWatch sw = new StopWatch();
        sw.start();
        deployTemplate();
        sw.stop();
        System.out.println("Time taken to deploy the template = "+ sw.toString());


        // Powering on opens its own session after deployTemplate has logged out of the import
        // session.
        VMPowerOps.powerOnVM(vmServer, vmServerUser, vmServerPass, guestVMName);
    }

    /**
     * Imports the OVF template as the VM guestVMName on the first host, into the datacenter's VM
     * folder, and uploads the files of the template, found beside its descriptor, to the lease.
     */
    private static void deployTemplate() throws Exception {
        // Takes the first datacenter and the first host the inventory search returns. With more
        // than one of either, the one used depends on the search order.
        ServiceInstance si = new ServiceInstance(new URL(url), vmServerUser, vmServerPass, false);
        Folder rootFolder = si.getRootFolder();
        Datacenter datacenter = (Datacenter) new InventoryNavigator(rootFolder).searchManagedEntities("Datacenter")[0];
        HostSystem host = (HostSystem) new InventoryNavigator(rootFolder).searchManagedEntities("HostSystem")[0];
        // The host's parent is cast to ComputeResource to reach the resource pool that importVApp
        // is called on.
        ResourcePool resourcePool = ((ComputeResource) host.getParent()).getResourcePool();

        // A value containing :// is read as a URL; anything else is a local path turned into a
        // file: URL, so item paths below resolve against the same base. For example, C:/T/a.ovf
        // gives file:/C:/T/a.ovf, and item disk1.vmdk resolves to file:/C:/T/disk1.vmdk.
        URL template = templateToImport.contains("://") ? new URL(templateToImport) : new File(templateToImport).toURI().toURL();
        OvfCreateImportSpecParams params = new OvfCreateImportSpecParams();
        params.setEntityName(guestVMName);
        params.setHostSystem(host.getMOR());
        params.setLocale("");
        params.setDeploymentOption("");
        // The descriptor is read as UTF-8 and parsed by the server into an import spec and a list
        // of files to upload. The datacenter's first datastore receives the VM.
        OvfCreateImportSpecResult result = si.getOvfManager().createImportSpec(IOUtils.toString(template, "UTF-8"),
                resourcePool, datacenter.getDatastores()[0], params);
        HttpNfcLease lease = resourcePool.importVApp(result.getImportSpec(), datacenter.getVmFolder(), host);
        // Polls once a second while the lease initializes. Any state other than ready afterwards
        // aborts with the lease's error message.
        while (lease.getState() == HttpNfcLeaseState.initializing) {
            Thread.sleep(1000);
        }
        if (lease.getState() != HttpNfcLeaseState.ready) {
            throw new Exception("Import of " + templateToImport + " failed: " + lease.getError().getLocalizedMessage());
        }
        // A null file list is treated as empty, so the lease is completed without uploads.
        for (OvfFileItem item : null == result.getFileItem() ? new OvfFileItem[0] : result.getFileItem()) {
            for (HttpNfcLeaseDeviceUrl device : lease.getInfo().getDeviceUrl()) {
                // Each file goes to the device URL whose import key matches the item's device id;
                // an item with no match is skipped.
                if (device.getImportKey().equals(item.getDeviceId())) {
                    System.out.println("Uploading " + item.getPath());
                    // The lease URL may use * in place of the host, so * is replaced with
                    // vmServer.
                    HttpURLConnection connection = (HttpURLConnection) new URL(device.getUrl().replace("*", vmServer)).openConnection();
                    // isCreate picks PUT, otherwise POST. Fixed-length mode streams exactly
                    // item.getSize() bytes without buffering the whole file.
                    connection.setRequestMethod(item.isCreate() ? "PUT" : "POST");
                    connection.setDoOutput(true);
                    connection.setFixedLengthStreamingMode(item.getSize());
                    // Resolves the item path against the descriptor's URL, so files must sit
                    // beside the descriptor.
                    InputStream in = new URL(template, item.getPath()).openStream();
                    OutputStream out = connection.getOutputStream();
                    IOUtils.copy(in, out);
                    in.close();
                    out.close();
                    // Any reply other than 200 aborts the deploy before the lease is completed.
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        throw new Exception("Upload of " + item.getPath() + " failed: HTTP " + connection.getResponseCode());
                    }
                }
            }
        }
        // Completing the lease tells the server every file is in; the session is logged out
        // afterwards.
        lease.httpNfcLeaseComplete();
        si.getServerConnection().logout();
    }

}
