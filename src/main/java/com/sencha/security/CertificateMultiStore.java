/*
 * Combines an ordered list of stores into one, where the first store added is the primary. Writes,
 * removals and cleanup go only to the primary store. getById, getByName and getCertificates read
 * through every store in the order they were added, and the primary's certificates win over later
 * ones with the same id. A store must be added before any other call, since getPrimaryStore reads
 * index 0 and an empty list throws IndexOutOfBoundsException.
 */
package com.sencha.security;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class CertificateMultiStore implements Certificate.Store {
    public void add(Certificate.Store store) {
        _stores.add(store);
    }

    public Certificate.Store getPrimaryStore() {
        return _stores.get(0);
    }

    @Override
    public Collection<Certificate> cleanup(EnumSet<Cleanup> kinds) {
        return getPrimaryStore().cleanup(kinds);
    }

    @Override
    public Collection<Certificate> cleanup(Cleanup... kinds) {
        return getPrimaryStore().cleanup(kinds);
    }

    @Override
    public Collection<Certificate> cleanup() {
        return getPrimaryStore().cleanup();
    }

    @Override
    public void each(Each each) {
        for (Certificate.Store store : _stores) {
            // Visits the certificates of each store in turn without merging, so a certificate kept
            // in two stores is seen twice.
            store.each(each);
        }
    }

    @Override
    public Certificate getById(String id) {
        // Returns the first match in store order, or null when no store has the id.
        for (Certificate.Store store : _stores) {
            Certificate crt = store.getById(id);
            if (crt != null) {
                return crt;
            }
        }
        return null;
    }

    @Override
    public Collection<Certificate> getByName(String name) {
        Collection<Certificate> certs = getPrimaryStore().getByName(name);
        int n = _stores.size();
        // With a single store, the primary's collection is returned unchanged; with more, a new
        // list is built. Example: the primary holds ids a and b and the second store holds b and
        // c, giving a, b, c with b taken from the primary.
        if (n > 1) {
            Set<String> has = new HashSet<>();
            Collection<Certificate> temp = certs;
            certs = new ArrayList<>();
            certs.addAll(temp);
            for (Certificate crt : certs) {
                has.add(crt.getId());
            }
            for (int i = 1; i < n; ++i) {
                Collection<Certificate> more = _stores.get(i).getByName(name);
                for (Certificate crt : more) {
                    if (has.add(crt.getId())) {
                        certs.add(crt);
                    }
                }
            }
        }
        return certs;
    }

    @Override
    public Collection<Certificate> getCertificates() {
        Collection<Certificate> certs = getPrimaryStore().getCertificates();
        int n = _stores.size();
        if (n > 1) {
            Set<String> has = new HashSet<>();
            Collection<Certificate> temp = certs;
            certs = new ArrayList<>();
            certs.addAll(temp);
            for (Certificate crt : certs) {
                has.add(crt.getId());
            }
            for (int i = 1; i < n; ++i) {
                Collection<Certificate> more = _stores.get(i).getCertificates();
                for (Certificate crt : more) {
                    if (has.add(crt.getId())) {
                        certs.add(crt);
                    }
                }
            }
        }
        return certs;
    }

    @Override
    public Certificate put(Certificate cert) {
        return getPrimaryStore().put(cert);
    }

    @Override
    public int remove(Certificate... certs) {
        return getPrimaryStore().remove(certs);
    }

    @Override
    public Certificate removeById(String id) {
        return getPrimaryStore().removeById(id);
    }

    @Override
    public Collection<Certificate> removeByName(String name) {
        return getPrimaryStore().removeByName(name);
    }

    private final List<Certificate.Store> _stores = new ArrayList<>();
}
