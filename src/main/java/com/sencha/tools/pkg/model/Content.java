/*
 * Plain data holder for a content group, with public fields for a directory, a rebase value and a
 * file list, and no behavior of its own.
 */
package com.sencha.tools.pkg.model;

//-----------------------------------------------------------------------------

/**
 * A content group.
 */
public class Content
{
    //----------------------------------
    // Data Members
    //

    public String       dir;
    public String       rebase;
    public String[]     files;
}
