/*
 * Mutable holder pairing a file with a version range and a required range; each setter returns
 * this, so calls can be chained.
 */
package com.sencha.util;

import java.io.File;

public class VersionMatch
{

    private File         _path;
    private VersionRange _range;
    private VersionRange _required;

    public VersionMatch(File path, VersionRange range, VersionRange required)
    {
        _path = path;
        _range = range;
        _required = required;
    }

    public File
    getPath()
    {
        return _path;
    }

    public VersionMatch
    setPath(File p)
    {
        _path = p;
        return this;
    }

    public VersionRange
    getRange()
    {
        return _range;
    }

    public VersionMatch
    setRange(VersionRange range)
    {
        _range = range;
        return this;
    }

    public VersionRange
    getRequiredRange()
    {
        return _required;
    }

    public VersionMatch
    setRequiredRange(VersionRange range)
    {
        _required = range;
        return this;
    }
}
