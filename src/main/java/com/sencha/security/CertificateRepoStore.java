/*
 * Stores certificates as JSON files under the repository's packages directory in .meta/profiles,
 * writing each one twice: once at a path derived from its name and once at a path derived from its
 * id. Lookups by id or name load the single matching file. getCertificates walks the whole
 * directory and keeps one certificate per id. Removal deletes the id file, and the name file too
 * when that file still holds the same id. Nothing is cached, so each call reads the disk again.
 */
package com.sencha.security;

import com.sencha.exceptions.ExFile;
import com.sencha.tools.pkg.LocalRepository;
import com.sencha.util.FileUtil;
import com.sencha.util.PathUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

public class CertificateRepoStore implements Certificate.Store {
    private LocalRepository _repo;

    public CertificateRepoStore(LocalRepository repo) {
        _repo = repo;
    }

    private String getUsernamePath(String username) {
        return PathUtil.getSplitPath(username, 2) + ".json";
    }

    private String getUserIdPath(String id) {
        return PathUtil.getSplitPathFromUuid(id) + ".json";
    }

    private String getProfileUsernamePath(String username) {
        File dir = _repo.getPackagesDir();
        // Name and id paths share the profiles directory and both end in .json, which is what
        // getCertificates filters on.
        return PathUtil.join(dir.getAbsolutePath(), ".meta", "profiles", getUsernamePath(username));
    }

    private String getProfileIdPath(String id) {
        File dir = _repo.getPackagesDir();
        return PathUtil.join(dir.getAbsolutePath(), ".meta", "profiles", getUserIdPath(id));
    }

    @Override
    public Collection<Certificate> cleanup(EnumSet<Cleanup> kinds) {
        // Only the EXPIRED kind is tested; the expired certificates are deleted through remove and
        // then returned.
        List<Certificate> certs = new ArrayList<>();
        for (Certificate crt : getCertificates()) {
            if (kinds.contains(Cleanup.EXPIRED) && crt.isExpired()) {
                certs.add(crt);
            }
        }
        remove(certs.toArray(new Certificate[0]));
        return certs;
    }

    @Override
    public Collection<Certificate> cleanup(Cleanup... kinds) {
        return cleanup(EnumSet.copyOf(Arrays.asList(kinds)));
    }

    @Override
    public Collection<Certificate> cleanup() {
        return cleanup(Cleanup.ALL);
    }

    @Override
    public void each(Each each) {
        for (Certificate cert : getCertificates()) {
            each.onCert(cert);
        }
    }

    @Override
    public Certificate getById(String id) {
        final String path = getProfileIdPath(id);
        File jsonFile = new File(path);
        if (jsonFile.exists()) {
            return Certificate.load(jsonFile);
        }
        return null;
    }

    @Override
    public Collection<Certificate> getByName(String name) {
        final String path = getProfileUsernamePath(name);
        File jsonFile = new File(path);
        if (jsonFile.exists()) {
            // Returns at most one certificate, since only one file is kept per name.
            return new ArrayList<Certificate>() {{add(Certificate.load(jsonFile));}};
        }

        return new ArrayList<>();
    }

    @Override
    public Collection<Certificate> getCertificates() {
        // each profile is saved under its name and under its id; keep one per id
        Map<String, Certificate> certs = new LinkedHashMap<>();
        File dir = new File(PathUtil.join(_repo.getPackagesDir().getAbsolutePath(), ".meta", "profiles"));
        if (dir.isDirectory()) {
            try (Stream<Path> paths = Files.walk(dir.toPath())) {
                paths.filter(p -> p.toString().endsWith(".json")).forEach(p -> {
                    Certificate cert = Certificate.load(p.toFile());
                    // putIfAbsent keeps the first file read for each id. A missing profiles
                    // directory yields an empty list.
                    certs.putIfAbsent(cert.getId(), cert);
                });
            } catch (IOException ex) {
                throw new ExFile(ex, "Cannot read {0}", dir).raise();
            }
        }
        return new ArrayList<>(certs.values());
    }

    @Override
    public Certificate put(Certificate cert) {
        // The name file is overwritten by any later certificate with the same name, while the
        // earlier one's id file stays. Returns the certificate given, not the one it replaced.
        File file = new File(getProfileUsernamePath(cert.getName()));
        cert.save(file);

        file = new File(getProfileIdPath(cert.getId()));
        cert.save(file);

        return cert;
    }

    @Override
    public int remove(Certificate... certs) {
        int count = 0;
        for (Certificate cert : certs) {
            // The count is the number of id files deleted, so a certificate with no id file is not
            // counted even when its name file is deleted.
            File idFile = new File(getProfileIdPath(cert.getId()));
            if (idFile.exists()) {
                FileUtil.delete(idFile);
                ++count;
            }
            // the name file holds only the latest certificate of that name
            File nameFile = new File(getProfileUsernamePath(cert.getName()));
            if (nameFile.exists() && cert.getId().equals(Certificate.load(nameFile).getId())) {
                FileUtil.delete(nameFile);
            }
        }
        return count;
    }

    @Override
    public Certificate removeById(String id) {
        Certificate old = getById(id);
        if (old != null) {
            remove(old);
        }
        return old;
    }

    @Override
    public Collection<Certificate> removeByName(String name) {
        // Removes at most the one certificate found in the name file; other certificates once
        // saved under this name keep their id files.
        Collection<Certificate> certs = getByName(name);
        remove(certs.toArray(new Certificate[0]));
        return certs;
    }
}
