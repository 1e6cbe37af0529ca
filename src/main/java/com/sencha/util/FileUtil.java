/*
 * Static helpers that read, write, append, copy, compare, search and delete files and directory
 * trees, and that handle temp files and path checks. Reads go through readFileData, which loads a
 * whole file into one byte array. readFile then decodes that array with the given charset, or
 * through CharsetDetector when the charset is null, and strips one leading BOM character. String
 * and byte-array writes and appends all end in writeFileData, which calls
 * PathUtil.ensurePathExists with the PathHandling mode before writing through a FileChannel. I/O
 * failures are rethrown wrapped in BasicException, ExFile or ExNotFound.
 */
package com.sencha.util;

import com.sencha.exceptions.BasicException;
import com.sencha.exceptions.ExFile;
import com.sencha.exceptions.ExNotFound;
import com.sencha.logging.SenchaLogManager;
import com.sencha.util.filters.Filter;
import com.sencha.util.filters.RegexFilter;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Scanner;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.input.BOMInputStream;
import org.slf4j.Logger;

/**
 * Helpers for reading, writing, copying and deleting files.
 *
 * This also provides knowledge of temporary directories/files in a cross-os
 * context. Care must still be taken by callers to delete files after they are
 * done.
 */
public final class FileUtil {
	/**
	 * Used only for the trace message in getAllFiles, and only when trace logging is enabled.
	 */
	private static final Logger _logger = SenchaLogManager.getLogger();
	/**
	 * A null read charset makes readFile hand the bytes to CharsetDetector.decodeBytes instead of
	 * decoding with a fixed charset.
	 */
	private static final Charset _defaultReadEncoding = null;
	/**
	 * Default for the writeFile and appendFile overloads that take no charset; passing null
	 * explicitly instead makes String.getBytes() use the platform default.
	 */
	private static final Charset _defaultWriteEncoding = CharsetDetector.DefaultCharset;

	/**
		 * Return Days old this file is
		 * If less than 1 day old, then 0 will be returned.<br/>
		 * 
		 * @param file
		 *            the file instance. It must exists (file.exists()==true)
		 * @return int
		 */
		public static int getAgeDays(File file) {
			// Whole days since last modification, truncated: 36 hours is 129,600,000 ms, and
			// dividing by 86,400,000 gives 1.
			final long now = new Date().getTime();
			final long mod = file.lastModified();
			final long age = now - mod;
			return (int) (age / (86400 * 1000));
		}

		/**
		 * Get a File using the given template pattern, based on an
		 * incrementing index lookup starting at 1.
		 * The file returned is guaranteed to not already exist..
		 * The file is intentionally created (to lock the filename)
		 *
		 * @param namePattern
		 *            such as:
		 *            {0}-{1}{2}: log-7.txt where
		 *            {0} is the original base filename.
		 *            {1} is the sequence index
		 *            {2} is the original extension
		 *
		 * @return the File
		 */
		public static File getUniqueFile(
		File           file,
		final String   namePattern
		) {
		    // Made absolute so getParentFile() has a directory even for a bare name such as
		    // "log.txt".
		    file = file.getAbsoluteFile();
		    final File dir = file.getParentFile();

		    final String name = file.getName();
		    final int lastDot = name.lastIndexOf('.');
		    // The test is lastDot > 0 rather than >= 0, so a leading-dot name such as ".profile"
		    // is treated as a base name with no extension.
		    final boolean hasExt = (lastDot > 0);
		    final String ext = (hasExt ? name.substring(lastDot) : "");
		    final String baseName = (hasExt ? name.substring(0, lastDot) : name);

		    // The middle slot holds the sequence number and is overwritten on every pass of the
		    // loop below.
		    final Object[] parts = { baseName, 0, ext };

		    // With "log.txt" and the default pattern this tries log-1.txt, log-2.txt and so on.
		    // createNewFile creates the file only if it is absent, so a true result both picks the
		    // name and reserves it on disk. The loop ends only on success or on an IOException.
		    for (int index = 0 ; true ; ) {
		        parts[1] = ++index;
		        final String candidate = MessageFormat.format(namePattern, parts);
		        final File uniqueFile = new File(dir, candidate);
		        try {
		            if (uniqueFile.createNewFile()) return uniqueFile;
		        } catch (IOException ex) {
		            throw new ExFile(ex, "Failed to createNewFile: {0}", uniqueFile);
		        }
		    }
		}

