/*
 * Parses dotted version text such as "1.2.3" once into an int array, and keeps the original text
 * for toString and hashCode. Versions are ordered part by part, with missing trailing parts read
 * as zero. Two shared instances stand for negative and positive infinity, each as a single
 * sentinel part. A trailing infinity part makes a version rank above extensions of its prefix
 * whose next part is below the sentinel value. The comparison helpers, the partial-version helpers
 * and toRange all go through compareTo or getPart, and VersionRange builds on these instances.
 */
package com.sencha.util;

import com.sencha.exceptions.ExParse;
import com.sencha.logging.SenchaLogManager;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;

/**
 * This class provides an efficient way to handle version numbers, comprised of
 * 1 or more integers separated by periods e.g. 1.2.3
 */
public final class Version implements Comparable
{
    // ----------------------------------------------------------------------
    // Constants:
    // ----------------------------------------------------------------------

    public static final String  INFINITY_TEXT             = "\u221E";
    /**
     * Exact texts the constructor recognises as the two infinite versions. A bare INFINITY_TEXT is
     * accepted only as the last dotted part of a version.
     */
    public static final String  NEG_INFINITY_TEXT         = "-" + INFINITY_TEXT;
    public static final String  POS_INFINITY_TEXT         = "+" + INFINITY_TEXT;

    /**
     * Sole part of the infinite versions. Since compareTo subtracts parts, NEG_INFINITY against
     * "0" gives -1000000 and sorts first. A trailing infinity part after 5.2 yields [5, 2,
     * 1000000].
     */
    private static final int    NEG_INFINITY_VALUE        = -1000000;
    private static final int    POS_INFINITY_VALUE        = 1000000;



    // ----------------------------------------------------------------------
    // Public Static Methods:
    // ----------------------------------------------------------------------

    private static final Logger _logger = SenchaLogManager.getLogger();

    /**
     * These must stay after _logger: static fields initialise in text order and the constructor
     * calls _logger. Other classes test against these exact instances with ==, so a version parsed
     * separately from the same text is equal but not identical.
     */
    public static final Version NEG_INFINITY = new Version(NEG_INFINITY_TEXT);
    public static final Version POS_INFINITY = new Version(POS_INFINITY_TEXT);

    /**
     * Returns null for null or empty input instead of throwing. Any other text goes to the
     * constructor, which can throw on bad parts.
     */
    public static Version
    parse(String str)
    {
        if (str == null || str.length() == 0) {
            return null;
        }

        return new Version(str);
    }

    /**
     * Splits on dots and runs Integer.parseInt on each part, so a part such as the x in "1.x"
     * throws NumberFormatException. The signed infinity texts are checked first because they
     * contain no dots and would otherwise reach parseInt.
     */
    public Version(String version)
    {
        if (_logger.isTraceEnabled()) {
            _logger.trace("Parsing Version String : " + version);
        }
        _text = version;

        if (NEG_INFINITY_TEXT.equals(version)) {
            _parts = new int[] { NEG_INFINITY_VALUE };
        }
        else if (POS_INFINITY_TEXT.equals(version)) {
            _parts = new int[] { POS_INFINITY_VALUE };
        }
        else {
            String[] parts = version.split("\\.");
            int i = 0;
            _parts = new int[parts.length];
            int vp;
            for (String p : parts) {
                // An infinity part anywhere but last throws ExParse. As the last part it becomes
                // POS_INFINITY_VALUE.
                if (INFINITY_TEXT.equals(p)) {
                    if (i < parts.length - 1) {
                        throw new ExParse("Invalid version number \"{0}\"", version);
                    }
                    vp = POS_INFINITY_VALUE;
                }
                else {
                    vp = Integer.parseInt(p);
                }
                _parts[i++] = vp;
            }
        }
    }

    /**
     * Reads past the end as 0, which is what lets "1.2" and "1.2.0" behave alike in comparisons
     * and partial versions.
     */
    public int
    getPart(int index)
    {
        return index < _parts.length ? _parts[index] : 0;
    }

    public int
    getPartCount()
    {
        return _parts.length;
    }

    /**
     * Accepts any object by parsing its toString() text, so comparing with a String such as "1.2"
     * works, and non-version text throws from the constructor.
     */
    @Override
    public int
    compareTo(Object to)
    {
        Version ver;
        if (to instanceof Version) {
            ver = (Version) to;
        }
        else {
            ver = new Version(to.toString());
        }

        return compareTo(ver);
    }

