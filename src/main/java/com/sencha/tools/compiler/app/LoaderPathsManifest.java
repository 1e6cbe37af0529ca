/*
 * Builds a map from class names and namespace prefixes to paths relative to a base path, reduced
 * so that a namespace root can stand in for the classes beneath it. load gathers the non-virtual
 * named classes and explicit defines of each source file, seeds two maps with the fixed entries,
 * then walks the mappings in descending name order. For each mapping, isPathMappingHandled checks
 * against the shared fullSet and entryConformsToNamespace checks folder layout. processPathMapping
 * then records prefixes in fullSet and adds at most one entry to the result.
 */
package com.sencha.tools.compiler.app;

import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.compiler.CompilerContext;
import com.sencha.tools.compiler.sources.SourceFile;
import com.sencha.tools.compiler.sources.types.ClassDefinition;
import com.sencha.util.JsonUtil;
import com.sencha.util.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;

import org.slf4j.Logger;

public class LoaderPathsManifest extends TreeMap<String, String> {
	private static final Logger _logger = SenchaLogManager.getLogger();
	
	
	/**
	 * The short overloads fill in the defaults for what they omit: no fixed entries, and disabled
	 * source files included.
	 */
	public static LoaderPathsManifest load(CompilerContext context, String basePath) {
		return load(context, basePath, new HashMap<String,String>());
	}

	public static LoaderPathsManifest load(CompilerContext context, String basePath, boolean excludeDisabled) {
		return load(context, basePath, new HashMap<String,String>(), excludeDisabled);
	}
	
	public static LoaderPathsManifest load(CompilerContext context, String basePath, Map<String,String> _fixedEntries) {
		return load(context, basePath, _fixedEntries, false);
	}
	
	public static LoaderPathsManifest load(CompilerContext context, String basePath, Map<String,String> _fixedEntries, boolean excludeDisabled) {
		Map<String,String> pathMap = new HashMap<String,String>();
		
		for(SourceFile sf : (excludeDisabled ? context.getEnabledSourceFiles() : context.getAllSourceFiles())) {			
			String relPath  = ManifestUtil.normalizePath(basePath, sf);
			for(ClassDefinition cls : sf.getSymbols().getClasses()) {
				if(cls.isVirtual()) continue;
				String className = cls.getClassName();
				if (className == null) continue;
				
				// pathMap is keyed by class name, so when two files declare the same class, the
				// file visited later wins.
				pathMap.put(className,  relPath);
			}
			
			for(String define : sf.getSymbols().getExplicitDefines()) {
				// The define named Ext is skipped and gets no mapping from this loop.
				if("Ext".equals(define)) continue;
				pathMap.put(define, relPath);
			}
		}
		
		Map<String,String> fullSet = new HashMap<String,String>();
		LoaderPathsManifest reduced = new LoaderPathsManifest();
		
		// Fixed entries go into both maps: in reduced they are output, and in fullSet they act as
		// known roots that later classes can be handled by.
		reduced.putAll(_fixedEntries);

		fullSet.putAll(_fixedEntries);
		
		List<Entry<String,String>> entries = new ArrayList<Entry<String,String>>();
		entries.addAll(pathMap.entrySet());
		// Reverse order puts MyApp.view.Main before MyApp.view before MyApp. Both checks below
		// read fullSet, which fills in this order, so changing the order changes the result.
		Collections.sort(entries, new Comparator<Entry<String,String>>() {

			@Override
			public int compare(Entry<String, String> o1, Entry<String, String> o2) {
				return 0 - o1.getKey().compareTo(o2.getKey());
			}
			
		});
		

		for(Entry<String, String> entry : entries) {
			boolean handled = isPathMappingHandled(entry, fullSet);
			boolean conforms = entryConformsToNamespace(entry);
			// Logged at warn level, but only when debug logging is enabled.
			if(!conforms && _logger.isDebugEnabled()) {
				_logger.warn("class mapping does not conform to filesystem pattern : {} and {}", entry.getKey(), entry.getValue());
			}
			processPathMapping(basePath, entry, reduced, fullSet, handled, conforms);
		}
		
		return reduced;
	}

	private static boolean entryConformsToNamespace(Entry<String, String> entry) {
		return entryConformsToNamespace(entry.getKey(), entry.getValue());
	}
	
	/**
	 * Strips a trailing .js, anchors at the earliest class-name part equal to any folder, and
	 * requires both remainders to match one to one. For MyApp.view.Main and app/view/Main.js,
	 * MyApp matches no folder, so view anchors at part 1 and folder 1, and both remainders are
	 * view and Main: true. MyApp with app has no anchor, since the comparison is case-sensitive,
	 * so it returns false.
	 */
	private static boolean entryConformsToNamespace(String className, String relPath) {
		if(relPath.endsWith(".js")) {
			relPath = relPath.substring(0, relPath.length() - 3);
		}
		String[] namespaces = className.split("\\.");
		String[] directories = relPath.split("/");

		boolean anchorFound = false;
		int dirMatch = 0;
		int nsMatch = 0;

		//search for first namespace:folder match
		for(int i=0; i<namespaces.length && !anchorFound; i++) {
			// The break leaves only this loop; the anchorFound test in the outer condition stops
			// the outer one, so the lowest namespace index wins.
			for(int j=0; j<directories.length && !anchorFound; j++) {
				if (namespaces[i].equals(directories[j])) {
					//we have a match
					nsMatch = i;
					dirMatch = j;
					anchorFound = true;
					break;
				}
			}
		}
		
		//if no anchoring found, bail out
		if (!anchorFound) {
			_logger.debug("no namespace anchor found in file path {}", className);
			return false;
		}

		//get length of remainder in each path and check
		int nsLen = namespaces.length - nsMatch;
		int dirLen = directories.length - dirMatch;
		
		if(nsLen != dirLen) {
			_logger.debug("remainder lengths did not match : {} and {}", nsLen, dirLen);
			return false;
		}
		
		//for each element in each remainder, check for equality
		for(int i=0; i<nsLen; i++) {
			if(!namespaces[i + nsMatch].equals(directories[i + dirMatch])) {
				_logger.debug("{} did not match {}", namespaces[i + nsMatch], directories[i + dirMatch]);
				return false;
			}
		}
		
		//all checks passed so it must be true
		return true;
	}
	