		public static File getUniqueFile(File file) {
		    return getUniqueFile(file, "{0}-{1}{2}");
		}

		/**
		 * @param file
		 *            the file whose extension is wanted.
		 * @return The String found after the last occurrence of the period ., or null if there is none
		 */
		public static String getExt(final File file) {
		    String name = file.getName();
		    int dot = name.lastIndexOf('.');
		    // "archive.tar.gz" gives "gz", ".bashrc" gives null, and "name." gives the empty
		    // string.
		    return (dot > 0 ? name.substring(dot + 1) : null);
		}

		/**
		 * @param file1
		 * @param file2
		 * @return true if file1 and file2 exist and are identical files.
		 */
		public static boolean match(File file1, File file2) {
		    // Missing files and files of different lengths return false without opening either
		    // stream.
		    if (file1.exists() && file2.exists() && (file1.length() == file2.length())) {
		        InputStream stream1 = null;
		        try {
		            stream1 = new BufferedInputStream(new FileInputStream(file1));
		            InputStream stream2 = null;
		            try {
		                stream2 = new BufferedInputStream(new FileInputStream(file2));
		                int byte1;
		                // Compares byte by byte. Stopping at the first difference means an early
		                // mismatch returns without reading the rest.
		                while ((byte1 = stream1.read()) >= 0) {
		                    if (byte1 != stream2.read())
		                        return false;
		                }
		                // Catches file2 having more bytes than file1, for example if it grew after
		                // the length check.
		                if (stream2.read() >= 0)
		                    return false;
		                return true;
		            } catch (FileNotFoundException ex) {
		                throw new ExNotFound(ex, "Cannot read file \"{0}\"", file2).raise();
		            } finally {
		                stream2 = StreamUtil.close(stream2);
		            }
		        } catch (FileNotFoundException ex) {
		            throw new ExNotFound(ex, "Cannot read file \"{0}\"", file1).raise();
		        } catch (IOException ex) {
		            throw new ExFile(ex, "Cannot read file \"{0}\"", file1).raise();
		        } finally {
		            stream1 = StreamUtil.close(stream1);
		        }
		    } else {
		        return false;
		    }
		}
		
		/**
		 * Used by rewrite(File, OutputStreamRewriter): file is the original content moved aside to
		 * a temp name, and out writes the new content to the real path.
		 */
		public interface OutputStreamRewriter {
		    void rewrite(File file, OutputStream out);
		}
		
		/**
		 * Receives the moved-aside original, or null when the target did not exist beforehand, and
		 * must write the new content to the real path itself.
		 */
		public interface FileRewriter {
				void rewrite(File file);
		}
		
		/**
		 * Passed to PathUtil.ensurePathExists. In copyTree, MUST_BE_PRESENT uses mkdir, which
		 * needs the parent to exist, while CREATE_IF_NECESSARY uses mkdirs.
		 */
		public enum PathHandling  {
			MUST_BE_PRESENT, CREATE_IF_NECESSARY
		}

		public static String readFile(final File f, final Charset charset) {
		    // The whole file is decoded in memory; there is no streaming.
		    String text;
            if (charset == null) {
                text = CharsetDetector.decodeBytes(readFileData(f));
            } else {
                text = new String(readFileData(f), charset);
            }
            // leading unicode BOM
            if (!text.isEmpty()) {
                final char c = text.charAt(0);
                if (c == 0xFEFF || c == 0xFFFE) {
                    text = text.substring(1);
                }
            }
            return text;
		}
		
	   public static String readFile(final File f) {
            return readFile(f, _defaultReadEncoding);
        }
		
		public static String readFile(final String path, final Charset charset) {
			return readFile(new File(path), charset);
		}
		
		public static String readFile(final String path) {
	        return readFile(new File(path), _defaultReadEncoding);
		}
		
