/*
 * Collects file watch tokens for everything a compile depends on and registers them with the
 * FileWatcherService. registerContext walks every scope of a CompilerContext and all of their
 * ancestor scopes. It adds a ClassPathEntryListener token for each scope path and for each
 * directly loaded source file, plus a SassEntryListener token for each extra watch file. Tokens
 * are deduplicated by path, but they reach the service only when updateRegistration runs, which
 * registers the unregistered ones and then synchronizes the service. triggerRebuild updates
 * registrations by default before queuing a trigger.
 */
package com.sencha.command.compile.watch;

import com.sencha.command.environment.BuildEnvironment;
import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.compiler.CompilerContext;
import com.sencha.tools.compiler.sources.ClassPathScope;
import com.sencha.tools.compiler.sources.SourceFile;
import com.sencha.tools.watchers.BaseFileEventListener;
import com.sencha.tools.watchers.FileEventHandler;
import com.sencha.tools.watchers.FileWatchToken;
import com.sencha.tools.watchers.FileWatcherService;
import com.sencha.util.CollectionUtil;
import com.sencha.util.functional.Action;
import com.sencha.util.functional.Filter;
import com.sencha.util.functional.Func;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;

public final class CompileWatcher {
	private static final Logger _logger = SenchaLogManager.getLogger();
	/**
	 * Kept in insertion order and never removed, so each updateRegistration rescans the whole list
	 * and skips tokens already registered.
	 */
	private List<FileWatchToken>	_tokens		= new ArrayList<FileWatchToken>();
	private Map<String, FileWatchToken>	_tokenMap	= new HashMap<String, FileWatchToken>();
	private FileWatcherService		_service;
	private WatchProcessor			_processor;
	public CompileWatcher(WatchProcessor processor, FileWatcherService service) {
		_processor = processor;
		_service = service;
	}
	private void registerScopePath(final ClassPathScope scope, final String path) {
		_logger.debug("adding scope path {}", path);
		
		Func<String, BaseFileEventListener> factory = new Func<String, BaseFileEventListener>() {
			public BaseFileEventListener map(String path) {
				return new ClassPathEntryListener(_processor, scope);
			}
		};
		registerPath(path, factory);
	}
	
	/**
	 * Goes through addToken even when the path is already watched; in that case the existing token
	 * is kept and the new listener from the factory is dropped.
	 */
	public void registerPath(String path, Func<String, BaseFileEventListener> factory) {
		_logger.debug("registering path : {}", path);
		addToken(new FileWatchToken(path, factory.map(path)));
	}
	
	private FileWatchToken addToken(FileWatchToken token) {
		String 			path = token.getInputPath();
		FileWatchToken 	current = _tokenMap.get(path);
		if(current == null) {
			_tokens.add(token);
			_tokenMap.put(path, token);
		} else {
			FileEventHandler currHandler = current.getHandler();
			FileEventHandler tokenHandler = token.getHandler();
			// When the same path is added again with the same listener class, a class path
			// listener is repointed to the newer scope; other handlers stay as they were, and the
			// existing token is returned.
			if(tokenHandler.getClass() == currHandler.getClass()) {
				if(currHandler instanceof ClassPathEntryListener) {
					ClassPathEntryListener 	currCPEL	= (ClassPathEntryListener) currHandler;
					ClassPathEntryListener	tokenCPEL	= (ClassPathEntryListener) tokenHandler;
					
					currCPEL.setScope(tokenCPEL.getScope());
				}
			}
			token	= current;
		}
		return token;
	}
	private void registerScope(final ClassPathScope scope) {
		_logger.debug("registering scope {}", scope.getIdentifier());
		for(final String path: scope.getPaths()) {
			registerScopePath(scope, path);
		}
		// Each directly loaded source file is also watched at its own canonical path, in addition
		// to the scope's paths.
		CollectionUtil.wrap(scope.getSourceFiles())
			.filter(new Filter<SourceFile>() {
				public boolean test(SourceFile input) {
					return input.isDirectLoaded();
				}
			})
			.apply(new Action<SourceFile>() {
				public void process(SourceFile input) {
					registerScopePath(scope, input.getCanonicalPath());
				}
			});
	}
	/**
	 * Walks up recursively and returns the scope together with every ancestor reachable through
	 * getParentScopes; the set drops ancestors shared by several parents.
	 */
	public Set<ClassPathScope> getAllScopes(ClassPathScope scope) {
		Set<ClassPathScope> scopes = new HashSet<ClassPathScope>();
		for(ClassPathScope parent : scope.getParentScopes()) {
			scopes.addAll(getAllScopes(parent));
		}
		scopes.add(scope);
		return scopes;
	}
	public void registerContext(CompilerContext context) {
		BuildEnvironment be = context.getBuildEnvironment();
		
		// The environment's file filter becomes the service's ignore filter before any tokens are
		// added.
		_service.setIgnoreFilter(be.getFileFilter());
		
		Set<ClassPathScope> scopes = new HashSet<ClassPathScope>();
		for(ClassPathScope scope : context.getAllScopes()) {
			scopes.addAll(getAllScopes(scope));
		}
		for(ClassPathScope scope : scopes) {
			registerScope(scope);
		}
		
		Map<String, CompilerContext.WatchFileType> watchFiles = context.getWatchFiles();
		for(final String key : watchFiles.keySet()) {
			final CompilerContext.WatchFileType type = watchFiles.get(key);
			// The watch file type is captured here so that each created listener filters its
			// events by that type.
			Func<String, BaseFileEventListener> factory = new Func<String, BaseFileEventListener>() {
				public BaseFileEventListener map(String path) {
					return new SassEntryListener(_processor,type);
				}
			};
			
			_logger.debug("registering path : {} => {}", type, key);
			
			registerPath(key,factory);
		}
	}
	public void triggerRebuild() {
		triggerRebuild(new BasicWatchTrigger());
	}

	public void triggerRebuild(BasicWatchTrigger trigger) {
		triggerRebuild(trigger, true);
	}

	/**
	 * When update is true, pending tokens are registered with the service before the trigger is
	 * queued.
	 */
	public void triggerRebuild(BasicWatchTrigger trigger, boolean update) {
		if(update) updateRegistration();
		_processor.enqueueTrigger(trigger);
	}
	
	public void registerTokens(List<FileWatchToken> tokens) {
		for(FileWatchToken token : tokens) {
			// The registered flag lets this run over the same list repeatedly without registering
			// a token twice.
			if(!token.isRegistered()) {
				_service.registerToken(token);
				token.setRegistered(true);
			}
		}
	}
	
	private void initialize(List<FileWatchToken> tokens) {
		if(_logger.isTraceEnabled()) {
			_logger.trace("initializing FileWatcherService : {}", _service.getClass().getName());
		}
		
		registerTokens(tokens);
	}
	
	public void updateRegistration() {
		_logger.debug("Updating CompileWatcher file system registrations...");

		// Register new tokens.
		initialize(_tokens);
		_service.synchronizeRegistrations();
	}
}
