/*
 * Supplies an AppManifest, loaded for the context and base path, as the JSON data for the
 * inherited template, which here stays the default that writes just the JSON.
 */
package com.sencha.tools.compiler.builder.metadata;

import com.sencha.tools.compiler.CompilerContext;
import com.sencha.tools.compiler.app.AppManifest;

public class AppManifestGenerator extends BaseMetadataGenerator  {
	public AppManifestGenerator() {
	}

	/**
	 * When set, the loaded manifest is marked boot-relative; when clear, the manifest keeps
	 * whatever setting it was loaded with.
	 */
	private boolean _bootRelative = false;

	public boolean getBootRelative() {
		return _bootRelative;
	}

	public void setBootRelative(boolean val) {
		_bootRelative = val;
	}
	
	/**
	 * This flag and the next one are passed to AppManifest.load, which controls whether disabled
	 * files are left out of the load order or out of the class metadata.
	 */
	private boolean _excludeDisabledFromLoadOrder = false;
	public boolean isExcludeDisabledFromLoadOrder() {
		return _excludeDisabledFromLoadOrder;
	}

	public void setExcludeDisabledFromLoadOrder(boolean value) {
		_excludeDisabledFromLoadOrder = value;
	}
	
	private boolean _excludeDisabledFromClassMetadata = false;
	public boolean isExcludeDisabledFromClassMetadata() {
		return _excludeDisabledFromClassMetadata;
	}

	public void setExcludeDisabledFromClassMetadata(boolean excludeDisabledFromClassMetadata) {
		_excludeDisabledFromClassMetadata = excludeDisabledFromClassMetadata;
	}

	@Override protected Object getData(CompilerContext ctx) {
		AppManifest val = AppManifest.load(ctx, this.getBasePath(), this.isExcludeDisabledFromLoadOrder(), this.isExcludeDisabledFromClassMetadata());
		if(this.getBootRelative()){
			val.setBootRelative(this.getBootRelative());
		}
		return val;
	}
}