		public static byte[] readFileData(File file) {
			try {
				// The buffer is sized from the file length at the time of the call, and its whole
				// backing array is returned.
				int size =  (int) file.length();
				FileInputStream stream  = new FileInputStream(file);
				FileChannel channel = stream.getChannel();
				
				try {
					ByteBuffer buff = ByteBuffer.allocate(size);
					channel.read(buff);
					return buff.array();
				} finally {
					// Closed in finally, so the channel and stream are released even if the read
					// throws.
					channel.close();
					stream.close();
				}
				
			} catch (FileNotFoundException e) {
				// A missing file and an unreadable one get different messages, both with the
				// absolute path.
				throw new BasicException(e, "Cannot find file : {0}", file.getAbsolutePath()).raise();
			} catch (IOException e) {
				throw new BasicException(e, "Cannot read file : {0}", file.getAbsolutePath()).raise();
			}
		}
	
		public static byte[] readFileData(String path) {
			return readFileData(new File(path));
		}
		
		public static String[] readFileLines(final File file) {
		    try {
		        // StreamUtil.readLinesAndClose both splits the lines and closes the stream it is
		        // given.
		        return StreamUtil.readLinesAndClose(new FileInputStream(file));
		    } catch (FileNotFoundException ex) {
		        throw new ExNotFound(ex, "Cannot read file \"{0}\"", file.toString()).raise();
		    }
		}

		public static String[] readFileLines(final String fileName) {
		    return readFileLines(new File(fileName));
		}

		
		public static void appendFile(String name, String content) {
			appendFile(new File(name), content);
		}
		
		public static void appendFile(String name, String content, final Charset charset) {
			appendFile(new File(name), content, charset);
		}
		
		public static void appendFile(File file, String content) {
			appendFile(file.getAbsoluteFile(), content, _defaultWriteEncoding);
		}
		
		public static void appendFile(File file, String content, final Charset charset) {
			// Appends default to MUST_BE_PRESENT, while writeFile defaults to CREATE_IF_NECESSARY,
			// so the two overload families handle a missing parent directory differently.
			appendFile(file.getAbsoluteFile(), content, PathHandling.MUST_BE_PRESENT, charset);
		}
		
		public static void appendFile(File file, final String content, PathHandling pathHandling, final Charset charset) {
            // A null charset encodes with the platform default through String.getBytes().
            final byte[] data = (charset == null ? content.getBytes() : content.getBytes(charset));
            appendFileData(file, data, pathHandling);
		}
		
		public static void appendFileData(String fileName, byte[] data) {
			appendFileData(new File(fileName), data);
		}		
		
		public static void appendFileData(File file, byte[] data) {
			appendFileData(file, data, PathHandling.MUST_BE_PRESENT);
		}		
		
		public static void writeFile(String name, String content) {
			writeFile(new File(name), content);
		}
		
		public static void writeFile(String name, String content, final Charset charset) {
			writeFile(new File(name), content, charset);
		}
		
		public static void writeFile(File file, String content, final Charset charset) {
			writeFile(file, content, PathHandling.CREATE_IF_NECESSARY, charset);
		}
		public static void writeFile(File file, String content) {
			writeFile(file, content, PathHandling.CREATE_IF_NECESSARY, _defaultWriteEncoding);
		}
                
        public static void writeFile(File file, final String content, PathHandling pathHandling, final Charset charset) {
            final byte[] data = (charset == null ? content.getBytes() : content.getBytes(charset));
                writeFileData(file, data, pathHandling);
        }
		
		public static void writeFileData(String fileName, byte[] data) {
			writeFileData(new File(fileName), data);
		}		
		
		public static void writeFileData(File file, byte[] data) {
			writeFileData(file, data, PathHandling.CREATE_IF_NECESSARY);
		}
		
		public static void writeFileData(File file, byte[] data, PathHandling pathHandling) {
			writeFileData(file, data, pathHandling, false);
		}
		
		public static void appendFileData(File file, byte[] data, PathHandling pathHandling) {
			writeFileData(file, data, pathHandling, true);
		}
		
