package com.sencha.tools.compiler.sources;

import com.sencha.exceptions.ExParse;
import com.sencha.logging.SenchaLogManager;
import com.sencha.util.RegexUtil;
import com.sencha.util.StringBuilderWriter;
import com.sencha.util.StringUtil;

import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;

/**
 * This class can be used to process the "x-compile", "x-bootstrap" and
 * "x-microload" markup directives of a page.
 */
public class MarkupDirectiveProcessor extends BaseDirectiveParser {
	private final static Logger _logger = SenchaLogManager.getLogger();

	public static enum Mode {Compile, Manifest, Microload};
		
	// Whether or not to include any "x-bootstrap" contents into the
	// compile block content
	private boolean _includeBootstrapInCompileBlock = false;
	
	// Handling for bootstrap / compile / other content
	private boolean _isBootstrap = false;
	private boolean _isCompileBlock = false;
	private StringBuilder _startBuffer = new StringBuilder();
	private StringBuilder _endBuffer = new StringBuilder();
	private StringBuilder _innerBuffer = new StringBuilder();
	private StringBuilder _compileBuffer = new StringBuilder();

	// Where the bundle scripts should be materialized
	private String _classesFileName = "all-classes.js";

	// Flag indicating whether an "x-bootstrap" block was encountered
    private boolean _bootstrapDetected = false;

	// Resources to add to the generated markup
	private List<String> _scriptsToAdd = new ArrayList<String>();
	private List<String> _stylesheetsToAdd = new ArrayList<String>();
	
	private boolean _postCompile = false;

    private int _compileStartPosition = -1;
    private int _compileEndPosition = -1;
    private int _bootstrapStartPosition = -1;
    private int _bootstrapEndPosition = -1;
    private int _microloadStartPosition = -1;
    private int _microloadEndPosition = -1;
    
	public MarkupDirectiveProcessor() {
		this(false);
	}

	public MarkupDirectiveProcessor(boolean includeBootstrap) {
		setIncludeBootstrap(includeBootstrap);
	}

	public final void setIncludeBootstrap(boolean enable) {
		_includeBootstrapInCompileBlock = enable;
	}

	public boolean getInclueBootstrap() {
		return _includeBootstrapInCompileBlock;
	}

	/**
	 * Determine if an "x-bootstrap" block was detected during HTML parsing
	 * @return True if bootstrap was detected
	 */
	public boolean getBoostrapDetected() {
		return _bootstrapDetected;
	}

	/**
	 * Set the name of the classes file referenced by the generated markup
	 * @param name Name of the file.
	 */
	public void setClassesFileName(String name) {
		_classesFileName = name;
	}

	/**
	 * Get the name of the classes file referenced by the generated markup
	 * @return Name of the file.
	 */
	public String getClassesFileName() {
		return _classesFileName;
	}
	
	/**
	 * Add global scripts. Anything added here will be referenced before the
	 * bundle output in the compiled content
	 * @param scriptPath Path of the script to include globally
	 */
	public void addScript(String scriptPath) {
		_scriptsToAdd.add(scriptPath);
	}

	/**
	 * Add a stylesheet to the page
	 * @param stylesheet Path to stylesheet
	 */
	public void addStylesheet(String stylesheet) {
		_stylesheetsToAdd.add(stylesheet);
	}
	
	/**
	 * Helper class to track resources
	 */
	public static class PageResource {
		public String name;
		public String path;
		public String data;
		public String absolutePath;
		public boolean isBootstrap = false;
		public boolean isMicroload = false;
		public boolean isJavascript() { return false; }
		public boolean isStylesheet() { return false;}
	}
	
	public class JsResource extends PageResource {
		public boolean isJavascript() { return true; }
	}
	
	public class CssResource extends PageResource {
		public boolean isStylesheet() { return true;}
	}

	public List<PageResource> _resources = new ArrayList<PageResource>();
	
	public List<PageResource> getResources() {
		return _resources;
	}
	
	@Override @SuppressWarnings("unused")
	protected BaseDirective parseDirective(String line) {
		if (_logger.isTraceEnabled()) {
			_logger.trace("checking ''{}'' for directives", StringUtil.escapeForLogging(line));
		}

		return MarkupDirective.parse(line);
	}

