/*
 * Builds the slicer JSON manifest for an app or package build. execute takes the slicer page model
 * from getOutputPageModel. It appends each slicer JavaScript resource of that model to the
 * manifest's load order, with a single dependency on the Ext.Loader entry, and then strips any
 * dependency that the output scripts have on the input bundle file. The manifest map from
 * buildOutputManifest is pruned of the root keys given to setExclude, serialized to JSON and
 * written by writeContent; when a JSONP function name is set, a second copy wrapped in that call
 * is also written. The setters configure execute, so they take effect only if called before it.
 */
package com.sencha.command.compile.theme;

import com.sencha.cli.annotations.Doc;
import com.sencha.command.compile.CompileCommands;
import com.sencha.command.compile.app.BaseAppOutputCommand;
import com.sencha.command.environment.BuildEnvironment;
import com.sencha.command.environment.PackageEnvironment;
import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.compiler.app.AppManifest;
import com.sencha.tools.compiler.app.LoadOrderElement;
import com.sencha.tools.page.AppJsonBuilder;
import com.sencha.tools.page.PageModel;
import com.sencha.tools.page.PageModelBuilder;
import com.sencha.tools.page.Resource;
import com.sencha.tools.page.SlicerPageModel;
import com.sencha.tools.pkg.Model;
import com.sencha.util.CollectionUtil;
import com.sencha.util.FileUtil;
import com.sencha.util.JsonUtil;
import com.sencha.util.PathUtil;
import com.sencha.util.StringUtil;
import com.sencha.util.functional.Func;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

@SuppressWarnings({"UnusedDeclaration", "deprecation"})
public class SlicerManifestCommand extends BaseAppOutputCommand {
  private static final Logger _logger = SenchaLogManager.getLogger();

  private String _cssFile;
  private Boolean _excludeRequiredWidgetManifests;
  private List<String> _manifestExcludes = new ArrayList<String>();
  private boolean _removeBootstrapCssEntries = false;
  private String _jsonp = null;

  public SlicerManifestCommand(CompileCommands compileCommands) {
    super(compileCommands);
  }

  public void execute() {
    AppJsonBuilder appJsonBuilder = getAppJsonBuilder();
    BuildEnvironment be = appJsonBuilder.getBuildEnvironment();
    PageModel outModel = getOutputPageModel(getOutputDirectory());
    AppManifest manifest = getAppManifest(be);

    // add the slicer js entries to the end of the load order, requiring Ext.Loader
    List<LoadOrderElement> loadOrder = manifest.getLoadOrder();
    // Index of load order elements keyed by path. Later lookups must use the same path form as
    // getPath, which is why the bundle's path is made relative and Unix-style before it is looked
    // up.
    Map<String,LoadOrderElement> loadOrderMap = CollectionUtil.wrap(loadOrder).map(
      new Func<LoadOrderElement, String>() {
        @Override
        public String map(LoadOrderElement loadOrderElement) {
          return loadOrderElement.getPath();
        }
      });

    // Ext.Loader is found through the path recorded in the loader paths. If that path has no load
    // order element, no slicer entries are added at all.
    LoadOrderElement extLoader = loadOrderMap.get(manifest.getLoaderPaths().get("Ext.Loader"));
    if(extLoader !=null){
      for (Resource r : outModel.getJs()) {
        if (r.isSlicer() && r.isJavascript()) {
          // The new element's index is the list size before the add. With 10 existing entries, the
          // first slicer script gets index 10 and the next one gets 11.
          int index = loadOrder.size();
          LoadOrderElement elem = new LoadOrderElement();
          elem.setPath(r.getPath());
          elem.setIndex(index);
          // only require on Ext.Loader here
          elem.getRequires().add(extLoader.getIndex());
          loadOrder.add(elem);
        }
      }
    }



    // If we have the bundle as a requirement get rid of it
    PageModel raw = getAppJsonBuilder().getPageModel();
    // Only the first bundle resource of the raw page model is considered.
    Resource bundle = null;
    for (Resource r : raw.getJs()){
      if (r.isBundle()) {
        bundle = r;
        break;
      }
    }

    if (bundle !=null ){
      // The bundle's canonical path is made relative to the output directory and given forward
      // slashes so it matches the path keys in the load order map.
      String relPath = PathUtil.getRelativePath(getOutputDirectory(), bundle.getCanonicalPath());
      relPath = PathUtil.convertPathCharsToUnix(relPath);
      LoadOrderElement bundleEl = loadOrderMap.get(relPath);
      _logger.debug("located input bundle element in loadOrder array");
      if (bundleEl !=null){
        for (Resource r : outModel.getJs()){
          LoadOrderElement rEl = loadOrderMap.get(r.getPath());
          if (rEl !=null) {
            List<Integer> requires = rEl.getRequires();
            int bundleIdx = bundleEl.getIndex();
            if (requires.contains(bundleIdx)){
              _logger.debug("removing requirement on {} from {}", bundleEl.getPath(), rEl.getPath());
              // Passing bundleIdx directly would call remove(int) and delete the element at that
              // position, so the value's position is looked up first. Only the first occurrence is
              // removed.
              requires.remove(requires.indexOf(bundleIdx));
            }
          } else {
            _logger.debug("did not locate load order element for file {}", r.getPath());
          }
        }
      } else {
        _logger.debug("did not locate load order element for bundle entry {}", relPath);
      }
    } else {
      _logger.debug("did not locate bundle js entry");
    }

    Map<String,Object> outMap = buildOutputManifest(outModel, manifest, be);
    // Exclusions apply only to top-level keys of the manifest map; a key that is not present is
    // simply ignored.
    for(String key : _manifestExcludes){
      outMap.remove(key);
    }

    String content = JsonUtil.toJson(outMap, false);
    String jsonpFunc = getJsonp();
    if (!StringUtil.isNullOrEmpty(jsonpFunc)) {
      // The JSONP copy goes to the output path with a trailing p, so out/manifest.json becomes
      // out/manifest.jsonp, holding jsonpFunc(content);
      String outputPath = getOutputPath() + "p";
      FileUtil.writeFile(outputPath, jsonpFunc + '(' + content + ");");
    }
    // The plain JSON is always written, whether or not the JSONP copy was.
    writeContent(content);
  }