		public static void writeFileData(File file, byte[] data, PathHandling pathHandling, boolean append) {
			// Runs before the stream is opened, because FileOutputStream throws
			// FileNotFoundException rather than creating missing parent directories.
			PathUtil.ensurePathExists(file, false, pathHandling);
			
			try {
				// When append is true, bytes go after the existing end; when false, the file is
				// truncated as soon as it is opened.
				FileOutputStream targetStream = new FileOutputStream(file, append);
				FileChannel channel = targetStream.getChannel();
				
				try {
					channel.write(ByteBuffer.wrap(data));					
				} finally {
					channel.close();
					targetStream.flush();
					targetStream.close();
				}
				
			} catch (FileNotFoundException e) {
				// FileOutputStream also raises FileNotFoundException when the target is a
				// directory or cannot be opened for writing, so this message covers those cases
				// too.
				throw new BasicException(e, "Cannot find file: {0}", file.getPath()).raise();
			} catch (IOException e) {
				throw new BasicException(e, "Cannot write file: {0}", file.getPath()).raise();
			}
		}
		
		public static File findFirstFile(String path, final String fileName) {
			// The first match comes in the depth-first order of getAllFiles, which follows
			// File.listFiles order. That order is not specified, so the choice can vary by
			// platform. Returns null when nothing matches.
			List<File> files = getAllFiles(path, new FileFilter() { @Override public boolean accept(File file) { return file.getName().equals(fileName); } });
			for(File file : files) {
				return file;
			}
			return null;
		}

		/**
		 * Walks the tree depth-first. Directories are never offered to the filter; they are only
		 * descended into. A path that is not a directory, including one that does not exist, is
		 * tested against the filter directly and can be returned.
		 */
		public static List<File> getAllFiles(String path, FileFilter filter) {
			List<File> files = new ArrayList<File>();
			
			File file = new File(path);			
			if (file.isDirectory() == true) {
				if(_logger.isTraceEnabled()) {
					_logger.trace("Scanning directory : {}", path);
				}
				
				for(File f : file.listFiles()) {
					String absName = f.getAbsolutePath();
					if(f.isDirectory()) {
						files.addAll(getAllFiles(absName, filter));
					} else {
						if(filter.accept(f)) {
							files.add(f);
						}
					}
					
				}
			} else {
				if (filter.accept(file)) {
					files.add(file);
				}
			}
			
			return files;
		}

		public static List<File> getAllFilesByExtension(String path, String extension) {
			// "js" becomes ".js", and the regex becomes "\.js$", so the dot is matched literally
			// and only at the end of the name.
			if (extension.startsWith(".") == false) {
				extension = "." + extension;
			}
			
			Filter filter = new RegexFilter("\\" + extension + "$").setInclusive(true);
			return getAllFiles(path, Filter.getFileNameFilter(filter));
		}
		
		/**
		 * @param filter
		 * @param paths
		 * @return All files in the given paths that matched the given filter 
		 */
		public static List<File> getAllFiles(FileFilter filter, String ... paths) {
			List<File> files = new ArrayList<File>();
			
			// Results are concatenated in the order of the paths, so overlapping paths produce the
			// same file more than once.
			for(String path : paths) {
				files.addAll(getAllFiles(path, filter));
			}
			
			return files;			
		}
		
		/**
		 * Delete each file, if not found, will not fail.  This will delete files and directories recurrsively.
		 * @param paths
		 */
		public static void deleteFiles(File ... paths) {
			for(File path : paths) {
				delete(path);
			}
		}
				
		/**
		 * Delete each file, if not found, will not fail.  This will delete files and directories recurrsively.
		 * @param paths
		 */
		public static void deleteFiles(String ... paths) {
			for(String path : paths) {
				delete(path);
			}
		}
		
		public static void delete(File path) {
			// Children go first because File.delete cannot remove a non-empty directory.
			if(path.isDirectory()) {
				deleteFiles(path.listFiles());
			}
			
			// The boolean result is not checked, so a missing path, or one that cannot be removed,
			// produces no error.
			path.delete();
		}
		
		public static void delete(String path) {
			delete(new File(path));
		}
		
