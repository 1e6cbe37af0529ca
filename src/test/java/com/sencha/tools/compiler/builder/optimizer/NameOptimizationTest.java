/*
 * Runs NameOptimization over parsed ES6 code and checks that reserved-word property names become
 * quoted keys or bracket access, while ordinary names stay as they are.
 */
package com.sencha.tools.compiler.builder.optimizer;

import com.sencha.tools.compiler.ast.BasicClosureConverter;
import com.sencha.tools.compiler.ast.SourceBuilder;
import com.sencha.tools.compiler.ast.js.RootNode;
import com.sencha.tools.compressors.JsLanguageLevel;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class NameOptimizationTest {

    @Test
    public void quotesReservedWordPropertyNames() {
        RootNode root = new BasicClosureConverter().parse(
            "a.default = {class: 1, ok: 2};\nb.ok = a.new.x;", "names.js", JsLanguageLevel.ES6);
        // The return value counts the rewritten names: default, class and new, which makes 3. The
        // two uses of ok are left as they are.
        assertEquals(3, new NameOptimization().optimizeTree(root));

        SourceBuilder sb = new SourceBuilder();
        sb.setPretty(false);
        // Bracket access and quoted keys use double quotes, and ok stays bare both as a key and
        // after a dot.
        assertEquals("a[\"default\"]={\"class\":1,ok:2};b.ok=a[\"new\"].x;", sb.print(root));
    }
}
