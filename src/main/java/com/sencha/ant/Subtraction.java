package com.sencha.ant;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.tools.ant.types.Resource;
import org.apache.tools.ant.types.ResourceCollection;
import org.apache.tools.ant.types.resources.BaseResourceCollectionContainer;
import org.apache.tools.ant.types.resources.FileProvider;

/**
 * The {@code x-subtraction} resource collection: the resources of the first nested collection
 * that are in none of the others, in the first collection's order. File resources are matched by
 * their file, whatever root each set names them from. (Ant's own
 * {@code difference} keeps the resources found in exactly one collection, which is not the
 * same.)
 */
public class Subtraction extends BaseResourceCollectionContainer {

    @Override
    protected Collection<Resource> getCollection() {
        List<ResourceCollection> collections = getResourceCollections();
        // With no nested collections the result is empty rather than an error.
        if (collections.isEmpty()) {
            return Collections.emptyList();
        }
        // Keys of every resource in the second and later collections; duplicates among them
        // collapse.
        Set<Object> removed = new HashSet<Object>();
        for (ResourceCollection rc : collections.subList(1, collections.size())) {
            for (Resource r : rc) {
                removed.add(key(r));
            }
        }
        List<Resource> result = new ArrayList<Resource>();
        // The first collection is not deduplicated, so its repeats survive unless removed.
        for (Resource r : collections.get(0)) {
            if (!removed.contains(key(r))) {
                result.add(r);
            }
        }
        return result;
    }

    /**
     * Resources that are not files compare by their own equals and hashCode.
     */
    private static Object key(Resource r) {
        FileProvider fp = r.as(FileProvider.class);
        return fp == null ? r : fp.getFile();
    }
}