		public static void deleteOnExit(File path) {
			// Registers every entry under a directory, at any depth, and then the directory
			// itself, for deletion when the JVM exits.
			if (path.isDirectory()) {
				File[] files = path.listFiles();
				for (File f : files) {
					deleteOnExit(f);
				}
			}

			path.deleteOnExit();
		}

		public static void deleteOnExit(String path) {
			deleteOnExit(new File(path));
		}

		
	
		public static void appendFile(File sourceFile, File targetFile) {
			// Adds the source's bytes after the target's current end instead of replacing the
			// target.
			copyFile(sourceFile, targetFile, true);
		}
		
		public static void copyFile(File sourceFile, File targetFile) {
			copyFile(sourceFile, targetFile, false);
		}
		public static void copyFile(File sourceFile, File targetFile, boolean append) {
			try {
				// The source is opened first, so a missing source throws before the target is
				// opened and possibly truncated.
				FileInputStream in = new FileInputStream(sourceFile);
				FileChannel inChannel = in.getChannel();
				
				try {
					FileOutputStream out = new FileOutputStream(targetFile, append);
					FileChannel outChannel = out.getChannel();
					
					try {
						// When appending, bytes are placed at the target's current end. Otherwise
						// the stream has already truncated the target, so writing starts at 0.
						// A transfer may move fewer bytes, so it repeats until the source is used up.
						long start = (append ? targetFile.length() : 0);
						long left = sourceFile.length();
						long moved;
						// Example: appending a 10-byte source to a 4-byte target starts at 4 with
						// left 10. A full transfer moves 10, leaving start 14 and left 0. A
						// transfer of 0 bytes also ends the loop.
						while (left > 0 && (moved = outChannel.transferFrom(inChannel, start, left)) > 0) {
							start += moved;
							left -= moved;
						}
					} finally {
						outChannel.close();
						out.close();
					}
					
				} finally {
					inChannel.close();
					in.close();
				}
				
			} catch(FileNotFoundException e) {
				// The message of a FileNotFoundException normally includes the offending path, so
				// it is reused here.
				throw new BasicException(e, "Cannot find file : {0}", e.getMessage()).raise();
			} catch (IOException e) {				
				throw new BasicException(e, "Cannot copy file").raise();
			} 
		}
		
		public static void copyTree(File sourceDirectory, File targetDirectory) {
			copyTree(sourceDirectory, targetDirectory, PathHandling.CREATE_IF_NECESSARY);
		}

		public static void copyTree(File sourceDir, File targetDir, FileFilter filter) {
			copyTree(sourceDir, targetDir, PathHandling.CREATE_IF_NECESSARY, filter);
		}
		
		public static void copyTree(File sourceDir, File targetDir, PathHandling pathHandling) {
			copyTree(sourceDir, targetDir, pathHandling, null);
		}

		public static void copyTree(File sourceDir, File targetDir, PathHandling pathHandling, FileFilter filter) {
	        // The filter only selects entries directly under sourceDir. Subdirectories are copied
	        // with the three-argument overload, so everything beneath them is copied unfiltered.
	        // listFiles returns null when sourceDir is not a readable directory, and that is
	        // reported before the target is touched.
	        final File[] files = (filter != null ? sourceDir.listFiles(filter) : sourceDir.listFiles());
	        if (files == null) {
	            throw new ExFile("Cannot read directory {0}", sourceDir.getPath()).raise();
	        }
			  // The return values of mkdir and mkdirs are ignored, because the isDirectory check
			  // below covers creation, an existing directory, and a plain file already in the way.
			  switch(pathHandling) {
				  case MUST_BE_PRESENT:
						  targetDir.mkdir();
						  break;
				  case CREATE_IF_NECESSARY:
						  targetDir.mkdirs();
						  break;
			  }

			  if ( ! targetDir.isDirectory() ) {
				  throw new ExFile("Cannot create directory {0}", targetDir.getPath()).raise();
			  }

			  // else it's there
			  for (File oldFile : files) {
					File newFile = new File(targetDir, oldFile.getName());
					if (oldFile.isDirectory()) {
						copyTree(oldFile, newFile, pathHandling);
					} else {
						// copyFile truncates and replaces any existing file of the same name.
						copyFile(oldFile, newFile);
					}
			  }
		}

