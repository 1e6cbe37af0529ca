/*
 * Answers platform questions with lowercase substring tests on the os.name and os.arch system
 * properties, and parses the Java version string into a Version.
 */
package com.sencha.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PlatformUtil {

   public static boolean isWindows(){
      String os = getOsName().toLowerCase();
      return os.contains("win");
   }

   /**
    * Anything that is not Windows counts as Unix, Mac included.
    */
   public static boolean isUnix(){
      return !isWindows();
   }

   public static boolean isMac(){
      String os = getOsName().toLowerCase();
      return os.contains("mac");
   }
   
   public static boolean isSolaris(){
      String os = getOsName().toLowerCase();
      return os.contains("sunos");
   }

   public static boolean isLinux(){
      String os = getOsName().toLowerCase();
      return os.contains("linux");
   }

   public static boolean is64bit(){
      String os = getArch().toLowerCase();
      return os.contains("64");
   }

   public static String getPlatform(){
      return getOsName() + " " + getArch();
   }

   public static Version getJavaVersion(){
      String ver = System.getProperty("java.version");
      return getJavaVersion(ver);
   }

   public static Version getJavaVersion(String ver){
      ver = getVersionFromString(StringUtil.replace(ver, "_", "."));
      return new Version(ver);
   }

   public static String getVersionFromString(String input){
      // Takes the first run of one to four dot-separated groups of up to five digits each; input
      // with no digits comes back unchanged.
      Pattern pat = RegexUtil.getInstance().get("((\\d{1,5}\\.?){1,4})");
      Matcher match = pat.matcher(input);
      if(match.find()){
         return match.group();
      }
      return input;
   }

   /**
    * The checks run in this order; any other system, Solaris included, is reported as lin64 or
    * lin32 depending on whether the arch contains "64".
    */
   public static String getPlatformName(){
      if(isWindows()){
         return "win";
      }
      if(isMac()){
         return "mac";
      }
      if(is64bit()){
         return "lin64";
      }
      return "lin32";
   }

   public static String getOsName(){
      return System.getProperty("os.name");
   }

   public static String getArch(){
      return System.getProperty("os.arch");
   }
}
