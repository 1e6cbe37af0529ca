package com.sencha.tools.generator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.sencha.exceptions.ExArg;
import com.sencha.validation.Validator;

import java.util.List;

import org.junit.Test;

public class DescriptorTest {
    private static final String JSON =
        "{ title: 'Widget', templateType: 'view', params: [" +
        "  { name: 'name', type: 'string', validators: [" +
        "      { type: 'presence' }, { type: 'length', min: 3, max: 12 } ] }," +
        "  { name: 'theme', type: 'string', defaultValue: 'light', validators: [" +
        "      { type: 'list', list: ['light', 'dark'] } ] }," +
        "  { name: 'count', type: 'int', validators: [ { type: 'range', min: 1, max: 9 } ] }" +
        "] }";

    @Test
    public void paramsValidateTheirValues() {
        Descriptor d = Descriptor.parse(JSON);
        assertEquals(Descriptor.TemplateType.VIEW, d.getType());
        assertEquals(3, d.getParamCount());

        Descriptor.Param name = d.getParam(0);
        assertEquals("Must be present", name.validate(null));
        assertEquals("Length must be between 3 and 12 (got 2)", name.validate("ab"));
        assertNull(name.validate("Widget"));

        List<Validator> rules = name.getValidatorsList();
        assertEquals("Required", rules.get(0).getDescription());

        assertEquals("Must be one of: light, dark", d.getParam(1).validate("blue"));

        Descriptor.Param count = d.getParam(2);
        assertEquals("integer", count.getTypeName());
        assertEquals("Must be between 1 and 9", count.validate(count.convert("12")));
        assertNull(count.validate(count.convert("5")));
    }

    @Test
    public void ruleNotAllowedForTheTypeIsRefused() {
        Descriptor d = Descriptor.parse(
            "{ params: [ { name: 'flag', type: 'boolean', validators: [ { type: 'range', min: 1 } ] } ] }");
        try {
            d.getParam(0).validate(true);
            fail();
        } catch (ExArg ex) {
            assertEquals("Invalid validator type \"range\" (expected one of: presence)", ex.getMessage());
        }
    }
}
