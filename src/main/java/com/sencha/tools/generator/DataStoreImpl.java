/*
 * Persists a JSON code-generation database. For each target file relative to a base directory, it
 * keeps the source name, content hash and parameters that last produced the file. It also keeps
 * every source version as deflated base64 text, keyed by file name and hash. get records the
 * current generation and returns an Entry holding the previous record and its source bytes, which
 * restoreTo uses to regenerate the earlier output. Changes stay in memory until save, which drops
 * unreferenced source versions and writes the file.
 */
package com.sencha.tools.generator;

import com.sencha.exceptions.ExArg;
import com.sencha.logging.SenchaLogManager;
import com.sencha.util.FileUtil;
import com.sencha.util.JsonUtil;
import com.sencha.util.LineEnding;
import com.sencha.util.Pair;
import com.sencha.util.PathUtil;
import com.sencha.util.StringUtil;
import com.sencha.util.ZipUtil;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.slf4j.Logger;

public class DataStoreImpl implements DataStore {

    private class EntryImpl implements Entry {

        /**
         * Either the record or the source may be null; restoreTo then reports that nothing can be
         * restored.
         */
        EntryImpl(String name, Record oldRec, byte[] oldSource) {
            _name = name;
            _oldRec = oldRec;
            _oldSrc = oldSource;
        }

        @Override
        public boolean restoreTo(File baseFile) {
            if (_oldRec == null) {
                _logger.debug("No previous version for {}", _name);
                return false;
            }
            if (_oldSrc == null) {
                _logger.debug("No source archive found for {}", _name);
                return false;
            }

            // The old source is written to a temporary file named after the old source file in the
            // archive's directory; any existing file at that path is deleted before and after.
            File archive = new File(_archiveFile.getParentFile(), _oldRec.source);
            _logger.trace("Extracting archive to temp file {}", archive);

            archive.delete();
            // Stored text has Unix line endings, so it is converted to the platform's endings
            // before the generator reads it.
            FileUtil.writeFile(archive, LineEnding.NATIVE.fixup(new String(_oldSrc)));
            try {
                Generator gen = new Generator(null, _oldRec.parameters);
                Generator.SourceFile old = gen.loadSourceFile(archive);
                old.generate(baseFile);
            } finally {
                _logger.trace("Cleaning up temp file {}", archive);
                archive.delete();
            }
            return true;
        }

        private final String _name;
        private final Record _oldRec;
        private final byte[] _oldSrc;
    }

    public static class Archive {

        public Map<String, Map<String, String>> sources;
        public Map<String, Record> targets;

        /**
         * Fills maps that are still null, as for a new Archive or JSON that omits them.
         */
        private void init() {
            if (sources == null) {
                sources = new TreeMap<>();
            }
            if (targets == null) {
                targets = new TreeMap<>();
            }
        }
    }

    /**
     * Holds the source file name, the content hash of that source and the parameters used to
     * generate the target.
     */
    public static class Record {

        public String source;
        public String version;
        public Map<String, Object> parameters;
    }

    //<editor-fold defaultstate="default" desc="public DataStoreImpl(File archive, File baseDir)">
    public DataStoreImpl(File archive, File baseDir) {
        _archiveFile = PathUtil.getCanonicalFile(archive);
        _baseDir = PathUtil.getCanonicalPath(baseDir);
        _archive = _archiveFile.exists() ? JsonUtil.loadJson(_archiveFile, Archive.class) : new Archive();
        _archive.init();
    }
    //</editor-fold>

