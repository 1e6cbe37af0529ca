/*
 * Keeps a package repository on disk and exposes it through the Repository interface. The on-disk
 * layout is a config folder, a packages folder with one name/version folder per package, and an
 * extract folder. Those version folders hold the .pkg file, any platform zips, and a cached
 * package.json, with catalog.json files at package and top level. The constructor canonicalizes
 * the base directory and copies a filtered base configuration. If the config file already exists,
 * loadConfig then sets up the regexes, remote manager, certificate store, signing certificate and
 * plugins, and catalogLoad scans the packages folder into the in-memory catalog. Lookups try the
 * local catalog or certificate store first and then walk the remotes through the remote manager's
 * each callback. Adding a package runs verifyPackage, may sign it, fires plugin hooks before and
 * after, copies files into place and rewrites the catalog files; init regenerates templates,
 * reloads config and replaces the signing certificate.
 */
package com.sencha.tools.pkg;

import com.sencha.command.environment.BuildEnvironment;
import com.sencha.command.plugin.PluginManager;
import com.sencha.exceptions.ExArg;
import com.sencha.exceptions.ExFile;
import com.sencha.exceptions.ExNotFound;
import com.sencha.logging.SenchaLogManager;
import com.sencha.security.Certificate;
import com.sencha.security.CertificateFileStore;
import com.sencha.security.CertificateMultiStore;
import com.sencha.security.CertificateRepoStore;
import com.sencha.security.Signature;
import com.sencha.tools.generator.DataStoreImpl;
import com.sencha.tools.generator.Generator;
import com.sencha.tools.pkg.model.ActivationKeyStore;
import com.sencha.tools.pkg.model.Platform;
import com.sencha.util.Configuration;
import com.sencha.util.FileUtil;
import com.sencha.util.Locator;
import com.sencha.util.PathUtil;
import com.sencha.util.RegexUtil;
import com.sencha.util.StringUtil;
import com.sencha.util.Version;
import com.sencha.util.VersionedName;
import com.sencha.util.ZipUtil;
import com.sencha.util.functional.Getter;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.slf4j.Logger;

public class LocalRepository implements Repository {
    /**
     * Missing values are defaulted before use: a null genData becomes a fresh one, an empty name
     * or email becomes ANONYMOUS, and a null expiry becomes five years. Template generation has to
     * run before loadConfig, because loadConfig reads the config file from the config folder. The
     * old certificate is taken after that reload, so it is whatever loadConfig found in the store
     * for the configured user name.
     */
    public void init (Certificate.GenerateData genData) {
        if (genData == null) {
            genData = new Certificate.GenerateData();
        }

        String userName = genData.name;

        _configDir.mkdirs();
        _packagesDir.mkdirs();

        if (StringUtil.isNullOrEmpty(userName)) {
            userName = ANONYMOUS;
            genData.name = ANONYMOUS;
        }

        if (StringUtil.isNullOrEmpty(genData.email)) {
            genData.email = ANONYMOUS;
        }

        if (genData.expires == null) {
            genData.setExpiresYears(5);
        }

        // The codegen data store lives in the hidden settings folder and is saved in the finally
        // block, so it is written even when generate throws.
        DataStoreImpl store = new DataStoreImpl(new File(_senchaDir, CODEGEN_FILE), _baseDir);
        File baseDir = new File(Locator.getBaseDir());
        // Templates are read from the tool's install directory returned by Locator, not from the
        // repository.
        Generator gen = new Generator(new File(baseDir, "templates/repo"));

        gen.setDataStore(store);
        gen.setTarget(_baseDir);
        gen.setTargetFile(false);
        gen.getContext().put("senchadir", ".sencha");
        gen.getContext().put("username", userName);

        try {
            gen.generate();
        } finally {
            store.save();
        }

        File senchaCfg = new File(_configDir, SENCHA_CFG);

        // force the reload of config since the repository is now initialized
        loadConfig(senchaCfg);

        // Both values are captured before _signingCert is replaced, because isAnonymous reads
        // _signingCert.
        boolean wasAnonymous = this.isAnonymous();
        Certificate oldCert = _signingCert;
        File certFile = new File(_packagesDir, CERT_FILE);
        File privateKeyFile = new File(_configDir, CERT_PRIVKEY_FILE);

        _signingCert = Certificate.generate(genData);

        // With a named owner and an existing certificate, the new certificate is signed by the old
        // one. The old certificate and key are then written to names from FileUtil.getUniqueFile
        // based on the same paths, before the new ones are saved to those paths.
        if (!wasAnonymous && oldCert != null) {
            _logger.debug("Signing new certificate with old certificate");
            _signingCert.signWith(oldCert);

            File oldCertFile = FileUtil.getUniqueFile(certFile);
            _logger.debug("Saving old certificate as {}", oldCertFile);
            oldCert.save(oldCertFile);

            File oldKeyFile = FileUtil.getUniqueFile(privateKeyFile);
            _logger.debug("Saving old private key as {}", oldKeyFile);
            oldCert.savePrivateKey(oldKeyFile, null);
        }

        _logger.debug("Saving certificate as {}", certFile);
        // The new certificate goes into the store as well as to disk, so getCertificateStore
        // lookups by id see it at once.
        _certStore.put(_signingCert);
        _signingCert.save(certFile);

        _logger.debug("Saving private key as {}", privateKeyFile);
        _signingCert.savePrivateKey(privateKeyFile, null);
    }