    /**
     * Walks both arrays to the longer length, padding the shorter with zeros, and returns the
     * first nonzero difference rather than -1, 0 or 1. Example: 1.10 vs 1.9 gives 10 - 9 = 1; 1.2
     * vs 1.2.0 gives 0.
     */
    public int
    compareTo(Version ver)
    {
        int lhsLen = _parts.length;
        int rhsLen = ver._parts.length;
        int len = Math.max(lhsLen, rhsLen);
        for (int i = 0; i < len; i++) {
            int lhs = i < lhsLen ? _parts[i] : 0;
            int rhs = i < rhsLen ? ver._parts[i] : 0;
            int delta = lhs - rhs;
            if (delta != 0) {
                return delta;
            }
        }

        return 0;
    }

    @Override
    public int
    hashCode()
    {
        return _text.hashCode();
    }

    /**
     * Equality follows compareTo, so "1.2" equals "1.2.0". A String argument is parsed and
     * compared the same way.
     */
    @Override
    public boolean
    equals(Object obj)
    {
        if (obj instanceof Version) {
            return compareTo((Version) obj) == 0;
        }
        if (obj instanceof String) {
            return compareTo(obj) == 0;
        }

        return false;
    }

    public Version
    getPartialVersion(int parts)
    {
        return new Version(getPartialVersionStr(parts));
    }

    /**
     * Takes the first parts numbers, padding with zeros past the end: "1.2" with 3 gives "1.2.0",
     * and "1.2.3" with 2 gives "1.2".
     */
    public String
    getPartialVersionStr(int parts)
    {
        List<String> list = new ArrayList<String>();
        for (int i = 0; i < parts; i++) {
            list.add(Integer.toString(getPart(i)));
        }

        return StringUtil.join(list, ".");
    }

    /**
     * Useful for checking if 2 version are from the same major/minor version
     * without worrying about their minor
     */
    public boolean
    hasSamePartialVersion(Version ver, int parts)
    {
        // Unlike compareTo there is no zero padding here: both versions need at least parts
        // numbers. So "1.2" against "1.2.5" is true for 2 but false for 3.
        if (ver.getPartCount() < parts || getPartCount() < parts) {
            return false;
        }

        for (int i = 0; i < parts; i++) {
            if (ver.getPart(i) != _parts[i]) {
                return false;
            }
        }
        return true;
    }

    @Override
    public String
    toString()
    {
        return _text;
    }

    // ----------------------------------------------------------------------
    // Public Instance Methods:
    // ----------------------------------------------------------------------

    public boolean
    isGreaterThan(Version ver)
    {
        return compareTo(ver) > 0;
    }

    public boolean
    isGreaterThanOrEqualTo(Version ver)
    {
        return compareTo(ver) >= 0;
    }

    /**
     * The String overloads parse the argument first, so malformed text throws rather than
     * returning false.
     */
    public boolean
    isGreaterThan(String ver)
    {
        return isGreaterThan(new Version(ver));
    }

    public boolean
    isGreaterThanOrEqualTo(String ver)
    {
        return isGreaterThanOrEqualTo(new Version(ver));
    }

    public boolean
    isLessThan(Version ver)
    {
        return compareTo(ver) < 0;
    }

    public boolean
    isLessThan(String ver)
    {
        return isLessThan(new Version(ver));
    }

    /**
     * Single-point range whose two bounds are this same instance.
     */
    public VersionRange
    toRange()
    {
        return new VersionRange(this, this);
    }

    public static String
    cleanVersionString(String str)
    {
        if (str == null)
            return str;

        String res = str;

        Pattern pat = RegexUtil.getInstance().get("([a-zA-Z])");
        Matcher m = pat.matcher(res);
        res = m.replaceAll("");
        // Get Rid of the double or trailing dots
        if (res.contains("..")) {
            res = res.replace("..", ".0.");
        }

        if (res.endsWith(".")) {
            res += "0";
        }

        if (res.startsWith(".")) {
            res = "0" + res;
        }
        return res;
    }

    // ----------------------------------------------------------------------
    // Private Instance Fields:
    // ----------------------------------------------------------------------

    private final int[]                         _parts;

    /**
     * Text as given. toString and hashCode use it, while ordering and equality use _parts.
     */
    private final String                        _text;

}
