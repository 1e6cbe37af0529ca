package com.sencha.util.filters;

import com.sencha.util.PathUtil;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Basic utility for referencing a generalized filter.
 */
public abstract class Filter<T>
  {
  /**
   * Defaults to inclusive, so a new filter keeps what its test matches until setInclusive(false)
   * is called.
   */
  private boolean _inclusive = true;

  /**
   * Returns true if the given object is matched by the underlying test, false otherwise. 
   */
  protected abstract boolean test(T o);
  
  /**
   * Returns true for test criteria that are matched by the filter rules. The function take into account whether the 
   * filter rule is defined as inclusive or exclusive. If the filter rule matches an exclusive filter, the result of the 
   * test is inverted which means tests that produce a true result will return false and vise versa. 
   * 
   * @return True for allowable test criteria, false otherwise.
   */
  public boolean isIncluded(T o)
    {
    boolean matched = test(o);
    // With an exclusive rule the match is inverted: a test returning true yields false, so the
    // item is dropped.
    return _inclusive ? matched : !matched;
    }

  /**
   * Returns the items that are included by the given filter.
   */
  static public <U> List<U> filter(Collection<U> items, Filter<U> filter)
    {
    // Returns a new list in iteration order; the input collection is left as it is, and an empty
    // input gives an empty list.
    List<U> filtered = new ArrayList<U>();
    
    for (U i : items)
      {
      if (filter.isIncluded(i))
        filtered.add(i);
      }
    
    return filtered;
    }

  /**
   * Returns the items that are included by the given filter.
   */
  static public <U> List<U> filter(U[] items, Filter<U> filter)
    {
    List<U> filtered = new ArrayList<U>();
    
    for (U i : items)
      {
      if (filter.isIncluded(i))
        filtered.add(i);
      }
    
    return filtered;
    }

  /**
   * Returns true if the filter rule is inclusive, false otheriwse. 
   * 
   * @return Inclusiveness 
   */
  public boolean isInclusive()
    {
    return _inclusive;
    }
  
  /**
   * Sets whether the filter rule is inclusive. To exclude items that match the filter rule, set inclusive to false. 
   * The default value for a filter rule is to be inclusive. 
   * 
   * @return this filter rule. 
   */
  public Filter<T> setInclusive(boolean inclusive)
    {
    _inclusive = inclusive;
    
    return this;
    }
  
  /**
   * Appends another filter to this filter. To append a filter, a new 'FilterChain' is created which links this filter 
   * followed by the given filter. 
   * 
   * @param filter The filter to append
   * @return The new FilterChain
   */
  public Filter<T> append(Filter<T> filter)
    {
    // Creates a chain that includes an item only when this filter and the appended one both
    // include it. FilterChain overrides this to add to itself instead.
    return new FilterChain<T>(this, filter);
    }
  
  /**
   * Returns a fresh filter whose test is always true, so every item is included.
   */
  public static <T> Filter<T> getPassThroughFilter()
    {
    Filter<T> f = new Filter<T>() 
      {
      public boolean test(T obj)
        {
        return true;
        }
      };
    
    f._inclusive = true;
    
    return f;
    }

  public static FileFilter getFileNameFilter(final Filter<String> filter)
    {
    return new FileFilter()
      {
      @Override
      public boolean accept(File pathname)
        {
        // The filter sees the canonical path, not the name as given, so patterns must match the
        // full canonical form.
        String canonicalPath = PathUtil.getCanonicalPath(pathname);
        return filter.isIncluded(canonicalPath);
        }
      };
    }

  }
