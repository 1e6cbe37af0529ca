/*
 * Runs in one of two passes, selected by the serviceWorker flag, which share configuration through
 * the static _serviceWorkerMap. The second pass therefore works on whatever the last first pass
 * left. The first pass reads the page model's progressive config and writes its manifest to
 * progressive-manifest.json in the build directory. It also collects runtime caching routes from
 * sw-cache tags on string literals in every enabled source file, then points the config at the
 * manifest and service-worker.js file names. The second pass lists every file under the build
 * directory as static globs, adds a cache id, writes service-worker-config.json and runs
 * ext-precache on it.
 */
package com.sencha.command.compile.app;

import com.sencha.command.compile.CompileCommands;
import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.compiler.ast.js.OptimizedNodeVisitor;
import com.sencha.tools.compiler.ast.js.StringLiteral;
import com.sencha.tools.compiler.meta.Tag;
import com.sencha.tools.compiler.sources.SourceFile;
import com.sencha.tools.external.ExtPrecacheRunner;
import com.sencha.tools.page.AppJsonBuilder;
import com.sencha.tools.page.PageModel;
import com.sencha.util.ExternalProcess;
import com.sencha.util.FileUtil;
import com.sencha.util.JsonUtil;
import com.sencha.util.PathUtil;
import com.sencha.util.StringUtil;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;

public class ProgressiveWebappCommand extends BaseAppCompileCommand {

    private static final Logger _logger = SenchaLogManager.getLogger();
    
    private String _buildDir;
    private boolean _serviceWorker = false;

    public ProgressiveWebappCommand(CompileCommands commands) {
        super(commands);
    }
    
    public String getBuildDir() {
        return _buildDir;
    }
    
    public void setBuildDir(String buildDir) {
        _buildDir = buildDir;
    }
    
    public boolean getServiceWorker() {
        return _serviceWorker;
    }
    
    public void setServiceWorker(boolean serviceWorker) {
        _serviceWorker = serviceWorker;
    }    
    
    /**
     * Static, so values from the first pass survive to the second even across instances. It is set
     * to null after a first pass without a manifest, which makes the second pass do nothing.
     */
    private static Map<String, Object> _serviceWorkerMap = new HashMap<>();
    
    /**
     * Turns each unprocessed sw-cache tag on a string literal into one route map, marking the tag
     * processed so that a later visit skips it.
     */
    private class RouteVisitor extends OptimizedNodeVisitor {
        private List<Object> routes = new ArrayList<>();

        @Override
        public void onStringLiteral(StringLiteral node) {
        List<Tag> tags = node.getAllTags();
        for (Tag tag : tags) {
            if (!tag.isProcessed()) {
                String name = tag.getName();
                if("sw-cache".equals(name)) {
                    tag.setProcessed(true);
                    String data = tag.getAll().trim();
                    if (!StringUtil.isNullOrEmpty(data)) {
                        // Text from the first { onward is parsed as JSON. Text without a brace is
                        // wrapped in braces, and empty text gives {}. So 'foo {"a":1}' yields
                        // {"a":1}, and '"a":1' becomes {"a":1}.
                        int start = data.indexOf('{');
                        if(start > -1) {
                            data = data.substring(start);
                        }
                        if(!data.startsWith("{")) {
                            data = "{" + data + "}";
                        }
                    } else {
                        data = "{}";
                    }
                    Map<String, Object> cfg = JsonUtil.fromJson(data, Map.class);
                    if(cfg != null) {
                        // A route without its own urlPattern is tied to the literal's string value
                        // under url.
                        if(!cfg.containsKey("urlPattern")) {
                            cfg.put("url", node.getValue());
                        }
                        routes.add(cfg);
                    }
                }
            }
        }
        }
    }

