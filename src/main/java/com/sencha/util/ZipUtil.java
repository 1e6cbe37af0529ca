/*
 * Compresses and extracts data in two forms: raw deflate streams over byte arrays, and zip
 * archives that are read, rewritten or built from files. All archive reading funnels through
 * read(InputStream, Reader, boolean), which walks entries in stream order and hands each one to a
 * Reader callback until it returns false, then calls finish. The Map-building readers, readEntry,
 * unzip and update are all Readers over that loop. update pairs a Reader with an Updater through
 * one shared EntryWriter whose current entry is swapped for each entry, so the rewritten archive
 * holds only what the Updater appends. zip goes the other way, turning a directory tree into
 * Source entries and writing each file into a new archive.
 */
package com.sencha.util;

import com.sencha.exceptions.BasicException;
import com.sencha.exceptions.ExArg;
import com.sencha.exceptions.ExFile;
import com.sencha.exceptions.ExNotFound;
import com.sencha.exceptions.ExState;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipUtil 
{
    /**
     * Compresses the whole array in memory into zlib-wrapped deflate data, the format inflate
     * expects, so inflate(deflate(x)) gives back bytes equal to x.
     */
    public static byte [] deflate (byte [] bytes)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream ();
        
        DeflaterOutputStream deflater = new DeflaterOutputStream (out);
        
        try
        {
            deflater.write (bytes);
            // finish must come before toByteArray because it flushes the deflater's buffered
            // output and writes the stream trailer, without which out would hold truncated data.
            deflater.finish ();        
            deflater.flush ();
            
            return out.toByteArray ();
        }
        catch (IOException ex)
        {
            throw new ExFile ("Failed to deflate bytes");
        }
    }
    
    
    /**
     * Expands zlib-wrapped deflate data back to its original bytes; malformed input surfaces as an
     * IOException from the inflater and is rethrown as ExFile.
     */
    public static byte [] inflate (byte [] bytes)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream ();
        
        InflaterOutputStream inflater = new InflaterOutputStream (out);
        
        try
        {
            inflater.write (bytes);
            // finish pushes out any decompressed bytes the inflater still holds before the buffer
            // is read.
            inflater.finish ();        
            inflater.flush ();
            
            return out.toByteArray ();
        }
        catch (IOException ex)
        {
            throw new ExFile ("Failed to inflate bytes");
        }
    }
    
    
    /**
     * Callback for read: onEntry is called once per entry while zipIn is positioned at that
     * entry's data, so reading zipIn yields only that entry's bytes, and returning false stops the
     * walk; finish runs once after a walk that ends without exception.
     */
    public interface Reader 
    {
        boolean onEntry (ZipInputStream zipIn, ZipEntry zipEntry);
        void finish ();
    }
    
    /**
     * Delegates with closeInputStream set, so the file stream opened here is closed by the
     * delegate; a missing file is raised as ExNotFound before any callback runs.
     */
    public static void read (File zipFile, Reader reader)
    {
        try
        {
            FileInputStream fileIn = new FileInputStream (zipFile);
            read (fileIn, reader, true);
        }
        catch (FileNotFoundException e)
        {
            throw new ExNotFound (e).raise ();
        }
    }
    
    /**
     * The input is closed in finally only when closeInputStream is true, even if onEntry throws,
     * while finish is reached only when the loop and the close complete without exception; an
     * early stop by onEntry still leads to finish. I/O failures are rethrown as ExFile.
     */
    public static void read (InputStream in, Reader reader, boolean closeInputStream)
    {
        try
        {
            try
            {
                ZipInputStream zipIn = new ZipInputStream (new BufferedInputStream (in));
        
                // iterates over entries in the zip file
                ZipEntry zipEntry;
        
                while ((zipEntry = zipIn.getNextEntry ()) != null)
                {
                    if (!reader.onEntry (zipIn, zipEntry))
                    {
                        break;
                    }
                }
            }
            finally
            {
                if (closeInputStream)
                {
                    in.close ();
                }
            }
            
            reader.finish ();
        }
        catch (IOException e)
        {
            throw new ExFile (e).raise ();
        }
    }
    
    /**
     * Loads the whole archive into nested maps: each folder is a Map keyed by its child names, and
     * each file maps to the data StreamUtil.readAllData reads for it. The absolute path is used
     * only as the name shown in errors.
     */
    public static Map<String, Object> read (File zipFile)
    {
        Map<String, Object> root = new HashMap<> ();
        read (zipFile, newReader (zipFile.getAbsolutePath (), root));
    
        return root;
    }
    
    /**
     * Same as read(File), but takes the name for error messages and leaves the choice of closing
     * the stream to the caller.
     */
    public static Map<String, Object> read (String name, InputStream in, boolean closeInputStream)
    {
        Map<String, Object> root = new HashMap<> ();
        read (in, newReader (name, root), closeInputStream);
    
        return root;
    }
    
    /**
     * name here is the archive name used in the folder conflict error; inside onEntry it is
     * shadowed by the local entry name.
     */
    private static Reader newReader (String name, Map<String, Object> root)
    {
        return new Reader ()
        {
            public boolean onEntry (ZipInputStream zipIn, ZipEntry entry)
            {
                String path = entry.getName ();

                // Splits at the last slash: "a/b/c.txt" gives name "c.txt" and dir "a/b". A
                // directory entry "a/b/" gives an empty name and dir "a/b", so only its folders
                // are created. A slash at index 0 is not treated as a split, so "/x" stays whole
                // with no folder.
                int slash = path.lastIndexOf ('/');

                String name = slash > 0 ? path.substring (slash + 1) : path;
                String dir = slash > 0 ? path.substring (0, slash) : null;

                Map<String, Object> folder = getFolder (dir);

                if (!entry.isDirectory ())
                {
                    folder.put (name, StreamUtil.readAllData (zipIn));
                }

                return true;
            }

            public void finish ()
            {
            }

            // Walks or creates one nested map per slash-separated segment, starting from root; for
            // "a/b" it returns root.get("a").get("b"), creating either map when absent. A null or
            // empty path returns root itself.
            Map<String, Object> getFolder (String path)
            {
                Map<String, Object> ret = root;

                if (StringUtil.isNullOrEmpty (path) == false)
                {
                    String[] parts = path.split ("\\/");

                    for (String dir : parts)
                    {
                        Object val = ret.get (dir);

                        if (val == null)
                        {
                            Map<String, Object> sub;
                            ret.put (dir, sub = new HashMap<> ());
                            ret = sub;
                        }
                        else if (val instanceof Map)
                        {
                            ret = (Map) val;
                        }
                        else
                        {
                            // A segment that already holds file data cannot also be a folder, so
                            // the walk is aborted with ExArg naming the archive and the folder
                            // path.
                            new ExArg ("Zip {0} contains {1} as folder and file", name, path).raise ();
                        }
                    }
                }

                return ret;
            }
        };
    }    
    
    
    /**
     * Handle an Updater uses to write into the new archive: _zipOut stays fixed for the whole
     * update, while _zipEntry and _zipIn describe the entry currently being visited and are
     * swapped by setup.
     */
    public static class EntryWriter
    {
        private final ZipOutputStream _zipOut;
        private ZipInputStream _zipIn;
        private ZipEntry _zipEntry;
        
        public String getName ()
        {
            return getZipEntry().getName();
        }
        
        /**
         * Returns the input positioned at the current entry's data; raises ExState once the walk
         * has ended and no entry is current.
         */
        public InputStream getEntityStream()
        {
            if (_zipEntry == null)
            {
                new ExState ("No more zip entries").raise ();
            }

            return _zipIn;
        }

        public ZipEntry getZipEntry()
        {
            if (_zipEntry == null)
            {
                new ExState ("No more zip entries").raise ();
            }

            return _zipEntry;
        }
        
        /**
         * ZipOutputStream.putNextEntry closes any entry still open, so successive appends need no
         * explicit closeEntry between them.
         */
        public void append (String name, InputStream content)
        {
            ZipEntry zipEntry = new ZipEntry (name);
            
            try
            {
                _zipOut.putNextEntry (zipEntry);
                StreamUtil.copyAll (content, _zipOut);
            }
            catch (IOException ex)
            {
                new ExFile (ex, "Cannot write zip entry {0}", getName()).raise();
            }
        }
        
        /**
         * Only the name of the given entry is reused; the new entry gets fresh metadata from
         * ZipOutputStream.
         */
        public void append (ZipEntry zipEntry, InputStream content)
        {
            append (zipEntry.getName(), content);
        }
        
        public void append (String name, byte[] content)
        {
            append (name, new ByteArrayInputStream (content));
        }
        
        public void append (String name, File file)
        {
            append (name, FileUtil.readFileData (file));
        }
        
        /**
         * The catch cannot fire in practice, since every Java platform must support UTF-8.
         */
        public void append (String name, String content)
        {
            try
            {
                append (name, content.getBytes ("UTF-8"));
            }
            catch (UnsupportedEncodingException ex)
            {
                new ExArg (ex, "UTF8 is unsupported").raise ();
            }            
        }
        
        /**
         * Copies the rest of the current entry's input unchanged under the same name; an entry the
         * Updater neither keeps nor replaces is left out of the rewritten archive.
         */
        public void keep()
        {
            append (getZipEntry(), _zipIn);
        }
        
        /**
         * Writes newContent under the current entry's name; the old entry data is not read.
         */
        public void replace (InputStream newContent)
        {
            append (getZipEntry(), newContent);
        }
        
        public void replace (byte[] newContent)
        {
            append (getZipEntry(), new ByteArrayInputStream(newContent));
        }
        
        public void replace (String content)
        {
            try
            {
                replace (content.getBytes ("UTF-8"));
            }
            catch (UnsupportedEncodingException ex)
            {
                new ExArg (ex, "UTF8 is unsupported").raise ();
            }            
        }
        
        
        /**
         * The file stream opened here is closed in finally whether or not the write succeeds.
         */
        public void replace (File newContent)
        {
            InputStream stream = null;
            
            try
            {
                stream = new FileInputStream (newContent);
                replace (stream);
            }
            catch (FileNotFoundException ex)
            {
                new ExNotFound(ex, "File not found: {0}", newContent).raise ();
            }
            finally
            {
                StreamUtil.close (stream);
            }
        }
        
        /**
         * Private so that only update creates writers and controls their current entry through
         * setup.
         */
        private EntryWriter (ZipInputStream zipIn, ZipOutputStream zipOut)
        {
            _zipIn = zipIn;
            _zipOut = zipOut;
        }
        
        /**
         * A null entry marks the end of the walk: getZipEntry, getEntityStream, keep and replace
         * then raise ExState, while the append methods still write to _zipOut, which
         * Updater.finish relies on.
         */
        private void setup (ZipEntry entry)
        {
            _zipEntry = entry;
            
            if (entry == null)
            {
                _zipIn = null;
            }
        }
    }        
    
    
    /**
     * onEntry is called once for each entry of the existing archive, in archive order, with the
     * writer set to that entry; finish is called once afterwards with no current entry, as the
     * last chance to append before the archive is closed.
     */
    public interface Updater
    {
        void onEntry (EntryWriter writer);
        void finish (EntryWriter writer);
    }
        
    /**
     * Rewrites zipFile through FileUtil.rewrite: existing entries are read from tempFile and the
     * new archive is written to out, with the Updater deciding entry by entry what goes into it.
     */
    public static void update (File zipFile, final Updater updater)
    {
        FileUtil.rewrite (zipFile, new FileUtil.OutputStreamRewriter()
        {
            public void rewrite (File tempFile, OutputStream out) 
            {
                final ZipOutputStream zipOut = new ZipOutputStream (out);
            
                Reader reader = new Reader()
                {
                    EntryWriter entryWriter;
                    
                    public boolean onEntry (ZipInputStream zipIn, ZipEntry entry)
                    {
                        // Created lazily on the first entry because zipIn exists only once read
                        // has opened the archive; later entries reuse the same writer through
                        // setup.
                        if (entryWriter == null)
                        {
                            entryWriter = new EntryWriter (zipIn, zipOut);
                        }
                        
                        entryWriter.setup (entry);
                        updater.onEntry (entryWriter);
                        
                        return true;
                    }

                    public void finish ()
                    {
                        // If no entry was ever seen, the writer is built with no input, so
                        // Updater.finish can still append entries to a new archive.
                        if (entryWriter == null)
                        {
                            entryWriter = new EntryWriter (null, zipOut);
                        }
                        else
                        {
                            entryWriter.setup (null);
                        }
                    
                        updater.finish (entryWriter);
                        
                        // Closing zipOut writes the zip central directory, so it must follow
                        // updater.finish for those last appends to land inside the archive.
                        StreamUtil.close (zipOut);            
                    }
                };
                
                // With no previous archive, finish is called directly so the Updater still gets
                // its finish call.
                if (tempFile != null && tempFile.exists())
                {
                    read (tempFile, reader);
                }
                else
                {
                    reader.finish ();
                }
            }            
        });              
    }
    
    /**
     * Returns the text of the first entry whose full name equals entryName, or null when none
     * matches. The one-element array lets the anonymous Reader hand its result out, and returning
     * false stops the walk once the entry is read.
     */
    public static String readEntry (File zipFile, final String entryName)
    {
        final String[] result = new String[1];
        
        read (zipFile, new Reader()
        {
            public void finish()
            {
            }
            
            public boolean onEntry (ZipInputStream zipIn, ZipEntry entry)
            {
                if (entryName.equals(entry.getName()))
                {
                    result[0] = StreamUtil.readAll (zipIn);
                    return false;
                }
                
                return true;
            }
        });
        
        return result[0];
    }
    
    public static void unzip(File zipFile, final File toDir)
    {
        toDir.mkdirs();
        
        Reader reader = new Reader()
        {
            public void finish ()
            {
            }
            
            public boolean onEntry (ZipInputStream zipIn, ZipEntry entry) 
            {
                File entryFile;
                
                try
                {
                    entryFile = resolveEntryFile (toDir, entry.getName ());
                }
                catch (IOException ex)
                {
                    throw new ExFile (ex).raise ();
                }
                
                // resolveEntryFile returns null for names escaping toDir, such as "../x", and
                // extraction stops there; entries extracted before it remain on disk.
                if (entryFile == null)
                {
                    throw new ExArg ("Zip entry {0} lies outside of {1}", entry.getName (), toDir).raise ();
                }
                
                if (entry.isDirectory ())
                {
                    // if the entry is a directory, make the directory
                    entryFile.mkdirs ();
                }
                else
                {
                    // A file entry may come before its directory entry, or have none, so the
                    // parent folders are created for each file.
                    entryFile.getParentFile().mkdirs ();
                    
                    // if the entry is a file, extracts it
                    StreamUtil.copyAll (zipIn, entryFile);
                }

                return true;
            }
        };
        
        read (zipFile, reader);
    }
    
    /**
     * Canonicalizes both the target dir and the joined path, which resolves ".." and symbolic
     * links, then keeps the result only if it lies inside dir. With dir /out, "a/../b" gives
     * /out/b and is kept, while "../etc/x" gives /etc/x and yields null; Path.startsWith compares
     * whole name elements, so /outside does not count as inside /out.
     */
    private static File resolveEntryFile (File dir, String entryName) throws IOException
    {
        File base = dir.getCanonicalFile ();
        File entryFile = new File (base, entryName).getCanonicalFile ();
        
        return entryFile.toPath ().startsWith (base.toPath ()) ? entryFile : null;
    }
    
    public static void unzip(String zipFile, String toDir)
    {
        unzip(new File (zipFile), new File (toDir));
    }
    
    /**
     * One file to archive: file is the source, from is the directory prefix removed from its path,
     * and to is the text put in its place to form the entry name.
     */
    public static class Source
    {
        private File      file;
        private File      from;
        private String    to;

        public Source (File file, File from, String to)
        {
            this.file = file;
            this.from = from;
            this.to = to;
        }

        public File getFile()
        {
            return file;
        }

        public File getFrom()
        {
            return from;
        }

        public String getTo()
        {
            return to;
        }

        public boolean equals (Object obj)
        {
            if (obj instanceof Source)
            {
                Source that = (Source) obj;
                return ObjectUtil.areEquivalent (file, that.file)
                        && ObjectUtil.areEquivalent (from, that.from)
                        && ObjectUtil.areEquivalent (to, that.to);
            }
            return false;
        }

        public int hashCode()
        {
            return getFile().hashCode();
        }

        /**
         * Worked case: file /data/site/css/a.css, from /data/site and to "" give "/css/a.css", and
         * dropping the leading separator yields "css/a.css".
         */
        public String getEntryName()
        {
            String name = file.getAbsolutePath().replace (from.getAbsolutePath(), to);
            if (name.startsWith (File.separator))
            {
                name = name.substring (1);
            }
            return name;
        }
    }

    /**
     * Recurses depth-first; each regular file becomes a Source with from set to the starting
     * directory and to empty, so entry names come out relative to it. Anything that is not a
     * regular file is listed as a directory.
     */
    private static void createSourceEntries (File file, File base, List<Source> sources)
    {
        if (file.isFile())
        {
            Source source = new Source (file, base, "");
            sources.add (source);
        }
        else
        {
            for (File f : file.listFiles())
            {
                createSourceEntries (f, base, sources);
            }
        }
    }

    public static List<Source> createSourceEntries (File dir)
    {
        List<Source> sources = new ArrayList<Source>();
        createSourceEntries (dir, dir, sources);
        return sources;
    }

    public static void zip (File zipFile, File dir)
    {
        zip (StreamUtil.openFileOutput (zipFile), dir);
    }

    public static void zip (OutputStream output, File dir)
    {
        zip (output, createSourceEntries (dir));
    }

    /**
     * Writes one entry per Source, named by getEntryName, in list order; the zip stream and the
     * caller's output are both closed when done, even on failure, and any exception is rethrown
     * through BasicException.raise. Directories get no entries of their own, so empty directories
     * are not stored.
     */
    public static void zip (OutputStream output, List<Source> sources)
    {
        try
        {
            ZipOutputStream zos = new ZipOutputStream (output);

            try
            {
                for (Source source : sources)
                {
                    FileInputStream fis = new FileInputStream (source.getFile());
                    zos.putNextEntry (new ZipEntry (source.getEntryName()));
                    StreamUtil.copyAll (fis, zos, StreamUtil.Close.INPUT);
                    zos.closeEntry();
                }
            }
            catch (Exception ex)
            {
                throw BasicException.raise (ex);
            }
            finally
            {
                zos.close();
                output.close();
            }
        }
        catch (Exception ex)
        {
            throw BasicException.raise (ex);
        }
    }

    /**
     * Counts the entries the ZipFile enumerates, closing it before returning; any failure,
     * including a missing or unreadable file, is rethrown through BasicException.raise.
     */
    public static int getNumEntries (File file)
    {
        try
        {
            ZipFile zf = new ZipFile (file);
            int count = 0;

            try
            {
                Enumeration<? extends ZipEntry> e = zf.entries();
                while (e.hasMoreElements())
                {
                    ZipEntry ze = e.nextElement();
                    count++;
                }
                return count;
            }
            finally
            {
                zf.close();
            }
        }
        catch (Exception ex)
        {
            throw BasicException.raise (ex);
        }
    }
}
