package com.sencha.tools.page;

import com.sencha.command.environment.AppOrPackageEnvironment;
import com.sencha.command.environment.BuildEnvironment;
import com.sencha.command.environment.PackageEnvironment;
import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.compiler.CompilerContext;
import com.sencha.tools.compiler.sources.ClassPathScope;
import com.sencha.tools.compiler.sources.SourceFile;
import com.sencha.tools.compressors.Compressor;
import com.sencha.tools.compressors.JsLanguageLevel;
import com.sencha.tools.compressors.closure.ClosureCompressor;
import com.sencha.tools.compressors.es6.CmdJavascriptCompressor;
import com.sencha.tools.compressors.yui.YuiCssCompressor;
import com.sencha.util.CollectionUtil;
import com.sencha.util.FileUtil;
import com.sencha.util.JsonUtil;
import com.sencha.util.PathUtil;
import com.sencha.util.RegexUtil;
import com.sencha.util.StringBuilderWriter;
import com.sencha.util.StringUtil;
import com.sencha.util.functional.Action;
import com.sencha.util.functional.Filter;
import com.sencha.util.functional.Func;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;

/**
 * Builds {@link PageModel} objects based on a {@link PageModelLoader} object holding the source model
 */
public class PageModelBuilder extends BasePageModelProcessor {
  private static final Logger _logger = SenchaLogManager.getLogger();
  private PageModelLoader _pageLoader;
  private PageModel _outputModel;
  private String _jsFrameworkName;
  private String _jsBundleName;
  private String _cssBundleName;


  /**
   * Decides which input resources reach the output model. Bootstrap and microloader entries are
   * dropped, as are resources folded into a bundle and entries with no path. SDK JavaScript is
   * dropped too unless split mode is on; in split mode it stays as its own entry.
   */
  private Filter<Resource> _outputResourceFilter = new Filter<Resource>() {
    @Override
    public boolean test(Resource input) {
      if (input.isBootstrap() || input.isMicroloader()) {
        return false;
      } else if (input.includeInBundle()) {
        return false;
      } else if (input.isJavascript() && input.isSdk() && !isSplitMode()) {
        return false;
      } else if (StringUtil.isNullOrEmpty(input.getPath())) {
        return false;
      } else {
        return true;
      }
    }
  };

  /**
   * Each kept resource is replaced by whatever getOutputResource returns, so the output lists hold
   * those results rather than the input entries.
   */
  private Func<Resource, Resource> _outputResourceFormatter = new Func<Resource, Resource>() {
    @Override
    public Resource map(Resource i) {
      return i.getOutputResource();
    }
  };

  /**
   * Used for bootstrap and slicer models. It drops markup fragments and any resource without a
   * path.
   */
  private Filter<Resource> _bootstrapResourceFilter = new Filter<Resource>() {
    @Override
    public boolean test(Resource input) {
      if (input.isMarkupResource() || StringUtil.isNullOrEmpty(input.getPath())) {
        return false;
      }
      return true;
    }
  };

  /**
   * Constructor
   *
   * @param loader source page model loader
   */
  public PageModelBuilder(PageModelLoader loader) {
    super(loader.getBuildEnvironment());
    _pageLoader = loader;
  }

  /**
   * Gets the framework JS resource name that will be used when processing the output {@link PageModel}
   *
   * @return framework JS resource name
   */
  public String getJsFrameworkName() {
    return _jsFrameworkName;
  }

  /**
   * Sets the framework JS resource name that will be used when processing the output {@link PageModel}
   *
   * @param jsFrameworkName framework JS resource name
   */
  public void setJsFrameworkName(String jsFrameworkName) {
    _jsFrameworkName = jsFrameworkName;
  }

  /**
   * Gets the application JS bundle resource name that will be used when processing the output {@link PageModel}
   *
   * @return application JS bundle resource name
   */
  public String getJsBundleName() {
    return _jsBundleName;
  }

  /**
   * Sets the application JS bundle resource name that will be used when processing the output {@link PageModel}
   *
   * @param jsBundleName application JS bundle resource name
   */
  public void setJsBundleName(String jsBundleName) {
    _jsBundleName = jsBundleName;
  }

  /**
   * Gets the application CSS bundle resource name that will be used when processing the output {@link PageModel}
   *
   * @return application CSS bundle resource name
   */
  public String getCssBundleName() {
    return _cssBundleName;
  }

