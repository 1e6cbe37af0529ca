/*
 * Checks the validators that a ValidatorFactory builds from a map of settings, where the "type"
 * entry picks one of the registered kinds. Each test builds a validator through make, then
 * compares the message validate returns on failure, or null on a pass; the length test also checks
 * getDescription. A type that was never registered must throw ExArg with a message that lists
 * every known type.
 */
package com.sencha.validation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.sencha.exceptions.ExArg;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class ValidatorTest {
    /**
     * The order of these add calls matches the order of the types in the message expected in
     * unknownTypeIsRefused, so reordering them changes what that test must expect.
     */
    private final ValidatorFactory factory = new ValidatorFactory()
        .add("presence", PresenceValidator.Factory)
        .add("length", LengthValidator.Factory)
        .add("list", ListValidator.Factory)
        .add("inclusion", InclusionValidator.Factory)
        .add("exclusion", ExclusionValidator.Factory)
        .add("range", RangeValidator.Factory);

    /**
     * Arguments alternate between a String key and its value; an odd count throws
     * ArrayIndexOutOfBoundsException at kv[i + 1], and a key that is not a String throws
     * ClassCastException.
     */
    private Validator make(Object... kv) {
        Map<String, Object> config = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            config.put((String) kv[i], kv[i + 1]);
        }
        return factory.create(config);
    }

    @Test
    public void presence() {
        Validator v = make("type", "presence");
        assertEquals("Must be present", v.validate(null));
        assertEquals("Must be present", v.validate(""));
        assertNull(v.validate("x"));
    }

    @Test
    public void length() {
        // min is given as a Double and max as a String, yet the description shows both as whole
        // numbers, 2 and 4, without ".0".
        Validator v = make("type", "length", "min", 2.0, "max", "4");
        assertEquals("Length must be between 2 and 4", v.getDescription());
        assertEquals("Length must be between 2 and 4 (got 5)", v.validate("abcde"));
        assertNull(v.validate("abc"));
        // Length passes null and the empty string; only presence rejects them.
        assertNull(v.validate(null));
        assertNull(v.validate(""));
    }

    @Test
    public void listInclusionExclusion() {
        Validator list = make("type", "list", "list", Arrays.asList("red", "green"));
        assertEquals("Must be one of: red, green", list.validate("blue"));
        assertNull(list.validate("red"));

        // The list here is one comma-separated string, and inclusion false turns the check around,
        // so a listed value fails.
        Validator notIn = make("type", "list", "list", "a, b", "inclusion", false);
        assertEquals("Must not be one of: a, b", notIn.validate("b"));

        Validator incl = make("type", "inclusion", "list", Arrays.asList(1.0, 2.0));
        // The Long 2L matches the Double 2.0, so the comparison is by number value, not by boxed
        // type; the failure message prints the items as written, 1.0 and 2.0.
        assertNull(incl.validate(2L));
        assertEquals("Must be one of: 1.0, 2.0", incl.validate(3L));

        Validator excl = make("type", "exclusion", "list", Arrays.asList("admin"), "message", "Reserved name");
        assertEquals("Reserved name", excl.validate("admin"));
        assertNull(excl.validate("bob"));
    }

    @Test
    public void range() {
        Validator v = make("type", "range", "min", 1.0, "max", 10.0);
        assertEquals("Must be between 1 and 10", v.validate(11L));
        assertEquals("Must be between 1 and 10", v.validate(0.5));
        // 10L equals max and passes, so the upper bound is inclusive, while 11L above it and 0.5
        // below min fail.
        assertNull(v.validate(10L));
        assertEquals("Must be a number", v.validate("ten"));
        // With only min given, as an Integer, the message says "at least" instead of "between".
        assertEquals("Must be at least 3", make("type", "range", "min", 3).validate(2));
    }

    @Test
    public void unknownTypeIsRefused() {
        try {
            make("type", "bogus");
            // fail throws AssertionError, which is not ExArg, so the test fails when make returns
            // normally.
            fail();
        } catch (ExArg ex) {
            assertEquals("Invalid validator type \"bogus\" (expected one of: presence, length, list, inclusion, exclusion, range)",
                ex.getMessage());
        }
    }
}
