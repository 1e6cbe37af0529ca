package com.sencha.util.http;

/**
 * A factory interface for responders. This is only necessary for the case where
 * responder classes are resolved from a text name.
 */
public interface ResponderFactory {

  /**
   * Returns a new instance of a responder for the given class.
   */
  public Responder getResponder(String className);
}
