package com.sencha.security;

import com.sencha.exceptions.ExNotFound;
import com.sencha.logging.SenchaLogManager;

import java.io.File;

import org.slf4j.Logger;

/**
 * A certificate store over a folder of certificate files (names ending in "cert.json", such as
 * "bob.cert.json" or a repository's "cert.json"). The files are read when the store is made;
 * certificates put later are kept in memory.
 */
public class CertificateFileStore extends CertificateMemoryStore {

    /**
     * How the folder is read: DIR reads the certificate files directly in it.
     */
    public enum Mode {
        DIR
    }

    public CertificateFileStore(File dir) {
        this(dir, Mode.DIR);
    }

    /**
     * A missing folder gives an empty store; a path that is not a folder is refused.
     */
    public CertificateFileStore(File dir, Mode mode) {
        // A missing folder leaves the store empty instead of failing, so a folder that has not
        // been made yet is not an error.
        if (!dir.exists()) {
            _logger.debug("Certificate folder does not exist (yet): {}", dir);
            return;
        }
        if (!dir.isDirectory()) {
            new ExNotFound("Not a certificate folder: {0}", dir).raise();
        }
        File[] files = dir.listFiles();
        if (files == null) {
            new ExNotFound("Cannot list certificate folder: {0}", dir).raise();
        }
        for (File file : files) {
            // Only plain files directly in the folder are read, not subfolders; the suffix matches
            // both "bob.cert.json" and a bare "cert.json".
            if (file.isFile() && file.getName().endsWith(CERT_FILE_SUFFIX)) {
                // One unreadable file is logged and skipped so the other certificates still load.
                try {
                    addCert(Certificate.load(file));
                } catch (Exception ex) {
                    _logger.warn("Skipping unreadable certificate {} ({})", file, ex.getMessage());
                }
            }
        }
    }

    private static final Logger _logger = SenchaLogManager.getLogger();
    private static final String CERT_FILE_SUFFIX = "cert.json";
}
