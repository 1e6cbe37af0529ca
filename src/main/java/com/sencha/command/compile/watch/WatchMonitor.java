/*
 * Watches the filesystem for changes to compiler class-path scopes, extra watch files and
 * build-environment configuration, and turns those changes into rebuilds. Event sinks registered
 * with an FsMonitor only invalidate cached sources and set the _runBuild and _reloadNeeded flags.
 * The monitor's idle handler, onIdle, then acts on those flags: it may reload the build
 * environment, then fires a RebuildTrigger and asks the Sass responder to build. Sinks are
 * recorded per path in two maps, so setCompleContext and setEnv can drop and re-register their
 * whole group at once. start runs the monitor loop on a spawned worker thread, and stop halts the
 * monitor and interrupts that thread.
 */
package com.sencha.command.compile.watch;

import com.sencha.ant.WebServerTask;
import com.sencha.command.compile.CompileCommands;
import com.sencha.command.environment.AppEnvironment;
import com.sencha.command.environment.AppOrPackageEnvironment;
import com.sencha.command.environment.BuildEnvironment;
import com.sencha.command.environment.PackageEnvironment;
import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.compiler.CompilerContext;
import com.sencha.tools.compiler.sources.ClassPathScope;
import com.sencha.tools.compiler.sources.SourceFile;
import com.sencha.util.Configuration;
import com.sencha.util.PathUtil;
import com.sencha.util.ThreadUtil;
import com.sencha.util.fs.FsEvent;
import com.sencha.util.fs.FsEventSink;
import com.sencha.util.fs.FsMonitor;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;

public class WatchMonitor {


    final static private Logger _logger 
            = SenchaLogManager.getLogger();
    private FsMonitor _monitor 
            = new FsMonitor();
    private BuildEnvironment _env;
    private CompilerContext _compleContext;
    private WatchContext _watchContext;
    /**
     * Set by build-environment sinks when a .cfg or .json file changes. onIdle consumes it to
     * reload the environment before rebuilding.
     */
    private boolean _reloadNeeded = false;
    /**
     * Set by any sink that sees a relevant change. onIdle clears it before doing the rebuild work.
     */
    private boolean _runBuild = false;
    /**
     * Maps each path to the sinks registered for build-environment configuration, so setEnv can
     * unregister exactly those before registering replacements.
     */
    private Map<String,List<FsEventSink>> _buildEnvMap
            = new HashMap<String, List<FsEventSink>>();
    /**
     * Maps each path to the sinks registered for the compile context's scopes and watch files, so
     * setCompleContext can replace them as a group.
     */
    private Map<String,List<FsEventSink>> _compileContextMap
            = new HashMap<String, List<FsEventSink>>();
    /**
     * Holds the thread created by start. It is null before start and after stop, which lets start
     * spawn a fresh thread.
     */
    private Thread _worker;
    
    /**
     * Only the idle handler is wired here. No path is watched until setCompleContext or setEnv
     * registers sinks.
     */
    public WatchMonitor(final WatchContext ctx){
       _watchContext = ctx;
        _monitor.setIdleHandler(new Runnable(){
            @Override
            public void run() {
                onIdle();
            }
        });
    }
    
    /**
     * Registers the sink with the monitor and also records it under its path in sinkMap. A path
     * can collect several sinks, for example one per scope that shares a directory.
     */
    private void register(String path, FsEventSink sink, Map<String,List<FsEventSink>> sinkMap){
        _monitor.register(path, sink);
        List<FsEventSink> sinks = sinkMap.get(path);
        if(sinks == null){
            sinks = new ArrayList<FsEventSink>();
            sinkMap.put(path, sinks);
        }
        sinks.add(sink);
        
    }
    
    /**
     * Unregisters every recorded sink from the monitor and empties each list. The map keys stay
     * with empty lists, so a later register on the same path reuses its list.
     */
    private void unregisterAll(Map<String,List<FsEventSink>> sinkMap){
        for(Map.Entry<String, List<FsEventSink>> entry : sinkMap.entrySet()){
            String path = entry.getKey();
            List<FsEventSink> sinks = entry.getValue();
            for(FsEventSink sink : sinks){
                _monitor.unregister(path, sink);
            }
            sinks.clear();
        }
    }
    
    public CompilerContext getCompleContext(){
        return this._compleContext;
    }
    
