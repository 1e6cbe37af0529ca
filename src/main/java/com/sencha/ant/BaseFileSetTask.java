/*
 * A base for tasks that take nested fileset elements; each configured FileSet is added to one
 * FileSetHelper, which subclasses read through getFileSet().
 */
package com.sencha.ant;

import org.apache.tools.ant.types.FileSet;

public abstract class BaseFileSetTask
    extends BaseAntTask
{
    public void addConfiguredFileSet(FileSet fs)
    {
        _fileSet.add(fs);
    }
    
    public FileSetHelper getFileSet()
    {
        return _fileSet;
    }
    

    ///////////////////////////////////////////////////////////////////////////
    // Fields
    
    private final FileSetHelper _fileSet = new FileSetHelper();
}
