/*
 * Collects Ant file sets and visits every file in them, in the order the sets were added. Each
 * file is passed to a callback together with the set it came from. A callback returning false ends
 * the whole walk, not just the current set.
 */
package com.sencha.ant;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.tools.ant.types.FileSet;
import org.apache.tools.ant.types.resources.FileResource;

public class FileSetHelper {

    /* API
     ---------------------------------------------------------------------------------------------*/

    public void add(FileSet fs) {
        _fileSets.add(fs);
    }

    public void each(Each each) {
        for (FileSet fileSet : _fileSets) {
            Iterator iterator = fileSet.iterator();
            while (iterator.hasNext()) {
                // The cast assumes each resource produced by a FileSet iterator is a FileResource.
                FileResource fileResource = (FileResource) iterator.next();
                boolean isAlive = each.each(fileSet, fileResource.getFile());
                if (!isAlive) {
                    return;
                }
            }
        }
    }

    /* Types
     ---------------------------------------------------------------------------------------------*/

    public interface Each {
        /**
         * Return true to go on to the next file, false to stop visiting all remaining files and
         * sets.
         */
        boolean each(FileSet fs, File file);
    }

    /* Members
     ---------------------------------------------------------------------------------------------*/

    private List<FileSet> _fileSets = new ArrayList<FileSet>();
}
