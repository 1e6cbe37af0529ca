/*
 * Builds an HTML5 cache manifest from a page model's appCache block and writes it to the given
 * file. generateAppCache has appendSection build the section text, hashes that text together with
 * the contents of local cached files, and writes the header, the hash line and the sections.
 */
package com.sencha.tools.page;

import com.sencha.logging.SenchaLogManager;
import com.sencha.util.FileUtil;
import com.sencha.util.PathUtil;
import com.sencha.util.StringUtil;

import java.io.File;
import java.util.List;

import org.slf4j.Logger;

/**
 * Writes an HTML5 application cache manifest from the "appCache" block of a page model.
 */
public class AppCacheGenerator {

    private static final Logger _logger = SenchaLogManager.getLogger();

    /**
     * The comment line under the header holds a checksum of the sections and of the cached files
     * found beside the manifest, so browsers refetch whenever either changes.
     */
    public void generateAppCache(PageModel model, String file) {
        AppCacheManifest cfg = model.getAppCache();
        if (cfg == null) {
            // Without an appCache block, every list is empty, so the file holds only the header
            // and checksum lines.
            cfg = new AppCacheManifest();
        }
        File manifest = new File(file);
        String nl = "\n";
        StringBuilder body = new StringBuilder();
        StringBuilder stamp = new StringBuilder();

        // Cache entries get no header, so they fall under the implicit CACHE section right after
        // the hash line.
        appendSection(body, null, cfg.getCache());
        appendSection(body, "NETWORK:", cfg.getNetwork());
        appendSection(body, "FALLBACK:", cfg.getFallback());

        stamp.append(body);
        if (cfg.getCache() != null) {
            for (String entry : cfg.getCache()) {
                File cached = new File(manifest.getAbsoluteFile().getParentFile(), entry);
                // Entries resolve against the manifest's directory, and remote URLs and missing
                // files add nothing to the checksum.
                if (!PathUtil.isRemote(entry) && cached.isFile()) {
                    stamp.append(FileUtil.readFile(cached));
                }
            }
        }

        String content = "CACHE MANIFEST" + nl
                + "# " + StringUtil.createChecksum(stamp.toString()) + nl
                + body;
        _logger.debug("writing cache manifest {}", manifest);
        PathUtil.ensurePathExists(manifest, false);
        FileUtil.writeFile(manifest, content);
    }

    private void appendSection(StringBuilder out, String header, List<String> entries) {
        // A headed section with no entries is left out entirely. For example, "NETWORK:" with
        // ["*"] appends "\nNETWORK:\n*\n".
        if (header != null) {
            if (entries == null || entries.isEmpty()) {
                return;
            }
            out.append("\n").append(header).append("\n");
        }
        if (entries != null) {
            for (String entry : entries) {
                out.append(entry).append("\n");
            }
        }
    }
}
