package com.zallador.vm.utils;

import org.apache.commons.lang.time.StopWatch;

public class VMTemplateDeployer {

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

        StopWatch sw = new StopWatch();
        sw.start();
        sw.stop();
        System.out.println("Time taken to deploy the template = "+ sw.toString());


        VMPowerOps.powerOnVM(vmServer, vmServerUser, vmServerPass, guestVMName);
    }

}