    /**
     * A null userName keeps the default name of a new GenerateData, and init(GenerateData)
     * replaces it with ANONYMOUS when it is empty.
     */
    public void init (String userName) {
        Certificate.GenerateData genData = new Certificate.GenerateData();

        if (userName != null) {
            genData.name = userName;
        }

        init(genData);
    }

    public void init () {
        init(new Certificate.GenerateData());
    }

    /**
     * The repository counts as initialized only when the config file exists in the config folder.
     * load() relies on this to decide whether to call init().
     */
    public boolean isInitialized () {
        File senchaCfg = new File(_configDir, SENCHA_CFG);
        return senchaCfg.exists();
    }

    public File getBaseDir () {
        return _baseDir;
    }

    public Certificate.Store getCertificateStore () {
        return _certStore;
    }

    public File getPackagesDir () {
        return _packagesDir;
    }

    public Certificate getSigningCertificate () {
        return _signingCert;
    }

    public Configuration getConfig () {
        return _config;
    }

    @Override
    public void exportPackage (final Model.Package pkg, final File to, String platforms) {
        syncPackage(pkg, platforms);

        final File pkgFile = getPkgFile(pkg);

        if (pkgFile == null) {
            new ExNotFound("Package not found: {0}/{1}", pkg.getName(), pkg.getVersion()).raise();
        }

        FileUtil.copy(pkgFile, new File(to, pkgFile.getName()));

        pkg.each(pkgFile, platforms, new Platform.Each() {
            @Override
            public void onPlatform(Platform platform, String platformFile) {
                File platformZip = new File(pkgFile.getParentFile(), platformFile);
                FileUtil.copy(platformZip, requireInside(to, new File(to, platformFile)));
            }
        });
    }

    @Override
    public void extractPackage (final Model.Package pkg, File to, String platform) {
        syncPackage(pkg, platform);

        final File pkgFile = getPkgFile(pkg);

        if (pkgFile == null) {
            new ExNotFound("Package not found: {0}/{1}", pkg.getName(), pkg.getVersion()).raise();
        }

        final Certificate cert = getSigningCertificate();

        pkg.extract(pkgFile, to, cert, platform, new Getter<ActivationKeyStore>() {
           @Override
           public ActivationKeyStore get() {
               return getActivationKeys(pkg.getName(), cert.getId());
           }
        });
    }

    @Override
    public ActivationKeyStore getActivationKeys(final String pkgName, final String userId) {
        File file = getActivationKeysFile(pkgName, userId);
        final ActivationKeyStore store = ActivationKeyStore.get(file);

        _remoteMgr.each(new RepositoryRemoteManager.EachRemote () {
            public boolean onRemote (RemoteRepository remote) {
                store.merge(remote.getActivationKeys(pkgName, userId));
                return true;
            }
        });

        store.save();

        Certificate cert = getSigningCertificate();

        // The own signing certificate is used when the id matches; otherwise the id is looked up
        // in the store. If no certificate is found, the store is returned unbound.
        if (!userId.equals(cert.getId())) {
            cert = getCertificateStore().getById(userId);
        }

        if (cert != null) {
            store.bind(cert);
        }

        return store;
    }

    @Override
    public Certificate getCertificate () {
        if (_publicCert == null) {
            _publicCert = new Certificate(_signingCert.getData());
        }

        return _publicCert;
    }

    @Override
    public Model.Catalog getCatalog() {
        final Model.Catalog cat = new Model.Catalog();
        cat.merge(_catalog);

        _remoteMgr.each(new RepositoryRemoteManager.EachRemote() {
           public boolean onRemote (RemoteRepository remote) {
               cat.merge(remote.getCatalog());
               return true;
           }
        });

        return cat;
    }

    @Override
    public Model.Catalog getCatalog (final String packageName) {
        final Model.Catalog cat = new Model.Catalog();
        cat.merge(_catalog.getPackageCatalog(packageName));

        _remoteMgr.each(new RepositoryRemoteManager.EachRemote() {
            public boolean onRemote (RemoteRepository remote) {
                cat.merge(remote.getCatalog(packageName));
                return true;
            }
        });

        return cat;
    }

    @Override
    public Model.Package getPackage (String packageName) {
        return getPackage(VersionedName.parse(packageName));
    }

    @Override
    public Model.Package getPackage (final VersionedName packageName) {
        // A one-element array is used because the anonymous callback can only capture effectively
        // final locals but must hand back the result. Returning false once a remote has the
        // package ends the walk.
        final Model.Package[] pkgHolder = new Model.Package[1];
        pkgHolder[0] = _catalog.getPackage(packageName);

        if (pkgHolder[0] == null) {
            _remoteMgr.each(new RepositoryRemoteManager.EachRemote() {
                public boolean onRemote(RemoteRepository remote) {
                    pkgHolder[0] = remote.getPackage(packageName);
                    return (pkgHolder[0] == null);
                }
            });
        }

        return pkgHolder[0];
    }

