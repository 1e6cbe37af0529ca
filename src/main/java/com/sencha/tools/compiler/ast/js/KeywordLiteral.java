/*
 * Literal node for a keyword, stored as an integer token code whose text is looked up in a static
 * table.
 */
package com.sencha.tools.compiler.ast.js;

import java.util.HashMap;
import java.util.Map;

public class KeywordLiteral extends ValueLiteral {
    // token codes mapped to their keyword text
    private static Map<Integer,String> _values = new HashMap<Integer, String>() {{
        put(43, "this");
        put(42,"null");
        put(45,"true");
        put(44,"false");
        put(160,"debugger;");
        put(116,"default");
    }};

    private int _code;

    @Override
    <T> void doVisit(NodeVisitor<T> vis) {
        vis.onKeywordLiteral(this);
    }

    public int getCode() {
            return _code;
    }

    public void setCode(int code) {
        this._code = code;
    }

    @Override
    public String getValue(){
        // HashMap.get returns null for a code that is not in the table.
        return _values.get(_code);
    }

	public boolean isBooleanLiteral(){
		// These are the two codes that the table maps to true and false.
		return _code == 45 || _code == 44;
	}
}
