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
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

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
        connection.setSSLSocketFactory(trustAll());
        connection.setHostnameVerifier((host, session) -> true);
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

    // vijava itself is told to ignore the certificate, so the upload ignores it too
    private static javax.net.ssl.SSLSocketFactory trustAll() throws IOException {
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[] {new X509TrustManager() {
                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                }

                public void checkServerTrusted(X509Certificate[] chain, String authType) {
                }

                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            } }, null);
            return context.getSocketFactory();
        } catch (Exception e) {
            throw new IOException(e);
        }
    }
}