  /**
   * Sets the application CSS bundle resource name that will be used when processing the output {@link PageModel}
   *
   * @param cssBundleName application CSS bundle resource name
   */
  public void setCssBundleName(String cssBundleName) {
    _cssBundleName = cssBundleName;
  }

  @Override
  public PageModel getPageModel() {
    return _pageLoader.getPageModel();
  }

  @Override
  public BuildEnvironment getBuildEnvironment() {
    return _pageLoader.getBuildEnvironment();
  }

  /**
   * Gets the input {@link PageModel} mode
   *
   * @return input {@link PageModel} mode
   */
  public PageModelLoader.PageMode getPageMode() {
    return _pageLoader.getPageMode();
  }

  /**
   * Detects whether or not split-mode is used for the input {@link PageModel}
   *
   * @return true if split-mode, otherwise false
   */
  public boolean isSplitMode() {
    return _pageLoader.isSplitMode();
  }

  /**
   * Serializes a PageModel for bootstrapping to a file on disk
   *
   * @param jsonFileName output file name
   */
  public void buildBootstrapJson(String jsonFileName) {
    jsonFileName = PathUtil.normalizePathCharacters(jsonFileName);
    _logger.debug("building bootstrap json file to {}", jsonFileName);
    PageModel output = buildOutputPageModel().getOutputModel();
    Filter<Resource> bootstrapFilter = new Filter<Resource>() {
      @Override
      public boolean test(Resource input) {
        // only excluding the markup fragments
        return !input.isMarkupResource();
      }
    };
    // This drops only markup fragments. Unlike _bootstrapResourceFilter, it keeps resources with
    // an empty path.
    output.setJs(CollectionUtil.filter(output.getJs(), bootstrapFilter));
    output.setCss(CollectionUtil.filter(output.getCss(), bootstrapFilter));
    FileUtil.writeFile(jsonFileName, JsonUtil.toJson(output));
  }

  /**
   * Generates file deltas for each local resource that has a hash, using the archive of a previous build, and
   * stores the generator's result in the {@link Resource#setHash(String)} field.
   *
   * @see #applyVersionStamps(String)
   * @param archiveFolderName archive base directory
   * @param deltaFolderName file system path of directory where text deltas are serialized
   * @param outputPath build folder being processed 
   */
  public void buildFileDeltas(String archiveFolderName, String deltaFolderName, String outputPath) {
    DeltaGenerator generator = new DeltaGenerator(archiveFolderName, deltaFolderName, getConfig());
    // The hashes below are written onto entries of the cached raw output model, so later calls see
    // the delta results.
    PageModel model = buildRawOutputPageModel();
    List<Resource> resources =  CollectionUtil.copy(model.getJs()).append(model.getCss());
    for (Resource r : resources) {
      // Remote resources and resources with no hash are left untouched.
      if (!r.isRemote() && r.getHash() != null) {
        // the path relative to the build folder, so the built file (not the source) is stamped
        r.setHash(generator.generateDelta(outputPath, r.getPath(), r.getUpdate(), r.getHash()));
      }
    }
  }

  /**
   * Applies version stamps to the output {@link PageModel}. Each local resource with an update mode is given a
   * checksum of its content in the {@link Resource#setHash(String)} field, and the model gets a checksum of its JSON.
   *
   * @see #buildFileDeltas(String, String, String)
   * @param basePath the build folder holding the output resources
   */
  public void applyVersionStamps(String basePath) {
    PageModel model = buildRawOutputPageModel();
    List<Resource> resources =  CollectionUtil.copy(model.getJs()).append(model.getCss());
    for (Resource r : resources) {
      // Only local resources with an update mode get a content checksum; the rest keep their
      // current hash.
      if (!r.isRemote() && r.updateMode() != null) {
        String path = r.getPath();
        File source = PathUtil.isAbsolute(path) ? new File(path) : new File(basePath, path);
        String hash = StringUtil.createChecksum(FileUtil.readFileData(source));
        r.setHash(hash);
      }
    }
    // The model checksum is taken after the resource hashes are set, so it covers them. It is
    // taken before the model's own hash is set, so it never covers itself.
    String jsonData = JsonUtil.toJson(model);
    String jsonHash = StringUtil.createChecksum(jsonData);
    _logger.debug("Setting app.json hash to {}", jsonHash);
    model.setHash(jsonHash);
  }