  // Builds the slicer page model for the output directory, after resolving the
  // required-widget-manifest default and applying the css file and bootstrap-css options.
  private PageModel getOutputPageModel(String outputDirectory) {
    AppJsonBuilder appJsonBuilder = getAppJsonBuilder();
    PageModelBuilder modelBuilder = appJsonBuilder.getBuilder();
    // Null means the caller never set the option. The resolved default is stored in the field, so
    // later calls and getExcludeRequiredWidgetManifests see the chosen value.
    if (_excludeRequiredWidgetManifests == null) {
      // default to false for app builds and theme packages, true for other packages
      _excludeRequiredWidgetManifests = false;
      if (appJsonBuilder.getBuildEnvironment() instanceof PackageEnvironment){
        PackageEnvironment pe = appJsonBuilder.getBuildEnvironment().getPackageEnvironment();

        if (pe.getType() != Model.Package.Type.THEME) {
          _excludeRequiredWidgetManifests = true;
        }
      }
    }

    // The css file override is applied to the builder's page model before buildSlicerPageModel
    // runs, so it is present when the model is built; with no slicer page it is skipped without
    // notice.
    if (!StringUtil.isNullOrEmpty(_cssFile)) {
      // manually set the css file on the slicer page
      SlicerPageModel slicerModel = modelBuilder.getPageModel().getSlicerPage();
      if (slicerModel != null) {
        slicerModel.setCssFile(_cssFile);
      }
    }

    PageModel outModel = modelBuilder.buildSlicerPageModel(outputDirectory, _excludeRequiredWidgetManifests, getCompileCommands().getContext());

    // Keeps only the css resources that are not bootstrap entries and replaces the output model's
    // css list with them.
    if(_removeBootstrapCssEntries) {
      outModel.setCss(
        CollectionUtil.wrap(outModel.getCss())
            .transform(new CollectionUtil.Transformer<Resource, Resource>() {
              @Override
              public void transform(Resource item, List<Resource> output) {
                if(!item.isBootstrap()) {
                  output.add(item);
                }
              }
            }));
    }

    return outModel;

  }

  // Combines the page model and manifest into the full manifest map for the app or package
  // environment of the build.
  private Map<String, Object> buildOutputManifest(PageModel model, AppManifest manifest, BuildEnvironment be) {
    Map<String,Object> outMap = AppManifest.produceFullAppManifest(model, manifest, be.mustGetAppOrPackageEnvironment());
    return outMap;
  }

  public String getCssFile() {
    return _cssFile;
  }

  @Doc("Sets the file path to the css file containing all rules from the app and required packages.")
  public void setCssFile(String cssFile) {
    _cssFile = cssFile;
  }

  public Boolean getExcludeRequiredWidgetManifests() {
    return _excludeRequiredWidgetManifests;
  }

  @Doc("Enables / disables excluding slicer js entries for custom manifests from required packages (used by code packages)")
  public void setExcludeRequiredWidgetManifests(Boolean excludeRequiredWidgetManifests) {
    _excludeRequiredWidgetManifests = excludeRequiredWidgetManifests;
  }

  @Doc("Exclude root properties from the generated json manifest, (comma separated list)")
  public void setExclude(String exclude){
    // Each call adds to the list, so repeated exclude options accumulate; for example "a,b" adds
    // the keys a and b.
    Collections.addAll(_manifestExcludes, StringUtil.split(exclude, ","));
  }

  public boolean isRemoveBootstrapCssEntries() {
    return _removeBootstrapCssEntries;
  }

  public void setRemoveBootstrapCssEntries(boolean removeBootstrapCssEntries) {
    _removeBootstrapCssEntries = removeBootstrapCssEntries;
  }

  public String getJsonp() {
    return _jsonp;
  }

  public void setJsonp(String jsonp) {
    _jsonp = jsonp;
  }
}