		public static void copy(String source, String dest) {
			copy(new File(source), new File(dest));
		}
		
		public static void copy(String source, String dest, FileFilter filter) {
			copy(new File(source), new File(dest), filter);
		}
		
		public static void copy(File source, File dest) {
			copy(source, dest, null);			
		}
		
		public static void copy(File source, File dest, FileFilter filter) {
			// For a file copied to an existing directory, the copy keeps the source's name inside
			// it; otherwise dest is the file path itself. A directory or a missing source goes to
			// copyTree, which throws ExFile when it cannot list it.
			if (source.isFile()) {
				if (dest.exists() && dest.isDirectory()) {
					dest = new File(dest, source.getName());
				}
				FileUtil.copyFile(source, dest);
			} else {
				FileUtil.copyTree(source, dest, filter);
			}
		}
						
		public static boolean createDirectory(String name) {
			// mkdirs returns false both on failure and when the directory already exists.
			return new java.io.File(name).mkdirs();			
		}

		public static String readUnicodeFile(String filename) {
			return readUnicodeFile(filename, null);
		}
		
        public static String readUnicodeFile(String filename, Charset charset) {
            return readUnicodeFile(new File(filename), charset);
        }
        
		public static String readUnicodeFile(File f) {
		    return readUnicodeFile(f, _defaultReadEncoding);
		}
		
        public static String readUnicodeFile(File f, Charset charset) {
            BOMInputStream stream = null;
            try {
                // The constructor form without options detects only a UTF-8 BOM. The stream is
                // used only to sniff that BOM; readFile then rereads the whole file, and it also
                // strips the BOM character.
                stream = new BOMInputStream(new FileInputStream(f));
                if (stream.hasBOM()) {
                    // A detected BOM overrides the caller's charset. Without one, the given
                    // charset is kept, and null still means detection.
                    charset = Charset.forName(stream.getBOMCharsetName());
                }
                return readFile(f, charset);
            } catch(Exception ex) {
                throw BasicException.raise(ex);
            } finally {
                if (stream != null) {
                    StreamUtil.close(stream);
                }
            }
        }
		
		public static String createFileChecksum(File file, String hashType) {
			// The checksum is computed over the entire file held in memory.
			byte[] data = readFileData(file);
			return StringUtil.createChecksum(data, hashType);
		}
		
		public static String createFileChecksum(File file) {
			byte[] data = readFileData(file);
			return StringUtil.createChecksum(data);
		}
			
		public static void rewrite(
		File file, final FileRewriter rewriter
		) {
		    // rollback is true only when an original exists. It is cleared after the rewriter
		    // returns normally, so the finally block restores the original only when the rewriter
		    // throws.
		    boolean rollback = file.exists();
		    // The original is moved to "<name>.$tmp" in the same directory, so the rewriter can
		    // read it while writing the real path.
		    final File tempFile = (rollback ? new File(file + ".$tmp") : null);
		    if ((tempFile != null) && !file.renameTo(tempFile)) {
		        new ExFile("Cannot move {0} to temp location", file).raise();
		    }
		    try {
		        rewriter.rewrite(tempFile);
		        rollback = false;
		    } finally {
		        if (rollback) {
		            file.delete();
		            // Restoring deletes any partial output first, so the rename back to the real
		            // path can succeed.
		            tempFile.renameTo(file);
		        } else if (tempFile != null) {
		            tempFile.delete();
		        }
		    }
		}
		
		public static void rewrite(final File file, final OutputStreamRewriter rewriter) {
		    rewrite(file, new FileRewriter() {
		        @Override
		        public void rewrite(File tempFile) {
		            OutputStream out = null;
		            try {
		                // Opening the real path creates or truncates it. The rewriter reads the
		                // old content from tempFile and writes to this stream, which is closed
		                // afterwards.
		                out = new FileOutputStream(file);
		                rewriter.rewrite(tempFile, out);
		            } catch (FileNotFoundException ex) {
		                new ExNotFound(ex, "Cannot rewrite: {}", file).raise();
		            } finally {
		                StreamUtil.close(out);
		            }
		        }
		    });
		}
		