	/**
	 * Track the start of compile, bootstrap and microload blocks
	 */
	@Override
	protected void onBeginDirective(BaseDirective directive, Reader reader, Writer writer) {
		String name = directive.getName();
		
		if ("x-compile".equals(name)) {
			_isCompileBlock = true;
            _compileStartPosition = getPosition();
		} else if ("x-bootstrap".equals(name)) {
			_bootstrapDetected = true;
			_isBootstrap = true;
			_bootstrapStartPosition = getPosition();
		} else if ("x-microload".equals(name)) {
			_microloadStartPosition = getPosition();
		}
	}

	private int _embeddedNodes = 0;
	
	@Override @SuppressWarnings("unused")
	protected void onEndDirective(BaseDirective directive, Reader reader, Writer writer) {
		String name = directive.getName();
		
		if ("x-compile".equals(name)) {
			_isCompileBlock = false;
			_postCompile = true;

			// Generate the "compile" tags.
			processCompileBlock(_compileBuffer);

			// Compile the inner content and write
			compileOutputContent(new StringBuilderWriter(_innerBuffer));
		} else if ("x-bootstrap".equals(name)) {
			_isBootstrap = false;
			
			// If the bootstrap should be included in the compile block,
			// write it out
			if (getInclueBootstrap() && directive instanceof MarkupDirective) {
				_compileBuffer.append(((MarkupDirective)directive).getLine());
			}
		} else if ("x-microload".equals(name)) {
			_microloadEndPosition = getPosition();
		}
	}

	public String getScriptContentAsFile() {
		StringBuilder sb = new StringBuilder();
		
		// First add the requires
		for (PageResource res : _resources) {
			if (res.isJavascript() && StringUtil.isNullOrEmpty(res.data)) {
				sb.append(StringUtil.formatString("//@require %s", res.name)).append("\n");
			}
		}
		
		// Then the inline content
		for (PageResource res : _resources) {
			if (res.isJavascript() && !StringUtil.isNullOrEmpty(res.data)) {
				sb.append(res.data).append("\n");
			}
		}
		
		return sb.toString();
	}

	@Override
	protected void onContentLine(String line) {
		// Bootstrap is checked before the compile flag, so bootstrap lines inside a compile block
		// go to the compile buffer only when inclusion is enabled.
		if (_isBootstrap) { 
			if (getInclueBootstrap()) {
				_compileBuffer.append(line).append(StringUtil.NewLine);
			}
			_bootstrapEndPosition = getPosition();
		} else if (_isCompileBlock) {
			_compileBuffer.append(line).append(StringUtil.NewLine);
			_compileEndPosition = getPosition();
		} else if (_postCompile) {
			_endBuffer.append(line).append(StringUtil.NewLine);
		} else {
			_startBuffer.append(line).append(StringUtil.NewLine);
		}
	}

	/**
	 * Chop a compile block into separate parts
	 */
	private void processCompileBlock(StringBuilder buffer) {
		processCompileBlock(buffer.toString());
	}
	
