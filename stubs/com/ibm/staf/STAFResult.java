/*
 * Stand-in for STAF's client result (STAF is not served by any registry). See README, "Stand-ins".
 */
package com.ibm.staf;

public class STAFResult {

    /** Return codes that the CIS code and the daemon stand-in use. */
    public static final int Ok = 0;
    public static final int InvalidRequestString = 7;
    public static final int DoesNotExist = 13;
    public static final int STAFNotRunning = 21;
    public static final int FileNotFound = 48;

    public int rc;

    public String result;

    /** Structured result: a Map or a List of Maps, or null. */
    public Object resultObj;

    public STAFResult(int rc, String result, Object resultObj) {
        this.rc = rc;
        this.result = result;
        this.resultObj = resultObj;
    }
}
