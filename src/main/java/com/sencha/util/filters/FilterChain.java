/*
 * Combines several filters into one that includes a value only when every member filter includes
 * it. Members are checked in list order, and the first rejection ends the check. Each member keeps
 * its own inclusive setting, and the chain's own inclusive flag from Filter can then invert the
 * combined result. Appending to a chain adds to its own list instead of nesting a new chain.
 */
package com.sencha.util.filters;

import com.sencha.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class FilterChain<T> extends Filter<T>
  {
  private List<Filter<T>> _filters = new ArrayList<Filter<T>>();

  public FilterChain()
    {
    setInclusive(true);
    }
  
  public <U extends Filter<T>> FilterChain(U... filters)
    {
    setInclusive(true);
    // Members are checked in the order given here.
    _filters.addAll(Arrays.asList(filters));
    }
  
  public <U extends Filter<T>> FilterChain(Collection<U> filters)
    {
    _filters.addAll(filters);
    }
  
  @SuppressWarnings("unchecked")
  public FilterChain<T> add(Filter<T>... filters)
    {
    return add(Arrays.asList(filters));
    }
  
  public FilterChain<T> add(Collection<Filter<T>> filter)
    {
    _filters.addAll(filter);
    
    return this;
    }

  /* (non-Javadoc)
   * @see com.sencha.util.filters.Filter#test(java.lang.Object)
   */
  @Override
  public boolean test(T x)
    {
    // An empty chain falls through to true, so it includes everything unless the chain itself is
    // set exclusive.
    for (Filter f : _filters)
      {
      if (!f.isIncluded(x))
        return false;
      }
    
    return true;
    }

  /* (non-Javadoc)
   * @see com.sencha.util.filters.Filter#append(com.sencha.util.filters.Filter)
   */
  @Override
  public Filter<T> append(Filter<T> filter)
    {
    // Unlike the base append, which wraps two filters in a new chain, this adds to this chain's
    // list and returns the same instance.
    add(filter);
    return this;
    }

  /* (non-Javadoc)
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString()
    {
    return "FilterChain:[" + StringUtil.join(_filters, ", ") + "]";
    }

  /**
   * @return the filters
   */
  public List<Filter<T>> getFilters()
    {
    // Returns the live list, so changes made through it change what test checks.
    return _filters;
    }

  }
