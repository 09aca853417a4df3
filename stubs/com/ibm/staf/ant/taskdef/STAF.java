/*
 * Stand-in for STAF's Ant task (STAF is not served by any registry). See README, "Stand-ins".
 * <staf location="local" service="VAR" request="..." resultPrefix="STAF"/> submits the request and
 * sets the properties <resultPrefix>.rc and <resultPrefix>.result.
 */
package com.ibm.staf.ant.taskdef;

import com.ibm.staf.STAFException;
import com.ibm.staf.STAFHandle;
import com.ibm.staf.STAFResult;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

public class STAF extends Task {

    private String location = "local";

    private String service;

    private String request;

    private String resultPrefix = "STAF";

    public void setLocation(String location) {
        this.location = location;
    }

    public void setService(String service) {
        this.service = service;
    }

    public void setRequest(String request) {
        this.request = request;
    }

    public void setResultPrefix(String resultPrefix) {
        this.resultPrefix = resultPrefix;
    }

    public void execute() {
        try {
            STAFResult result = new STAFHandle("STAF/Ant").submit2(location, service, request);
            getProject().setNewProperty(resultPrefix + ".rc", Integer.toString(result.rc));
            getProject().setNewProperty(resultPrefix + ".result", null == result.result ? "" : result.result);
        } catch (STAFException e) {
            throw new BuildException("Error registering with STAF, RC: " + e.rc, e);
        }
    }
}
