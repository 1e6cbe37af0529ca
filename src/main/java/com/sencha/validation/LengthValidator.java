package com.sencha.validation;

import com.sencha.util.functional.Func0;

import java.util.Map;

/**
 * Bounds the length of a string value by the "min" and/or "max" settings. A missing value
 * passes (presence is a rule of its own).
 */
public class LengthValidator extends BaseValidator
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
    public void configure(Map config)
    {
        super.configure(config);
        _min = getNumber("min");
        _max = getNumber("max");
    }

    @Override
    protected String check(Object value)
    {
        if (value == null)
        {
            return null;
        }

        int len = value.toString().length();
        if ((_min != null && len < _min) || (_max != null && len > _max))
        {
            return getDescription() + " (got " + len + ")";
        }
        return null;
    }

    @Override
    public String getDescription()
    {
        if (_min != null && _max != null)
        {
            return "Length must be between " + format(_min) + " and " + format(_max);
        }
        if (_min != null)
        {
            return "Length must be at least " + format(_min);
        }
        if (_max != null)
        {
            return "Length must be no more than " + format(_max);
        }
        return "Any length";
    }

    private Double _min;
    private Double _max;
}