    @Override
    public Certificate getCertificateById (final String userId) {
        // The local store is tried first; remotes are asked only when it has no certificate with
        // this id.
        final Certificate cert[] = new Certificate[]{getCertificateStore().getById(userId)};

        if (cert[0] == null) {
            _remoteMgr.each(new RepositoryRemoteManager.EachRemote() {
                public boolean onRemote (RemoteRepository remote) {
                    cert[0] = remote.getCertificateById(userId);
                    // A found certificate is put in the store; iteration stops at the first hit.
                    if (cert[0] != null) {
                        getCertificateStore().put(cert[0]);
                    }
                    return (cert[0] == null);
                }
            });
        }

        return cert[0];
    }

    @Override
    public Certificate getCertificateByName (final String userName) {
        // Unlike the id lookup, every remote is asked here, since the callback always returns
        // true. Each certificate found is added to the result collection and to the store.
        final Collection<Certificate> certs = getCertificateStore().getByName(userName);

        if (certs.size() == 0) {
            _remoteMgr.each(new RepositoryRemoteManager.EachRemote() {
                public boolean onRemote (RemoteRepository remote) {
                    Certificate c = remote.getCertificateByName(userName);
                    if (c != null) {
                        certs.add(c);
                        getCertificateStore().put(c);
                    }
                    return true;
                }
            });
        }

        // The loop returns the first certificate in the collection's iteration order; an empty
        // collection gives null.
        if (certs.size() > 0) {
            for (Certificate cert : certs) {
                return cert;
            }
        }

        return null;
    }

    @Override
    public Model.Package locatePackage (String packageName) {
        return locatePackage(VersionedName.parse(packageName));
    }

    @Override
    public Model.Package locatePackage (final VersionedName packageName) {
        PackageResolver resolver = new PackageResolver(getCatalog());

        resolver.add("root", packageName);

        Model.Package pkg = resolver.get(packageName);
        if (pkg == null) {
            return null;
        }

        String platform = getConfig().get("cmd.platform", String.class);
        File pkgFile = getPkgFile(pkg);

        if (pkgFile == null) {
            _logger.info("Downloading package \"{}\"", packageName);
            syncPackage(pkg, platform);
            pkgFile = getPkgFile(pkg);
        }

        File extract = getPkgExtractDir(pkg);
        if (!extract.exists()) {
            _logger.info("Extracting package \"{}\"", packageName);
            _logger.debug("Extracting {} to {}", pkgFile, extract);
            extractPackage(pkg, extract, platform);
        }

        pkg.setExtractPath(extract.getAbsolutePath());

        return pkg;
    }

    @Override
    public Model.Package addPackage (File pkgFile) {
        Model.Package pkg = verifyPackage(pkgFile);

        if (pkg == null) {
            new ExFile("Invalid package file: {0}", pkgFile).raise();
        }

        Map<String,String> args = new HashMap<String,String>();

        args.put ("args.pkg.file", PathUtil.getCanonicalPath(pkgFile));

        if (pkg.isAutoSignable()) {
            // this user is set to automatically sign this package...
            boolean isCreator = pkg.getSignatures().isEmpty();

            args.put ("args.creator", isCreator ? "true" : "false");

            _pluginMgr
                .clear(args)
                .apply(args)
                .execute("-before-package-sign");

            // The creator flag is removed from both the local map and the plugin manager, so the
            // later before-add and after-add hooks do not see it.
            args.remove("args.creator");
            _pluginMgr.clear("args.creator");

            // plugins may have signed this package already
            if (pkg.getSignatures().isEmpty()) {
                // we don't have any signatures, so we must be the creator
                _logger.info("Signing new package {}", pkgFile);
                // seal produces the first signature and returns the package model used from here
                // on; signWith then adds the owner's signature as well. An unsigned package
                // auto-signed by its creator therefore passes through both calls.
                pkg = pkg.seal(pkgFile, _signingCert, getCertificateStore());
            } else {
                _logger.info("Auto-signing package {}", pkgFile);
            }

            // add our signature
            pkg.signWith(pkgFile, _signingCert);
        } else if (pkg.getSignatures().isEmpty()) {
            if (this.isAnonymous()) {
                _logger.error("The local repository was auto-generated and has no owner name");
                _logger.error("The repository must be explicitly initialized to add unsigned packages");
            } else {
                _logger.error("The local repository owner is \"{}\" but the package creator is \"{}\"",
                        _signingCert.getName(), pkg.getCreator());
                _logger.error("The repository owner must match the packge creator to add unsigned packages");
            }
            throw new ExFile("Cannot add unsigned package {0} created by \"{1}\" to repository",
                pkgFile, pkg.getCreator()
            ).raise();
        }

        String pkgName = pkg.getName();

        Version ver = pkg.getVersion();

        args.put("args.pkg.name", pkgName);
        args.put("args.pkg.version", ver.toString());

        _pluginMgr.apply(args).execute("-before-package-add");

        // Name and version come from the package file itself, so the resulting folder is checked
        // against the packages directory.
        File dir = requireInside(_packagesDir, new File(new File(_packagesDir,pkgName),ver.toString()));
        dir.mkdirs();

        // The file is always stored as <name>.pkg, whatever the input file was called.
        // getPkgFileFromDir later needs exactly one .pkg file in this folder.
        FileUtil.copy(pkgFile, new File(dir,pkgName+".pkg"));

        if (pkg.getPlatforms() != null) {
            for (String platform : pkg.getPlatforms().keySet()) {
                String platformZipName = pkg.getPlatformZipName(platform);

                // Platform zips are expected next to the input .pkg. A missing one is only logged
                // at debug level, and the add goes on.
                File platformFile = new File(pkgFile.getParentFile(), platformZipName);

                if (platformFile.exists()) {
                    FileUtil.copy(platformFile, requireInside(dir, new File(dir,platformZipName)));
                } else {
                    _logger.debug("Platform zip not found: {}", platformZipName);
                }
            }
        }

        // package.json is copied out of the archive so catalogLoad can read the metadata without
        // opening the .pkg file.
        String packageJson = ZipUtil.readEntry(pkgFile, "package.json");
        FileUtil.writeFile(new File(dir,"package.json"), packageJson);

        // The in-memory catalog is updated first, and then both the per-package and the top-level
        // catalog.json are rewritten from it.
        _catalog.add(pkg);
        catalogFlush(pkgName, true);

        // now that we are added, notify listeners on plugin bus
        _pluginMgr.execute("-after-package-add").clear(args);

        return pkg;
    }

