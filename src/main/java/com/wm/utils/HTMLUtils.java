/*
 * Builds report HTML as strings and appends it to files. Each writer method adds one piece through
 * FileUtils.addContentToFile, so a page is built by calling dumpHtmlHeader, then appending a table
 * header, rows and getHtmlTableClosureString (or closeHtmlTable), then dumpHtmlFooter, in that
 * order. Nothing checks that order or empties the file first, so running the sequence twice on one
 * file appends a second page after the first.
 */
package com.wm.utils;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Builds the HTML of the CIS reports and the dashboard.
 */
public class HTMLUtils {

    private HTMLUtils() {
    }

    public static void dumpHtmlHeader(File file) throws IOException {
        addToHTMLFile(file, "<html><head><title>CIS Report</title></head><body>");
    }

    public static void dumpHtmlFooter(File file) throws IOException {
        addToHTMLFile(file, "</body></html>");
    }

    public static void closeHtmlTable(File file) throws IOException {
        addToHTMLFile(file, getHtmlTableClosureString());
    }

    /**
     * Appends the text to the file, creating it when missing.
     */
    public static void addToHTMLFile(File file, String text) throws IOException {
        // A newline follows every piece, so each call ends exactly one line of the file.
        FileUtils.addContentToFile(file.getAbsolutePath(), text + "\n");
    }

    public static String getHtmlTableWithHeader(String[] headerNames) {
        StringBuilder table = new StringBuilder("<table border=\"1\">\n<tr bgcolor=\"Gainsboro\">");
        for (int i = 0; i < headerNames.length; i++) {
            table.append("<th>").append(headerNames[i]).append("</th>");
        }
        return table.append("</tr>\n").toString();
    }

    /**
     * Returns one table row; each entry of rowAttributes, which may be null, becomes an attribute
     * of the row.
     */
    public static String convertArrayToHtmlRow(String[] rowData, Hashtable rowAttributes) {
        // Example: rowData {"pkgA"} with attributes {bgcolor=red} gives <tr
        // bgcolor="red"><td>pkgA</td></tr> and a newline. With several attributes, their order
        // follows the Hashtable's enumeration, not the order they were put in.
        StringBuilder row = new StringBuilder("<tr");
        if (null != rowAttributes) {
            Enumeration keys = rowAttributes.keys();
            while (keys.hasMoreElements()) {
                Object key = keys.nextElement();
                row.append(' ').append(key).append("=\"").append(rowAttributes.get(key)).append('"');
            }
        }
        row.append('>');
        for (int i = 0; i < rowData.length; i++) {
            row.append("<td>").append(rowData[i]).append("</td>");
        }
        return row.append("</tr>\n").toString();
    }

    public static String getHtmlTableClosureString() {
        return "</table>\n";
    }
}
