package com.sencha.validation;

import com.sencha.util.functional.Func0;

import java.util.Map;

/**
 * Bounds a numeric value by the "min" and/or "max" settings, both inclusive. A missing value
 * passes; a value that is not a number is refused.
 */
public class RangeValidator extends BaseValidator
{
    public static final Func0<Validator> Factory = new Func0<Validator>()
    {
        @Override
        public Validator call()
        {
            return new RangeValidator();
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
        if (isEmpty(value))
        {
            return null;
        }

        Double num;
        try
        {
            num = toNumber(value);
        }
        catch (RuntimeException ex)
        {
            num = null;
        }

        if (num == null || num.isNaN())
        {
            return "Must be a number";
        }
        if ((_min != null && num < _min) || (_max != null && num > _max))
        {
            return getDescription();
        }
        return null;
    }

    @Override
    public String getDescription()
    {
        if (_min != null && _max != null)
        {
            return "Must be between " + format(_min) + " and " + format(_max);
        }
        if (_min != null)
        {
            return "Must be at least " + format(_min);
        }
        if (_max != null)
        {
            return "Must be no more than " + format(_max);
        }
        return "Any number";
    }

    private Double _min;
    private Double _max;
}