  /**
   * Creates an html5 application cache manifest file based on the contents of the {@link PageModel}.
   *
   * @param cacheManifestFileName output manifest file name
   */
  public void buildCacheManifest(String cacheManifestFileName) {
    PageModel model = getPageModel();
    AppCacheGenerator generator = new AppCacheGenerator();
    generator.generateAppCache(model, cacheManifestFileName);
  }

  /**
   * Builds html markup based on provided template and mode.
   *
   * @param markup markup template
   * @param mode output mode
   * @return formatted html markup
   */
  public String buildOutputMarkup(String markup, PageModelLoader.PageMode mode) {
    StringBuilderWriter writer = new StringBuilderWriter();
    String outputMarkup = null;
    // In microloader mode the whole microloader script element in the rendered page is swapped for
    // the given markup. The pattern stops at the first '<', so the element's attributes and body
    // must contain no '<', or nothing matches.
    if (mode == PageModelLoader.PageMode.MICROLOADER) {
      Pattern scriptNode = RegexUtil.getInstance().get(
              "<script id=\"microloader\"([^<]+)</script>");
      _pageLoader.getDirectiveProcessor().writeOutputContent(writer);
      String indexMarkup = writer.getBuilder().toString();
      Matcher matcher = scriptNode.matcher(indexMarkup);
      if (matcher.find()) {
        String target = matcher.group(0);
        String replacement = markup;
        PageModel model = getPageModel();
        Map<String,Object> progressiveCfg = model.getProgressiveConfig();
        // A progressive config with a "manifest" key puts a manifest link in front of the
        // replacement markup.
        if (progressiveCfg != null && progressiveCfg.containsKey("manifest")) {
          String tag = StringUtil.join(new String[]{"<link rel=\"manifest\" href=\"", "progressive-manifest.json", "\"/>"}, "");
          replacement =  tag + replacement;
        } 
        _logger.debug("Replacing {} with {}", target, replacement);
        outputMarkup = StringUtil.replace(indexMarkup, target, replacement);
      } else {
        _logger.warn("Unable to locate script element with id 'microloader' in input markup.");
        // With no microloader element the result is an empty string, not the unmodified page.
        outputMarkup = "";
      }
    } else {
      _pageLoader.getDirectiveProcessor().writeOutputContent(new StringBuilder(markup), writer);
      outputMarkup = writer.getBuilder().toString();
    }
    return outputMarkup;
  }

  /**
   * Generates html tags related to the {@link PageModel} contents. This would not include any markup fragments, but
   * only JS and CSS resources.
   *
   * @return html markup tags
   */
  public String generateMarkupTags() {
    return generateMarkupTags(null);
  }
  
  /**
   * Generates html tags related to the {@link PageModel} contents. This would not include any markup fragments, but
   * only JS and CSS resources.
   *
   * @param prefix optional path prefix for each resource
   * @return html markup tags
   */
  public String generateMarkupTags(String prefix) {
    StringBuilder buff = new StringBuilder();
    PageModel outputJson = buildOutputPageModel();
    // The prefix is converted to forward slashes and always ends in '/'. For example, "build\prod"
    // plus "app.js" gives "build/prod/app.js". A null or empty prefix leaves the paths unchanged.
    if (!StringUtil.isNullOrEmpty(prefix)) {
      prefix = PathUtil.convertPathCharsToUnix(prefix);
      if (!prefix.endsWith("/")) {
        prefix += "/";
      }
    }
    // Stylesheet links are emitted before script tags.
    for (Resource res : outputJson.getCss()) {
      String path = res.getPath();
      if (!StringUtil.isNullOrEmpty(prefix)) {
        path = prefix + path;
      }
      buff.append(StringUtil.formatString("<link rel=\"stylesheet\" href=\"%s\"/>", path)).append(StringUtil.NewLine);
    }
    for (Resource res : outputJson.getJs()) {
      String path = res.getPath();
      if (!StringUtil.isNullOrEmpty(prefix)) {
        path = prefix + path;
      }
      buff.append(StringUtil.formatString("<script type=\"text/javascript\" src=\"%s\"></script>", path)).
              append(StringUtil.NewLine);
    }
    return buff.toString();
  }

  /**
   * Wraps the content of the microloader file in an inline script tag.
   *
   * @param microloaderPath path to microloader file
   * @param outputModel output {@link PageModel}
   * @param mode {@link PageModel.MicroloadMode} type
   * @return html markup with embedded micro-load tags
   */
  public String generateMarkupMicroloadContent(String microloaderPath, PageModel outputModel,
                                               PageModel.MicroloadMode mode) {
    StringBuilder buff = new StringBuilder();
    String microloaderContent = FileUtil.readFile(microloaderPath);
    buff.append("<script type=\"text/javascript\">").append(StringUtil.NewLine);
    // The ';' ends the microloader's last statement in case it has no terminator.
    buff.append(microloaderContent).append(";");
    buff.append("</script>");
    return buff.toString();
  }

