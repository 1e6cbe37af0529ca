/*
 * Keeps certificates in memory under three indexes that addCert and removeCerts update together: a
 * list in insertion order, a map by id, and a map from each name to every certificate with that
 * name. put replaces whatever is stored under the same id. The remove and cleanup paths all end in
 * removeCerts, so the three indexes stay in step. Lookups by name and empty results return fresh
 * lists, while getCertificates hands out the internal list.
 */
package com.sencha.security;

import com.sencha.logging.SenchaLogManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

public class CertificateMemoryStore implements Certificate.Store {
    @Override
    public Collection<Certificate> cleanup(EnumSet<Cleanup> kinds) {
        List<Certificate> certs = null;
        for (Certificate crt : _certsList) {
            boolean dud = false;
            if (kinds.contains(Cleanup.EXPIRED) && crt.isExpired()) {
                dud = true;
                _logger.info("Certificate expired ({}, {})", crt.getName(), crt.getId());
            }
            if (dud) {
                if (certs == null) {
                    certs = new ArrayList<>();
                }
                certs.add(crt);
            }
        }
        if (certs == null) {
            return copy(null);
        }
        removeCerts(certs);
        return certs;
    }

    @Override
    public Collection<Certificate> cleanup(Cleanup... kinds) {
        // EnumSet.copyOf throws IllegalArgumentException when no kinds are passed, because it
        // cannot tell the enum type from an empty collection.
        return cleanup(EnumSet.copyOf(Arrays.asList(kinds)));
    }

    @Override
    public Collection<Certificate> cleanup() {
        return cleanup(Cleanup.ALL);
    }

    @Override
    public void each(Each each) {
        for (Certificate cert : _certsList) {
            each.onCert(cert);
        }
    }

    @Override
    public final Certificate getById(String id) {
        return _certsById.get(id);
    }

    @Override
    public final Collection<Certificate> getByName(String name) {
        List<Certificate> certs = _certsByName.get(name);
        return copy(certs);
    }

    public final int getCertificateCount() {
        return _certsList.size();
    }

    @Override
    public final Collection<Certificate> getCertificates() {
        // Returns the internal list itself rather than a copy, so it reflects later puts and
        // removes.
        return _certsList;
    }

    @Override
    public final Certificate put(Certificate cert) {
        Certificate old =_certsById.get(cert.getId());
        if (old != cert) {
            cert.signSelf();
            if (old != null) {
                remove(old);
            }
            addCert(cert);
        }
        return old;
    }

    @Override
    public final int remove(Certificate... certs) {
        List<Certificate> found = new ArrayList<>();
        for (Certificate cert : certs) {
            String id = (cert == null) ? null : cert.getId();
            if (id != null) {
                // Counts only the instance actually stored under that id; a different object with
                // the same id, a null entry or a null id is skipped.
                if (cert == getById(id)) {
                    found.add(cert);
                }
            }
        }
        if (!found.isEmpty()) {
            removeCerts(found);
        }
        return found.size();
    }

    @Override
    public final Certificate removeById(String id) {
        Certificate old = getById(id);
        if (old != null) {
            remove(old);
        }
        return old;
    }

    @Override
    public final Collection<Certificate> removeByName(String name) {
        // The name entry is dropped first, so removeCerts finds no list for that name and never
        // changes the list it is iterating. The removed list itself is returned.
        List<Certificate> certs = _certsByName.remove(name);
        if (certs != null && !certs.isEmpty()) {
            removeCerts(certs);
        }
        return (certs == null) ? copy(null) : certs;
    }

    protected void addCert(Certificate cert) {
        _certsById.put(cert.getId(), cert);
        _certsList.add(cert);
        List<Certificate> sameName = _certsByName.get(cert.getName());
        if (sameName == null) {
            _certsByName.put(cert.getName(), sameName = new ArrayList<>());
        }
        sameName.add(cert);
    }

    /**
     * Empty name lists are dropped, so any name key left in _certsByName has at least one
     * certificate.
     */
    protected void removeCerts(List<Certificate> certs) {
        for (Certificate cert : certs) {
            _certsById.remove(cert.getId());
            _certsList.remove(cert);
            List<Certificate> sameName = _certsByName.get(cert.getName());
            if (sameName != null) {
                sameName.remove(cert);
                if (sameName.isEmpty()) {
                    _certsByName.remove(cert.getName());
                }
            }
        }
    }

    private Collection<Certificate> copy(Collection<Certificate> certs) {
        Collection<Certificate> list = new ArrayList<>();
        if (certs != null) {
            list.addAll(certs);
        }
        return list;
    }

    private static final Logger _logger = SenchaLogManager.getLogger();
    private final Map<String, Certificate> _certsById = new HashMap<>();
    private final Map<String, List<Certificate>> _certsByName = new HashMap<>();
    private final List<Certificate> _certsList = new ArrayList<>();
}