	/**
	 * Checks only the longest class-name prefix that rootPaths holds. The file path must start
	 * with that prefix's path and end with the remaining parts joined by slashes plus .js. With
	 * MyApp mapped to app, MyApp.view.Main at app/view/Main.js needs view/Main.js and returns
	 * true. If no prefix is held, it returns false.
	 */
	private static boolean isPathMappingHandled(Entry<String,String> pathMapping, Map<String,String> rootPaths) {
		String className = pathMapping.getKey();
		String filePath = pathMapping.getValue();
		
		String[] namespaces = className.split("\\.");
		
		//loop through the namespaces from most specific to least specific and
		//see if they're in the root paths we've mapped already
		for(int i=namespaces.length; i>=1; i--) {
			String namespace = StringUtil.join(Arrays.copyOfRange(namespaces, 0, i), ".");
			if(rootPaths.containsKey(namespace)) {
				String rootPath = rootPaths.get(namespace);
				
				//if the current path for the class does not start with the rootPath, then
				//it must be a new namespace root otherwise we're good
				if(!filePath.startsWith(rootPath)) return false;
				
				//get the namespace parts beyond the ones we know about
				//append them to the end of the path and check whether the result
				//is the actual filePath.  if not, then we obviously need a new
				//entry for this namespace
				String[] leafNamespaces = Arrays.copyOfRange(namespaces, i, namespaces.length);
				String subPath = StringUtil.join(leafNamespaces, "/") + ".js";
				
				
				if(!filePath.endsWith(subPath)) {
					return false;
				} else {
					return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * For a conforming entry, walks prefixes from the full name down to the first part. Each
	 * prefix not yet in fullSet is stored with the path shortened by one folder per dropped part,
	 * and the first prefix whose path fails entryConformsToNamespace is noted. Unless isHandled,
	 * that prefix enters reduced with its shortened path, or the full class and file path if none
	 * failed.
	 */
	private static void processPathMapping(String basePath, Entry<String,String> pathMapping, 
		Map<String,String> reduced, Map<String,String> fullSet, boolean isHandled, boolean conformsToNamespace) {
		String 		className 	= pathMapping.getKey(),
				    filePath  	= pathMapping.getValue();
		
		
		String[]   	namespaces  = className.split("\\."),
					directories = filePath.split("/");
		
		File 		file	    = new File(basePath, filePath);
		
		int			classNsIndex  = className.lastIndexOf(".");
		
		if(conformsToNamespace) {
			String    matchPrefix = className;
			int		  matchLen    = 0;
			boolean	  conforms	  = true;
			String	  prefix	  = className,
					  parentPathJoined = filePath,
					  namespace;
			
			int		  prefixDiff  = 0;

			String[]  parentPath;
			
			for(int i=namespaces.length; i>=1; i--) {
				namespace = StringUtil.join(Arrays.copyOfRange(namespaces, 0, i), ".");
				// When the prefix is already in fullSet, prefix, prefixDiff and parentPathJoined
				// keep their previous values, so the check below pairs this prefix with the
				// earlier path.
				if(fullSet.containsKey(namespace)) {
				} else {
					prefix = namespace;
					prefixDiff = namespaces.length - i;
					
					// Stopping here keeps copyOfRange from getting a negative end, which would
					// throw.
					if(directories.length < prefixDiff) {
						if (_logger.isTraceEnabled()) {
							String dirJson = JsonUtil.toJson(directories);
							String nsJson = JsonUtil.toJson(namespaces);
							_logger.trace("Breaking ns map loop : \nNS:{}\nDIR:{}\nI={}\n", nsJson, dirJson, i);
						}
						
						break;
					}
					
					parentPath 	= Arrays.copyOfRange(directories, 0, directories.length - prefixDiff);
					parentPathJoined  = StringUtil.join(parentPath, "/");
					if (_logger.isTraceEnabled()) {
						_logger.trace("adding fullset mapping for {} : {}", prefix, parentPathJoined);
					}

					fullSet.put(namespace, parentPathJoined);
				}
				
				// With an empty fullSet, MyApp.view.Main at app/view/Main.js conforms with drop 0,
				// and MyApp.view conforms with app/view. MyApp fails with app, so matchPrefix is
				// MyApp, matchLen is 2, and reduced gets MyApp mapped to app.
				if(conforms && !entryConformsToNamespace(namespace, parentPathJoined)) {
					matchLen    = prefixDiff;
					matchPrefix = prefix;
					conforms    = false;
				}
			}

			if(!isHandled) {
				parentPath = Arrays.copyOfRange(directories, 0, directories.length - matchLen);
				parentPathJoined = StringUtil.join(parentPath, "/");
				if (_logger.isTraceEnabled()) {
					_logger.trace("adding fullset mapping for {} : {}", matchPrefix, parentPathJoined);
				}

				reduced.put(matchPrefix, StringUtil.join(parentPath, "/"));
			}
		} else {
			_logger.debug("path {} does not match pattern for {}", filePath, className);
			
			// A non-conforming class maps straight to its own file in both maps, with no prefix
			// reduction.
			reduced.put(className, filePath);
			fullSet.put(className, filePath);
		}
		
	}
}