        public static File createTmpFile(final String prefix) {
            // The current time in milliseconds is used as the suffix.
            return createTmpFile(prefix, Long.toString(System.currentTimeMillis()));
        }
		
		public static File createTmpFile(final String prefix, final String suffix) {
		    return createTmpFile(prefix, suffix, null);
		}
		
		public static File createTmpFile(final String prefix, final String suffix, final File directory) {
		    try {
		        // File.createTempFile creates the file under a unique name. A null directory means
		        // the default temp directory from the java.io.tmpdir system property.
		        return File.createTempFile(prefix, suffix, directory);
		    } catch (Exception ex) {
		        throw new ExFile(ex).raise();
		    }
		}
		
		/**
		 * @param subPath a path to append to the system temp dir
		 * @return a File for the system temp dir, with the subPath added
		 * @see org.apache.commons.io.FileUtils#getTempDirectory
		 */
		public static File getTempDirectory(String subPath) {
		    final File tmpDir = FileUtils.getTempDirectory();
		    // A null subPath returns the temp directory itself.
		    return (subPath == null ? tmpDir : new File(tmpDir, subPath));
		}
		
		public static File initTempDirectory(final String subPath) {
		    final File tmpDir = getTempDirectory(subPath);
		    if (tmpDir.exists()) {
		        // Existing contents are wiped, so callers always start with an empty directory.
		        // The result of mkdirs is not checked.
		        delete(tmpDir);
		    }
		    tmpDir.mkdirs();
		    return tmpDir;
		}
		
	    /**
	     * @param parent A path
	     * @param child A path
	     * @return true if the {@code parent} File is actually a logical parent Path
	     * directory of the {@code child} Path.
	     */
	    public static boolean isAParentOf(File parent, File child) {
	        try {
	            // Canonical forms resolve "..", "." and symbolic links, so different spellings of
	            // the same location compare equal.
	            parent = parent.getCanonicalFile();
	            child = child.getCanonicalFile();
	        } catch (IOException ioe) {
	            throw new ExFile(ioe);
	        }
	        // The walk starts at the child's parent, so a path is never its own parent. For
	        // example, /a is a parent of /a/b/c, but /a/b is not a parent of /a/b.
	        for (File parentFile = child.getParentFile();
	             parentFile != null;
	             parentFile = parentFile.getParentFile()) {
	            if (parent.equals(parentFile)) {
	                return true;
	            }
	        }
	        return false;
	    }
	    
	    /**
	     * Parse each line in a file and return the first one to match the given regex.
	     * @param haystack  The file to parse
	     * @param needleRegex A regular expression to apply to each line.
	     * @return the first matching line, or null if no match
	     */
	    public static String findFirstMatchingLine(final File haystack, final String needleRegex) {
	        try {
	            final Scanner sc = new Scanner(haystack);
	            while (sc.hasNextLine()) {
	                final String line = sc.nextLine();
	                // String.matches must match the whole line: "version" does not match
	                // "version=1", but ".*version.*" does.
	                if (line.matches(needleRegex)) {
	                    sc.close();
	                    return line;
	                }
	            }
	            sc.close();
	            return null;
	        } catch (FileNotFoundException e) {
	            throw new ExFile(e);
	        }
	    }
	    
	    public static boolean isFile(final String path) {
	        return isFile(new File(path));
	    }
	    
        public static boolean isFile(File file) {
            // Null gives false instead of throwing, and so does a directory or a missing path.
            return (file != null) && file.isFile();
        }
		
		/**
		 * Are all the expected parent directories present ? 
		 * This is useful in cases where we don't want to rely on {@link File#mkdirs}
		 * to create the hierarchy.
		 * @param aFile A file with a hierarchy
		 * @return True if all parent directories are present.
		 */
		public static boolean parentsExist(final File aFile) {
		    final File parent = aFile.getParentFile();
		    // Checks each ancestor up to the top of the path as written. For the relative
		    // "a/b.txt", only "a" is checked, resolved against the working directory; a name with
		    // no parent gives true.
		    return ((parent == null) || (parent.isDirectory() && parentsExist(parent)));
		}
}
