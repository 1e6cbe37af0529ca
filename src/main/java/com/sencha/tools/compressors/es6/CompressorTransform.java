/*
 * Transform that changes a parsed JavaScript syntax tree in place.
 */
package com.sencha.tools.compressors.es6;

import com.sencha.tools.compiler.ast.js.BaseNode;

public interface CompressorTransform {

    public void compress(BaseNode ast);
}
