/*
 * Base for generators that turn the result of getData into JSON and write it through a
 * MessageFormat template, where {0} stands for the JSON, followed by a newline. The default
 * template is just {0}, so subclasses that set no template write the bare JSON.
 */
package com.sencha.tools.compiler.builder.metadata;

import com.sencha.exceptions.ExBuild;
import com.sencha.tools.compiler.CompilerContext;
import com.sencha.tools.compiler.builder.BaseRelativePathGenerator;
import com.sencha.util.JsonUtil;
import com.sencha.util.StringUtil;

import java.io.Writer;
import java.text.MessageFormat;

public abstract class BaseMetadataGenerator extends BaseRelativePathGenerator {	
	public String getTpl() {
		return _tpl;
	}

	public void setTpl(String val) {
		_tpl = val;
	}
	
	/**
	 * Splits the template on the separator, which String.split treats as a regular expression, and
	 * returns part idx, or the whole template when it has no separator. It returns null when no
	 * separator is set, when idx is out of range or when the part is empty. For example, "a#b"
	 * with "#" gives "b" for idx 1 and null for idx 2.
	 */
	public String getSubTpl(int idx) {
		if(StringUtil.isNullOrEmpty( this.getSeperator())){
			return null;
		}
		
		String[] tpls = this.getTpl().split(this.getSeperator());
		if(tpls.length == 1){
			return this.getTpl();
		}
		
		if(idx >= tpls.length) return null;
		
		String tpl = tpls[idx];
		if(StringUtil.isNullOrEmpty(tpl)){
			return null;
		}
		return tpl;
	}
	
	
	public String getSeperator() {
		return _seperator;
	}

	public void setSeparator(String val) {
		_seperator = val;
	}

	@Override public void doConcat(CompilerContext ctx, Writer writer) {
		try {
			writer.append(MessageFormat.format(this.getTpl(), JsonUtil.toJson(this.getData(ctx), true)))
				.append(StringUtil.NewLine);
		} catch (Exception ex) {
			throw new ExBuild(ex).raise();
		}
	}

	protected abstract Object getData(CompilerContext ctx);

	private String _tpl = "{0}";
	private String _seperator;
}
