/*
 * Closed interval of versions, inclusive at both ends under Version.compareTo. Open-ended ranges
 * use the shared infinite versions as bounds. relaxUpperLimit widens a finite top so that longer
 * versions under it fall inside, and VersionedName builds its matching on contains, intersects and
 * this relaxation.
 */
package com.sencha.util;

public final class VersionRange
{
    /**
     * Spans the two infinite sentinels, so contains is true for finite versions whose first part
     * lies between them.
     */
    public static final VersionRange ALL = new VersionRange(Version.NEG_INFINITY, Version.POS_INFINITY);

    public static VersionRange
    atLeast(Version ver)
    {
        return new VersionRange(ver, Version.POS_INFINITY);
    }

    public static VersionRange
    upTo(Version ver)
    {
        return new VersionRange(Version.NEG_INFINITY, ver);
    }

    public VersionRange(Version minver, Version maxver)
    {
        _minver = minver;
        _maxver = maxver;
    }

    public VersionRange(String minver, String maxver)
    {
        _minver = new Version(minver);
        _maxver = new Version(maxver);
    }

    public Version
    getMinVer()
    {
        return _minver;
    }

    public Version
    getMaxVer()
    {
        return _maxver;
    }

    /**
     * Inclusive at both ends: [1.0 - 2.0] contains 1.0, 1.5.3 and 2.0 but not 2.0.1.
     */
    public boolean
    contains(Version ver)
    {
        return _minver.compareTo(ver) <= 0 && ver.compareTo(_maxver) <= 0;
    }

    /**
     * Takes the larger minimum and the smaller maximum, and returns null when they cross. Example:
     * [1.0 - 2.0] with [1.5 - 3.0] gives [1.5 - 2.0], and with [2.1 - 3.0] gives null.
     */
    public VersionRange
    intersect(VersionRange other)
    {
        Version minver = _minver.compareTo(other._minver) < 0 ? other._minver : _minver;
        Version maxver = _maxver.compareTo(other._maxver) > 0 ? other._maxver : _maxver;

        if (minver.compareTo(maxver) <= 0) {
            return new VersionRange(minver, maxver);
        }
        return null;
    }

    /**
     * Same test as intersect without building a range: the ranges are disjoint only when one lies
     * wholly above the other, and touching ends count as intersecting.
     */
    public boolean
    intersects(VersionRange other)
    {
        if (_minver.compareTo(other._maxver) > 0) {
            return false;
        }
        if (_maxver.compareTo(other._minver) < 0) {
            return false;
        }

        return true;
    }

    @Override public int
    hashCode()
    {
        return _minver.hashCode() * _maxver.hashCode();
    }

    @Override public boolean
    equals(Object obj)
    {
        if (obj instanceof VersionRange) {
            VersionRange other = (VersionRange) obj;
            return _minver.equals(other._minver) && _maxver.equals(other._maxver);
        }
        return false;
    }

    public VersionRange
    relaxUpperLimit()
    {
        if (_maxver == Version.POS_INFINITY) {
            return this;
        }
        Version upperLimit = new Version(_maxver + "." + Version.INFINITY_TEXT);
        return new VersionRange(_minver, upperLimit);
    }

    public String
    toPrettyString()
    {
        return "[" + _minver + " - " + _maxver + "]";
    }


    @Override public String
    toString()
    {
        return _minver + "-" + _maxver;
    }

    // ----------------------------------------------------------------------
    // Private Instance Fields:
    // ----------------------------------------------------------------------

    private final Version _minver;
    private final Version _maxver;

    /**
     * A null range counts as exceeded. Otherwise the result is true only when this maximum is
     * strictly above the other's.
     */
    public boolean exceeds(VersionRange range) {
    	if (range == null) return true;
    	return getMaxVer().isGreaterThan(range.getMaxVer());
    }
}
