/*
 * Wraps a RepositoryReader built from a per-remote configuration and adds a local cache directory
 * holding the remote's settings file, a catalog copy and a certificate copy. The constructor
 * merges the remote's own settings with a parent configuration, asks the Type to build the
 * underlying reader, writes the settings back and reuses cached files that are still fresh.
 * getCatalog and getCertificate fetch from the underlying reader only when nothing is held yet,
 * and fall back to the cached file when the fetch throws; sync clears both and refetches the
 * catalog. Package lookups read the held catalog, while export, extraction, activation keys and
 * certificate lookups by id or name go straight to the underlying reader.
 */
package com.sencha.tools.pkg;

import com.sencha.exceptions.BasicException;
import com.sencha.exceptions.ExState;
import com.sencha.logging.SenchaLogManager;
import com.sencha.security.Certificate;
import com.sencha.tools.pkg.Model.Catalog;
import com.sencha.tools.pkg.Model.Package;
import com.sencha.tools.pkg.model.ActivationKeyStore;
import com.sencha.util.Configuration;
import com.sencha.util.FileUtil;
import com.sencha.util.NamedObject;
import com.sencha.util.VersionedName;

import java.io.File;
import java.net.URL;

import org.slf4j.Logger;

/** <p>Defines a remote repository. Remote repositories implement the {@link RepositoryReader}
 * interface but access a package catalog that is not local.</p>
 */
