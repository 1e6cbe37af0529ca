package com.sencha.validation;

import com.sencha.util.StringUtil;
import com.sencha.util.functional.Func0;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Checks a value against the "list" setting (a JSON array or a comma-separated string). By
 * default the value must be in the list; with "inclusion": false it must not be. A missing value
 * passes. Numbers match by value, so 3 matches 3.0; other values match by their text.
 */
public class ListValidator extends BaseValidator
{
    public static final Func0<Validator> Factory = new Func0<Validator>()
    {
        @Override
        public Validator call()
        {
            return new ListValidator();
        }
    };

    public ListValidator()
    {
        this(true);
    }

    /**
     * Subclasses fix the mode through this constructor.
     */
    protected ListValidator(boolean inclusion)
    {
        _inclusion = inclusion;
    }

    @Override
    public void configure(Map config)
    {
        super.configure(config);
        _list = getList("list");
        String inclusion = getString("inclusion");
        // Only the plain list kind reads this; inclusion and exclusion are fixed.
        if (inclusion != null && getClass() == ListValidator.class)
        {
            // Any text other than "true" (in any case) gives false, so "yes" turns the list into
            // an exclusion list.
            _inclusion = Boolean.parseBoolean(inclusion);
        }
    }

    @Override
    protected String check(Object value)
    {
        // A missing value passes in both modes, exclusion included.
        if (isEmpty(value))
        {
            return null;
        }
        // Inclusion fails when the value is absent from the list; exclusion fails when it is
        // present.
        if (contains(value) != _inclusion)
        {
            return getDescription();
        }
        return null;
    }

    @Override
    public String getDescription()
    {
        return (_inclusion ? "Must be one of: " : "Must not be one of: ") + StringUtil.join(_list, ", ");
    }

    /**
     * A list setting given as a JSON array or a comma-separated string; empty when absent.
     */
    private List<Object> getList(String name)
    {
        Object value = get(name);
        List<Object> list = new ArrayList<Object>();
        if (value instanceof Collection)
        {
            // The list is copied when the validator is configured. Null items stay in it, and
            // contains skips them.
            list.addAll((Collection) value);
        }
        else if (value != null)
        {
            // "a, b" gives [a, b]. Trailing empty items are dropped by split, so "a,b," gives [a,
            // b], but an empty setting gives one empty item.
            for (String item : value.toString().split(","))
            {
                list.add(item.trim());
            }
        }
        return list;
    }

    private boolean contains(Object value)
    {
        for (Object item : _list)
        {
            if (item == null)
            {
                continue;
            }
            // If either side is a Number, the two are compared as numbers, so the list text "3"
            // matches the value 3.0. A conversion that fails or yields null throws, and the
            // comparison falls back to text.
            if (value instanceof Number || item instanceof Number)
            {
                try
                {
                    if (toNumber(value).doubleValue() == toNumber(item).doubleValue())
                    {
                        return true;
                    }
                }
                catch (RuntimeException ex)
                {
                    // not a number: compare as text below
                }
            }
            // Text comparison is exact and case-sensitive, so "3.0" and "3" differ when neither is
            // a Number.
            if (item.toString().equals(value.toString()))
            {
                return true;
            }
        }
        return false;
    }

    private List<Object> _list;
    private boolean _inclusion;
}
