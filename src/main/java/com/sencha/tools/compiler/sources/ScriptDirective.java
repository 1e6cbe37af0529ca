/*
 * Parses script directives written as line comments of the form //<...>, giving BaseDirective the
 * comment pattern and a factory for new instances.
 */
package com.sencha.tools.compiler.sources;

import com.sencha.util.RegexUtil;

import java.util.regex.Pattern;

public class ScriptDirective extends BaseDirective {

	public ScriptDirective(String text) {
		super(text);
	}

	protected ScriptDirective() {
		super();
	}

	@Override
	protected Pattern getCommentLineRe() {
		return _commentLineRe;
	}

	@Override
	protected BaseDirective create(String directive) {
		return new ScriptDirective(directive);
	}

	/**
	 * The group captures the text after "//<" up to the last ">" on the line, with optional blanks
	 * around the comment.
	 */
	private static final Pattern _commentLineRe = RegexUtil.getInstance().get(
			"^\\p{Blank}*\\/\\/<(.*)\\p{Blank}*>\\p{Blank}*$");

	public static ScriptDirective parse(String directive) {
		return (ScriptDirective) new ScriptDirective().parseDirective(directive);
	}

}
