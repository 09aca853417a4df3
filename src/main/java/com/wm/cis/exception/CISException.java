/*
 * Checked exception whose only constructor takes a message string, passed to Exception.
 */
package com.wm.cis.exception;

public class CISException extends java.lang.Exception
{
   public CISException(String msg) 
   {
      super(msg);
   }
}
