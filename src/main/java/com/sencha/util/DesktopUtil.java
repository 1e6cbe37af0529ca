/*
 * Provides desktop helpers for opening URIs in the system browser, switching the AWT headless
 * property, and showing a file or directory picker chosen by platform. On Windows, class
 * initialization first prepends the directory that Locator.getBaseDir reports for SenchaLogManager
 * to java.library.path, so native libraries there can be loaded. The browse methods rethrow
 * failures as wrapped exceptions, and the tryBrowse variants report failure as false. File
 * selection turns headless mode off, then uses an AWT FileDialog on macOS, selectFileXFD on
 * Windows and a Swing JFileChooser elsewhere.
 */
package com.sencha.util;

import com.sencha.exceptions.BasicException;
import com.sencha.logging.SenchaLogManager;

import java.awt.Desktop;
import java.awt.FileDialog;
import java.awt.Frame;
import java.io.File;
import java.lang.reflect.Field;
import java.net.URI;
import java.net.URL;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

/**
 * @exclude
 */
public class DesktopUtil
   {
   private static final org.slf4j.Logger _logger = SenchaLogManager.getLogger();
   private static final String _headlessProp = "java.awt.headless";

   static
      {
      if (PlatformUtil.isWindows())
         {
         final String libPathProp =  "java.library.path";
         String libPath = System.getProperty(libPathProp);
         String loadPath = PathUtil.normalizePath(Locator.getBaseDir(SenchaLogManager.class));

         // Remove the trailing separator before merging with the existing
         // library path.
         //
         loadPath = PathUtil.removeTrailingSeparator(loadPath);

         // The new directory goes first, so it is searched before the entries already on the path.
         libPath = StringUtil.join(new String[]{loadPath, libPath}, File.pathSeparator);
         System.setProperty(libPathProp, libPath);
         try
            {
            // Reset the cached library paths so the new value is picked up
            Field fieldSysPath = ClassLoader.class.getDeclaredField("sys_paths");
            // sys_paths is a private ClassLoader field, so it must be made accessible first.
            // Clearing it to null makes the next native library load rebuild its search list from
            // the updated property. Any failure, such as the field not existing, is caught below
            // and logged only when debug logging is on.
            fieldSysPath.setAccessible(true);
            fieldSysPath.set(null,null);
            }
         catch (Exception ex)
            {
            // If we get a failure here it's not the end of the world
            if (_logger.isDebugEnabled())
               {
               _logger.error(BasicException.stringify(ex));
               }
            }

         // Unless debug logging is on, the java.util.logging logger under this name is switched
         // off.
         if (!_logger.isDebugEnabled())
            {
            java.util.logging.Logger.getLogger("net.tomahawk").setLevel(java.util.logging.Level.OFF);
            }
         }
      }

   public static void setHeadless(boolean enable)
      {
      // The property is stored as "true" or "false". AWT reads it to decide whether it runs
      // headless, so it has to be set before any dialog is created.
      System.setProperty(_headlessProp, StringUtil.formatString("%s", enable));
      }

   public static void enableHeadless()
      {
      setHeadless(true);
      }

   public static void disableHeadless()
      {
      setHeadless(false);
      }


   public static void browse(URI uri)
      {
      try
         {
         // Desktop.getDesktop throws when the desktop API is unsupported. That failure, and any
         // failure from browse itself, is rethrown through BasicException.raise.
         Desktop.getDesktop().browse(uri);
         }
      catch (Exception ex)
         {
         throw BasicException.raise(ex);
         }
      }

   public static void browse(URL url)
      {
      try
         {
         // toURI throws for URLs that are not valid URIs, and that exception is wrapped like every
         // other failure.
         browse(url.toURI());
         }
      catch (Exception ex)
         {
         throw BasicException.raise(ex);
         }
      }

   public static void browse(String urlString)
      {
      browse(URLUtil.toURL(urlString));
      }

   /**
    * Same work as browse, but failure is reported as false instead of thrown. The cause is logged
    * only when debug logging is on. The URL and String overloads below follow the same pattern.
    */
   public static boolean tryBrowse(URI uri)
      {
      try
         {
         browse(uri);
         return true;
         }
      catch (Exception ex)
         {
         if (_logger.isDebugEnabled())
            {
            _logger.error(BasicException.stringify(ex));
            }
         return false;
         }
      }

   public static boolean tryBrowse(URL url)
      {
      try
         {
         browse(url);
         return true;
         }
      catch (Exception ex)
         {
         if (_logger.isDebugEnabled())
            {
            _logger.error(BasicException.stringify(ex));
            }
         return false;
         }
      }

   public static boolean tryBrowse(String urlString)
      {
      try
         {
         browse(urlString);
         return true;
         }
      catch (Exception ex)
         {
         if (_logger.isDebugEnabled())
            {
            _logger.error(BasicException.stringify(ex));
            }
         return false;
         }
      }

   /**
    * Shows a file selection dialog
    * @return the selected directory, or null if the selection is cancelled.
    */
   public static File selectDirectory()
      {
      // This Apple AWT property makes the macOS FileDialog select folders. It is set back to false
      // afterwards so later dialogs select files again.
      System.setProperty("apple.awt.fileDialogForDirectories", "true");
      File file = selectFile(true);
      System.setProperty("apple.awt.fileDialogForDirectories", "false");
      return file;
      }

   /**
    * Shows a file selection dialog
    * @return the selected file, or null if the selection is cancelled.
    */
   public static File selectFile()
      {
      return selectFile(false);
      }

   /**
    * isDir reaches only selectFileXFD. The macOS branch depends on the property set by
    * selectDirectory, and the JFileChooser branch always accepts both files and directories.
    */
   private static File selectFile(boolean isDir)
      {
      // Headless mode is switched off first because dialogs cannot be shown while headless.
      disableHeadless();
      return (
         PlatformUtil.isMac()?
            selectFileAWT() :
         PlatformUtil.isWindows()? 
            selectFileXFD(isDir) :
            selectFileJFileChooser()
            );
      }

   // No native dialog is available here; always returns null.
   public static File selectFileXFD(boolean isDir)
      {
      return null;
      }

   public static FileDialog createDialog()
      {
      FileDialog dialog = new FileDialog((Frame)null);
      // FileDialog is modal, so setVisible(true) blocks until the user closes it, and the returned
      // dialog already holds the selection.
      dialog.setVisible(true);
      return dialog;
      }

   public static File selectFileAWT()
      {
      FileDialog dialog = createDialog();
      String directory = dialog.getDirectory();
      String file = dialog.getFile();
      // getFile returns null when the dialog was cancelled.
      if (file == null)
         {
         return null;
         }
      return new File(directory, file);
      }

   private static File selectFileJFileChooser()
      {
      // The one-element array lets the anonymous Runnable hand its result back, since captured
      // locals cannot be reassigned.
      final File[] file = { null };
      try
         {
         // invokeAndWait runs the chooser on the Swing event thread and blocks the caller until it
         // finishes. Its checked exceptions are rethrown through raise.
         SwingUtilities.invokeAndWait(new Runnable()
            {
            @Override
            public void run()
               {
               JFileChooser chooser = new JFileChooser();
               chooser.setVisible(true);
               chooser.requestFocus();
               chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
               // Only an approved choice is stored, so cancelling leaves the result null.
               if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION)
                  {
                  file[0] = chooser.getSelectedFile();
                  }
               }
            });
         }
      catch(Exception ex)
         {
         throw BasicException.raise(ex);
         }

      return file[0];
      }
   }