    /**
     * Any event on the path invalidates the scope. Only .js or .view.json changes also invalidate
     * the matching source and request a build; other extensions never set _runBuild.
     */
    private void registerScopePath(final ClassPathScope scope, String path){
            
            register(path,new FsEventSink(){
               
                private ClassPathScope _scope = scope;
                
                @Override
                public void process(FsEvent event) {
                   _scope.invalidate();
                   
                   String path = PathUtil.getAbsolutePath(event.getPath());
                   if(path.endsWith(".js") || path.endsWith(".view.json")){
                       _logger.info("Detected change to {}", path);
                       // An edit to a file the scope already knows invalidates just that
                       // SourceFile. A path with no SourceFile, such as a newly added file, falls
                       // back to invalidating the scope's class-path entries.
                       SourceFile sf = _scope.lookupSourceFile(new File(path));
                       if(sf != null){
                           sf.invalidate(true);
                       } else {
                           _scope.invalidateClassPathEntries();
                       }
                       _runBuild = true;
                   } 
                }
                
            },_compileContextMap);
    }
    
    /**
     * Watches each root path of the scope. Directly loaded source files are also registered
     * individually by canonical path.
     */
    private void registerClassPathScope(ClassPathScope scope){
        _logger.debug("registering scope {}", scope.getIdentifier());
        for(String path : scope.getPaths()){
            registerScopePath(scope,path);
        }
        
        for(SourceFile sf : scope.getSourceFiles()){
           if (sf.isDirectLoaded()){
               
               registerScopePath(scope,sf.getCanonicalPath());
           } 
        }
    }
    
    /**
     * When a web server token exists, the sink has its Sass context invalidate the changed file
     * before a build is requested. Without a token, only the build is requested.
     */
    private void registerPath(String path, final CompilerContext.WatchFileType type){
                   
        register(path,new FsEventSink(){
                   private CompilerContext.WatchFileType _type = type;
                   @Override
                   public void process(FsEvent event) {
                       WebServerTask.WebServerToken token 
                               = _watchContext.getWebServerToken();
                       _logger.info("Detected change to {}", event.getPath());
                       if(token != null){
                           token
                           .getSassResponder()
                           .getContext()
                           .invalidateFile(event.getPath());
                       }
                       _runBuild = true;
                   }

       },_compileContextMap);
    }
    
    /**
     * Replaces all compile-context watches. Each scope and its parents go into a set, so a parent
     * shared by several scopes is registered once. The context's extra watch files are registered
     * after the scopes.
     */
    public void setCompleContext(CompilerContext compleContext){
        this._compleContext = compleContext;
        unregisterAll(_compileContextMap);
        
        
        Set<ClassPathScope> scopes = new HashSet<ClassPathScope>();
        for(ClassPathScope scope : compleContext.getAllScopes()){
            for(ClassPathScope parent : scope.getParentScopes()){
                scopes.add(parent);
            }
            scopes.add(scope);
        }
        
        for(ClassPathScope scope : scopes){
            registerClassPathScope(scope);
        }
        
        Map<String,CompilerContext.WatchFileType> watchFiles = compleContext.getWatchFiles();
        
        for(String key : watchFiles.keySet()){
            CompilerContext.WatchFileType type = watchFiles.get(key);
            _logger.debug("registering path : {} => {}", type, key);
            registerPath(key, type);
        }
    }
    
    public BuildEnvironment getEnv(){
        return this._env;
    }
    
    /**
     * Keeps only non-null entries whose keys start with build.id, build.name or build.environment.
     * For example, build.environment=production is kept and app.name is dropped, so the reload
     * keeps the build selection and reads everything else from disk again.
     */
    private Configuration cleanConfig(Configuration initConfig){
        Configuration newConfig = new Configuration();
        
        String[] prefixes = new String[] {
            "build.id",
            "build.name",
            "build.environment"
        };
        
        for(Map.Entry<String,Object> entry : initConfig.getData().entrySet()){
            for(String prefix : prefixes){
                String key = entry.getKey();
                Object val = entry.getValue();
                if(key.startsWith(prefix) && val != null){
                    newConfig.set(key, val);
                }
            }
        }
        return newConfig;
    }
    
