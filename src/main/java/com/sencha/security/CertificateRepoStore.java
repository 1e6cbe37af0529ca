package com.sencha.security;

import com.sencha.exceptions.ExState;
import com.sencha.tools.pkg.LocalRepository;
import com.sencha.util.PathUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;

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
        return PathUtil.join(dir.getAbsolutePath(), ".meta", "profiles", getUsernamePath(username));
    }

    private String getProfileIdPath(String id) {
        File dir = _repo.getPackagesDir();
        return PathUtil.join(dir.getAbsolutePath(), ".meta", "profiles", getUserIdPath(id));
    }

    @Override
    public Collection<Certificate> cleanup(EnumSet<Cleanup> kinds) {
        return null;
    }

    @Override
    public Collection<Certificate> cleanup(Cleanup... kinds) {
        return null;
    }

    @Override
    public Collection<Certificate> cleanup() {
        return null;
    }

    @Override
    public void each(Each each) {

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
            return new ArrayList<Certificate>() {{add(Certificate.load(jsonFile));}};
        }

        return new ArrayList<>();
    }

    @Override
    public Collection<Certificate> getCertificates() {
        throw new ExState("Not implemented");
    }

    @Override
    public Certificate put(Certificate cert) {
        File file = new File(getProfileUsernamePath(cert.getName()));
        cert.save(file);

        file = new File(getProfileIdPath(cert.getId()));
        cert.save(file);

        return cert;
    }

    @Override
    public int remove(Certificate... certs) {
        return 0;
    }

    @Override
    public Certificate removeById(String id) {
        return null;
    }

    @Override
    public Collection<Certificate> removeByName(String name) {
        return null;
    }
}
