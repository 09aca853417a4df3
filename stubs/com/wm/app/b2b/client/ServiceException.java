/*
 * Stand-in for the IS client API (not served by any registry). See README, "Stand-ins".
 */
package com.wm.app.b2b.client;

public class ServiceException extends Exception {

    private static final long serialVersionUID = 1L;

    public ServiceException(String message) {
        super(message);
    }
}
