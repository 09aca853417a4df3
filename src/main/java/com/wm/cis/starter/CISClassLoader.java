package com.wm.cis.starter;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * The system class loader that startCIS.sh names: Jetty's JSP engine takes the class path for
 * compiling the pages from a URLClassLoader, which the JVM's own loader no longer is.
 */
public class CISClassLoader extends URLClassLoader {

    public CISClassLoader(ClassLoader parent) throws MalformedURLException {
        super(classPath(), parent);
    }

    private static URL[] classPath() throws MalformedURLException {
        String[] entries = System.getProperty("java.class.path").split(File.pathSeparator);
        URL[] urls = new URL[entries.length];
        for (int i = 0; i < entries.length; i++) {
            urls[i] = new File(entries[i]).toURI().toURL();
        }
        return urls;
    }
}
