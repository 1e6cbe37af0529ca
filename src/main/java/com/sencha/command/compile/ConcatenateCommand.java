/*
 * Builds one output file from the compiler context's current files. It writes optional namespace
 * and metadata blocks, optionally runs reference optimization on the context, then concatenates
 * the sources into an in-memory writer. The resulting string passes through an optional compressor
 * and an optional sandbox template, and is then written or appended to the normalized output path.
 * When the input language level needs transpiling and no compressor was chosen, a Closure
 * transpile-only pass is used instead. The setters share the _compress/_compressor pair and the
 * three reference flags, so the last compression option set wins, and execute itself may change
 * _compressor, _compress and _charset.
 */
package com.sencha.command.compile;

import com.sencha.cli.annotations.Configures;
import com.sencha.cli.annotations.Doc;
import com.sencha.cli.annotations.Private;
import com.sencha.exceptions.ExBuild;
import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.compiler.CompilerContext;
import com.sencha.tools.compiler.builder.NamespaceBuilder;
import com.sencha.tools.compiler.builder.SimpleConcatenator;
import com.sencha.tools.compiler.builder.metadata.AliasesGenerator;
import com.sencha.tools.compiler.builder.metadata.AlternateNamesGenerator;
import com.sencha.tools.compiler.builder.metadata.BaseMetadataGenerator;
import com.sencha.tools.compiler.builder.optimizer.ReferenceOptimizerBuilder;
import com.sencha.tools.compressors.Compressor;
import com.sencha.tools.compressors.JsLanguageLevel;
import com.sencha.tools.compressors.closure.ClosureCompressor;
import com.sencha.tools.compressors.es6.CmdJavascriptCompressor;
import com.sencha.tools.compressors.uglify.UglifyCompressor;
import com.sencha.tools.generator.XTemplateTransformer;
import com.sencha.tools.page.AppJsonBuilder;
import com.sencha.tools.page.PageModel;
import com.sencha.util.FileUtil;
import com.sencha.util.PathUtil;
import com.sencha.util.StringBuilderWriter;
import com.sencha.util.StringUtil;

import java.io.File;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;

@Doc("Produce output file by concatenating the files in the current set")
public class ConcatenateCommand extends BaseOutputCommand {

  private final static Logger _logger = SenchaLogManager.getLogger();

  private boolean _stripComments = false;

  private boolean _compress = false;

  private boolean _includeNamespaceStatements = false;

  private boolean _includeNamespace = false;

  private boolean _includeMetadataBlock = false;

  /**
   * Holds the compressor from whichever compression setter ran last; execute only uses it while
   * _compress is also true.
   */
  private Compressor _compressor;

  private boolean _sandbox;

  private String _sandboxJsPrefix;

  private String _sandboxCssPrefix;

  private boolean _beautify;

  /**
   * Kept in step by the two setters below: true whenever either flag is true, false only once both
   * are false. setRemoveTextReferences can still set it directly. It gates the reference optimizer
   * pass in execute.
   */
  private boolean _removeTextReferences = true;

  private boolean _removeRequirementNodes = true;

  private boolean _optimizeStringReferences = true;

  private JsLanguageLevel _outJsVersion = null;

  private JsLanguageLevel _inJsVersion = null;

  private String _charset = null;

  /**
   * Same effect as setCmd: enabling installs a new Cmd compressor, and disabling clears any
   * compressor, including a Closure or uglify one.
   */
  @Doc("Compress generated file using default compressor (cmd)")
  public void setCompress(boolean enable) {
    _compress = enable;
    if (enable) {
      _compressor = new CmdJavascriptCompressor();
    }
    else {
      _compressor = null;
    }
  }

  public boolean getCompress() {
    return _compress;
  }

  @Doc("Compress generated file using Cmd compressor (the default).")
  public void setCmd(boolean enable) {
    _compress = enable;
    if (enable) {
      _compressor = new CmdJavascriptCompressor();
    }
    else {
      _compressor = null;
    }
  }

