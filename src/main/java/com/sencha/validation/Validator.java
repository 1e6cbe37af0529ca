package com.sencha.validation;

import java.util.Map;

/**
 * Checks one value against a rule read from a config map, such as a template parameter's
 * validator entry in its descriptor.
 */
public interface Validator
{
    /**
     * Reads the settings of this rule (min, max, list, message...) from its config map.
     */
    void configure(Map config);

    /**
     * Returns null when the value passes, otherwise the message saying why it does not.
     */
    String validate(Object value);

    /**
     * A short sentence saying what the rule requires, e.g. "Length must be at least 2".
     */
    String getDescription();
}
