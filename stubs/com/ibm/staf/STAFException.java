/*
 * Stand-in for STAF's client exception (STAF is not served by any registry). See README, "Stand-ins".
 */
package com.ibm.staf;

public class STAFException extends Exception {

    private static final long serialVersionUID = 1L;

    public int rc;

    public STAFException(int rc, String message) {
        super(message);
        this.rc = rc;
    }
}