  /**
   * True only when compression is on and the compressor's runtime class is exactly
   * CmdJavascriptCompressor, so a subclass instance reports false.
   */
  public boolean getCmd() {
    return _compress && _compressor != null && _compressor.getClass().equals(CmdJavascriptCompressor.class);
  }

  @Private
  @Doc("YUI compressor has been removed (using --cmd instead).")
  public void setYui(boolean enable) {
    setCmd(enable);
  }

  public boolean getYui() {
    return getCmd();
  }

  @Private
  @Doc("Compress generate file using Closure Compiler (experimental / not recommended).")
  public void setClosure(boolean enable) {
    _compress = enable;
    if (enable) {
      _compressor = new ClosureCompressor();
    }
    else {
      _compressor = null;
    }
  }

  public boolean getClosure() {
    return _compress && _compressor != null && _compressor.getClass().equals(ClosureCompressor.class);
  }

  @Private
  @Doc("Compress generate file using uglify-js (experimental / not recommended).")
  public void setUglify(boolean enable) {
    _compress = enable;
    if (enable) {
      _compressor = new UglifyCompressor();
    }
    else {
      _compressor = null;
    }
  }

  public boolean getUglify() {
    return _compress && _compressor != null && _compressor.getClass().equals(UglifyCompressor.class);
  }

  @Doc("Strip comments from the generated file")
  public void setStripComments(boolean enable) {
    _stripComments = enable;
  }

  @Doc("enables / disables reference optimization by converting string classnames to static references")
  public void setRemoveTextReferences(boolean enable) {
    _removeTextReferences = enable;
  }

  public boolean getRemoveTextReferences() {
    return _removeTextReferences;
  }

  public void setRemoveRequirementNodes(boolean enable) {
    _removeRequirementNodes = enable;
    // if we're removing requirementNodes then removeTextReferences needs to be true.
    if (enable) {
      _removeTextReferences = true;
    }
    else if (!_optimizeStringReferences) {
      _removeTextReferences = false;
    }

  }

  public boolean getRemoveRequirementNodes() {
    return _removeRequirementNodes;
  }

  public void setOptimizeStringReferences(boolean enable) {
    _optimizeStringReferences = enable;
    if (enable) {
      _removeTextReferences = true;
    }
    else if (!_removeRequirementNodes) {
      _removeTextReferences = false;
    }
  }

  public boolean getOptimizeStringReferences() {
    return _optimizeStringReferences;
  }

  @Doc("enables / disables beautification of sources after compilation")
  public void setBeautify(boolean enable) {
    // Beautify and compression are linked only through the flag. Enabling beautify clears
    // _compress, so the compress step is skipped even if a compressor is set. Disabling it sets
    // _compress, which takes effect only if a compressor exists.
    _beautify = enable;
    _compress = !_beautify;
  }

  public boolean getBeautify() {
    return _beautify;
  }

  /**
   * Expects "jsPrefix:cssPrefix"; e.g. "a:b" gives JS prefix a and CSS prefix b, while a value
   * with no colon has no second part and parts[1] throws.
   */
  public void setSandbox(String prefixes) {
    _sandbox = true;
    String[] parts = prefixes.split(":");
    _sandboxJsPrefix = parts[0];
    _sandboxCssPrefix = parts[1];
  }

  public void setMetadataBlock(boolean enable) {
    _includeMetadataBlock = enable;
  }

  ConcatenateCommand(CompileCommands compileCommands) {
    super(compileCommands);
  }

