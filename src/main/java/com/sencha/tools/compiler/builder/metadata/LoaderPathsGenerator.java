/*
 * Writes the class path mappings from LoaderPathsManifest, loaded for the context, the base path
 * and the fixed entries, into an Ext.Loader.addClassPathMappings call.
 */
package com.sencha.tools.compiler.builder.metadata;

import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.compiler.CompilerContext;
import com.sencha.tools.compiler.app.LoaderPathsManifest;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;

public class LoaderPathsGenerator extends BaseMetadataGenerator {
	@SuppressWarnings("unused")
	private static final Logger _logger = SenchaLogManager.getLogger();

	public LoaderPathsGenerator() {
		this.setTpl("Ext.Loader.addClassPathMappings({0});");
	}
	
	/**
	 * Extra namespace-to-path entries handed to the manifest loader; adding the same namespace
	 * again replaces its path.
	 */
	private Map<String,String> _fixedEntries = new HashMap<String,String>();
	
	public void addFixedEntry(String ns, String path){
		_fixedEntries.put(ns, path);
	}
	
	@Override protected Object getData(CompilerContext ctx) {
		return LoaderPathsManifest.load(ctx, this.getBasePath(), _fixedEntries);
	}
}
