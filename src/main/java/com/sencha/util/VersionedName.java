/*
 * Parses name/version specs into a name plus an optional VersionRange, and answers whether a given
 * version or range satisfies the spec. The private constructor does all parsing. It splits on '/'
 * or '@' and maps "*" or "..." to the full range. Otherwise it runs the tail through a regex to
 * build a single, closed, upward-open or downward-open range. Matching uses a second, relaxed copy
 * of that range widened by VersionRange.relaxUpperLimit, while getVersionRange and toString keep
 * the range as written. The static parse overloads only assemble a spec string from map entries or
 * separate parts and then reuse the string parser.
 */
package com.sencha.util;

import com.sencha.exceptions.ExParse;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Represents a name/version pair as seen in config expressions such as
 * 
 * <pre>
 * sencha@5.2.4
 * sencha@5.2.4-5.2.5
 * sencha@5.2.4-
 * sencha@-5.2.5
 * sencha/*
 * </pre>
 * 
 * A trailing "?" on a single version or a closed range requests compatible
 * matching, where any intersecting range matches.
 */
public class VersionedName
    extends NamedObject
{
    // ----------------------------------------------------------------------
    // Constants:
    // ----------------------------------------------------------------------

    private static final String VERSION_RE = "(\\d+(?:\\.[\\d]+)*)";

    // ----------------------------------------------------------------------
    // Public Static Methods:
    // ----------------------------------------------------------------------

    public static VersionedName
    parse(String name, String minVer, String version)
    {
        // Builds "name@version" when only version is set, "name@min-..." when min is set, and the
        // plain name when neither is, then hands that text to the string parser.
        String spec = name;

        if (StringUtil.isNullOrEmpty(minVer)) {
            if (!StringUtil.isNullOrEmpty(version)) {
                spec = spec + "@" + version;
            }
        }
        else {
            spec = spec + "@" + minVer + "-" + StringUtil.defaultString(version);
        }
        return parse(spec);
    }

    public static VersionedName
    parse(String name, Map props)
    {
        // The "version" and "minVersion" keys supply the max and min of the spec.
        String ver = ObjectUtil.toStringNotEmpty(props.get("version"));
        String min = ObjectUtil.toStringNotEmpty(props.get("minVersion"));

        return parse(name, min, ver);
    }

    public static VersionedName
    parse(Map props)
    {
        String name = ObjectUtil.toStringNotEmpty(props.get("name"));

        return parse(name, props);
    }

    public static VersionedName
    parse(String name)
    {
        return new VersionedName(name);
    }

    // ----------------------------------------------------------------------
    // Public Instance Methods:
    // ----------------------------------------------------------------------

    public boolean
    isAll()
    {
        return _all;
    }

    public boolean
    isCompat()
    {
        return _compat;
    }

    public VersionRange
    getVersionRange()
    {
        return _versionRange;
    }

    /**
     * Returns the single version only when min and max compare equal, and null for wider ranges
     * and unversioned names.
     */
    public Version
    getSpecifiedVersion()
    {
        return isSpecificVersion() ? _versionRange.getMinVer() : null; 
    }

    /**
     * Uses equals, and so compareTo, which means a range written "1.2-1.2.0" also counts as a
     * single version.
     */
    public boolean
    isSpecificVersion()
    {
        if (_versionRange == null) {
            return false;
        }
        Version minVer = _versionRange.getMinVer();
        Version maxVer = _versionRange.getMaxVer();
        return minVer.equals(maxVer);
    }

    public boolean
    isVersioned()
    {
        return _versionRange != null;
    }

    public boolean
    match(Version ver)
    {
        return match(ver.toRange());
    }

    public boolean
    match(VersionRange range)
    {
        if (_effectiveRange == null) {
            return true;
        }

        if (isCompat()) {
            return _effectiveRange.intersects(range);
        }
        
        Version ver = range.getMaxVer();
        return _effectiveRange.contains(ver);
    }

    @Override
    public String
    toString()
    {
        String str = getName();

        if (_versionRange != null) {
            Version minVer = _versionRange.getMinVer();
            Version maxVer = _versionRange.getMaxVer();

            if (minVer == Version.NEG_INFINITY) {
                if (maxVer == Version.POS_INFINITY) {
                    str += "/*";
                }
                else {
                    str += "@-" + maxVer;
                }
            }
            else if (minVer != null) {
                str += "@" + minVer;

                if (maxVer == Version.POS_INFINITY) {
                    str += "-";
                }
                else if (!minVer.equals(maxVer)) {
                    str += "-" + maxVer;
                }
            }
        }

        return str;
    }

    // ----------------------------------------------------------------------
    // Private Constructors:
    // ----------------------------------------------------------------------

    private VersionedName(String fullName)
    {
        super(null);

        VersionRange range = null;
        Version ver = null;
        String nameVer = fullName.trim();
        int pos = nameVer.indexOf('/');
        boolean all = false;
        boolean compat = false;

        // Empty input fails here, and fail always throws, so nothing after it runs in that case.
        if (StringUtil.isNullOrEmpty(fullName)) {
            fail(fullName);
        }
        if (pos < 0) {
            pos = nameVer.indexOf('@');
        }
        // With no separator the whole trimmed text is the name and the range stays null, so the
        // name matches every version.
        if (pos < 0) {
            setName(nameVer);
        }
        else {
            setName(nameVer.substring(0, pos).trim());
            String tail = nameVer.substring(pos + 1).trim();
            pos = tail.indexOf('-');

            // An empty tail, as in "sencha@", also leaves the range null.
            if (!tail.isEmpty()) {
                if ("*".equals(tail) || "...".equals(tail)) {
                    range = VersionRange.ALL;
                    all = true;
                }
                else {
                    Matcher m = _regex.matcher(tail);
                    boolean allowCompat;

                    if (!m.matches()) {
                        fail(fullName);
                    }

                    String minVer = m.group(1);
                    // Regex groups: 1 is min, 2 the separator and 3 max for forms starting with a
                    // version; 4 is a leading '-' and 5 max for the "-max" form; 6 is the '?'.
                    // Choosing group 2 or 4 lines group+1 up with the max either way.
                    int group = minVer == null ? 4 : 2;
                    String sep = m.group(group);
                    String maxVer = m.group(group + 1);
                    String compatStr = m.group(6);

                    // The four forms are these. "-5.2.5" means up to 5.2.5, "5.2.4-5.2.5" is
                    // closed, "5.2.4" is single, and "5.2.4-" or "5.2.4+" means at least 5.2.4.
                    // Only the closed and single forms may carry '?'; on the open forms it fails.
                    if (minVer == null) {
                        range = VersionRange.upTo(new Version(maxVer));
                        allowCompat = false;
                    }
                    else if (maxVer != null) {
                        range = new VersionRange(minVer, maxVer);
                        allowCompat = true;
                    }
                    else if (sep == null) {
                        range = new Version(minVer).toRange();
                        allowCompat = true;
                    }
                    else {
                        range = VersionRange.atLeast(new Version(minVer));
                        allowCompat = false;
                    }

                    if (compatStr != null) {
                        if (allowCompat) {
                            compat = true;
                        }
                        else {
                            fail(fullName);
                        }
                    }
                }
            }
        }

        // The relaxed copy drives match, while _versionRange keeps the bounds as written for the
        // getters and toString.
        _effectiveRange = range == null ? null : range.relaxUpperLimit();
        _versionRange = range;
        _all = all;
        _compat = compat;
    }

    // ----------------------------------------------------------------------
    // Private Instance Methods:
    // ----------------------------------------------------------------------

    private static void
    fail(String str)
    {
        // Always throws, either from raise() or by throwing its result, so callers can treat it as
        // never returning.
        throw new ExParse("Not a valid name/version \"{0}\"", str).raise();
    }

    // ----------------------------------------------------------------------
    // Private Instance Fields:
    // ----------------------------------------------------------------------

    private static final Pattern _regex = Pattern
        .compile("^\\s*(?:(?:(\\d+(?:\\.[\\d]+)*)(?:\\s*([+-])\\s*(\\d+(?:\\.[\\d]+)*)?)?)|(?:([-])\\s*(\\d+(?:\\.[\\d]+)*)))\\s*(\\?)?\\s*$");

    /**
     * Null exactly when _versionRange is null.
     */
    private final VersionRange _effectiveRange;
    private final VersionRange _versionRange;
    private final boolean _all;
    private final boolean _compat;
}
