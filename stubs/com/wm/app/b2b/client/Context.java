/*
 * Stand-in for the IS client API (not served by any registry). See README, "Stand-ins".
 * invoke posts the inputs as a form to http://<server>/invoke/<package>/<service> with basic
 * authentication and reads the outputs back as properties text.
 */
package com.wm.app.b2b.client;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Properties;

/**
 * Context.connect here only stores the host and the basic credentials, unlike the IS client, which
 * opens a session there; so wrong credentials or an unreachable host surface only at invoke, as a
 * ServiceException carrying the HTTP status and body, and every output value comes back as a
 * String.
 */
public class Context {

    private String server;

    private String authorization;

    public void connect(String server, String user, String password) throws ServiceException {
        this.server = server;
        this.authorization = "Basic "
                + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
    }

    public IData invoke(String packageName, String serviceName, IData input) throws ServiceException {
        if (null == server) {
            throw new ServiceException("Not connected");
        }
        try {
            StringBuilder form = new StringBuilder();
            IDataCursor cursor = input.getCursor();
            while (cursor.next()) {
                form.append(form.length() > 0 ? "&" : "").append(URLEncoder.encode(cursor.getKey(), "UTF-8"))
                        .append('=').append(URLEncoder.encode(String.valueOf(cursor.getValue()), "UTF-8"));
            }
            HttpURLConnection connection = (HttpURLConnection) new URL("http://" + server + "/invoke/" + packageName
                    + "/" + serviceName).openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Authorization", authorization);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setDoOutput(true);
            OutputStream out = connection.getOutputStream();
            out.write(form.toString().getBytes(StandardCharsets.UTF_8));
            out.close();
            int status = connection.getResponseCode();
            InputStream in = status == 200 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (null != in) {
                in.transferTo(body);
                in.close();
            }
            String text = body.toString("UTF-8");
            if (status != 200) {
                throw new ServiceException(packageName + ":" + serviceName + " failed (HTTP " + status + "): " + text);
            }
            Properties values = new Properties();
            values.load(new StringReader(text));
            IData output = IDataFactory.create();
            IDataCursor outputCursor = output.getCursor();
            for (String key : values.stringPropertyNames()) {
                IDataUtil.put(outputCursor, key, values.getProperty(key));
            }
            return output;
        } catch (java.io.IOException e) {
            throw new ServiceException("Cannot reach " + server + ": " + e);
        }
    }

    public void disconnect() {
        server = null;
    }
}
