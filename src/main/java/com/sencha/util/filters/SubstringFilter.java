/*
 * Matches a string when it contains any of a set of substrings; null never matches.
 * normalizePathChars rewrites the substrings in place through PathUtil so they can be compared
 * against paths in that form. As a Filter, the match can be inverted with setInclusive(false).
 */
package com.sencha.util.filters;

import com.sencha.logging.SenchaLogManager;
import com.sencha.util.PathUtil;
import com.sencha.util.StringUtil;

import java.util.Collection;

import org.slf4j.Logger;

/**
 * Simple filter for testing paths.
 */
public class SubstringFilter extends BaseStringFilter
  {
  private static final Logger _logger = SenchaLogManager.getLogger();

  private String[] _tests;

  public SubstringFilter(String content)
    {
    _tests = new String[] { content }; 
    }

  public SubstringFilter(String[] tests)
    {
    // The caller's array reference is stored as is, so normalizePathChars also rewrites that
    // array.
    _tests = tests;
    }

  public SubstringFilter(Collection<String> tests)
    {
    _tests = tests.toArray(new String[tests.size()]);
    }

  /**
   * Normalizes the path characters of every test substring.
   */
  public SubstringFilter normalizePathChars()
    {
    // Rewrites the stored substrings in place and returns this, so it can be chained after the
    // constructor.
    for (int i = 0; i < _tests.length; i++)
      _tests[i] = PathUtil.normalizePathCharacters(_tests[i]);

    return this;
    }
  
  /* (non-Javadoc)
   * @see com.sencha.util.filters.BaseStringFilter#test(java.lang.String)
   */
  @Override
  protected boolean test(String name)
    {
    if (name == null)
      return false;
    
    for (String t : _tests)
      {
      // An empty test substring matches every non-null name, since contains("") is always true.
      if (name.contains(t))
        return true;
      }

    return false;
    }

  /* (non-Javadoc)
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString()
    {
    return StringUtil.formatString("Substring(%s)", StringUtil.join(_tests, ", "));
    }
  
  }
