/*
 * Ant task that builds a package archive from a package project directory. doExecute loads
 * package.json, decides whether to sign, and zips and encrypts each locker's content into the temp
 * directory. It then writes the package zip from the exported package.json, the encrypted lockers
 * and the listed filesets, minus anything placed in a locker. setDir, setPkg and setTemp resolve
 * paths against the project, so the project must be set before those attributes. When signing is
 * chosen, the descriptor is sealed before zipping and the finished file is signed afterwards.
 */
package com.sencha.ant;

import com.sencha.exceptions.ExState;
import com.sencha.logging.SenchaLogManager;
import com.sencha.security.Certificate;
import com.sencha.security.Cryptor;
import com.sencha.tools.pkg.LocalRepository;
import com.sencha.tools.pkg.Model;
import com.sencha.tools.pkg.model.Content;
import com.sencha.tools.pkg.model.Locker;
import com.sencha.util.FileUtil;
import com.sencha.util.StringUtil;

import java.io.File;
import java.util.Map;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.taskdefs.Zip;
import org.apache.tools.ant.types.ResourceCollection;
import org.apache.tools.ant.types.ZipFileSet;
import org.apache.tools.ant.types.resources.Union;
import org.slf4j.Logger;

public class MakePkgTask extends BaseAntTask {
    /**
     * Directory root of package project directory to be packaged
     * @param file The directory root of package project to package
     */
    public void setDir(String file) {
        _dir = getProject().resolveFile(file);
    }

    /**
     * List of fileset ids to include in package
     * @param files The CSV list of fileset ids to include in package
     */
    public void setFiles(String files) {
        _files = files;
    }

    /**
     * Package file to be produced
     * @param dir The package file
     */
    public void setPkg(String dir) {
        _pkg = getProject().resolveFile(dir);
    }

    /**
     * Determines whether the package will be signed or not. There are 
     * possible values: "true", "false", or omitted. If "true" is specified, 
     * signing must succeed; if "false", does not attempt signing; if omitted, the signing
     * subject to the local repo being non-anonymous and the package.json creator field
     * matching the name of the signing certificate
     * @param s The signing mode
     */
    public void setSign(String s) {
        // Tri-state: a value that StringUtil treats as neither true nor false leaves _sign null,
        // which doExecute handles as automatic mode.
        if( StringUtil.isTrue(s) ) {
            _sign = Boolean.TRUE;
            
        } else if( StringUtil.isFalse( s ) ) {
            _sign = Boolean.FALSE;
            
        } else {
            _sign = null;
        }
    }
    
    /**
     * Directory where intermediate files will be placed
     * @param dir The directory for intermediate files
     */
    public void setTemp(String dir) {
        _tempDir = getProject().resolveFile(dir);
    }

