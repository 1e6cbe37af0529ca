package com.sencha.validation;

import com.sencha.exceptions.ExArg;
import com.sencha.util.functional.Func0;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds validators from config maps. The "type" entry of a config picks the kind among those
 * added to this factory, and the whole map configures the new validator.
 */
public class ValidatorFactory
{
    public static final String TYPE = "type";

    /**
     * Adding a type that is already present replaces its factory. The map keeps the order types
     * were added in, and the error message lists them in that order.
     */
    public ValidatorFactory add(String type, Func0<Validator> factory)
    {
        _factories.put(type, factory);
        return this;
    }

    public Validator create(Map config)
    {
        Object type = (config == null) ? null : config.get(TYPE);
        // A null config, a config without "type" and an unknown type all end in the same error. A
        // non-string type is matched by its toString.
        Func0<Validator> factory = (type == null) ? null : _factories.get(type.toString());

        if (factory == null)
        {
            throw new ExArg("Invalid validator type \"{0}\" (expected one of: {1})",
                            type, String.join(", ", _factories.keySet())).raise();
        }

        // The validator is made before configure and gets the whole map, "type" entry included.
        Validator validator = factory.call();
        validator.configure(config);
        return validator;
    }

    private final Map<String, Func0<Validator>> _factories =
        new LinkedHashMap<String, Func0<Validator>>();
}
