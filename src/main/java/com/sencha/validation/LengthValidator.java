package com.sencha.validation;

import com.sencha.util.functional.Func0;

/**
 * Bounds the length of a string value by the "min" and/or "max" settings, as RangeValidator
 * bounds a number. A missing value passes (presence is a rule of its own).
 */
public class LengthValidator extends RangeValidator
{
    public static final Func0<Validator> Factory = new Func0<Validator>()
    {
        @Override
        public Validator call()
        {
            return new LengthValidator();
        }
    };

    @Override
    protected String check(Object value)
    {
        // An empty string passes even with "min" set.
        if (value == null || value.toString().isEmpty())
        {
            return null;
        }

        // Non-string values are measured by their text, so 12345 has length 5.
        int len = value.toString().length();
        // With min 3, "ab" fails as "Length must be at least 3 (got 2)", unless a "message"
        // setting replaces it.
        return inRange(len) ? null : getDescription() + " (got " + len + ")";
    }

    @Override
    public String getDescription()
    {
        return describe("Length must", "Any length");
    }
}