  public void execute(@Configures("output-file") String outPath) {
    // A null or empty argument keeps whatever output file was already configured.
    if (!StringUtil.isNullOrEmpty(outPath)) {
      setOutputFile(outPath);
    }
    CompilerContext context = getCompileCommands().getContext();
    StringBuilderWriter writer = new StringBuilderWriter();

    NamespaceBuilder nsBuilder = new NamespaceBuilder();
    SimpleConcatenator concat = new SimpleConcatenator(context);

    // The namespace block, then the metadata, are written before the sources, so they precede them
    // in the output.
    if (context.includeNamespace()) {
      nsBuilder.doConcat(context, writer);
    }

    if (_includeMetadataBlock) {
      BaseMetadataGenerator metaGen = new AliasesGenerator();
      // This template ends in a newline so the alternates assignment starts on its own line; the
      // second template has none.
      metaGen.setTpl("Ext._aliasMetadata = {0};\n");
      metaGen.doConcat(context, writer);

      metaGen = new AlternateNamesGenerator();
      metaGen.setTpl("Ext._alternatesMetadata = {0};");
      metaGen.doConcat(context, writer);
    }

    if (_removeTextReferences) {
      final boolean removeNodes = getRemoveRequirementNodes();
      final boolean unquoteNodes = getOptimizeStringReferences();
      // The flags are copied into final locals so the anonymous builder's instance initializer can
      // pass them to its own setters.
      ReferenceOptimizerBuilder opt = new ReferenceOptimizerBuilder() {
        {
          setRemoveRequirementNodes(removeNodes);
          setOptimizeStringReferences(unquoteNodes);
        }
      };
      // Runs on the context before concatenation, so the optimized form is what doConcat writes.
      opt.build(context);
    }

    concat.setPretty(true);

    concat.setStripComments(_stripComments);

    concat.doConcat(context, writer);

    // Everything written so far, namespace, metadata and sources, becomes the single string that
    // the later steps transform.
    String data = writer.getBuilder().toString();
    writer.resetBuilder();

    // begin compression/transpilation section
    //////////////////////////////////////////////////////////////

    JsLanguageLevel outLevel = getBuildEnvironment().getOutputLanguageLevel();
    JsLanguageLevel inLevel = getBuildEnvironment().getInputLanguageLevel();

    // use command options overrides
    if (_outJsVersion != null) {
      outLevel = _outJsVersion;
    }
    if (_inJsVersion != null) {
      inLevel = _inJsVersion;
    }

    boolean cleanUpOutput = false;

    // if the out-level is above the in-level, then use the Closure compressor for transpilation if there's no previous compressor
    if (inLevel.shouldTranspile(outLevel) && _compressor == null) {
      // Reached only when no compressor was chosen, so an explicit compressor is left to handle
      // any transpiling itself. This forces _compress on and stores the transpile-only compressor
      // in the field, where it stays for any later execute on this command.
      _compress = true;
      ClosureCompressor comp = new ClosureCompressor();
      comp.setTranspileOnly(true);
      _compressor = comp;
      cleanUpOutput = true;
    }

    // A charset from setCharset wins; otherwise the build environment's output charset is taken
    // and stored in the field.
    if (_charset == null) {
      _charset = getBuildEnvironment().getOutputCharset();
    }

    // Compresses only when both the flag and a compressor are set; after setBeautify(true), for
    // example, a compressor may remain with the flag off.
    if (_compress && _compressor != null) {
      _logger.info("Processing data with {}", _compressor.getClass().getSimpleName());
      AppJsonBuilder builder = context.getAppJsonBuilder();
      if (builder != null) {
        PageModel model = context.getAppJsonBuilder().getPageModel();
        if (model != null) {
          Map<String, Object> compressorOpts = model.getCompressorOptions();
          if (compressorOpts != null) {
            _compressor.setOptions(compressorOpts);
            // These keys are read only while _charset is still null, that is when neither
            // setCharset nor the build environment gave one. outputCharset is checked first, so it
            // wins over charset.
            if (compressorOpts.containsKey("outputCharset") && _charset == null) {
              _charset = (String) compressorOpts.get("outputCharset");
            }
            if (compressorOpts.containsKey("charset") && _charset == null) {
              _charset = (String) compressorOpts.get("charset");
            }
          }
        }
      }

      if (outLevel != null) {
        _compressor.setOutputLanguageLevel(outLevel);
      }

      if (inLevel != null) {
        _compressor.setInputLanguageLevel(inLevel);
      }

      _compressor.setBuildEnvironment(getBuildEnvironment());

      data = _compressor.compress(data);
    }

    // begin post-compression section
    //////////////////////////////////////////////////////////////

    if (_sandbox) {
      data = evaluateSandbox(data);
    }

    //////////////////////////////////////////////////////////////
    // end of processing section
    //////////////////////////////////////////////////////////////

    boolean append = isAppend();

    // The path is normalized, canonicalized and stripped of doubled separators before
    // ensurePathExists and the write use it, so the logged path matches the written one.
    String outFile = getOutputFile();
    outFile = PathUtil.normalizePath(outFile);
    outFile = PathUtil.getCanonicalPath(outFile);
    outFile = PathUtil.removeDuplicatePathSeparators(outFile);
    PathUtil.ensurePathExists(outFile);

    String prefix = append ? "Appending" : "Writing";
    _logger.info("{} concatenated output to file {}", prefix, outFile);

    // With no charset, the string goes through FileUtil's text write or append. Otherwise a
    // //@charset line is prepended and the text is encoded with that charset (e.g. UTF-8) and
    // written as bytes, appending when isAppend is set. Charset.forName throws on an unknown or
    // illegal charset name.
    if (StringUtil.isNullOrEmpty(_charset)) {
      if (isAppend()) {
        FileUtil.appendFile(outFile, data);
      }
      else {
        FileUtil.writeFile(outFile, data);
      }
    }
    else {
      _logger.info("Using charset '{}' for file {}", _charset, outFile);
      data = "//@charset " + _charset + StringUtil.NewLine + data;
      byte[] bytes = data.getBytes(Charset.forName(_charset));
      FileUtil.writeFileData(new File(outFile), bytes, FileUtil.PathHandling.CREATE_IF_NECESSARY, append);
    }
  }

