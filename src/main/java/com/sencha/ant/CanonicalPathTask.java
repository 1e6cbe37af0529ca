/*
 * Resolves a path to canonical form and stores it in the named project property, failing with an
 * argument error when no property name is given. With overwrite set the property is replaced;
 * otherwise Ant's set-once rule keeps any value it already has.
 */
package com.sencha.ant;

import com.sencha.exceptions.ExArg;
import com.sencha.util.PathUtil;
import com.sencha.util.StringUtil;

import java.io.File;

import org.apache.tools.ant.Project;

public class CanonicalPathTask extends BaseAntTask
{
  ////////////////////////////////////// Public methods

  public void setBasedir(String value)
  {
    _baseDir = value;
  }

  public void setDefault(String value)
  {
    _default = value;
  }

  public void setOverwrite(boolean value)
  {
    _overwrite = value;
  }

  public void setPath(String value)
  {
    _path = value;
  }

  public void setProperty(String value)
  {
    _property = value;
  }

  @Override
  protected void doExecute()
  {
    if (StringUtil.isNullOrEmpty(_property))
    {
      throw new ExArg("Must specify a \"property\" to hold the canonical path");
    }

    String path = StringUtil.defaultString(_path, _default);
    String value;

    // A relative path is joined to basedir when one is set: basedir /a with path b/../c resolves
    // to /a/c, while an absolute path ignores basedir.
    if (PathUtil.isAbsolute(path) || StringUtil.isNullOrEmpty(_baseDir))
    {
      value = PathUtil.getCanonicalPath(path);
    }
    else
    {
      value = PathUtil.getCanonicalPath(new File(new File(_baseDir), path));
    }

    Project project = getProject();

    if (_overwrite)
    {
      project.setProperty(_property, value);
    }
    else
    {
      project.setNewProperty(_property, value);
    }
  }

  ////////////////////////////////////// Private member data

  private String _baseDir;
  /**
   * Used when no path is set, so by default the result is basedir itself.
   */
  private String _default = ".";
  private boolean _overwrite;
  private String _path;
  private String _property;
}
