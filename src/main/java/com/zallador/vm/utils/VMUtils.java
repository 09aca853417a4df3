/*
 * Holds a main that sets connection, credential, template, command and upload settings of the
 * kinds the other classes in this package take as parameters.
 */
package com.zallador.vm.utils;

public class VMUtils {

    /**
     * The method ends after assigning these locals. templateToImport is a local path of the form
     * VMTemplateDeployer turns into a file: URL.
     */
    public static void main(String[] args) throws Exception {
        String vmServer = "10.60.27.226";
        String url = "https://"+vmServer+"/sdk";
        String vmServerUser = "root";
        String vmServerPass = "<password>";
        String guestVMName = "TestVM";

        String guestRootUser = "root";
        String guestRootPass = "<password>";

        String templateToImport = "C:/VMTemplates/WindowsVista/Vista/Vista.ovf";

        String commandToExecute = "/usr/lib/jvm/java-1.6.0-openjdk-1.6.0.0/jre/bin/java -jar /home/automation/swarm-client-1.10-jar-with-dependencies.jar -description JenkinsAutoSlave -executors 1 -fsroot /home/jenkinsSlave -master http://ci-master.example:8080 -mode normal -name JenkinsAutoSlave";

        String srcFilePath="C:/swarm-client-1.10-jar-with-dependencies.jar";
        String destFilePathInGuest = "/home/automation/swarm-client-1.10-jar-with-dependencies.jar";
    }


}
