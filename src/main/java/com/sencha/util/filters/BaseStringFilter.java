package com.sencha.util.filters;

/**
 * Simple filter for testing strings.
 */
abstract public class BaseStringFilter extends Filter<String>
  {
  /**
   * Implementations return whether the string matches; the inclusive flag is applied afterwards by
   * isIncluded.
   */
  abstract protected boolean test(String name);
  }
