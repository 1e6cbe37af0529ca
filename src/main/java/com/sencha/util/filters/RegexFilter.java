package com.sencha.util.filters;

import com.sencha.logging.SenchaLogManager;
import com.sencha.util.CollectionUtil;
import com.sencha.util.RegexUtil;
import com.sencha.util.StringUtil;
import com.sencha.util.functional.Func;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

import org.slf4j.Logger;

/**
 * Simple filter for testing strings against regular expressions.
 */
public class RegexFilter extends BaseStringFilter
  {
  private static final Logger _logger = SenchaLogManager.getLogger();

  private List<Pattern> _tests = new ArrayList<Pattern>();
  
  /**
   * @param regex Regular expression pattern to test
   */
  public RegexFilter(String regex)
    {
    // A single pattern list, compiled through the shared RegexUtil instance.
    _tests = CollectionUtil.wrap(new ArrayList<Pattern>()).append(RegexUtil.getInstance().get(regex));
    }

  /**
   * @param regex Array of regular expression pattern to test
   */
  public RegexFilter(String[] regex)
    {
    // Every string is compiled when the filter is built, so a malformed pattern fails here rather
    // than at test time.
    _tests.addAll(CollectionUtil.wrap(regex).transform(new Func<String, Pattern>()
      {
      public Pattern map(String i)
        {
        return RegexUtil.getInstance().get(i);
        }
      }));
    }

  /**
   * @param strings Regular expression patterns to test
   */
  public RegexFilter(Collection<String> strings)
    {
    this(strings.toArray(new String[strings.size()]));
    }

  /**
   * Returns true if any of the patterns is found in the given string, false otherwise or for null.
   */
  @Override
  protected boolean test(String s)
    {
    // A null string never matches, so an exclusive RegexFilter includes null.
    if (s == null)
      return false;
    
    for (Pattern p : _tests)
      {
      // find() matches anywhere in the string, not the whole string; anchor the pattern with ^ and
      // $ to require a full match.
      if (p.matcher(s).find())
        return true;
      }

    return false;
    }

  /**
   * {@inheritDoc}
   *
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString()
    {
    return StringUtil.formatString("Regex(%s)", StringUtil.join(_tests, ", "));
    }

  }
