/*
 * Refuses a missing value, leaving BaseValidator's isEmpty to decide what counts as missing. A
 * configured "message" replaces the fixed failure text.
 */
package com.sencha.validation;

import com.sencha.util.functional.Func0;

/**
 * Requires a value: null, and an empty string, are refused.
 */
public class PresenceValidator extends BaseValidator
{
    public static final Func0<Validator> Factory = new Func0<Validator>()
    {
        @Override
        public Validator call()
        {
            return new PresenceValidator();
        }
    };

    @Override
    protected String check(Object value)
    {
        // Only null and the empty string fail here.
        return isEmpty(value) ? "Must be present" : null;
    }

    @Override
    public String getDescription()
    {
        return "Required";
    }
}
