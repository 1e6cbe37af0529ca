/*
 * Holds the help text, help group and group description for one named command or property, read
 * from @Doc, @Private, @DocGroup and @DocGroupDescription on reflected elements. Elements are
 * scanned in the order given: the first @Doc and the first group annotations win, while @Private
 * on any element marks the entry internal. An entry counts as private when it has no text or is
 * internal. Entries sort by name, and may carry nested value entries plus a shortest prefix that
 * the help output prints.
 */
package com.sencha.cli;

import com.sencha.cli.annotations.Doc;
import com.sencha.cli.annotations.DocGroup;
import com.sencha.cli.annotations.DocGroupDescription;
import com.sencha.cli.annotations.Private;
import com.sencha.util.Nameable;
import com.sencha.util.NamedObject;
import com.sencha.util.StringUtil;

import java.beans.PropertyDescriptor;
import java.lang.reflect.AnnotatedElement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * Represents documentation for an object (so far either a Command or a Property).
 */
public final class Documentation implements Comparable<Documentation> {

    /**
     * Null elements are skipped, so a property that has only a setter or only a getter still
     * builds.
     */
    public Documentation (Nameable obj, AnnotatedElement... meta) {
        _owner = obj;

        extractDocs(meta);
        extractDocGroup(meta);
        extractDocGroupDescr(meta);
    }

    public Documentation (NamedObject obj, PropertyDescriptor prop) {
        // The setter comes first, so its @Doc and @DocGroup take precedence over the getter's.
        this (obj, prop.getWriteMethod(), prop.getReadMethod());
    }

    /**
     * No annotations are read, so the entry is never internal and is public exactly when docs is
     * non-empty.
     */
    public Documentation (String name, String docs) {
        _owner = new NamedObject(name);
        _docs = docs;
    }

    /*
     * Add documentation values.
     *
     * @param values the values
     */
    public void addValues(final Documentation... values) {
        // Values are kept in call order with duplicates, and getValues returns them in that order.
        Collections.addAll(_values, values);
    }

    /**
     * Returns an array containing the values of this instance.
     *
     * @return an array containing all of documentation values.
     */
    public Documentation[] getValues() {
        return _values.toArray(new Documentation[_values.size()]);
    }

    public String getDocs() {
        return _docs;
    }

    public void setDocs (String docs) {
        this._docs = docs;
    }

    public String getDocGroup () {
        return _docGroup;
    }

    public void setDocGroup (String docGroup) {
        this._docGroup = docGroup;
    }

    public String getDocGroupDescr () {
        return _docGroupDescr;
    }

    public void setDocGroupDescr (String docGroupDescr) {
        this._docGroupDescr = docGroupDescr;
    }

    public String getName () {
        return _owner.getName();
    }

    /**
     * Filled in by DocumentationGroup.collect when it is given the full list of sibling names.
     */
    public String getShortestPrefix () {
        return _shortestPrefx;
    }

    public void setShortestPrefix (String shortestPrefx) {
        _shortestPrefx = shortestPrefx;
    }

    public boolean isPrivate () {
        return (StringUtil.isNullOrEmpty(_docs) || _internal);
    }

    public boolean isPublic () {
        return !isPrivate();
    }

    @Override
    public int compareTo (Documentation o) {
        // Names are compared lexically; DocumentationGroup.getMembers relies on this to sort its
        // members.
        String n1 = getName();
        String n2 = o.getName();
        return n1.compareTo(n2);
    }

    private void extractDocs (AnnotatedElement... values) {
        for (AnnotatedElement meta : values) {
            if (meta != null) {
                // Checked on every element, so @Private on the getter alone still hides a
                // property.
                if (meta.getAnnotation(Private.class) != null) {
                    _internal = true;
                }
                Doc doc;
                // The _docs == null guard keeps the first @Doc found and ignores the rest.
                if (_docs == null && (doc = meta.getAnnotation(Doc.class)) != null) {
                    setDocs(doc.value());
                }
            }
        }
    }

    private void extractDocGroup (AnnotatedElement... values) {
        for (AnnotatedElement meta : values) {
            DocGroup docGroup;
            if (meta != null && (docGroup = meta.getAnnotation(DocGroup.class)) != null) {
                setDocGroup(docGroup.value());
                // Stop at the first element that carries the annotation, so later elements cannot
                // override it.
                break;
            }
        }
    }

    private void extractDocGroupDescr (AnnotatedElement... values) {
        for (AnnotatedElement meta : values) {
            DocGroupDescription descr;
            if (meta != null && (descr = meta.getAnnotation(DocGroupDescription.class)) != null) {
                setDocGroupDescr(descr.value());
                break;
            }
        }
    }

    private boolean _internal = false;
    private final Nameable _owner;
    private String _docs;
    private String _docGroup;
    private String _docGroupDescr;
    private String _shortestPrefx;
    private Collection<Documentation> _values = new ArrayList<Documentation>();
    
    public static final Documentation Empty = new Documentation(new NamedObject(""));
}
