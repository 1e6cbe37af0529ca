/*
 * Static helpers that build, compare and normalize file-system paths as strings. Most entry points
 * go through normalizePathCharacters, which maps both slash kinds to the platform separator and
 * collapses doubled separators. They then go through getCanonicalPath(File), which resolves "."
 * and ".." textually with a stack rather than asking the file system. Relative paths, parents,
 * directory creation and equality build on that canonical form and share its rules, including the
 * ExState thrown when ".." climbs past the root.
 */
package com.sencha.util;

import com.sencha.exceptions.BasicException;
import com.sencha.exceptions.ExNotFound;
import com.sencha.exceptions.ExState;
import com.sencha.logging.SenchaLogManager;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Stack;

import org.slf4j.Logger;

public class PathUtil {

   private static final Logger _logger = SenchaLogManager.getLogger();

   /**
    * Only a missing file whose name has no dot gets ext appended to its absolute path, so ext must
    * carry its own dot; a missing "build" with ".xml" becomes the absolute build.xml.
    */
   public static File applyDefaultExt(File file, String ext){
      if(!file.exists()){
         String name = file.getName();
         if(name.indexOf('.') < 0){
            return new File(file.getAbsolutePath() + ext);
         }
      }
      return file;
   }

   public static String convertPathCharsToUnix(String input){
      if(PlatformUtil.isWindows()){
         return input.replace("\\", "/");
      }
      return input;
   }

   /**
    * With includeChild false the target is the canonical parent of file, otherwise file itself.
    * CREATE_IF_NECESSARY returns what mkdirs returns, which is false when the directory already
    * existed. MUST_BE_PRESENT throws ExNotFound for a missing directory and otherwise falls
    * through to default, returning false.
    */
   public static boolean ensurePathExists(File file, boolean includeChild, FileUtil.PathHandling parentPathHandling){
      File absFile = getCanonicalFile(file);
      File parent = absFile;
      if(!includeChild){
         parent = parent.getParentFile();
      }
      switch(parentPathHandling){
         case CREATE_IF_NECESSARY:
            return parent.mkdirs();
         case MUST_BE_PRESENT:
            if(parent != null && !parent.exists()){
               throw new ExNotFound("Parent directory did not exist : {0}", parent.getPath());
            }

         default:
            // nothing to create
      }
      return false;
   }

   public static boolean ensurePathExists(File file, boolean includeChild){
      return ensurePathExists(file, includeChild, FileUtil.PathHandling.CREATE_IF_NECESSARY);
   }

   public static boolean ensurePathExists(File file){
      return ensurePathExists(file, false);
   }

   public static boolean ensurePathExists(String path, boolean includeChild, FileUtil.PathHandling parentPathHandling){
      return ensurePathExists(new File(path), includeChild, parentPathHandling);
   }

   /**
    * Treats path as a file, so only its parent is checked or created.
    */
   public static boolean ensurePathExists(String path, FileUtil.PathHandling parentPathHandling){
      return ensurePathExists(new File(path), false, parentPathHandling);
   }

   public static boolean ensurePathExists(String path){
      return ensurePathExists(new File(path));
   }

   /**
    * The raw path strings are compared first, and only on a mismatch are both canonicalized, so
    * "a/./b" equals "a/b"; links are not resolved.
    */
   public static boolean isEqual(File f1, File f2){
      if(f1 == f2){
         return true;
      }

      if(f1 == null){
         return f2 == null;
      }
      if(f2 == null){
         return false;
      }

      String s1 = f1.toString();
      String s2 = f2.toString();
      if(s1.equals(s2)){
         return true;
      }

      s1 = getCanonicalPath(f1);
      s2 = getCanonicalPath(f2);

      return s1.equals(s2);
   }

   public static String normalizePath(String path){
      return getCanonicalPath(path);
   }

