package com.sencha.validation;

import com.sencha.exceptions.ExArg;
import com.sencha.util.Converter;
import com.sencha.util.StringUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Common base of the validators: keeps the config map and lets a "message" setting replace the
 * failure message of the rule.
 */
public abstract class BaseValidator implements Validator
{
    @Override
    public void configure(Map config)
    {
        _config = config;
        _message = getString("message");
    }

    @Override
    public final String validate(Object value)
    {
        String msg = check(value);
        if (msg != null && _message != null)
        {
            return _message;
        }
        return msg;
    }

    /**
     * Returns null when the value passes, otherwise the rule's own message.
     */
    protected abstract String check(Object value);

    protected Object get(String name)
    {
        return (_config == null) ? null : _config.get(name);
    }

    protected String getString(String name)
    {
        Object value = get(name);
        return (value == null) ? null : value.toString();
    }

    /**
     * A number setting given as a JSON number or a numeric string; null when absent.
     */
    protected Double getNumber(String name)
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
            return Double.valueOf(value.toString().trim());
        }
        catch (NumberFormatException ex)
        {
            throw new ExArg(ex, "Validator setting {0} is not a number: {1}", name, value).raise();
        }
    }

    /**
     * A list setting given as a JSON array or a comma-separated string; empty when absent.
     */
    protected List<Object> getList(String name)
    {
        Object value = get(name);
        List<Object> list = new ArrayList<Object>();
        if (value instanceof Collection)
        {
            list.addAll((Collection) value);
        }
        else if (value != null)
        {
            for (String item : value.toString().split(","))
            {
                list.add(item.trim());
            }
        }
        return list;
    }

    /**
     * Formats a whole number without a trailing ".0", so 3.0 reads "3".
     */
    protected static String format(Double num)
    {
        if (num == Math.rint(num) && !Double.isInfinite(num))
        {
            return Long.toString(num.longValue());
        }
        return num.toString();
    }

    protected static boolean isEmpty(Object value)
    {
        return value == null || (value instanceof String && StringUtil.isNullOrEmpty((String) value));
    }

    protected static Double toNumber(Object value)
    {
        if (value instanceof Number)
        {
            return ((Number) value).doubleValue();
        }
        return Converter.convert(value, Double.class);
    }

    private Map _config;
    private String _message;
}
