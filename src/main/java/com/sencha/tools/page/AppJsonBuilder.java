package com.sencha.tools.page;

import com.sencha.command.environment.BuildEnvironment;
import com.sencha.exceptions.ExBuild;
import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.compiler.CompilerContext;
import com.sencha.util.StringUtil;

import java.io.File;

import org.slf4j.Logger;

/**
 * The app page of a compile run: the page model of the build environment with its loader and
 * builder, plus the output paths the app sub-commands (microload, cache-manifest, deltas, ...)
 * set on it. It is kept on the CompilerContext so that the sub-commands of one run share it.
 * <p>
 * Loader and builder are made at once, since options such as the bundle name are set on the
 * builder while the command line is read, before load() runs.
 */
public class AppJsonBuilder {

    private static final Logger _logger = SenchaLogManager.getLogger();

    private PageModelLoader _loader;
    private PageModelBuilder _builder;
    private String _cacheManifestPath;
    private String _deltaArchivePath;
    private String _deltaOutputPath;
    private String _microloaderPath;
    private String _bootPath;

    /**
     * Fails with ExBuild when the environment has no page model. The builder works through this
     * same loader.
     */
    public AppJsonBuilder(BuildEnvironment environment, Boolean splitMode) {
        PageModel model = environment.getPageModel();
        if (model == null) {
            throw new ExBuild("No page model (app.json) could be loaded from {0}", environment.getDirectory()).raise();
        }
        _loader = new PageModelLoader(model, environment, splitMode);
        _builder = new PageModelBuilder(_loader);
    }

    public void setSplitMode(Boolean splitMode) {
        _loader.setSplitMode(splitMode);
    }

    public void setTagName(String name) {
        _loader.setTagName(name);
    }

    public void setTempDirectory(File dir) {
        _loader.setTempDirectory(dir);
    }

    /**
     * Reads the page's resources, and has the model's JSON file watched by the context, so that
     * "app watch" rebuilds when it changes.
     */
    public void load(CompilerContext context) {
        // Runs before the JSON path is read. Without a context, or with no JSON path, nothing is
        // watched.
        _loader.load();
        String jsonPath = getPageModel().getJsonPath();
        if (context != null && !StringUtil.isNullOrEmpty(jsonPath)) {
            context.registerFile(jsonPath, CompilerContext.WatchFileType.RESOURCE);
        }
    }

    public PageModelLoader getLoader() {
        return _loader;
    }

    public PageModelBuilder getBuilder() {
        return _builder;
    }

    public PageModel getPageModel() {
        return _loader.getPageModel();
    }

    public BuildEnvironment getBuildEnvironment() {
        return _loader.getBuildEnvironment();
    }

    public String getCacheManifestPath() {
        return _cacheManifestPath;
    }

    public void setCacheManifestPath(String path) {
        _cacheManifestPath = path;
    }

    /**
     * Uses the path as currently set, so setCacheManifestPath must come first.
     */
    public void buildCacheManifest() {
        _builder.buildCacheManifest(_cacheManifestPath);
    }

    public String getDeltaArchivePath() {
        return _deltaArchivePath;
    }

    public void setDeltaArchivePath(String path) {
        _deltaArchivePath = path;
    }

    public String getDeltaOutputPath() {
        return _deltaOutputPath;
    }

    public void setDeltaOutputPath(String path) {
        _deltaOutputPath = path;
    }

    /**
     * The archive and output paths are read now, so set both beforehand.
     */
    public void buildFileDeltas(String resourcePath) {
        _logger.debug("building deltas of {} against {}", resourcePath, _deltaArchivePath);
        _builder.buildFileDeltas(_deltaArchivePath, _deltaOutputPath, resourcePath);
    }

    public void applyVersionStamps(String resourcePath) {
        _builder.applyVersionStamps(resourcePath);
    }

    public String getMicroloaderPath() {
        return _microloaderPath;
    }

    public void setMicroloaderPath(String path) {
        _microloaderPath = path;
    }

    public String getBootPath() {
        return _bootPath;
    }

    public void setBootPath(String path) {
        _bootPath = path;
    }

    /**
     * The mode is set on the page model, where app.json's own "mode" is kept.
     */
    public void setMicroloaderMode(PageModel.MicroloadMode mode) {
        // With no page model the mode is silently dropped. Otherwise it replaces the "mode" from
        // app.json.
        if (getPageModel() != null) {
            getPageModel().setMode(mode);
        }
    }
}