    //<editor-fold defaultstate="default" desc="public Entry get(File target, Generator.SourceFile source, Map<String,Object> parameters)">
    @Override
    public Entry get(File target, Generator.SourceFile source, Map<String, Object> parameters) {
        String path = PathUtil.getCanonicalPath(target);
        // This is a string-prefix test on canonical paths; a target outside the base directory
        // raises an error.
        if (!path.startsWith(_baseDir)) {
            throw new ExArg("Invalid file {0} (not in basedir {1})", path, _baseDir).raise();
        }
        // Example: base /proj and target /proj/app/x.js give the key app/x.js once separators are
        // converted and the leading slash is removed.
        String name = path.substring(_baseDir.length());
        name = PathUtil.convertPathCharsToUnix(name);
        if (name.startsWith("/")) {
            name = name.substring(1);
        }
        // Line endings are normalized before hashing, so the same template checked out with CRLF
        // or LF gets one version.
        String content = LineEnding.UNIX.fixup(FileUtil.readFile(source.file));
        byte[] data = StringUtil.getBytes(content);
        String hash = StringUtil.createChecksum(data);

        String sourceName = source.file.getName();
        // Versions are keyed by the source's base name, not its path.
        Map<String, String> versions = _archive.sources.get(sourceName);
        if (versions == null) {
            _archive.sources.put(sourceName, versions = new HashMap<>());
        }

        Record rec = _archive.targets.get(name);
        Record oldRec = null;
        byte[] oldSource = null;
        if (rec == null) {
            _archive.targets.put(name, rec = new Record());
        } else {
            // If the source is unchanged, the current bytes are the old ones and nothing needs
            // inflating.
            if (hash.equals(rec.version)) {
                oldSource = data;
            } else if (_archive.sources.containsKey(rec.source)
                    && _archive.sources.get(rec.source).containsKey(rec.version)) {
                // Otherwise the old version is decoded from the archive; if it was pruned or never
                // stored, oldSource stays null.
                oldSource = StringUtil.fromBase64(_archive.sources.get(rec.source).get(rec.version));
                oldSource = ZipUtil.inflate(oldSource);
            }
            // A copy is taken because rec is updated in place just below.
            oldRec = new Record();
            oldRec.parameters = rec.parameters;
            oldRec.source = rec.source;
            oldRec.version = rec.version;
        }
        rec.parameters = parameters;
        rec.source = sourceName;
        rec.version = hash;

        if (!versions.containsKey(hash)) {
            int before = data.length;
            // Only a hash not yet stored is compressed; reassigning data leaves oldSource holding
            // the uncompressed bytes.
            data = ZipUtil.deflate(data);
            int after = data.length;
            _logger.trace("Deflated source file {} from {} -> {} bytes", sourceName, before, after);
            versions.put(hash, StringUtil.toBase64(data));
        }
        return new EntryImpl(name, oldRec, oldSource);
    }
    //</editor-fold>

    //<editor-fold defaultstate="default" desc="public void save()">
    @Override
    public void save() {
        _logger.debug("Garbage collecting codegen database");
        // Mark-and-sweep: every stored (source, hash) pair starts out removable and is kept only
        // if some target record still points to it.
        Set<Pair<String, String>> removeHashes = new HashSet<>();
        for (Map.Entry<String, Map<String, String>> ent : _archive.sources.entrySet()) {
            String name = ent.getKey();
            for (String hash : ent.getValue().keySet()) {
                removeHashes.add(Pair.create(name, hash));
            }
        }
        for (Record rec : _archive.targets.values()) {
            // Example: if a.tpl has versions h1 and h2 and the one target points to a.tpl/h2, only
            // h1 is removed.
            removeHashes.remove(Pair.create(rec.source, rec.version));
        }
        for (Pair<String, String> pair : removeHashes) {
            String key = pair.getLeft();
            Map<String, String> versions = _archive.sources.get(key);
            if (versions != null) {
                String key2 = pair.getRight();
                _logger.debug("Removing codegen source {} version {}", key, key2);
                versions.remove(key2);
                if (versions.isEmpty()) {
                    _logger.debug("Removing codegen source {}", key);
                    _archive.sources.remove(key);
                }
            }
        }

        _logger.debug("Flushing codegen database to {}", _archiveFile);
        JsonUtil.saveJson(_archive, _archiveFile);
    }
    //</editor-fold>

    //<editor-fold defaultstate="default" desc="private static final Logger _logger">
    private static final Logger _logger = SenchaLogManager.getLogger();
    //</editor-fold>

    //<editor-fold defaultstate="default" desc="private final File _archiveFile">
    private final Archive _archive;

    private final File _archiveFile;
    /**
     * Canonical path used as the prefix that every target must share.
     */
    private final String _baseDir;
    //</editor-fold>
}
