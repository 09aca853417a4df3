/*
 * Stand-in for STAF's client handle (STAF is not served by any registry). See README, "Stand-ins".
 * It sends every request to the STAF daemon stand-in (com.ibm.staf.STAFProc) on this machine.
 */
package com.ibm.staf;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.Socket;

public class STAFHandle {

    /** The number that the daemon gave this handle. */
    private String handle;

    /**
     * Registers the handle with the daemon. Throws STAFException with RC 21 when no daemon runs.
     */
    public STAFHandle(String handleName) throws STAFException {
        STAFResult result = send("local", "HANDLE", "REGISTER " + handleName);
        if (result.rc != STAFResult.Ok) {
            throw new STAFException(result.rc, "Error registering with STAF: " + result.result);
        }
        handle = result.result;
    }

    /** Unregisters the handle from the daemon. */
    public void unRegister() throws STAFException {
        STAFResult result = send("local", "HANDLE", "UNREGISTER " + handle);
        if (result.rc != STAFResult.Ok) {
            throw new STAFException(result.rc, "Error unregistering with STAF: " + result.result);
        }
    }

    /**
     * The daemon's port: system property staf.port, else environment variable STAF_PORT, else
     * 6500.
     */
    public static int getPort() {
        String port = System.getProperty("staf.port", System.getenv("STAF_PORT"));
        return null == port ? 6500 : Integer.parseInt(port.trim());
    }

    public STAFResult submit2(String machine, String service, String request) {
        return send(machine, service, request);
    }

    private static STAFResult send(String machine, String service, String request) {
        try {
            Socket socket = new Socket(InetAddress.getLoopbackAddress(), getPort());
            try {
                ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
                out.writeObject(new String[] {machine, service, request});
                out.flush();
                Object[] answer = (Object[]) new ObjectInputStream(socket.getInputStream()).readObject();
                return new STAFResult((Integer) answer[0], (String) answer[1], answer[2]);
            } finally {
                socket.close();
            }
        } catch (Exception e) {
            return new STAFResult(STAFResult.STAFNotRunning, "STAF is not running: " + e, null);
        }
    }
}
