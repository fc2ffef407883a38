/*
 * Static string helpers for the package: an empty check that treats null and "" alike, a reader
 * that drains an input stream into one string, and a hex MD5 digest of a string.
 */
package com.valnotro.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.codec.binary.Hex;

/**
 * utility methods for common string operations.
 */
public class StringUtils
{
    private static final String TAG = StringUtils.class.getSimpleName();

    /**
     * checks if a string is empty (null or "")
     *
     * @param str: the String to test
     * @return true if is empty
     */
    public static boolean isEmpty(String str)
    {
        // Only null or a zero-length string counts as empty; whitespace such as " " does not.
        return (str == null || "".equals(str));
    }

   /**
    * Reads the stream as UTF-8 line by line and always closes it; a null stream gives "" and
    * trailing line breaks are dropped.
    */
   public static String convertInputStreamToString(InputStream ins) throws IOException {
      String result = "";
      if (ins != null) {
         StringBuilder sb = new StringBuilder();
         BufferedReader reader;
         try {
            reader = new BufferedReader(new InputStreamReader(ins, "UTF-8"));
            String line = null;
            while ((line = reader.readLine()) != null) {
               // The separator goes only between lines once something has been appended, so
               // "a\nb\n" becomes "a" + separator + "b", and leading blank lines vanish: "\nb"
               // gives "b".
               if (sb.length() != 0) {
                  sb.append(System.getProperty("line.separator"));
               }
               sb.append(line);
            }
         } finally {
            ins.close();
         }
         result = sb.toString();
      }
      return result;
   }
   
   /**
    * Hashes the string's bytes in the platform default charset and returns 32 lowercase hex
    * characters; null or "" input, or a missing MD5 provider, returns null.
    */
   public static String md5Hex(String str){
      MessageDigest md;
      String md5HexStr = null;
      
      if(!StringUtils.isEmpty(str)){
         try {
            md = MessageDigest.getInstance("MD5");
            md.reset();
            md.update(str.getBytes());
            byte[] digest = md.digest();
            md5HexStr = new String ( Hex.encodeHex( digest ) );
         } catch (NoSuchAlgorithmException e) {
            YLog.e(TAG, "md5 encoding not found");
         }         
      }
      
      return md5HexStr;
   }
}