  /**
   * Builds the raw output {@link PageModel} model from the source model
   *
   * @return output {@link PageModel} model
   */
  public PageModel buildRawOutputPageModel() {
    // The output model is built once and cached. Changing the framework or bundle names after the
    // first call has no effect on it. replaceCss checks this field so that it does not trigger a
    // build.
    if (_outputModel == null) {
      _logger.debug("building output PageModel");
      PageModel outputModel = new PageModel();
      PageModel inputModel = getPageModel();
      List<Resource> inJs = inputModel.getJs();
      List<Resource> inCss = inputModel.getCss();
      List<Resource> outJs = CollectionUtil.wrap(inJs).filter(_outputResourceFilter).transform(_outputResourceFormatter);
      List<Resource> outCss = CollectionUtil.wrap(inCss).filter(_outputResourceFilter)
              .transform(_outputResourceFormatter);

      outputModel.setId(inputModel.getId());
      outputModel.setJs(outJs);
      outputModel.setCss(outCss);
      outputModel.getPlatforms().putAll(inputModel.getPlatforms());
      outputModel.setProgressiveConfig(inputModel.getProgressiveConfig());
            
      // CSS has no framework entry; a null SDK name makes updateResourcePath skip it.
      updateResources(getJsFrameworkName(), getJsBundleName(), outJs);
      updateResources(null, getCssBundleName(), outCss);
      // Called only after the id, lists, platforms and progressive config are set.
      outputModel.initialize();
      _outputModel = outputModel;
    }
    return _outputModel;
  }

  /**
   * Returns the output model of the raw output {@link PageModel}.
   *
   * @return updated raw output {@link PageModel}
   */
  public PageModel buildOutputPageModel() {
    return buildRawOutputPageModel().getOutputModel();
  }

  /**
   * The SDK entry is handled first, so a newly created SDK resource goes to index 0 before the
   * bundle is appended at the end.
   */
  private void updateResources(String sdkName, String bundleName, List<Resource> resources) {
    updateResourcePath(locateSdkEntry(resources), sdkName, resources, true);
    updateResourcePath(locateBundleEntry(resources), bundleName, resources, false);
  }

  private void updateResourcePath(Resource res, String path, List<Resource> collection, boolean isSdk) {
    // A null or empty name leaves the list as it is.
    if (StringUtil.isNullOrEmpty(path)) {
      return;
    }
    if (res == null) {
      res = new Resource();
      // A missing SDK entry is created only in split mode. Outside split mode the new resource
      // gets a path but is never added to the list.
      if (isSdk) {
        if(isSplitMode()) {
          _logger.debug("creating new sdk resource : {}", path);
          res.isSdk(true);
          collection.add(0, res);
        }
      } else {
        _logger.debug("creating new bundle resource : {}", path);
        res.isBundle(true);
        collection.add(res);
      }
    }
    res.setPath(path);
  }

  /**
   * Returns a {@link Func} object that converts {@link Resource} paths from absolute to relative for a given page path
   *
   * @param pagePath page path
   * @return {@link Func} object for converting {@link Resource} paths
   */
  public Func<Resource, Resource> getPathConverter(final String pagePath) {
    return new Func<Resource, Resource>() {
      @Override
      public Resource map(Resource i) {
        // Remote resources are returned as the same instance with their path unchanged.
        if (i.isRemote()) {
          return i;
        } else {
          Resource out = i.getOutputResource();
          // The path becomes relative from the page to the canonical location, with no trailing
          // separator and with forward slashes.
          String relPath = PathUtil.getRelativePath(pagePath, i.getCanonicalPath());
          relPath = PathUtil.removeTrailingSeparator(relPath);
          out.setPath(PathUtil.convertPathCharsToUnix(relPath));
          return out;
        }
      }
    };
  }