    @Override
    public boolean deletePackage (final Model.Package pkg) {
        String pkgName = pkg.getName();
        Version pkgVer = pkg.getVersion();
        Model.Package old = null;
        Map<String,String> args = new HashMap<String,String>();

        args.put("args.pkg.name", pkgName);
        args.put("args.pkg.version", pkgVer.toString());

        _pluginMgr
            .clear(args)
            .apply(args)
            .execute("-before-package-remove");

        old = _catalog.removePackage (pkgName, pkgVer);

        if (old == null) {
            _logger.warn("No such package version: {}/{}", pkgName, pkgVer);
            return false;
        }

        File dir = new File(_packagesDir, pkgName);

        // When the last version goes, dir stays as pkgs/<name>, so the whole package folder is
        // deleted, including its catalog.json and keys folder. Otherwise only the version folder
        // is removed and the per-package catalog is rewritten.
        if (_catalog.getPackageSeriesSize(pkgName) == 0) {
            _logger.info("Removing last version of package {}", pkgName);
            catalogFlushMaster();
        } else {
            _logger.info("Removing version {} of package {}", pkgVer, pkgName);
            dir = new File(dir, pkgVer.toString());
            catalogFlush(pkgName, true);
        }

        File extractDir = new File(_extractDir, pkgName);
        extractDir = new File(extractDir, pkgVer.toString());
        if (extractDir.exists()) {
            _logger.info("Removing extracted content for version {} of package {}", pkgVer, pkgName);
            FileUtil.delete(extractDir);
        }
        FileUtil.delete(dir);

        _pluginMgr.execute("-after-package-remove").clear(args);

        return true;
    }

    @Override
    public Model.Catalog getLocalCatalog () {
        return _catalog;
    }

    @Override
    public Model.Catalog getLocalCatalog (String packageName) {
        return _catalog.getPackageCatalog(packageName);
    }

    @Override
    public RepositoryRemoteManager getRemoteManager () {
        if (_remoteMgr == null) {
        }
        return _remoteMgr;
    }

    @Override
    public RepositorySecurityManager getSecurityManager () {
        return null;
    }

    @Override
    public boolean isAnonymous () {
        if (_signingCert == null) {
            return true;
        }
        return _signingCert.getName().equals(ANONYMOUS);
    }

    @Override
    public void signPackage (Model.Package pkg) {
        File pkgFile = getPkgFile(pkg);

        if (pkgFile == null) {
            new ExNotFound("Package not found: {0}/{1}", pkg.getName(), pkg.getVersion()).raise();
        }

        pkg.signWith(pkgFile, _signingCert);
    }

    @Override
    public boolean syncPackage (Model.Package pkg, String platforms) {
        File pkgFile = getPkgFile(pkg);

        if (pkgFile != null) {
            _logger.info("Package is already local: {}/{}", pkg.getName(), pkg.getVersion());
            return true;
        }

        RemoteRepository remote = _remoteMgr.findRemote(pkg);

        if (remote == null) {
            _logger.warn("Package not found: {}/{}", pkg.getName(), pkg.getVersion());
            return false;
        }

        File tempDir = new File(_packagesDir, "$temp$");
        tempDir.mkdirs();

        remote.exportPackage (pkg, tempDir, platforms);

        try {
            addPackage(new File(tempDir, pkg.getName() + ".pkg"));
        } finally {
            FileUtil.delete(tempDir);
        }

        return true;
    }

    @Override
    public boolean syncPackageForced (Model.Package pkg, String platforms) {
        // The remote is checked before deleting, so the local copy survives when no remote can
        // supply it again.
        RemoteRepository remote = _remoteMgr.findRemote(pkg);

        if (remote == null) {
            _logger.warn("Aborting - no remotes provide {}/{}", pkg.getName(), pkg.getVersion());
            return false;
        }

        deletePackage(pkg);

        return syncPackage(pkg, platforms);
    }