    public void execute() {
        AppJsonBuilder builder = getAppJsonBuilder();
        PageModel model = builder.getBuilder().getPageModel();
        String name = "service-worker.js";
        String configName = "service-worker-config.json";
        String configPath = new File(getBuildDir(), configName).getAbsolutePath();
        
        if(!_serviceWorker) {
            Map<String, Object> progressiveCfg = model.getProgressiveConfig();
            Map<String, Object> manifest = null;
            // Reset on each first pass so routes from an earlier run don't carry over.
            _serviceWorkerMap = new HashMap<>();
            if(progressiveCfg != null) {                
                if(progressiveCfg.containsKey("manifest")) {
                   manifest = (Map)progressiveCfg.get("manifest");
                }
                if(progressiveCfg.containsKey("serviceWorker")) {
                    _serviceWorkerMap = (Map)progressiveCfg.get("serviceWorker");
                }
            }
            if(manifest != null) {
                String manifestName = "progressive-manifest.json";
                String manifestPath = new File(getBuildDir(), manifestName).getAbsolutePath();
                String manifestConifg = JsonUtil.toJson(manifest);
                FileUtil.writeFile(manifestPath, manifestConifg);
                // The inline manifest object is replaced by the name of the file written just
                // above.
                progressiveCfg.put("manifest", manifestName);
                RouteVisitor vis = new RouteVisitor();
                for (SourceFile sf : getCompileCommands().getContext().getEnabledSourceFiles()) {
                    vis.visit(sf.getAstRoot());
                }
                List<Object> routes = vis.routes;
                // Routes from tags come first, followed by any runtimeCaching entries already in
                // the config.
                if (_serviceWorkerMap.containsKey("runtimeCaching")) {
                    List<Object> currRoutes = (List) _serviceWorkerMap.get("runtimeCaching");
                    routes.addAll(currRoutes);
                }
                _serviceWorkerMap.put("runtimeCaching", routes);
                Set<String> patterns = new HashSet<>();
                // Duplicate url patterns only trigger a warning; every route is kept.
                for (Object obj : routes) {
                    if(obj instanceof Map) {
                        Map<String, Object> route = (Map)obj;
                        if (route.containsKey("urlPattern")) {
                            String pattern = (String)route.get("urlPattern");
                            if(patterns.contains(pattern)) {
                                _logger.warn("Duplicate url pattern detected : {}", pattern);
                            }
                            patterns.add(pattern);
                        }
                    }
                }
                progressiveCfg.remove("cache");
                progressiveCfg.put("serviceWorker", name);
            } else {
               _serviceWorkerMap = null;                        
            }
        } else {
            if(_serviceWorkerMap != null) {
                // The filter accepts everything, so every file found under the build directory
                // becomes a glob.
                List<File> files = FileUtil.getAllFiles(getBuildDir(), new FileFilter() {
                    @Override
                    public boolean accept(File pathname) {
                        return true;
                    }
                });
                List<String> filePaths = new ArrayList<>();
                for(File file : files) {
                    // Globs are relative to the build directory and use forward slashes.
                    filePaths.add(PathUtil.convertPathCharsToUnix(PathUtil.getRelativePath(getBuildDir(), file.getAbsolutePath())));
                }
                // New globs are appended to any globs already configured.
                if (_serviceWorkerMap.containsKey("staticFileGlobs")) {
                    List<Object> currFiles = (List) _serviceWorkerMap.get("staticFileGlobs");
                    currFiles.addAll(filePaths);
                } else {
                    _serviceWorkerMap.put("staticFileGlobs", filePaths);
                }
                // The cache id takes the form environment-appId@version.
                _serviceWorkerMap.put("cacheId", getBuildEnvironment().getEnvironmentName() + 
                        "-" + getBuildEnvironment().getPageModel().getId() + 
                        "@" + getBuildEnvironment().getVersion());
                String cacheConfig = JsonUtil.toJson(_serviceWorkerMap);
                FileUtil.writeFile(configPath, cacheConfig);
                ExtPrecacheRunner runner = new ExtPrecacheRunner();
                List<String> args = new ArrayList<String>() {{
                   add("--buildDir");
                   add(getBuildDir());
                   add("--config");
                   add(configPath);
               }};
               // ext-precache runs from the directory holding the config file.
               File baseDir = new File(configPath).getParentFile();
               runner.setBaseDir(baseDir.getAbsolutePath());
               runner.setStreamOutput(true);
               ExternalProcess proc = runner.run(args);
               // A positive exit code is only logged; execute still returns normally.
               if(proc.getExitCode() > 0) {
                   _logger.error("ext-precache exited with code : " + proc.getExitCode());
               }
            }
        }             
    }   
}
