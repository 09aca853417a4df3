package com.wm.cis.constants;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts only regular files named "user_*.xml" or "user_*.properties"; folders with such names
 * are rejected.
 */
public class UserPropertiesFileFilter implements FilenameFilter {

 /**
  * This class gets the user properties file that agrees to the filter
  */
 public UserPropertiesFileFilter() {

 }

 /*
  * (non-Javadoc)
  * 
  * @see java.io.FilenameFilter#accept(java.io.File, java.lang.String)
  */
 public boolean accept(File dir, String name) {
  File f = new File(dir.getAbsolutePath() + File.separator + name);

  if (f.isFile()) {
   // it is a file and not a folder
   String fileName = f.getName();

   if (fileName.startsWith("user_")
     && (fileName.endsWith(".xml") || fileName.endsWith(".properties"))) {
    // file name does start with "user_" and ends with ".xml" or
    // "properties"
    return true;
   }
  }

  return false;
 }

 public static void main(String[] args) {
  File f = new File("D:\\TestCIS");
  File[] listFiles = f.listFiles(new UserPropertiesFileFilter());
  for (int i = 0; i < listFiles.length; i++) {
   File foo = listFiles[i];
   System.out.println(foo.getName());
  }
 }
}