    @Override
    public Model.Package verifyPackage (File pkgFile) {
        if (pkgFile == null) {
            new ExArg("Null package file").raise();
        }

        Model.Package pkg = Model.Package.load(pkgFile);
        String pkgCreator = pkg.getCreator();
        String pkgName = pkg.getName();

        Boolean [] signatureChecks = pkg.checkSignatures(pkgFile, _certStore);
        int sigIndex = 0;
        boolean trusted = false;

        for (Signature sig: pkg.getSignatures()) {
            // sigIndex is incremented before any continue, so after the loop it counts every
            // signature, skipped ones included, and 0 means the package has none.
            final int index = sigIndex++;
            CertCheck check;
            if (index == 0) {
                // primary signature/cert must be good to be valid
                if (signatureChecks[0] != Boolean.TRUE) {
                    _logger.warn("Invalid primary package signature: {} ({})", pkgName, pkgFile);
                    new ExFile("Invalid primary package signature: {0} ({1})", pkgName, pkgFile).raise();
                }

                Certificate cert = pkg.getCertificate();

                check = checkCertificate(cert, CertRole.PRIMARY);

                if (check == CertCheck.FAILED) {
                    new ExFile("Invalid package certificate: {0} ({1})", pkgName, pkgFile).raise();
                }
            } else {
                Certificate cert = _certStore.getById(sig.getId());

                if (cert == null) {
                    continue;
                }

                check = checkCertificate(cert, CertRole.SECONDARY);

                if (check == CertCheck.FAILED) {
                    continue;
                }

                // Only FALSE is rejected for secondary signatures, while the primary needs exactly
                // TRUE, so a null result is tolerated only for secondary signatures.
                if (signatureChecks[index] == Boolean.FALSE) {
                    _logger.warn("Invalid secondary package signature by {}: {} ({})",
                        cert.getName(), pkgName, pkgFile);
                    new ExFile("Invalid secondary package signature by {0}: {1} ({2})",
                        cert.getName(), pkgName, pkgFile).raise();
                }

                if (check == CertCheck.EXPIRED) {
                    continue;
                }
            }

            // A primary certificate that is only EXPIRED or ACCEPTABLE falls through here without
            // making the package trusted.
            if (check == CertCheck.TRUSTED) {
                trusted = true;
            }
        }

        // only a repository with a named owner can auto-sign
        if (!this.isAnonymous()) {
            if (sigIndex == 0) {
                // unsigned package: the owner can sign packages they created
                if (_signingCert.getName().equals(pkgCreator)) {
                    pkg.setAutoSignable(true);
                }
            } else {
                // For example, take a primary signature that is ACCEPTABLE plus a second signature
                // whose certificate name matches the trust pattern. The second one returns
                // TRUSTED, so trusted becomes true, and the package becomes auto-signable if its
                // creator also matches the auto-sign pattern.
                if (trusted) {
                    // if any of the signatures are trusted and we are on the autosign list, we can sign

                    if (_autoSignRegex != null && _autoSignRegex.matcher(pkgCreator).matches()) {
                        // this package is on the auto-sign list, so we can re-sign it
                        pkg.setAutoSignable(true);
                    }
                }
            }
        }

        return pkg;
    }

    @Override
    public void verifyPackage (Model.Package pkg) {
        File pkgFile = getPkgFile(pkg);

        if (pkgFile == null) {
            _logger.info("Package is not local: {}/{}", pkg.getName(), pkg.getVersion());
            new ExNotFound("Package is not local: {0}/{1}", pkg.getName(), pkg.getVersion()).raise();
        }

        verifyPackage(pkgFile);
    }

    @Override
    public Model.Package verifySignedPackage (File pkgFile) {
        Model.Package pkg = verifyPackage(pkgFile);

        if (pkg.getSignatures().isEmpty()) {
            throw new ExFile("Package has no signature: {0}", pkgFile).raise();
        }

        return pkg;
    }
    
    @Override
    public void verifySignedPackage (Model.Package pkg) {
        if (pkg.getSignatures().isEmpty()) {
            throw new ExFile("Package has no signature: {0}", pkg.getCanonicalName()).raise();
        }

        verifyPackage(pkg);
    }

    /**
     * Writes pkgs/<name>/catalog.json from the per-package view of the in-memory catalog, and the
     * top-level catalog when includeMaster is set.
     */
    private void catalogFlush (String pkgName, boolean includeMaster) {
        Model.Catalog catalog = _catalog.getPackageCatalog(pkgName);
        catalog.save(new File(new File(_packagesDir,pkgName),"catalog.json"));

        if (includeMaster) {
            catalogFlushMaster();
        }
    }

    /**
     * Every series is written without the master, and the master is then saved once at the end
     * instead of once per package.
     */
    private void catalogFlush () {
        _catalog.each(new Model.Catalog.EachSeries () {
           public void onSeries (String packageName) {
               catalogFlush(packageName, false);
           }
        });

        catalogFlushMaster();
    }

