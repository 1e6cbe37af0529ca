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

/**
 * The {@code x-subtraction} resource collection: the resources of the first nested collection
 * that are in none of the others, in the first collection's order. (Ant's own
 * {@code difference} keeps the resources found in exactly one collection, which is not the
 * same.)
 */
public class Subtraction extends BaseResourceCollectionContainer {

    @Override
    protected Collection<Resource> getCollection() {
        List<ResourceCollection> collections = getResourceCollections();
        if (collections.isEmpty()) {
            return Collections.emptyList();
        }
        Set<Resource> removed = new HashSet<Resource>();
        for (ResourceCollection rc : collections.subList(1, collections.size())) {
            for (Resource r : rc) {
                removed.add(r);
            }
        }
        List<Resource> result = new ArrayList<Resource>();
        for (Resource r : collections.get(0)) {
            if (!removed.contains(r)) {
                result.add(r);
            }
        }
        return result;
    }
}