    @Override
    public void doExecute() {

        Project proj = getProject();
        Model.Package pkg = Model.Package.load(new File(_dir, "package.json"));
        
        // The locker map is read from the loaded package before export, so locker definitions come
        // from the package.json on disk.
        Map<String, Locker> lockers = pkg.getLocker();
        // noPkg gathers every file that must not come through the listed filesets: the temp
        // directory, the project package.json and each locker's content.
        Union noPkg = (Union) proj.createDataType("union");
        File cryptDir = null;
        
        LocalRepository repo = null;
        Certificate cert = null;
        boolean sign = false;
        pkg = pkg.export(_dir);
        
        // Automatic mode signs only when the local repo is not anonymous and its signing
        // certificate name equals the package creator, for example creator X with certificate X.
        // Otherwise it logs the reason and packs the package unsigned.
        if (_sign == null) {
            repo = getSencha().getRepo();
            cert = repo.getSigningCertificate();
            if( repo.isAnonymous() ) {
                _logger.info("Package will not be signed: local repo is anonymous",
                    pkg.getCreator(), cert.getName());
                
            } else if( !cert.getName().equals(pkg.getCreator()) ) {
                _logger.info("Package will not be signed: creator \"{}\" is not local repo owner \"{}\"", 
                    pkg.getCreator(), cert.getName());
                
            } else {
                sign = true;
            }
        } else {
            sign = _sign;
        }
        
        if( sign ) {
            // In automatic mode the repo is already loaded. With sign set to true it is fetched
            // here, and an anonymous repo aborts the build instead of skipping the signature.
            if( repo == null ) {
                repo = getSencha().getRepo();
            }
            if( repo.isAnonymous() ) {
                throw new ExState("Cannot sign package: local repo is anonymous");
            }
            cert = repo.getSigningCertificate();
            // Sealing happens before package.json is saved to the temp directory, so the sealed
            // descriptor is the one that gets zipped.
            pkg = pkg.seal(_pkg, cert, repo.getCertificateStore());
        }
        
        _tempDir.mkdirs();
        
        ZipFileSet zfs;
        
        zfs = (ZipFileSet)proj.createDataType("zipfileset");
        zfs.setDir(_tempDir);
        zfs.setIncludes("**/*");
        
        noPkg.add(zfs);
        
        zfs = (ZipFileSet)proj.createDataType("zipfileset");
        zfs.setDir(_dir);
        zfs.setIncludes("package.json");

        noPkg.add(zfs);

        if (lockers != null) {
            cryptDir = new File(_tempDir, "crypt");
            
            cryptDir.mkdirs();
        
            for (String name : lockers.keySet()) {
                Locker locker = lockers.get(name);
                
                // A locker without content entries is skipped with a warning and gets no encrypted
                // file.
                if (locker.content == null || locker.content.length == 0) {
                    _logger.warn("Locker {} has no 'content'", name);
                    continue;
                }
                log("Creating locker: " + name);
                
                Zip zip = (Zip) proj.createTask("zip");
                
                for (Content content : locker.content) {
                    zfs = (ZipFileSet)proj.createDataType("zipfileset");
                    zfs.setDir(proj.resolveFile(content.dir));
                    
                    // Entries are stored under rebase if it is given, else under the content dir
                    // path itself; with dir "src" and no rebase, src/a.js is stored as src/a.js.
                    if (content.rebase != null) {
                        zfs.setPrefix(content.rebase);
                    } else {
                        zfs.setPrefix(content.dir);
                    }
                    
                    if (content.files == null || content.files.length == 0) {
                        zfs.createInclude().setName("**/*");
                    } else {
                        for (String pattern : content.files) {
                            if (pattern.startsWith("!")) {
                                zfs.createExclude().setName(pattern.substring(1));
                            } else {
                                zfs.createInclude().setName(pattern);
                            }
                        }
                    }
                    zip.addFileset(zfs);
                    // The same fileset also joins noPkg, so locked files reach the package only in
                    // encrypted form.
                    noPkg.add(zfs);
                }
                
                File zipFile = new File(_tempDir, name + ".locker");
                
                zip.setDestFile(zipFile);
                zip.execute();
                
                byte[] bytes = FileUtil.readFileData(zipFile);
                // Each locker zip is encrypted with the key from its locker entry and written to
                // crypt/<name>. The plain .locker zip stays in the temp directory, which noPkg
                // keeps out of the package.
                byte[] crypted = Cryptor.create(locker.key).encrypt(bytes);
                
                FileUtil.writeFileData(new File(cryptDir, name), crypted);
            }
        }
        
        pkg.save(new File(_tempDir, "package.json"));

        // Deleting any earlier package makes the zip task create a new archive rather than start
        // from the old one.
        _pkg.delete();
        
        Zip pkgZip = (Zip) proj.createTask("zip");
        
        pkgZip.setDestFile(_pkg);
        
        zfs = (ZipFileSet)proj.createDataType("zipfileset");
        zfs.setDir(_tempDir);
        zfs.setIncludes("package.json");
        pkgZip.addZipfileset(zfs);
        
        if (cryptDir != null) {
            zfs = (ZipFileSet)proj.createDataType("zipfileset");
            zfs.setDir(cryptDir);
            zfs.setIncludes("*");
            // Encrypted lockers go under a .locker folder in the archive, with one entry per
            // locker name.
            zfs.setPrefix(".locker");
            pkgZip.add(zfs);
        }
        
        // files is a comma-separated list of reference ids for resource collections. Entries are
        // not trimmed, so "a,b" works but "a, b" looks up " b".
        String[] files = _files.split(",");
        Union unlocked = (Union) proj.createDataType("union");
        
        for (String fileSetId : files) {
            ResourceCollection all = (ResourceCollection) proj.getReference(fileSetId);
            unlocked.add(all);
        }
        
        // diff receives the referenced collections first and noPkg second. Its result is added to
        // the package alongside package.json and the .locker entries.
        Subtraction diff = (Subtraction) proj.createDataType("x-subtraction");
        
        diff.add(unlocked);
        diff.add(noPkg);
        
        pkgZip.add(diff);
        pkgZip.execute();
        
        // Signing runs last because signWith takes the path of the finished archive.
        if (sign) {
                log("Signing package " + _pkg);
    
            pkg.signWith( _pkg, cert );
            
        } else {
            if ( lockers == null ) {
                    log("Package is not signed");
            } else {
                log("Package is not signed - locker keys are NOT encrypted");
            }
        }
    }
    
    private static final Logger _logger = SenchaLogManager.getLogger();

    private File _dir;
    private String _files;
    private File _pkg;
    private Boolean _sign;
    private File _tempDir;
}