   /**
    * fromPath is treated as a directory. For segments a/b/c and a/d/e.txt, one leading segment
    * matches, so two ".." entries come before d and e.txt, giving "../../d/e.txt". Every segment
    * gets a trailing separator, which is removed only when toPath is an existing file; identical
    * paths give an empty string.
    */
   public static String getRelativePath(String fromPath, String toPath){
      fromPath = normalizePath(fromPath);
      toPath = normalizePath(toPath);
      boolean toPathIsFile = new File(toPath).isFile();
      String[] basePaths = split(fromPath);
      String[] targetPaths = split(toPath);
      int min = Math.min(basePaths.length, targetPaths.length);
      int matchDepth = 0;
      int upDepth = 0;

      for(int i = 0; i < min; i++){
         if(basePaths[i].equals(targetPaths[i])){
            matchDepth++;
         }
         else{
            break;
         }
      }
      upDepth = basePaths.length - matchDepth;

      StringBuilder sb = new StringBuilder();
      for(int i = 0; i < upDepth; i++){
         sb.append("..").append(File.separator);
      }

      for(int i = matchDepth; i < targetPaths.length; i++){
         sb.append(targetPaths[i]).append(File.separator);
      }
      String relpath = sb.toString();
      if(toPathIsFile && relpath.endsWith(File.separator)){
         relpath = relpath.substring(0, relpath.length() - 1);
      }
      return relpath;
   }

   /**
    * Unlike getCanonicalPath below, this uses File.getCanonicalPath, which asks the file system.
    */
   public static String getCurrentDirectory(){
      try{
         return new File(".").getCanonicalPath();
      }
      catch(IOException e){
         throw new BasicException(e).raise();
      }
   }

   public static String getCanonicalPath(String path){
      if(_logger.isTraceEnabled()){
         _logger.trace("Getting canonical path for : '{}'", path);
      }
      return getCanonicalPath(new File(normalizePathCharacters(path)));
   }

   public static File getCanonicalFile(String path){
      return getCanonicalFile(new File(path));
   }

   public static File getCanonicalFile(File file){
      return new File(getCanonicalPath(file));
   }

   /**
    * Splits the absolute path, skips ".", lets ".." pop the last kept segment and pushes the rest,
    * then joins the stack from bottom to top, so /a/./b/../c keeps a and c. A ".." with nothing
    * left to pop throws ExState.
    */
   public static String getCanonicalPath(File path){

      String absPath = normalizePathCharacters(path.getAbsolutePath());
      String[] parts = StringUtil.split(absPath, File.separator);
      Stack<String> trimmed = new Stack<>();

      for(String part : parts){
         if(".".equals(part)){
            continue;
         }
         else if("..".equals(part)){
            if(trimmed.isEmpty()){
               throw new ExState("Invalid Path : {0}", absPath);
            }
            trimmed.pop();
            continue;
         }
         else{
            trimmed.push(part);
         }
      }

      return StringUtil.join(trimmed, File.separator);
   }

   public static File getAbsoluteFile(String path){
      return new File(getAbsolutePath(path));
   }

   public static String getAbsolutePath(File path){
      return path.getAbsolutePath();
   }

   /**
    * Only a leading "~" is expanded, to the user.home property, before canonicalizing; a relative
    * result resolves against the working directory.
    */
   public static String getAbsolutePath(String path){
      if(path.startsWith("~")){
         path = StringUtil.replaceFirst(path, "\\~", System.getProperty("user.home"));
      }
      return getCanonicalPath(new File(path));
   }

   public static String getAbsolutePath(String directory, String file){
      if(directory.startsWith("~")){
         directory = StringUtil.replaceFirst(directory, "\\~", System.getProperty("user.home"));
      }
      return getCanonicalPath(new File(directory, file));
   }

   public static File getParentFile(String path){
      return getParentFile(new File(path));
   }

   /**
    * Canonicalizing first means "a/b/.." yields the parent of a rather than a/b; a path with no
    * canonical parent gives null.
    */
   public static File getParentFile(File file){
      return getCanonicalFile(file).getParentFile();
   }

   public static String getParentPath(String path){
      return getParentFile(path).getAbsolutePath();
   }

   public static String getParentPath(File file){
      return getParentFile(file).getAbsolutePath();
   }