  /**
   * Returns a {@link Func} object that converts {@link Resource} paths from absolute to relative for a given page path,
   * keeping the bootstrap flag of each resource
   *
   * @param pagePath page path
   * @return {@link Func} object for converting {@link Resource} paths
   */
  public Func<Resource, Resource> getInternalPathConverter(final String pagePath) {
    return new Func<Resource, Resource>() {
      @Override
      public Resource map(Resource i) {
        if (i.isRemote()) {
          return i;
        } else {
          Resource out = i.getOutputResource();
          // Unlike getPathConverter, this keeps the bootstrap flag, which slicer entries depend
          // on.
          out.isBootstrap(i.isBootstrap());
          String relPath = PathUtil.getRelativePath(pagePath, i.getCanonicalPath());
          relPath = PathUtil.removeTrailingSeparator(relPath);
          out.setPath(PathUtil.convertPathCharsToUnix(relPath));
          return out;
        }
      }
    };
  }

  /**
   * Builds a bootstrap {@link PageModel} from the output {@link PageModel}
   *
   * @param pagePath relative path from the output {@link PageModel}'s root directory to the bootstrap file
   * @return bootstrap {@link PageModel}
   */
  public PageModel buildBootstrapPageModel(String pagePath) {
    return buildBootstrapPageModel(pagePath, null);
  }

  /**
   * Builds a bootstrap {@link PageModel} from the output {@link PageModel}
   *
   * @param pagePath relative path from the output {@link PageModel}'s root directory to the bootstrap file
   * @param context a compilation context to enable isV5 checks (safe to pass null context)  
   * @return bootstrap {@link PageModel}
   */
  public PageModel buildBootstrapPageModel(String pagePath, CompilerContext context) {
    _logger.debug("Filtering output PageModel for bootstrapping");
    // This starts from the input model's output model, not from the cached result of
    // buildRawOutputPageModel.
    final PageModel output = getPageModel().getOutputModel();
    final PageModel bootstrap = new PageModel();

    final Func<Resource, Resource> pathConverter = getPathConverter(pagePath);
    
    List<Resource> js = CollectionUtil.copy(output.getJs());
    // With a null context no auto-override sources are added.
    if (context != null) {
      // auto-override sources outside the framework are inserted right after the sdk entry
      ClassPathScope scope = context.getCurrentScope();
      List<SourceFile> files = CollectionUtil.wrap(scope.getAllSourceFiles()).filter(new Filter<SourceFile>() {
        @Override
        public boolean test(SourceFile input) {
          return input.getSymbols().isAutoOverride() &&
          !input.getSymbols().getTags().containsKey("framework") &&
          !input.getSymbols().getTags().containsKey("package-core") &&
          !input.getSymbols().getTags().containsKey("toolkit");
        }
      });

      Resource sdk = locateSdkEntry(js);
    
      // Insertion happens only when an SDK entry exists and framework.isV5 is true. The files keep
      // their scope order, directly after the SDK entry.
      if ((sdk != null) && StringUtil.isTrue(context.getBuildEnvironment().getConfigProperty("framework.isV5"))) {
        int index = js.indexOf(sdk) + 1;
        for (SourceFile input : files) {
          Resource r = new Resource();
          r.setBootstrap(true);
          r.setPageModel(bootstrap, true);
          r.setPath(input.getCanonicalPath());
          js.add(index++, r);
        }
      }

  }
    

    bootstrap.setId(output.getId());
    // Filtering runs before path conversion, so pathless resources are dropped before any relative
    // path is computed.
    bootstrap.setJs(CollectionUtil.filter(js, _bootstrapResourceFilter).
            transform(pathConverter));
    bootstrap.setCss(CollectionUtil.filter(output.getCss(), _bootstrapResourceFilter).
            transform(pathConverter));
    bootstrap.setInspector(output.getInspector());
    return bootstrap.getOutputModel();
  }

  /**
   * Copies all required resources to an output directory
   *
   * @param outputPath output directory
   * @return list of paths watched when copying files
   */
  public Collection<String> copyResourcesToOutputDirectory(String outputPath) {
    return copyResourcesToOutputDirectory(outputPath, false);
  }
  
  /**
   * Copies all required resources to an output directory
   *
   * @param outputPath output directory
   * @param compress whether to compress the copied resources
   * @return list of paths watched when copying files
   */
  public Collection<String> copyResourcesToOutputDirectory(String outputPath, boolean compress) {
    return copyResourcesToOutputDirectory(outputPath, compress, false);
  }

