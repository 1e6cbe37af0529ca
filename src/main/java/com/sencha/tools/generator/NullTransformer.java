/*
 * Passes content through unchanged: the string form returns its input, and the file form copies
 * the input with FileUtil.copy instead of rewriting it as text.
 */
package com.sencha.tools.generator;

import com.sencha.util.FileUtil;

import java.io.File;
import java.util.Map;

public class NullTransformer extends Transformer {

    @Override
    public String transform(String data, Map<String,Object> context) {
        return data; // no transformation at all
    }

    @Override
    public void transform(File input, File output,
            Map<String, Object> context) {
        FileUtil.copy(input, output);
    }
}