   /**
    * On Unix "a\b//c" becomes "a/b/c"; a doubled separator at the very start, as in a UNC prefix,
    * is kept by removeDuplicatePathSeparators.
    */
   public static String normalizePathCharacters(String input){
      StringBuilder sb = new StringBuilder();
      for(int x = 0; x < input.length(); x++){
         char ch = input.charAt(x);
         switch(ch){
            case '\\':
            case '/':
               sb.append(File.separator);
               break;
            default:
               sb.append(ch);
         }
      }

      return removeDuplicatePathSeparators(sb.toString());
   }

   /**
    * Normalizing after the join collapses the added separator into one that a segment already ends
    * with, so on Unix "a/" and "b" give "a/b".
    */
   public static String join(String... dirs){
      return normalizePathCharacters(StringUtil.join(dirs, File.separator));
   }

   public static String join(Collection<String> dirs){
      return join(dirs.toArray(new String[dirs.size()]));
   }

   /**
    * Joins with File.pathSeparator, building a list of paths rather than a single path.
    */
   public static String joinPaths(String... paths){
      return normalizePathCharacters(StringUtil.join(paths, File.pathSeparator));
   }

   public static String joinPaths(Collection<String> paths){
      return joinPaths(paths.toArray(new String[paths.size()]));
   }

   public static boolean isAbsolute(String path){
      return new File(path).isAbsolute();
   }

   /**
    * Uses the last dot, so "a.tar.gz" gives "gz". A dotless name or ".profile" gives null, and a
    * trailing dot gives an empty string.
    */
   public static String getExtension(File file) {
      String name = file.getName();
      int dot = name.lastIndexOf('.');
      if (dot > 0) {
         return name.substring(dot+1);
      }
      return null;
   }

   // a separator directly followed by the same separator is collapsed into one,
   // except at the start of the path or right after a ':'
   public static String removeDuplicatePathSeparators(String path){
      StringBuilder sb = new StringBuilder();
      int len = path.length();
      for(int i = 0; i < len; i++){
         char ch = path.charAt(i);
         switch(ch){
            case '\\':
            case '/':
               sb.append(ch);
               if(i < len - 1){
                  char ch2 = path.charAt(i + 1);
                  if(ch2 == ch){
                     if(i > 0 && path.charAt(i - 1) != ':'){
                        ++i;
                     }
                  }
               }
               break;
            default:
               sb.append(ch);
         }
      }

      return sb.toString();
   }

   /**
    * Removes these markers wherever they occur, in this order. "../" goes before "./" so no stray
    * '.' is left behind, and "../../lib/./x" becomes "lib/x".
    */
   public static String removeSpecialDirNames(String subpath){
      return subpath
         .replace("..\\", "")
         .replace("../", "")
         .replace(".\\", "")
         .replace("./", "")
         .replace("~/", "")
         ;
   }

   /**
    * The prefix test is case-sensitive, and any '?' also counts as remote, as in "app.js?v=2".
    */
   public static boolean isRemote(String path){
      String[] prefixes = { "http://", "https://", "ftp://"};
      for( String prefix : prefixes ){
         if( path.startsWith(prefix)){
            return true;
         }
      }
      if(path.contains("?")){
         return true;
      }
      return false;
   }

   /**
    * Normalizes first, then removes at most one trailing separator.
    */
   public static String removeTrailingSeparator(String filename){
      filename = normalizePathCharacters(filename);
      if(filename.endsWith(File.separator)){
         filename = filename.substring(0,filename.length() - File.separator.length());
      }
      return filename;
   }

   public static String[] split(String path){
      return StringUtil.split(path, File.separator);
   }

   public static boolean exists(String... paths){
      return new File(join(paths)).exists();
   }

   public static boolean isFile(String input){
      File f = new File(input);
      return f.exists() && f.isFile();
   }

   public static boolean isDirectory(String input){
      File f = new File(input);
      return f.exists() && f.isDirectory();
   }

   public static String getSplitPath(String name){
      return getSplitPath(name,2);
   }

   public static String getSplitPathFromUuid(String uuid){
      return getSplitPath(uuid.replace("-",""),4);
   }

   /**
    * Each piece that StringUtil.split cuts at this width becomes a directory, and the full name is
    * the last segment; the list that split returns must allow add.
    */
   public static String getSplitPath(String name, int width){
      List<String> parts = StringUtil.split(name, width);
      parts.add(name);
      return PathUtil.join(parts);
   }
}