  /**
   * Copies all required resources to an output directory
   *
   * @param outputPath output directory
   * @param compress whether to compress the copied resources
   * @param force copy even if the destination is not older than the source
   * @return list of paths watched when copying files
   */
  public Collection<String> copyResourcesToOutputDirectory(String outputPath, boolean compress, boolean force) {
    PageModel model = buildRawOutputPageModel();
    List<Resource> resources = CollectionUtil.copy(model.getJs()).append(model.getCss());
    List<String> watchPaths = new ArrayList<String>();
    for (Resource r : resources) {
      // Remote resources are neither watched nor copied. Each local resource's path is rewritten
      // in the cached output model.
      if (!r.isRemote()) {
        String fullPath = r.getCanonicalPath();
        if (fullPath == null) {
          _logger.error("full path was null for {}", r.getPath());
          continue;
        }
        watchPaths.add(fullPath);
        String subPath = PathUtil.removeSpecialDirNames(r.getPath());
        r.setPath(subPath);
          // An absolute path under the base directory but outside the output path is made relative
          // to the base directory. For example, base "/proj" and "/proj/resources/a.css" give
          // "resources/a.css". Both checks are plain string prefix tests.
          if (PathUtil.isAbsolute(r.getPath()) && !r.getPath().startsWith(outputPath) &&
                  r.getPath().startsWith(getBuildEnvironment().getBaseDir().getPath())) {
              // an absolute path under the base directory but not under the output path is made
              // relative to the base directory
              r.setPath(getBuildEnvironment().getBaseDir().toURI().relativize(new File(r.getPath()).toURI()).getPath());
          }
        File destination = PathUtil.isAbsolute(r.getPath()) ?
                new File(r.getPath()) :
                new File(outputPath, r.getPath());
        // A missing destination counts as time 0, so an existing source file is copied unless its
        // modification time is also 0.
        long lastModified = new File(fullPath).lastModified();
        long destLastModified = 0;
        if (destination.exists()) {
          destLastModified = destination.lastModified();
        }
        boolean skip = false;
        // Bundle entries are never copied; their content is produced elsewhere.
        if (r.isBundle()) {
          skip = true;
        }
        // don't copy sdk if in split-mode
        if(r.isJavascript() && r.isSdk() && isSplitMode()){
          skip = true;
        }
        if (!skip && (force || lastModified > destLastModified)) {
          File source = new File(fullPath);
          // A source that does not exist is skipped without an error.
          if(source.exists()) {
            _logger.debug("copying {} to {}", fullPath, destination);
            PathUtil.ensurePathExists(destination, false);
            FileUtil.copy(source, destination);
          }
        }
        // Compression works on the destination file whether or not it was copied in this call.
        // Bundles are never compressed.
        if (compress && r.shouldCompress() && !r.isBundle()) {
          compressAsset(r, destination);
        }
      }
    }
    return watchPaths;
  }

  private void compressAsset(Resource r, File destination) {
    // ".js" paths use ClosureCompressor only when build.compression is exactly "-closure",
    // otherwise CmdJavascriptCompressor. Every other path gets YuiCssCompressor.
    Compressor compressor = r.getPath().endsWith(".js") ? 
            "-closure".equals(_environment.getConfigProperty("build.compression", String.class)) ?
            new ClosureCompressor() : new CmdJavascriptCompressor() :
            new YuiCssCompressor();
    
    if (compressor != null) {
      _logger.info("compressing {}", destination);
      compressor.setBuildEnvironment(_environment);
      PageModel model = getPageModel();
      Map<String,Object> compressorOpts = model.getCompressorOptions();
      if (compressorOpts != null) {
        compressor.setOptions(compressorOpts);
      }
      JsLanguageLevel level = getBuildEnvironment().getOutputLanguageLevel();
      if (level != null) {
        compressor.setOutputLanguageLevel(level);
      }
      String content = FileUtil.readUnicodeFile(destination);
      content = compressor.compress(content);
      String charset = _environment.getOutputCharset();
      // With no output charset the content goes through FileUtil.writeFile. Otherwise it is
      // encoded in the named charset, which throws if the name is not supported.
      if (StringUtil.isNullOrEmpty(charset)) {
        FileUtil.writeFile(destination, content);
      } else {
        FileUtil.writeFileData(destination, content.getBytes(Charset.forName(charset)));
      }
    }
  } 

  /**
   * Builds a {@link PageModel} object containing only the resources that need to be included when the runtime is
   * bootstrapping a slicer
   *
   * @param pagePath slicer page path
   * @return slicer {@link PageModel}
   */
  public PageModel buildSlicerPageModel(String pagePath) {
    return buildSlicerPageModel(pagePath, false, null);
  }

