/*
 * Stand-in for the guest file helper of the doublecloud library (not served by any registry).
 * See README, "Stand-ins". Written over vijava's guest operations manager.
 */
package org.doublecloud.vi.vmware.guest;

import com.vmware.vim25.GuestFileAttributes;
import com.vmware.vim25.NamePasswordAuthentication;
import com.vmware.vim25.mo.VirtualMachine;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;

import javax.net.ssl.HttpsURLConnection;

public class GuestFileDirector {

    private final VirtualMachine vm;

    private final NamePasswordAuthentication auth = new NamePasswordAuthentication();

    public GuestFileDirector(VirtualMachine vm, String user, String password) {
        this.vm = vm;
        auth.setUsername(user);
        auth.setPassword(password);
    }

    /**
     * Asks vCenter for an upload URL for guestPath and PUTs the local file there; a "*" host in
     * the URL means the server itself.
     */
    public void uploadFile(String server, String localPath, String guestPath) throws IOException {
        File file = new File(localPath);
        String url = vm.getServerConnection().getServiceInstance().getGuestOperationsManager().getFileManager(vm)
                .initiateFileTransferToGuest(auth, guestPath, new GuestFileAttributes(), file.length(), true);
        HttpsURLConnection connection = (HttpsURLConnection) new URL(url.replace("://*", "://" + server)).openConnection();
        connection.setRequestMethod("PUT");
        connection.setDoOutput(true);
        connection.setFixedLengthStreamingMode(file.length());
        OutputStream out = connection.getOutputStream();
        Files.copy(file.toPath(), out);
        out.close();
        if (connection.getResponseCode() != 200) {
            throw new IOException("Upload of " + localPath + " failed: HTTP " + connection.getResponseCode());
        }
    }
}
