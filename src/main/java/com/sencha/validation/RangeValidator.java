package com.sencha.validation;

import com.sencha.exceptions.ExArg;
import com.sencha.util.functional.Func0;

import java.util.Map;

/**
 * Bounds a numeric value by the "min" and/or "max" settings, both inclusive. A missing value
 * passes; a value that is not a number is refused. LengthValidator applies the same bounds to a
 * length.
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
        // Both bounds are read once here. A non-numeric setting raises ExArg at configure time,
        // not during validation.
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
        // A value that cannot be converted, or converts to null, becomes "Must be a number"
        // instead of an exception.
        try
        {
            num = toNumber(value);
        }
        catch (RuntimeException ex)
        {
            num = null;
        }

        // NaN fails every bound comparison, so it is reported as not a number.
        if (num == null || num.isNaN())
        {
            return "Must be a number";
        }
        return inRange(num) ? null : getDescription();
    }

    @Override
    public String getDescription()
    {
        return describe("Must", "Any number");
    }

    /**
     * Whether the number lies within the "min" and "max" settings.
     */
    protected boolean inRange(double num)
    {
        // Both bounds are inclusive: with min 1 and max 10, both 1 and 10 pass. With min above
        // max, no value passes.
        return (_min == null || num >= _min) && (_max == null || num <= _max);
    }

    /**
     * Says what the "min" and "max" settings require, after the given subject ("Must"), or
     * returns none when neither is set.
     */
    protected String describe(String subject, String none)
    {
        // For example, "Must be between 1 and 10".
        if (_min != null && _max != null)
        {
            return subject + " be between " + format(_min) + " and " + format(_max);
        }
        if (_min != null)
        {
            return subject + " be at least " + format(_min);
        }
        if (_max != null)
        {
            return subject + " be no more than " + format(_max);
        }
        return none;
    }

    /**
     * A number setting given as a JSON number or a numeric string; null when absent.
     */
    private Double getNumber(String name)
    {
        Object value = get(name);
        if (value == null)
        {
            return null;
        }
        if (value instanceof Number)
        {
            return ((Number) value).doubleValue();
        }
        try
        {
            // Surrounding spaces are trimmed, so " 5 " reads as 5.0.
            return Double.valueOf(value.toString().trim());
        }
        catch (NumberFormatException ex)
        {
            throw new ExArg(ex, "Validator setting {0} is not a number: {1}", name, value).raise();
        }
    }

    /**
     * Formats a whole number without a trailing ".0", so 3.0 reads "3".
     */
    private static String format(Double num)
    {
        // Infinity is excluded because rint leaves it unchanged, and longValue would turn it into
        // Long.MAX_VALUE. For example, 2.5 prints as "2.5".
        if (num == Math.rint(num) && !Double.isInfinite(num))
        {
            return Long.toString(num.longValue());
        }
        return num.toString();
    }

    private Double _min;
    private Double _max;
}