  /**
   * Builds a {@link PageModel} object containing only the resources that need to be included when the runtime is
   * bootstrapping a slicer
   *
   * @param pagePath slicer page path
   * @param context compile context
   * @return slicer {@link PageModel}
   */
  public PageModel buildSlicerPageModel(String pagePath, CompilerContext context) {
    return buildSlicerPageModel(pagePath, false, context);
  }

  /**
   * Builds a {@link PageModel} object containing only the resources that need to be included when the runtime is
   * bootstrapping a slicer
   *
   * @param pagePath slicer page path
   * @param context compile context
   * @param excludeRequiredManifestEntries if true, exclude core manifest files 
   * @return slicer {@link PageModel}
   */
  public PageModel buildSlicerPageModel(String pagePath, boolean excludeRequiredManifestEntries, 
          CompilerContext context) {
    PageModel raw = getPageModel();
    // The slicer model starts from the bootstrap model, so the auto-override insertion applies
    // here too.
    PageModel slicerPage = buildBootstrapPageModel(pagePath, context);
    SlicerPageModel slicerModel = raw.getSlicerPage();
    if (slicerModel != null) {
      // Requirements without a slicer page are skipped.
      Collection<BasePageModel> slicerElements = CollectionUtil.wrap(raw.getRequirements()).
              transform(new Func<PageModel, BasePageModel>() {
                @Override
                public BasePageModel map(PageModel pageModel) {
                  return pageModel.getSlicerPage();
                }
              }).notNull();
      // The order is: the requirements' slicer JS (minus widget manifests when excluded), then
      // this page's slicer JS. Entries are path-converted and flagged as slicer. Local entries
      // whose file does not exist are dropped.
      List<Resource> slicerJs = CollectionUtil.wrap(slicerElements).transform(
              new CollectionUtil.Transformer<BasePageModel, Resource>() {
                @Override
                public void transform(BasePageModel item, List<Resource> output) {
                  output.addAll(item.getJs());
                }
              }).filter(new Filter<Resource>() {
                @Override
                public boolean test(Resource input) {
                  if (excludeRequiredManifestEntries && input.isWidgetManifest()) {
                    return false;
                  } else {
                    return true;
                  }
                }
              }).append(raw.getSlicerPage().getJs()).transform(getInternalPathConverter(pagePath))
              .apply(new Action<Resource>() {
                @Override
                public void process(Resource input) {
                  input.setIsSlicer(true);
                }
              }).filter(new Filter<Resource>() {
                        @Override
                        public boolean test(Resource input) {
                          if (!input.isRemote() && !PathUtil.exists(input.getCanonicalPath())) {
                            return false;
                          } else {
                            return true;
                          }
                        }
                      });
      // Theme base files are added after the existence filter, so they are not checked on disk.
      ensureExtThemeBaseResources(slicerJs, pagePath, excludeRequiredManifestEntries);
      replaceBundleEntry(slicerPage.getJs(), slicerJs);
      List<Resource> slicerCss = CollectionUtil.wrap(slicerElements).transform(
              new CollectionUtil.Transformer<BasePageModel, Resource>() {
                @Override
                public void transform(BasePageModel item, List<Resource> output) {
                  output.addAll(item.getCss());
                }

              }).append(raw.getSlicerPage().getCss());

      // The slicer CSS file is added as a bootstrap CSS entry after every requirement's slicer
      // CSS.
      if (!StringUtil.isNullOrEmpty(slicerModel.getCssFile())) {
        Resource r = new Resource();
        r.setBasePageModel(slicerPage);
        r.setPath(slicerModel.getCssFile());
        r.isCss(true);
        r.isBootstrap(true);
        slicerCss.add(r);
      }
      slicerCss = CollectionUtil.wrap(slicerCss).transform(getInternalPathConverter(pagePath)).
              apply(new Action<Resource>() {
                @Override
                public void process(Resource input) {
                  input.setIsSlicer(true);
                }
              });
      replaceBundleEntry(slicerPage.getCss(), slicerCss);
    }
    return slicerPage.getOutputModel();
  }