    /**
     * A null environment is ignored. One sink watches both the config directory and the JSON
     * config file, and only .cfg or .json paths flag a reload and a build.
     */
    private void registerBuildEnvironment(final BuildEnvironment env){
        if(env != null){
            FsEventSink sink = new FsEventSink(){
               BuildEnvironment _be = env;
               
               @Override
               public void process(FsEvent event) {
                   String path = event.getPath();
                   if(path.endsWith(".cfg") || path.endsWith(".json")){
                       _logger.info("Detected change to {}", event.getPath() );
                        _reloadNeeded = true;
                       _runBuild = true;
                   } 
               }

            };
            register(env.getConfigDirectory(),sink, _buildEnvMap);
            register(env.getJsonConfigFile().getAbsolutePath(),sink, _buildEnvMap);
        }
    }
    
    /**
     * Does nothing when the same environment is passed again. For a non-null environment, it drops
     * the old build watches and registers the cmd, framework and workspace environments, plus each
     * required package when the environment is an app or a package.
     */
    public void setEnv(BuildEnvironment env){
        if(env != _env){
            this._env = env;
            if(env != null){
                _logger.info("Loading Build Environment");
                unregisterAll(_buildEnvMap);
                registerBuildEnvironment(env.getCmdEnvironment());
                registerBuildEnvironment(env.getFrameworkEnvironment());
                registerBuildEnvironment(env.getWorkspaceEnvironment());

                if(env instanceof AppOrPackageEnvironment){
                    AppOrPackageEnvironment ape = (AppOrPackageEnvironment)env;
                    for(PackageEnvironment pe : ape.getRequiredPackages()){
                        registerBuildEnvironment(pe);
                    }
                }

            }
            // Runs for null too, where registerBuildEnvironment ignores it.
            registerBuildEnvironment(env);
        }
    }
    
    /**
     * Reloads the environment from its directory using the trimmed initial config, promoting it to
     * an app environment, which may load the framework. It then installs the environment, builds a
     * new CompilerContext, hands it to the compile commands and to this monitor, and marks the
     * compile token uninitialized and the context invalid so the next rebuild starts from the new
     * context.
     */
    private void reloadBuildEnvironment(){

        Configuration init = _env.getInitialConfig();
        Configuration newConfig = cleanConfig(init);
        String dir = _env.getDirectory();
        BuildEnvironment newBe = BuildEnvironment.load(newConfig, new File(dir));

        if(newBe instanceof AppEnvironment){
            newBe = newBe.mustGetAppEnvironment();
        }

        // setEnv swaps the config watches to the reloaded environment before the compiler context
        // is rebuilt from its config.
        setEnv(newBe);
        CompilerContext context = new CompilerContext(newBe.getConfig());
        context.setBuildEnvironment(newBe);

        _logger.debug("setting new context on compiler");
        CompileCommands commands = _watchContext.getCompileCommands();
        commands.setContext(context);
        setCompleContext(context);
        commands.setConfiguration(newBe.getConfig());

        _logger.debug("resetting compiler token");
        _watchContext.getCompileToken().setInitialized(false);
        _watchContext.setCompileContextInvalid(true);
        
    }
    
    /**
     * Does nothing unless a sink requested a build, and reloads only when a config file changed.
     * Afterwards it re-runs setCompleContext on the current context, so the watches match its
     * current scopes, directly loaded files and watch files.
     */
    private void onIdle(){
        if(this._runBuild){
            this._runBuild = false;
            if(_reloadNeeded){
                reloadBuildEnvironment();
                _reloadNeeded = false;

            }
            RebuildTrigger trigger = new RebuildTrigger();
            trigger.processTriggerAction(_watchContext);

            WebServerTask.WebServerToken token = _watchContext.getWebServerToken();
            if(token != null){
                token.getSassResponder().getContext().triggerBuild();
            }
            setCompleContext(this.getCompleContext());
        }
    }
    
    /**
     * Blocks in the monitor loop on the calling thread. start runs it on a worker instead.
     */
    public void run(){
        _monitor.run();
    }
    
    public void stop(){
        _monitor.stop();
        if(_worker != null){
            _worker.interrupt();
            _worker = null;
        }
    }
    
    /**
     * Does nothing when a worker is already running.
     */
    public void start(){
        if(_worker == null){
            _worker = ThreadUtil.spawn(new Runnable(){
                @Override
                public void run() {
                    WatchMonitor.this.run();
                }
            });
        }
    }
}