  /**
   * Renders the sandbox template with the prefixes from setSandbox and the processed output under
   * the keys cssPrefix, jsPrefix and data, and returns the transformer's result.
   */
  private String evaluateSandbox(String data) {
    String tpl = FileUtil.readFile(getSandboxTemplate());
    Map<String, Object> context = new HashMap<String, Object>();
    context.put("cssPrefix", _sandboxCssPrefix);
    context.put("jsPrefix", _sandboxJsPrefix);
    context.put("data", data);

    XTemplateTransformer tx = new XTemplateTransformer();
    return tx.transform(tpl, context);
  }

  /**
   * Looks only in the framework config directory; when the file is absent an ExBuild is thrown
   * with no fallback location.
   */
  private String getSandboxTemplate() {
    String filename = "sandbox-template.js.tpl";
    _logger.trace("resolving {}", filename);
    String configPath = getCompileCommands().getFrameworkConfigPath();
    File file = new File(configPath, filename);

    _logger.debug("checking for sandbox template at {}", file.getAbsolutePath());
    if (file.exists()) {
      return PathUtil.getAbsolutePath(file);
    }

    throw new ExBuild("Failed to locate sandbox template file {0}", filename);

  }

  public JsLanguageLevel getJsVersion() {
    return _outJsVersion;
  }

  @Doc("Sets the output JS language level")
  public void setJsVersion(JsLanguageLevel jsVersion) {
    this._outJsVersion = jsVersion;
  }

  public JsLanguageLevel getInputJsVersion() {
    return _inJsVersion;
  }

  @Doc("Sets the input JS language level")
  public void setInputJsVersion(JsLanguageLevel jsVersion) {
    this._inJsVersion = jsVersion;
  }

  /**
   * After execute this may return the charset taken from the build environment or from the
   * compressor options, not only one passed to setCharset.
   */
  public String getCharset() {
    return _charset;
  }

  @Doc("specifies a custom charset for this output command.")
  public void setCharset(String charset) {
    _charset = charset;
  }
}
