package com.sencha.cli;

import com.sencha.exceptions.ExArg;
import com.sencha.util.Nameable;
import com.sencha.util.NamedObject;
import com.sencha.util.Pair;
import com.sencha.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A named group of documentation entries, or the unnamed default group when the name is null.
 */
public final class DocumentationGroup implements Comparable<DocumentationGroup> {

    public DocumentationGroup (String name) {
        _name = name;
    }

    /**
     * Break the given documentation list into associated groups of documentation.  The ancillary
     * information of that aggregation is returned in Pair of (List<DocumentationGroup>,
     * Map<String, DocumentationGroup>), which can be broken out by collectList or collectMap.
     * @param documentation the documentation to group
     * @return a pair containing the list of ordered groups and by-name lookup of the groups
     */
    public static <T extends Nameable> Pair<List<DocumentationGroup>, Map<String, DocumentationGroup>> collect (
            List<Documentation> documentation, List<T> all) {

        List<DocumentationGroup> groups = new ArrayList<DocumentationGroup>();
        Map<String, DocumentationGroup> groupsByName = new HashMap<String, DocumentationGroup>();
        DocumentationGroup defaultGroup = null;

        for (Documentation doc : documentation) {
            DocumentationGroup group;
            String groupName = StringUtil.notNullOrEmpty(doc.getDocGroup());

            if (groupName == null) {
                if (defaultGroup == null) {
                    defaultGroup = new DocumentationGroup(null);
                }

                group = defaultGroup;
            } else {
                group = groupsByName.get(groupName);

                if (group == null) {
                    groupsByName.put(groupName, group = new DocumentationGroup(groupName));
                    groups.add(group);
                }
            }

            // Shortest unique prefixes are computed against the full list "all", not just these
            // docs; a null list leaves them unset.
            if (all != null) {
                doc.setShortestPrefix(NamedObject.getShortestPrefix(all, doc.getName()));
            }

            group.add(doc);
        }

        // The sort happens before the default group is added, so the default always ends up last.
        Collections.sort(groups);

        if (defaultGroup != null) {
            groups.add(defaultGroup);
            groupsByName.put(null, defaultGroup);
        }

        return Pair.create(groups, groupsByName);
    }

    /**
     * Break the given documentation list into associated groups of documentation, returning the group list in order.
     * @param documentation the documentation to group
     * @return the ordered list of groups
     */
    public static <T extends Nameable>  List<DocumentationGroup> collectList (List<Documentation> documentation,
                                                                              List<T> all) {
        return collect(documentation, all).getLeft();
    }

    /**
     * Break the given documentation list into associated groups of documentation, returning the map keyed by group name.
     * @param documentation the documentation to group
     * @return the map of groups keyed by group name
     */
    public static <T extends Nameable> Map<String, DocumentationGroup> collectMap (List<Documentation> documentation,
                                                                                   List<T> all) {
        return collect(documentation, all).getRight();
    }

    public String getDescription () {
        return _description;
    }

    /**
     * Sorted lazily on read; add clears the flag so new members are re-sorted next time.
     */
    public List<Documentation> getMembers () {
        if (!_sorted) {
            Collections.sort(_members);
            _sorted = true;
        }

        return _members;
    }

    public String getName () {
        return _name;
    }

    public boolean isNamed () {
        return (_name != null);
    }

    /**
     * Enforces that an entry's group matches this group: default entries go only into the default
     * group, named entries only into named ones, and the default group accepts no description.
     */
    public void add (Documentation doc) {
        String groupName = StringUtil.notNullOrEmpty(doc.getDocGroup());
        String descr = StringUtil.notNullOrEmpty(doc.getDocGroupDescr());

        if (groupName == null) {
            if (_name != null) {
                new ExArg("Cannot add documentation from default group to DocGroup {0}", _name)
                        .raise();
            }

            if (descr != null) {
                new ExArg("Cannot add DocGroupDescription {0} to default group", descr).raise();
            }
        } else if (_name == null) {
            new ExArg("Cannot add documentation from DocGroup {0} to default group", groupName)
                    .raise();
        }

        // The first non-null description is kept; a later different one raises, while a member
        // without one is accepted.
        if (_description == null) {
            _description = descr;
        } else if (descr != null && !descr.equals(_description)) {
            new ExArg("Inconsistent DocGroupDescription for group {0}: {1} -- {2}", _name,
                    _description, descr).raise();
        }

        _members.add(doc);
        _sorted = false;
    }

    @Override
    public int compareTo (DocumentationGroup other) {
        // The null-named default group sorts after every named group; named groups compare by
        // name.
        String name = other.getName();
        if (_name == null) {
            return (name == null) ? 0 : 1;
        }

        if (name == null) {
            return -1;
        }

        return _name.compareTo(name);
    }

    private final List<Documentation> _members = new ArrayList<Documentation>();
    private final String _name; // can be null (to be sorted last)
    private String _description;
    private boolean _sorted;
}
