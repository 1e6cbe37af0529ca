package com.sencha.validation;

import com.sencha.util.Converter;
import com.sencha.util.StringUtil;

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
        // The message override is read once, here.
        _message = getString("message");
    }

    @Override
    public final String validate(Object value)
    {
        String msg = check(value);
        // The custom message replaces only a failure; a passing value still yields null.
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
        // Before configure, or with a null config, every setting reads as null.
        return (_config == null) ? null : _config.get(name);
    }

    protected String getString(String name)
    {
        Object value = get(name);
        return (value == null) ? null : value.toString();
    }

    protected static boolean isEmpty(Object value)
    {
        // Only null and the empty string count as missing. Zero, false and empty collections do
        // not.
        return value == null || (value instanceof String && StringUtil.isNullOrEmpty((String) value));
    }

    /**
     * Numbers are widened to double. Other values go through Converter, so callers handle both a
     * thrown RuntimeException and a null result.
     */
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