public final class RemoteRepository extends NamedObject
    implements  RepositoryReader
{

    private static final Logger _logger = SenchaLogManager.getLogger();
    /**
     * Keys written into sencha.cfg in the cache directory by save and read back by Type.get and
     * the constructor.
     */
    public static final String  CFG_REPO_REMOTE_TYPE = "repo.remote.type";
    public static final String  CFG_REPO_REMOTE_URL = "repo.remote.url";
    public static final String  CFG_REPO_REMOTE_PRIORITY = "repo.remote.priority";
    public static final String CFG_REPO_REMOTE_BETA = "repo.remote.beta";
    /**
     * Per-remote settings file kept inside each cache directory; its presence lets the
     * two-argument constructor rebuild the remote later.
     */
    public static final String SENCHA_CFG_FILENAME = "sencha.cfg";
    /**
     * Each constant knows how to build, describe and persist its own kind of reader; HTTP is the
     * only constant here, and its methods cast to HttpRepository, so a reader built by another
     * type would fail with ClassCastException.
     */
    public static enum Type {
        HTTP
        {
            @Override public RepositoryReader    create(Configuration c, String remoteName)
            {
                // Reads the server URL from the merged configuration; remoteName is the cache
                // directory's name.
                return new HttpRepository(c.get(CFG_REPO_REMOTE_URL,URL.class), c, remoteName);
            }
            @Override public String             getAddress(RepositoryReader r)
            {
                final HttpRepository    hr = (HttpRepository) r;

                return hr.getServerUrl().toString();
            }
            @Override
            public void save(Configuration c, RepositoryReader r) {
                final HttpRepository    hr = (HttpRepository) r;
                // Storing the URL is what lets a later reconstruction from sencha.cfg build the
                // same reader again.
                c.set(CFG_REPO_REMOTE_URL, hr.getServerUrl());
            }
        };

        public abstract RepositoryReader    create(Configuration c, String remoteName);
        public abstract String              getAddress(RepositoryReader r);
        
        public abstract void save(Configuration c, RepositoryReader r);

        /** Generates a canonical configuration structure for this repository type from a URL.
         */
        public Configuration    makeConfig(URL url)
        {
            Configuration   c = new Configuration();

            c.set(CFG_REPO_REMOTE_URL, url);
            c.set(CFG_REPO_REMOTE_TYPE, this);

            return c;
        }

        /** The counterpart to {@link #makeConfig(URL)} for retrieving the type of remote from
         * its canonically-saved configuration. Defaults to {@link #HTTP}.
         * @param   c       The canonical configuration. 
         */
        public static Type  get(Configuration c)
        {
            // A configuration with no type key yields HTTP, so older or hand-written settings
            // still load.
            Type    t = c.get(CFG_REPO_REMOTE_TYPE,Type.class);
            
            if (t == null)
            {
                t = HTTP;
            }
            return t;
        }
    }

    /**
     * The merged configuration feeds the reader's creation, the priority and the beta flag;
     * priority defaults to 0 and beta stays false when their keys are absent.
     */
    public RemoteRepository(File cacheDir, Type type, Configuration c, Configuration parentConfig) {
        // The remote's name is the last path element of cacheDir; setName refuses any later
        // change.
        super(cacheDir.getName());
        Configuration config = new Configuration();
        config.setNewProperties(c);
        config.setNewProperties(parentConfig);

        _cacheDir = cacheDir;
        // The directory must exist before save writes sencha.cfg into it below.
        _cacheDir.mkdirs();
        _repo   = type.create(config, getName());
        _type   = type;

        if (config.has(CFG_REPO_REMOTE_PRIORITY))
        {
            _priority = config.get(CFG_REPO_REMOTE_PRIORITY, Integer.TYPE);
        }
        else
        {
            _priority = 0;
        }
        if (config.has(CFG_REPO_REMOTE_BETA)) {
            _beta = config.get(CFG_REPO_REMOTE_BETA, Boolean.TYPE);
        }
        // Persisting right away means the directory can be reconstructed by the two-argument
        // constructor even if nothing else is changed.
        save();

        final File      catFile = getCatalogCacheFile();
        if (catFile.exists())
        {
            // A cached catalog younger than one day is reused; for example, at half a day it is
            // loaded, while at two days _catalog stays null and the first getCatalog fetches a
            // fresh one.
            if (FileUtil.getAgeDays(catFile) < 1)
            {
                _catalog    = Model.Catalog.load(catFile);
            }
        }
        final File        certFile = getCertificateCacheFile();
        if (certFile.exists())
        {
            // The cached certificate is kept much longer, up to 90 days, before a fresh fetch is
            // needed.
            if (FileUtil.getAgeDays(certFile) < 90)
           {
                _cert    = Certificate.load(certFile);
            }
        }
    }

    /** Reconstructs a Remote object from its on-disk representation in a cache directory.
     * @param       cacheDir                    The directory from which the Remote configuration is read.
     * @param       c                           The base configuration.
     */
    public RemoteRepository(File cacheDir, Configuration c)
    {
        // The type comes from the base configuration c, defaulting to HTTP, while the remote's own
        // settings come from sencha.cfg in cacheDir.
        this(cacheDir, Type.get(c),Configuration.read(new File(cacheDir, SENCHA_CFG_FILENAME)), c);
    }

    public void destroy() {
        // Deletes the whole cache directory, sencha.cfg included, so the remote will no longer be
        // found when the parent directory is scanned.
        FileUtil.delete(_cacheDir);
    }

    public String getRemoteAddress() {
        // Delegated to the Type, so the address format depends on the kind of remote.
        return _type.getAddress(_repo);
    }

    /** <p>Returns the local cache directory holding the {@link Model.Catalog} and the certificate.</p>
     * @return  the cache directory.
     */
    public File getCacheDir()
    {
        return _cacheDir;
    }

    public File getCatalogCacheFile()
    {
        return new File(_cacheDir,CATALOG_FILENAME);
    }

    public File getCertificateCacheFile()
    {
        return new File(_cacheDir,CERT_FILENAME);
    }
    
    public int getPriority() {
        return _priority;
    }

    public void setPriority(int priority) {
        _priority = priority;
        // The new priority is written to disk at once; setBeta, by contrast, only changes the
        // field until the next save.
        save();
    }

    public Type getType()
    {
        return _type;
    }

    public RepositoryReader  getRepository()
    {
        return _repo;
    }

    /** Discards the cached catalog and certificate and downloads and caches
     * the latest version of the catalog.
     */
    public void sync() {
        // Deleting the cached files first means that if the refetch below fails there is no
        // fallback copy, and getCatalog raises the failure.
        getCatalogCacheFile().delete();
        getCertificateCacheFile().delete();
        _catalog = null;
        _cert = null;
        // Only the catalog is refetched here; the certificate is fetched lazily on the next
        // getCertificate.
        getCatalog();
    }

    public void save() {
        File configFile = new File(_cacheDir, SENCHA_CFG_FILENAME);
        Configuration c = new Configuration();
        // Loading the existing file first keeps any keys not set below; type, priority, beta and
        // the type's own settings are then overwritten.
        c.load(configFile);
        c.set(CFG_REPO_REMOTE_TYPE, _type);
        c.set(CFG_REPO_REMOTE_PRIORITY, _priority);
        c.set(CFG_REPO_REMOTE_BETA, _beta);
        _type.save(c, _repo);
        c.save(configFile);
    }

    @Override
    public void setName(String name) {
        // A name may be set only while none is present; afterwards any change raises ExState.
        if (getName() == null) {
            super.setName(name);
        } else {
            new ExState("Names of Remote instances cannot be changed")
                    .raise();
        }
    }

    @Override
    public void exportPackage(Model.Package p, File toDir, String platforms) {
        _repo.exportPackage(p, toDir, platforms);
    }

    @Override
    public void extractPackage(Model.Package pkg, File to, String platform) {
        _repo.extractPackage(pkg,to, platform);
    }

    @Override
    public ActivationKeyStore getActivationKeys(String packageName,
            String certificateUserName) {
        return _repo.getActivationKeys(packageName, certificateUserName);
    }

    @Override
    public Certificate getCertificate() {
        if (_cert == null) {
            final File certFile = getCertificateCacheFile();
            try {
                _cert = _repo.getCertificate();
            } catch (Exception ex) {
                // The fallback uses the cached certificate regardless of age, unlike the 90-day
                // check in the constructor.
                if (certFile.exists()) {
                    _logger
                            .warn(
                                    "Could not get a fresh copy of certificate from {}: {}",
                                    getName(), ex.getMessage());
                    _cert = Certificate.load(certFile);
                    return _cert;
                } else {
                    // With no cached copy the original failure is raised again.
                    BasicException.raise(ex);
                }
            }
            // Reached only after a successful fetch; rewriting the file resets its age for the
            // constructor's check.
            _cert.save(certFile);
        }
        return _cert;
    }

    @Override
    public Catalog getCatalog() {
        if (_catalog == null) {
            final String name = getName();
            // Marks a fresh fetch, so a catalog loaded from the fallback file is not rewritten and
            // its age is not reset.
            boolean save = false;

            final File catFile = getCatalogCacheFile();
            try {
                _catalog = _repo.getCatalog();
                save = true;
            } catch (Exception ex) {
                if (catFile.exists()) {
                    _logger
                            .warn(
                                    "Could not get a fresh copy of catalog from {}: {}",
                                    getName(), ex.getMessage());
                    _catalog = Model.Catalog.load(catFile);
                } else {
                    BasicException.raise(ex);
                }
            }
            // Every package, whether freshly fetched or loaded from cache, is tagged with this
            // remote's name so the remote manager can route a package back to its source.
            _catalog.each(new Model.Catalog.EachPackage() {
                @Override
                public void onPackage(Package p) {
                    p.setRemoteName(name);
                }
            });
            if (save) {
                _catalog.save(catFile);
            }
        }
        return _catalog;
    }

    @Override
    public Catalog getCatalog(String packageName) {
        final Catalog catalog = getCatalog();
        // Like the getPackage methods, this goes through getCatalog, so the first call may fetch
        // the catalog from the remote.
        return catalog.getPackageCatalog(packageName);
    }

    @Override
    public Package getPackage(String packageName)
    {
        final Catalog catalog = getCatalog();
        return catalog.getPackage(packageName);
    }

    @Override
    public Package getPackage(VersionedName packageName)
    {
        final Catalog catalog = getCatalog();
        return catalog.getPackage(packageName);
    }


    @Override
    public Certificate getCertificateById(String certificateId) {
        // Certificate lookups by id or name bypass the local cache entirely.
        return _repo.getCertificateById(certificateId);
    }

    @Override
    public Certificate getCertificateByName(String certificateUserName) {
        return _repo.getCertificateByName(certificateUserName);
    }

    @Override
    public Package locatePackage(String packageName) {
        return _repo.locatePackage(packageName);
    }

    @Override
    public Package locatePackage(VersionedName packageName) {
        return _repo.locatePackage(packageName);
    }

    private final RepositoryReader      _repo;
    private final File          _cacheDir;
    private final Type          _type;
    private Catalog             _catalog;
    private Certificate         _cert;
    /**
     * Higher values win when the remote manager picks among several remotes holding the same
     * package.
     */
    private int _priority;
    public boolean isBeta() {
        return _beta;
    }

    public void setBeta(boolean beta) {
        _beta = beta;
    }
    /**
     * Beta remotes are left out of the manager's remote list unless beta is enabled there.
     */
    private boolean _beta = false;
}
