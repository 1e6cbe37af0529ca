/*
 * Builds the load order: the context's files are topologically sorted, optionally cut down to the
 * enabled ones, then numbered from 0 in that order. A second pass turns each file's requirement
 * and use dependencies, looked up in the current scope's symbols, into lists of those numbers.
 * Dependencies on files outside the list are dropped and self-references are skipped. Both lists
 * end up sorted in ascending order.
 */
package com.sencha.tools.compiler.app;

import com.sencha.command.compile.SourceFileList;
import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.compiler.CompilerContext;
import com.sencha.tools.compiler.sources.ClassPathScopeSymbols;
import com.sencha.tools.compiler.sources.Dependency;
import com.sencha.tools.compiler.sources.SourceFile;
import com.sencha.util.CollectionUtil;
import com.sencha.util.functional.Func;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.slf4j.Logger;

public class LoadOrderManifest extends ArrayList<LoadOrderElement>
{
	private static final Logger _logger = SenchaLogManager.getLogger();
	
	public LoadOrderManifest() {}
	
	public static LoadOrderManifest load(final CompilerContext context, String basePath)
	{
		return load(context, basePath, false);
	}
	
	public static LoadOrderManifest load(final CompilerContext context, String basePath, boolean excludeDisabled)
	{
		// LoadOrderElement keeps Object identity equality and every element is new, so the set
		// keeps every file in insertion order.
		Set<LoadOrderElement> 	loadSet		= new LinkedHashSet<LoadOrderElement>();
		int							idx			= 0;
		
		SourceFileList files = context.topoSort();
		
		// Filtering happens before numbering, so the indices stay contiguous: with A, a disabled
		// B, and C under excludeDisabled, A gets 0 and C gets 1.
		if(excludeDisabled) {
			files = files.getEnabled();
		}
		
		for (SourceFile sf : files)
		{
			LoadOrderElement el = new LoadOrderElement();
			
			el.setSourceFile(sf);
			el.setIndex(idx++);
			el.setPath(ManifestUtil.normalizePath(basePath,sf));
			loadSet.add(el);
		}
		
		LoadOrderManifest loadOrder = new LoadOrderManifest();
		loadOrder.addAll(loadSet);

		// Lets each dependency's target file be resolved to its numbered element.
		CollectionUtil.MonadicMap<SourceFile,LoadOrderElement> 	loadMap			= CollectionUtil.map(loadOrder, new Func<LoadOrderElement, SourceFile>() {

			@Override
			public SourceFile map(LoadOrderElement loadOrderElement)
			{
				return loadOrderElement.getSourceFile();
			}
		});
		
		ClassPathScopeSymbols scopeSymbols = context.getCurrentScope().getScopeSymbols();
		
		for(LoadOrderElement el : loadOrder) {
			SourceFile 	sf		= el.getSourceFile();
			

			for(Dependency req : scopeSymbols.getRequirements(sf)) {
				SourceFile				reqSf		= req.getTarget();
				LoadOrderElement 	loe			= loadMap.get(reqSf);
				
				if(loe != null) {
					int					ridx		= loe.getIndex();
					
					// A file listed as requiring itself is not recorded.
					if(el.getIndex() != ridx) {
						el.addRequire(loe.getIndex());
					}
				} else {
					// The missing target is logged at warn level, but only when debug logging is
					// enabled.
					if(_logger.isDebugEnabled()) {
						_logger.warn("Did not find load element for dependency {}",req.getTarget().getCanonicalPath());
					}
				}
			}
			
			for(Dependency uses : scopeSymbols.getUses(sf)) {
				SourceFile 	usesSf = uses.getTarget();
				LoadOrderElement 	loe = loadMap.get(usesSf);
				
				// Use targets outside the load order are skipped without any logging.
				if(loe != null) {
					int						uidx	= loe.getIndex();
					
					if(el.getIndex() != uidx) {
						el.addUses(loe.getIndex());
					}
				}
			}
			
			// Sorting makes both index lists ascending, whatever order the scope returned the
			// dependencies in.
			Collections.sort(el.getRequires());
			Collections.sort(el.getUses());
		}
		
		return loadOrder;
	}
}