    private void catalogFlushMaster () {
        _catalog.save(new File(_packagesDir,"catalog.json"));
    }

    private void catalogLoad () {
        // listFiles is used only to walk the folders: every filter returns false and the returned
        // arrays are ignored. The real work is done by the _catalog.add calls inside the filters.
        _packagesDir.listFiles(new FileFilter () {
            @Override
            public boolean accept(File pkgDir) {
                if (!pkgDir.isDirectory()) {
                    return false;
                }

                final String pkgName = pkgDir.getName();

                if (".meta".equals(pkgName)) {
                    return false; // metadata folder, not a package
                }

                pkgDir.listFiles(new FileFilter() {
                    @Override
                    public boolean accept(File pkgVerDir) {
                        if (!pkgVerDir.isDirectory()) {
                            return false;
                        }

                        // A version folder must contain exactly one .pkg file; otherwise it is
                        // skipped. getPkgFileFromDir also skips the keys folder, which sits at
                        // this same level.
                        File pkgFile = getPkgFileFromDir(pkgVerDir);

                        if (pkgFile == null) {
                            return false;
                        }

                        Model.Package pkg;
                        File pkgJsonFile = new File(pkgVerDir, "package.json");
                        // package.json is cached on first load by reading the .pkg and saving its
                        // metadata, so later scans skip opening the archive.
                        if (pkgJsonFile.exists()) {
                            pkg = Model.Package.load(pkgJsonFile);
                        } else {
                            pkg = Model.Package.load(pkgFile);
                            pkg.save(pkgJsonFile);
                        }

                        // A package is catalogued only when its name matches the parent folder and
                        // its version string matches the version folder. Mismatches are logged and
                        // left out.
                        if (!pkg.getName().equals(pkgName)) {
                            _logger.warn("Folder has wrongly named .pkg file: {}", pkgVerDir);
                        } else if (!pkg.getVersion().toString().equals(pkgVerDir.getName())) {
                            _logger.warn(
                                    "Folder has wrong version .pkg file: {}", pkgVerDir);
                        } else {
                            _catalog.add(pkg);
                        }

                        return false;
                    }
                });

                return false;
            }
        });

        // Rewrites every catalog file from what was just scanned, so catalog.json always reflects
        // the folders on disk after loading.
        catalogFlush();
    }

    private File getActivationKeysFile (final String packageName, final String userId) {
        // The path has the form pkgs/<name>/<KEYS_DIR>/<uuid split into sub-paths>.json. KEYS_DIR
        // and the "keys" check in getPkgFileFromDir must stay in step.
        String userIdPath = PathUtil.getSplitPathFromUuid(userId) + ".json";
        File file = new File(PathUtil.join(
                        _packagesDir.getAbsolutePath(), packageName, KEYS_DIR, userIdPath
                     ));

        PathUtil.ensurePathExists(file);

        return file;
    }