  /**
   * Adds the three sass/example scripts of ext-theme-base, or of theme-base when the former is
   * absent, if they are not already present by canonical path. The manifest script is left out
   * when excludeManifests is set.
   */
  private void ensureExtThemeBaseResources(List<Resource> resources, String baseDir, boolean excludeManifests) {
    AppOrPackageEnvironment be = getBuildEnvironment().getAppOrPackageEnvironment();
    if (be != null) {
      PackageEnvironment extThemeBase = be.getRequiredPackage("ext-theme-base");
      if (extThemeBase == null) {
        extThemeBase = be.getRequiredPackage("theme-base");
      }
      if (extThemeBase != null) {
        String dir = extThemeBase.getDirectory();
        PathUtil.getRelativePath(baseDir, dir);
        Map<String, Resource> map = CollectionUtil.wrap(resources).map(new Func<Resource,String>() {
          @Override
          public String map(Resource resource) {
            return resource.getCanonicalPath();
          }
        });
        String[] expected = new String[] {
                PathUtil.join(dir, "sass/example/render.js"),
                PathUtil.join(dir, "sass/example/shortcuts.js"),
                PathUtil.join(dir, "sass/example/manifest.js")
        };
        for (String res : expected) {
          if (!map.containsKey(res)) {
            String relPath = PathUtil.getRelativePath(baseDir, res);
            Resource r = new Resource();
            r.setPath(PathUtil.convertPathCharsToUnix(relPath));
            r.isSdk(true);
            r.setIsSlicer(true);

            if (res.endsWith("manifest.js")) {
              r.isWidgetManifest(true);
            }

            if (!r.isWidgetManifest() || !excludeManifests) {
              resources.add(r);
            }
          } else {
            _logger.debug("resources already contained {}", res);
          }
        }
      } else {
        // This warning is written only when debug logging is enabled.
        if (_logger.isDebugEnabled()) {
          _logger.warn("No ext-theme-base package found in requirements");
        }
      }
    } else {
      _logger.warn("build environment had no app or package environment");
    }
  }

  /**
   * The first bundle entry is removed and newResources are inserted at its position. With no
   * bundle entry they are appended at the end.
   */
  private void replaceBundleEntry(List<Resource> resources, List<Resource> newResources) {
    int index = resources.size();
    for (Resource r : resources) {
      if (r.isBundle()) {
        index = resources.indexOf(r);
        break;
      }
    }

    if (index < resources.size()) {
      resources.remove(index);
    }
    // SDK detection must run before sorting, because the comparator reads isSdk.
    detectSdkEntry(newResources);
    // Collections.sort is stable, so SDK entries move to the front and all others keep their
    // relative order.
    Collections.sort(newResources, new Comparator<Resource>() {
      @Override
      public int compare(Resource o1, Resource o2) {
        if (o1.isSdk() && !o2.isSdk()) {
          return -1;
        } else if (o2.isSdk() && !o1.isSdk()) {
          return 1;
        } else {
          return 0;
        }
      }
    });
    resources.addAll(index, newResources);
  }

  public boolean replaceCss(String path, List<Resource> replacements) {
    // The output model is updated only if it was already built. The result is true if either list
    // changed.
    boolean replaced = replaceResource(path, getPageModel().getCss(), replacements);
    if (_outputModel != null) {
      replaced = replaceResource(path, buildRawOutputPageModel().getCss(), replacements) || replaced;
    }
    return replaced;
  }

  private boolean replaceResource(String path, List<Resource> resources, List<Resource> replacements) {
    int index = -1;
    for (int x=0; x<resources.size(); x++) {
      Resource r = resources.get(x);
      // The first entry that matches by path or canonical path, or any bundle entry, is replaced,
      // whichever comes first. An earlier bundle entry therefore wins even if its path differs.
      if (r.getPath().equals(path) ||
              r.getCanonicalPath().equals(path) ||
              r.isBundle()) {
        index = x;
        break;
      }
    }
    if (index > -1) {
      _logger.debug("Replacing resource with path '{}' with {} entries", path, replacements.size());
      Resource targetResource = resources.get(index);
      List<Resource> actualReplacements = new ArrayList<Resource>();
      for (Resource replacement : replacements) {
        // Each replacement takes the flags, platform, exclude and update settings of the entry it
        // replaces. When replaceCss calls this twice, the same replacement objects go into both
        // lists.
        replacement.isBundle(targetResource.isBundle());
        replacement.isBootstrap(targetResource.isBootstrap());
        replacement.setPlatform(targetResource.getPlatform());
        replacement.setExclude(targetResource.getExclude());
        replacement.setUpdate(targetResource.getUpdate());
        actualReplacements.add(replacement);
      }
      resources.remove(index);
      resources.addAll(index, actualReplacements);
      return true;
    } else {
      _logger.debug("Resource with path '{}' not found", path);
      return false;
    }
  }

}
