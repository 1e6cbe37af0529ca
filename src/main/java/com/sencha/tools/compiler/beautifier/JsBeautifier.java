/*
 * Reformats JavaScript text by parsing it with AstUtil and printing the resulting tree back to
 * source, passing true to the printer. The overload that takes Options hands off to the
 * one-argument form.
 */
package com.sencha.tools.compiler.beautifier;

import com.sencha.tools.compiler.ast.AstUtil;

public class JsBeautifier {
	/**
	 * Holds formatting settings with their defaults, such as four-space indentation, newlines
	 * preserved without limit and collapsed brace style.
	 */
	public static class Options{
		//--------------------------------
		//  Public Properties
		//--------------------------------
		public int indent_size = 4;
		public String indent_char =  " ";
		public boolean preserve_newlines = true;
		public int max_preserve_newlines = Integer.MAX_VALUE;
		
		public boolean jsline_happy = false;

		public String brace_style = "collapse";
		public boolean space_before_conditional = true;
		public boolean unescape_string = false;
		public boolean break_chained_methods = false;	
	}
	
	
	public String beautify(String code, Options opts){
		return this.beautify(code);
	}
	
	public String beautify(String code){
		return AstUtil.toSource(AstUtil.parse(code), true);
	}
}