	private void processCompileBlock(String data) {
		RegexUtil rx = RegexUtil.getInstance();
		
		// Locate script + link tags within the file
		Pattern scriptRe = rx.get("<script(.*?)>(.*?)</script>", Pattern.DOTALL);
		Pattern srcRe = rx.get("src=\"(.*?)\"");
	
		Pattern linkRe = rx.get("<link(.*?)(/>|>)", Pattern.DOTALL);
		Pattern hrefRe = rx.get("href=\"(.*?)\"");
		
		// Only a bare <style> tag matches; a style tag with attributes is not collected.
		Pattern styleRe = rx.get("<style>(.*?)</style>", Pattern.DOTALL);
		
		// Match each <script> tag
		Matcher scriptTagMatcher = scriptRe.matcher(data);
		Matcher linkTagMatcher = linkRe.matcher(data);
		Matcher styleTagMatcher = styleRe.matcher(data);

		// Scripts, then links, then styles are scanned in separate passes, so resource order is
		// grouped by tag kind, not by document position.
		while (scriptTagMatcher.find()) {
			String attributes = scriptTagMatcher.group(1);
			String srcData = scriptTagMatcher.group(2);
			// Offsets are relative to the compile block text, so the block's start position is
			// added to place each tag against the bootstrap and microload end positions.
			int position = _compileStartPosition + scriptTagMatcher.start(1);

			// Check for "src" attribute
			Matcher srcMatcher = srcRe.matcher(attributes);
			if (srcMatcher.find()) {
				String src = srcMatcher.group(1);
				JsResource res = new JsResource();
				res.name = src;
				addResource(res, position);
			}
			
			// A script tag with both a src and a body yields two resources at the same position:
			// the file reference and the inline body.
			if (!StringUtil.isNullOrEmpty(srcData)) {
				// Inline script content, give it a generated name
				String jsid = "embedded-script-tag-" + (++_embeddedNodes);
				JsResource res = new JsResource();
				res.name = jsid;
				res.data = StringUtil.normalizeLineEndings(srcData);
				addResource(res, position);
			}
		}

		// Match each <link> tag
		while (linkTagMatcher.find()) {
			String attributes = linkTagMatcher.group(1);
			int position = _compileStartPosition + linkTagMatcher.start(1);
			
			// Check for "href" attribute
			Matcher srcMatcher = hrefRe.matcher(attributes);
			if (srcMatcher.find()) {
				String src = srcMatcher.group(1);
				CssResource res = new CssResource();
				res.name = src;
				addResource(res, position);
			}
		}

		// Match <style> elements
		while (styleTagMatcher.find()) {
			String styleData = styleTagMatcher.group(1);
			
			if (!StringUtil.isNullOrEmpty(styleData)) {
				int position = _compileStartPosition + styleTagMatcher.start(1);
				String resourceId = "embedded-style-tag-" + (++_embeddedNodes);
				CssResource res = new CssResource();
				res.name = resourceId;
				res.data = StringUtil.normalizeLineEndings(styleData);
				addResource(res, position);
			}
		}
	}
	
	private void addResource(PageResource res, int position) {
		// A resource counts as bootstrap or microload when it starts before that block's last
		// recorded position; with no such block the end stays -1 and the flag is always false.
		res.isBootstrap = position < _bootstrapEndPosition;
		res.isMicroload = position < _microloadEndPosition;
		_resources.add(res);
	}
	
	/**
	 * Generate tags for processing app code that uses the x-compile directive.
	 * @param writer Destination for the tags. Added stylesheets and scripts
	 * will be included first, then the bundle declaration.
	 */
	private void compileOutputContent(Writer writer) {
		// First any added stylesheets
		for (String stylesheet : _stylesheetsToAdd) {
			writeData(StringUtil.formatString("<link rel=\"stylesheet\" href=\"%s\"/>" + StringUtil.NewLine, stylesheet), writer);
		}

		// Then any globally loaded scripts, before the bundle
		for (String script : _scriptsToAdd) {
			writeData(StringUtil.formatString("<script type=\"text/javascript\" src=\"%s\"></script>" + StringUtil.NewLine, script), writer);
		}

		// Always write out the bundle name
		writeData(StringUtil.formatString("<script type=\"text/javascript\" src=\"%s\"></script>" + StringUtil.NewLine,
			_classesFileName), writer);
	}
	
	@Override
	protected void onComplete(Reader reader, Writer writer) {
		writeOutputContent(writer);
	}

	public void writeOutputContent(Writer writer) {
		writeOutputContent(_innerBuffer, writer);
	}
	
	/**
	 * Output order is always start markup, inner content, end markup; passing other inner content
	 * replaces the generated compile tags.
	 */
	public void writeOutputContent(StringBuilder innerContent, Writer writer) {
		flushStringBuilder(_startBuffer, writer, false);
		flushStringBuilder(innerContent, writer, false);
		flushStringBuilder(_endBuffer, writer, false);
	}
	
	private static void writeData(String input, Writer writer) {
		char[] data = input.toCharArray();
		
		try {
			writer.write(data, 0, data.length);
		} catch (Exception e) {
			// Any write failure is rethrown as a parse error, so callers see one exception type.
			throw new ExParse(e).raise();
		}
	}
	
	public String getStartingMarkup() {
		return _startBuffer.toString();
	}
	
	public String getEndingMarkup() {
		return _endBuffer.toString();
	}
}
