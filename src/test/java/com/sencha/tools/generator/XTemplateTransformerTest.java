/*
 * Checks the brace-template transformer against one context: plain and dotted names, a missing
 * name, if/else and for blocks, inline expressions, formatters, and braces that are not
 * placeholders.
 */
package com.sencha.tools.generator;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

public class XTemplateTransformerTest {
    @Test
    public void fillsNamesConditionsAndLoops() {
        Map<String, Object> ctx = new LinkedHashMap<>();
        ctx.put("name", "MyApp");
        ctx.put("debug", Boolean.FALSE);
        ctx.put("views", Arrays.asList("Main", "List"));
        Map<String, Object> pkg = new LinkedHashMap<>();
        pkg.put("version", "1.0");
        ctx.put("pkg", pkg);

        XTemplateTransformer x = new XTemplateTransformer();
        assertEquals("MyApp.js", x.transform("{name}.js", ctx));
        // A missing name becomes empty text, which leaves the trailing space in the result.
        assertEquals("v1.0 ", x.transform("v{pkg.version} {missing}", ctx));
        assertEquals("release", x.transform("<tpl if=\"debug\">debug<tpl else>release</tpl>", ctx));
        // Inside a for block, {#} is the 1-based position and {.} is the current item.
        assertEquals("1:Main,2:List,", x.transform("<tpl for=\"views\">{#}:{.},</tpl>", ctx));
        // {[...]} evaluates an expression in which values is the context.
        assertEquals("MYAPP", x.transform("{[values.name.toUpperCase()]}", ctx));
        assertEquals("myApp/MyApp", x.transform("{name:uncapitalize}/{name:capitalize}", ctx));
        // Braces that do not form a placeholder pass through unchanged.
        assertEquals("function () { return 1; }", x.transform("function () { return 1; }", ctx));
    }
}
