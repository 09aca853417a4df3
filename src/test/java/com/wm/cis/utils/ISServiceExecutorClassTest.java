/*
 * Runs the main methods of ISServiceExecutorClass and StopIS inside this JVM, with command-line
 * arguments, against a Server started on a free port, and checks what they print or throw. Output
 * is caught by swapping System.out for a buffer around each call.
 */
package com.wm.cis.utils;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.wm.app.b2b.client.ServiceException;
import com.wm.app.b2b.server.Server;
import com.wm.cis.CISTestSupport;
import com.wm.cis.ant.taskdefs.StopIS;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ConnectException;
import java.net.Socket;

import org.junit.Test;

/** StopIS and ISServiceExecutorClass, run as their users run them, against the IS stand-in. */
public class ISServiceExecutorClassTest {

    /**
     * Lets a lambda that throws checked exceptions be passed to output.
     */
    private interface Main {
        void run() throws Exception;
    }

    private static String output(Main main) throws Exception {
        // The old stream is put back in finally, so a main that throws does not leave System.out
        // captured.
        PrintStream console = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            main.run();
        } finally {
            System.setOut(console);
        }
        return out.toString();
    }

    @Test
    public void aServiceIsInvokedWithItsInputsAndAWrongPasswordIsRefused() throws Exception {
        int port = CISTestSupport.freePort();
        Server server = new Server(port, "Administrator", "manage");
        try {
            // Arguments: host:port, user, password, folder, service, and inputs as name:=value
            // pairs joined by ||; 40 plus 2 must print value = 42.
            String printed = output(() -> ISServiceExecutorClass.main(new String[] {"localhost:" + port, "Administrator",
                "manage", "pub.math", "addInts", "num1:=40||num2:=2"}));
            assertTrue(printed, printed.contains("value = 42"));
            try {
                // With the wrong password the call throws, and the message carries the 401 status.
                ISServiceExecutorClass.main(new String[] {"localhost:" + port, "Administrator", "wrong", "pub.math", "addInts", "num1:=1||num2:=2"});
                fail("a wrong password must be refused");
            } catch (ServiceException expected) {
                assertTrue(expected.getMessage().contains("401"));
            }
        } finally {
            server.stop();
        }
    }

    @Test
    public void stopISStopsTheServer() throws Exception {
        int port = CISTestSupport.freePort();
        // Not stopped by the test: StopIS is what must stop it.
        new Server(port, "Administrator", "manage");
        String printed = output(() -> StopIS.main(new String[] {"localhost:" + port}));
        assertTrue(printed, printed.contains("Server is shutting down now"));
        // After a second's wait, a refused connection shows the port is closed.
        CISTestSupport.sleep(1000);
        try {
            new Socket("localhost", port).close();
            fail("the server still answers");
        } catch (ConnectException expected) {
        }
    }
}