    private File getPkgFileFromDir (File dir) {
        if ("keys".equals(dir.getName())) {
            // activation keys dir is not package dir
            return null;
        }

        File[] files = dir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(".pkg");
            }
        });

        // Both zero and several .pkg files count as invalid. The null result makes getPkgFile
        // treat the package as not local.
        if (files.length != 1) {
            _logger.warn("Folder should have exactly one .pkg file: {}", dir);
            return null;
        }

        return files[0];
    }

    public File getPkgFile (Model.Package pkg) {
        // Returns null when pkgs/<name>/<version> is missing or does not hold exactly one .pkg
        // file. Export, extract, sign and sync all use that null to mean "not local".
        File dir = new File(new File(_packagesDir, pkg.getName()), pkg.getVersion().toString());

        if (dir.exists()) {
            return getPkgFileFromDir(dir);
        }

        return null;
    }

    public File getPkgExtractDir (Model.Package pkg) {
        File dir = new File(new File(_extractDir, pkg.getName()), pkg.getVersion().toString());
        return requireInside(_extractDir, dir);
    }

    private static File requireInside (File base, File file) {
        // Both paths are made canonical, and the base gets a trailing separator before the prefix
        // test. For example, with base /r/extract, /r/extract/a passes, but /r/extract2/a does not
        // match the prefix /r/extract/ and is rejected. The file is returned as given, not in
        // canonical form.
        String basePath = PathUtil.getCanonicalPath(base);
        String filePath = PathUtil.getCanonicalPath(file);
        if (!filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator)) {
            new ExFile("Path is outside of {0}: {1}", base, file).raise();
        }
        return file;
    }

    private File getRemotesDir () {
        return new File(_configDir, REMOTES_DIR);
    }

    /**
     * PRIMARY is the package's own embedded certificate; SECONDARY is the certificate behind any
     * later signature.
     */
    private enum CertRole {
        PRIMARY,
        SECONDARY
    }

    /**
     * checkCertificate combines these results: FAILED, set from a callback, overrides every other
     * value. TRUSTED only ever replaces ACCEPTABLE, so an expired certificate can never become
     * TRUSTED.
     */
    private enum CertCheck {
        EXPIRED,
        FAILED,
        ACCEPTABLE,
        TRUSTED
    }

    private CertCheck checkCertificate (final Certificate cert, final CertRole role) {
        // The result starts at ACCEPTABLE and becomes EXPIRED for an expired certificate.
        // cert.check then reports each signature on the certificate through the callbacks below. A
        // holder array lets those callbacks update the result.
        _logger.debug("Checking certificate {} (id={})", cert.getName(), cert.getId());

        final CertCheck[] check = new CertCheck[]{CertCheck.ACCEPTABLE};

        if (cert.isExpired()) {
            // expired certificates can never be trusted
            _logger.debug("Certificate is expired");
            check[0] = CertCheck.EXPIRED;
        }

        cert.check(_certStore, new Certificate.Check() {
            @Override
            public void invalid(int index, Signature sig, Certificate signer) {
                _logger.warn(
                        "Signature {} by {} has failed for {} (id={})", index, sig.getName(), cert.getName(), cert.getId());
                check[0] = CertCheck.FAILED;
            }

            @Override
            public void notSigned() {
                _logger.warn("Certificate {} is not signed (id={})", cert.getName(), cert.getId());
                check[0] = CertCheck.FAILED;
            }

            @Override
            public void skipped(int index, Signature sig) {
                _logger.debug("Cannot check signature {} by {}", index, sig.getName());
                // ignore
            }

            @Override
            public void valid(int index, Signature sig, Certificate signer) {
                _logger.trace("Signature {} by {} is valid", index, sig.getName());
                // A signature raises a certificate to TRUSTED only when the certificate is a
                // package's primary one and the signature is at index 1 or later. In that case the
                // signer's name must match the trust pattern.
                if (role != CertRole.PRIMARY || index <= 0) {
                    return; // only primary role with secondary signatures can be trusted
                }

                if (_trustRegex.matcher(signer.getName()).matches()) {
                    _logger.debug("Package certificate has trusted signature by {}", signer.getName());
                    if (check[0] == CertCheck.ACCEPTABLE) {
                        check[0] = CertCheck.TRUSTED;
                    }
                }
            }
        });

        // A secondary certificate is trusted by its own name rather than by who signed it.
        if (role == CertRole.SECONDARY) {
            if (_trustRegex.matcher(cert.getName()).matches()) {
                _logger.debug("Package has trusted signature by {}", cert.getName());
                if (check[0] == CertCheck.ACCEPTABLE) {
                    check[0] = CertCheck.TRUSTED;
                }
            }
        }

        return check[0];
    }

    private Certificate.Store loadCertificateStore (String path) {
        // The repository-backed store is added first. One directory store is then added for each
        // comma-separated folder in the setting; folders that cannot be read are logged and left
        // out.
        CertificateMultiStore multiStore = new CertificateMultiStore();

        multiStore.add(new CertificateRepoStore(this));

        String[] folders = path.split(",");

        for (String folder : folders) {
            File dir=  PathUtil.getCanonicalFile(folder);
            try {
                CertificateFileStore fileStore = new CertificateFileStore(dir, CertificateFileStore.Mode.DIR);

                multiStore.add(fileStore);
            } catch (Exception ex) {
                _logger.warn("Could not read certificate folder: {} ({})", dir, ex.getMessage());
                _logger.debug("Could not read certificate folder", ex);
            }
        }

        return multiStore;
    }

    private void loadConfig (File senchaCfg) {
        // Properties are layered in order: the filtered base configuration, then the config file.
        // cmd.dir and repo.dir are set before evaluatePropertyReferences so that other values can
        // refer to them.
        _config.clear();

        _config.setNewProperties(_baseConfig);
        _config.loadNewProperties(senchaCfg);

        _config.set("cmd.dir", Locator.getBaseDir());
        _config.set("repo.dir", _baseDir.toString());

        _config.evaluatePropertyReferences();

        String str;

        str = _config.get(CONFIG_AUTOSIGN_MATCH, String.class);
        _autoSignRegex = RegexUtil.getInstance().get(RegexUtil.wildcardToRegex(str));

        // Each reload builds a new remote manager that replaces the previous one.
        _remoteMgr = checkRemotes(new RepositoryRemoteManagerImpl(getRemotesDir(), _config));

        str = _config.get(CONFIG_AUTOSIGN_TRUST, String.class);
        _trustRegex = RegexUtil.getInstance().get(RegexUtil.wildcardToRegex(str));

        str = _config.get(CONFIG_CERT_STORE, String.class);
        _certStore = loadCertificateStore(str);

        str = _config.get(CONFIG_USERNAME, String.class);

        // The signing certificate is the first one in the store whose name matches the configured
        // user name. Its private key is loaded from the config folder, and when there is no match
        // _signingCert becomes null, which makes the repository anonymous.
        Collection<Certificate> certs = _certStore.getByName(str);

        if (certs == null || certs.isEmpty()) {
            _signingCert = null;
        } else {
            for (Certificate cert : certs) {
                // this user has a signing certificate, load the private key
                _signingCert = cert;
                File privateKeyFile = new File(_configDir, CERT_PRIVKEY_FILE);
                _signingCert.loadPrivateKey(privateKeyFile, null);
                break;
            }
        }

        // Plugins are set up last, once _config holds its final values.
        _pluginMgr.setConfiguration(_config);
        _pluginMgr.load(new File(_configDir, PLUGIN_FILE));
    }

    private RepositoryRemoteManagerImpl checkRemotes(RepositoryRemoteManagerImpl impl) {
        // Only a failed remote whose folder has that one specific name leads to the advice to
        // recreate the repository. The manager is returned unchanged in every case.
        if (impl.getFailedRemotes().size() > 0) {
            boolean senchaRepoFailed = false;
            for (File dir : impl.getFailedRemotes()) {
                if ("sencha".equals(dir.getName())) {
                    senchaRepoFailed = true;
                }
            }

            if (senchaRepoFailed) {
                // the "sencha" remote failed to load; tell the user how to
                // recover by recreating the local repository
                _logger.warn("Consider removing the local package repository directory at : {}", getBaseDir());
                _logger.warn("It will be recreated dynamically when next needed");
            }
        }
        return impl;
    }
    public static LocalRepository load () {
        // The build environment is loaded from the current working directory, and its
        // configuration supplies repo.local.dir.
        BuildEnvironment be = BuildEnvironment.load(new Configuration(),new File("."));
        return load(be.getConfig());
    }

    public static LocalRepository load (Configuration config) {
        // The repository is initialized on first use, so a newly created one gets its templates,
        // config and certificate before it is returned.
        String repoDir = config.get("repo.local.dir", String.class);
        LocalRepository repo = new LocalRepository(PathUtil.getCanonicalFile(repoDir), config);

        if (!repo.isInitialized()) {
            repo.init();
        }

        return repo;
    }

    public LocalRepository (File baseDir, Configuration baseConfig) {
        _baseDir = PathUtil.getCanonicalFile(baseDir);
        _senchaDir = new File(_baseDir, SENCHA_DIR);
        _configDir = new File(_senchaDir, REPO_DIR);
        _packagesDir = new File(_baseDir, PKGS_DIR);
        _extractDir = new File(_baseDir, EXTRACT_DIR);

        if (baseConfig != null) {
            // Keys starting with app., package., framework. or theme. are not copied, so
            // loadConfig never gets them from the base configuration. The callback returns true to
            // visit every key.
            baseConfig.each(new Configuration.EachKey() {
                public boolean each(String key) {
                    if (!key.startsWith("app.")
                        && !key.startsWith("package.")
                        && !key.startsWith("framework.")
                        && !key.startsWith("theme.")
                    ) {
                        _baseConfig.set(key, baseConfig.get(key));
                    }
                    return true;
                }
            });
        }

        File senchaCfg = new File(_configDir, SENCHA_CFG);

        // An uninitialized repository still gets a remote manager, built from its remotes folder,
        // so lookups work before init.
        if (senchaCfg.exists()) {
            loadConfig(senchaCfg);
            catalogLoad();
        } else {
            _remoteMgr = checkRemotes(new RepositoryRemoteManagerImpl(getRemotesDir(), baseConfig));
        }
    }

    private static final Logger _logger = SenchaLogManager.getLogger();

    private static final String ANONYMOUS = "anonymous";
    private static final String CERT_FILE = "cert.json";
    private static final String CERT_PRIVKEY_FILE = "private-key.json";
    private static final String CODEGEN_FILE = "codegen.json";
    private static final String PLUGIN_FILE = "plugin.xml";
    private static final String PKGS_DIR = "pkgs";
    private static final String EXTRACT_DIR = "extract";
    private static final String REPO_DIR = "repo";
    private static final String KEYS_DIR = "keys";
    private static final String REMOTES_DIR = "remotes";
    private static final String SENCHA_DIR = ".sencha";
    private static final String SENCHA_CFG = "sencha.cfg";

    private static final String CONFIG_AUTOSIGN_MATCH = "repo.local.autosign.match";
    private static final String CONFIG_AUTOSIGN_TRUST = "repo.local.autosign.trust";
    private static final String CONFIG_CERT_STORE = "repo.local.cert.store";
    private static final String CONFIG_USERNAME = "repo.local.username";

    /**
     * The in-memory index of local packages; catalogLoad, addPackage and deletePackage change it,
     * and the catalog files are written from it.
     */
    private final Model.Catalog _catalog = new Model.Catalog();
    private final Configuration _baseConfig = new Configuration();

    private final File _baseDir;
    /**
     * Cleared and rebuilt on every loadConfig call, layered on top of _baseConfig.
     */
    private final Configuration _config = new Configuration();
    private final PluginManager _pluginMgr = new PluginManager();

    private final File _configDir;
    private final File _packagesDir;
    private final File _extractDir;
    private final File _senchaDir;
    /**
     * Set in the constructor when the repository is not initialized, and replaced on each
     * loadConfig.
     */
    private RepositoryRemoteManagerImpl _remoteMgr;
    private Pattern _autoSignRegex;
    private Pattern _trustRegex;
    /**
     * Built from _signingCert's data the first time it is asked for, then cached.
     */
    private Certificate _publicCert;
    /**
     * Null until a certificate matching the configured user name is found; a null value makes
     * isAnonymous return true.
     */
    private Certificate _signingCert;
    private Certificate.Store _certStore;
}
