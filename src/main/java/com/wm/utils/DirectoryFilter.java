package com.wm.utils;

import com.wm.cis.constants.CISConstants;

import java.io.File;
import java.io.FilenameFilter;
import java.util.regex.Pattern;

/**
 * Accepts the dated run folders, named <yyyy-MM-dd_HH-mm>_<product>, of one product, or of every
 * product when the product name is null.
 */
public class DirectoryFilter implements FilenameFilter {

    private final Pattern pattern;

    public DirectoryFilter(String productName) {
        String product = null == productName ? ".+" : Pattern.quote(productName);
        pattern = Pattern.compile(CISConstants.FOLDER_DATE_FORMAT_REGEX + "_" + product);
    }

    public boolean accept(File dir, String name) {
        return pattern.matcher(name).matches() && new File(dir, name).isDirectory();
    }
}
