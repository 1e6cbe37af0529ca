/*
 * Gathers a page model's JS and CSS resources from three sources: markup tags parsed from the
 * index page, the model's own JSON config, and the resources of each required model. load() drives
 * the whole sequence. It picks a PageMode from which sources are non-empty, merges the lists for
 * that mode and sorts them by descending priority. It then writes them back into the model,
 * initializes it and may turn split mode on. The directive processor from the last parse is kept
 * so the starting and ending markup can be read afterwards. A temp directory is made lazily to
 * hold extracted markup resources.
 */
package com.sencha.tools.page;

import com.sencha.command.environment.BuildEnvironment;
import com.sencha.exceptions.ExBuild;
import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.compiler.MarkupProcessor;
import com.sencha.tools.compiler.sources.MarkupDirectiveProcessor;
import com.sencha.util.CollectionUtil;
import com.sencha.util.FileUtil;
import com.sencha.util.PathUtil;
import com.sencha.util.RegexUtil;
import com.sencha.util.StringUtil;
import com.sencha.util.functional.Filter;
import com.sencha.util.functional.Func;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;

/**
 * Helper class used to consolidate resources from multiple sources, related to
 * compilation of cmd projects. Resource dependencies are sourced from the
 * requirements of the page model. Application resources are reported from the
 * page model and optionally markup tags included in the index page.
 * 
 * Resources can be loaded from any PageModel derived type.
 * 
 */
public class PageModelLoader extends BasePageModelProcessor{
	
	private final static Logger _logger = SenchaLogManager.getLogger();
	private PageMode _mode;
	/**
	 * Replaced by a fresh processor each time an existing index page is parsed; until then the
	 * markup getters read from this unparsed default instance.
	 */
	private MarkupDirectiveProcessor _processor = new MarkupDirectiveProcessor(true);
	/**
	 * Decides whether MIXED mode merges markup and JSON resources (true) or fails the build
	 * (false); the initializer sets false.
	 */
	private boolean _enableMixedMode = false;
	/**
	 * Tri-state: null means not set, and isSplitMode treats null as false.
	 */
	private Boolean _splitMode;
	private String _pageTagName;
	private File _tempDirectory;
	
	/**
	 * Once set, the flag can only be raised: a non-null argument is OR-ed into the current value,
	 * so true stays true, and a null argument changes nothing. When unset, the argument is stored
	 * as is, even null.
	 */
	public void setSplitMode( Boolean mode ){
		if( _splitMode != null ){
			if( mode != null ){
				_splitMode = _splitMode || mode;
			}
		} else {
			_splitMode = mode;
		}
	}
	
	/**
	 * Describes where the page resources were declared: markup tags only,
	 * the page model only, or both.
	 * <p>
	 * <b>**</b>This is focused specifically on page modes and should not be confused
	 * with <i>split</i> mode.
	 */
	public enum PageMode{
		/**
		 * Resources come from markup tags only.
		 */
		XCOMPILE,
		/**
		 * Resources come from the page model JSON only; also the default when neither source has
		 * any.
		 */
		MICROLOADER,
		/**
		 * Both markup tags and the JSON config declare resources.
		 */
		MIXED;
	}
	
	public PageModelLoader( PageModel model, BuildEnvironment be, Boolean splitMode ){
		this(model, be);
		// Assigns directly, bypassing the OR rule of setSplitMode.
		_splitMode = splitMode;
	}
	
	public PageModelLoader( PageModel model, BuildEnvironment be ){
		super( be );
		_model = model;
		// Mixes the environment configuration into the model before any resources are read from
		// it.
		_model.loadMixin(_environment.getConfig());
	}
	
	public void setTagName(String name){
		_pageTagName = name;
	}
	
	public String getTagName(){
		return _pageTagName;
	}
	
	public MarkupDirectiveProcessor getDirectiveProcessor(){
		return _processor;
	}
	
	public PageMode getPageMode(){
		return _mode;
	}
	
	public boolean isSplitMode(){
		return ( _splitMode != null && _splitMode.booleanValue() );
	}
	
	/**
	 * Loads markup tag resources from the index page and resource config from the page model and
	 * any of its requirements.
	 */
	public void load(){
		// Markup is read first; when the index page exists this also replaces _processor and
		// creates the temp directory.
		List<Resource>markupResources  = loadMarkupTags();
		List<Resource>packageResources = loadPackageResources();
		List<Resource> jsonResources   = loadModelResources();
		
		int jsonSize   = jsonResources.size();
		int markupSize = markupResources.size();
		
		// Example: 3 markup and 0 JSON resources give XCOMPILE, 3 and 5 give MIXED, and 0 markup
		// gives MICROLOADER whatever the JSON count.
		_mode = PageMode.MICROLOADER;
		if( markupSize > 0 ){
			if( jsonSize > 0 ){
				_mode = PageMode.MIXED;
			} else {
				_mode = PageMode.XCOMPILE;
			}
		}

		// In MIXED mode with mixed merging off, the JS merge throws, so the CSS list is never set.
		_model.setJs (mergeJsResources (_mode, jsonResources, markupResources, packageResources));
		_model.setCss(mergeCssResources(_mode, jsonResources, markupResources, packageResources));
		
		// trigger initialization of the model.
		_model.initialize();
		
		// Runs after initialize so it inspects the merged JS list now stored in the model.
		detectSplitMode();
	}
	
	/**
	 * Turns split mode on when a JS resource that sits between the sdk entry (or the list start if
	 * none) and the bundle entry is not in the bundle yet requires the sdk. Example: sdk at 1 and
	 * bundle at 4 check indices 1 to 3. With no bundle entry nothing changes, and it never resets
	 * split mode to false.
	 */
	private void detectSplitMode(){
		List<Resource> inJs = _model.getJs();
		Resource sdk        = locateSdkEntry( inJs );
		Resource bundle     = locateBundleEntry( inJs );
		
		if( bundle != null ){
			// Set default sdk boundary. If sdk entry is located use that
			int sdkIndex    = (sdk == null) ? 0 : inJs.indexOf( sdk );
			int bundleIndex = inJs.indexOf( bundle );
			
			// iterate boundary between sdk entry and bundle entry searching
			// for any resource outside the bundle that requires the sdk.
			for(int x=sdkIndex;x<bundleIndex;x++){
				Resource res = inJs.get(x);
				if( !res.includeInBundle() && res.requiresSdk() ){
					_splitMode = true;
					break;
				}
			}
		}
	}
	
	
	/**
	 * Initializes the model so its lists are populated, then returns its JS entries followed by
	 * its CSS entries.
	 */
	private List<Resource> loadModelResources(){
		// Trigger initialization of the model
		_model.initialize();
		return CollectionUtil.copy(_model.getJs()).append( _model.getCss() );
	}
	
	/**
	 * Loads the resources of every requirement of the page model.
	 */
	private List<Resource> loadPackageResources(){
		List<Resource> packageResources = new ArrayList<Resource>();

		// Each requirement is initialized before its lists are read; requirement order is kept,
		// with each model's JS ahead of its CSS.
		for( PageModel dep : _model.getRequirements() ){
			dep.initialize();
			packageResources.addAll( CollectionUtil.copy(dep.getJs()).append( dep.getCss()) );
		}
		
		return packageResources;
	}
	
	protected File initTempDirectory(){
		File tmpDir = getTempDirectory();
		// Unlike getTempDirectory, this also creates the environment-named subdirectory.
		PathUtil.ensurePathExists(tmpDir, true);
		return tmpDir;
	}
	
	public void setTempDirectory(File dir){
		_tempDirectory = dir;
	}
	
	/**
	 * Lazily gets a unique path by creating a temp file, deleting it and recreating it as a
	 * directory marked for deletion on exit. The returned directory is a child named after the
	 * environment, which is not created here.
	 */
	public File getTempDirectory(){
		if( _tempDirectory == null ){
			File tmpDir = FileUtil.createTmpFile(".app-build-", "-tmp");
			FileUtil.delete(tmpDir);
			PathUtil.ensurePathExists(tmpDir, true);
			FileUtil.deleteOnExit(tmpDir);
			tmpDir = new File(tmpDir,_environment.getEnvironmentName());
			_tempDirectory = tmpDir;
		}
		return _tempDirectory;
	}
	
	/**
	 * Falls back from the model's index path to the app.page.file property and then to index.html,
	 * so the result is never empty.
	 */
	private String getIndexFile(){
		String indexFile = _model.getIndexHtmlPath();
		if( StringUtil.isNullOrEmpty(indexFile) ){
			indexFile = _environment.getConfigProperty("app.page.file");
		}
		if( StringUtil.isNullOrEmpty(indexFile) ){
			indexFile = "index.html";
		}
		return indexFile;
	}
	
	/**
	 * Loads resources declared by markup tags in the index page.
	 */
	private List<Resource> loadMarkupTags(){
		String indexFile = getIndexFile();
		
		// Relative index paths resolve against the model's JSON directory.
		if( !StringUtil.isNullOrEmpty(indexFile) && !PathUtil.isAbsolute(indexFile) ){
			indexFile = PathUtil.join(_model.getJsonDirectory(),indexFile);
		}
		
		final String basePath = PathUtil.getCanonicalFile( indexFile ).getParent();
		// Maps a resource path to its canonical form only when it is relative and exists under the
		// index page's directory; absolute or missing paths come back unchanged.
		final Func<String,String>relPath = new Func<String,String>(){public String map(String i){
			File file = new File(basePath, i);
			if( PathUtil.isAbsolute(i) ){
				file = new File(i);
			} else if( new File(basePath, i).exists() ){
				return PathUtil.getCanonicalPath( file );
			}
			return i;
		}};
		
		indexFile = PathUtil.getCanonicalPath(indexFile);
		List<Resource> pageResources = new ArrayList<Resource>();
		
		List<MarkupDirectiveProcessor.PageResource>resources;
		// When the index page is missing, no markup resources are returned, which steers load
		// toward MICROLOADER.
		if( PathUtil.exists( indexFile ) ){
			String indexContent = FileUtil.readFile(indexFile);
			_processor = new MarkupDirectiveProcessor(true);
			_processor.parse(indexContent);
			String inputPath    = PathUtil.getCanonicalFile(indexFile).getParentFile().getAbsolutePath();
			File tmpDir         = initTempDirectory();
			resources           = MarkupProcessor.extractResources(inputPath, _processor.getResources(), PathUtil.getCanonicalPath(tmpDir), getTagName());
			for( MarkupDirectiveProcessor.PageResource r : resources ){
				String fullPath = relPath.map(r.path);
				File resFile    = new File(fullPath);
				
				Resource res = _model.createResource();
				res.setPath( r.name );
				res.setCanonicalPath( fullPath );
				res.isMarkupResource( true )
				.isBootstrap(  r.isBootstrap )
				.isMicroloader(r.isMicroload )
				.isRemote(  !resFile.exists() )
				.updateMode(null);
				
				res.setBasePageModel( _model );
				
				// Local resources that are neither bootstrap nor microloader go into the bundle;
				// an explicit includeInBundle of true is also kept.
				boolean shouldInclude = !res.isBootstrap()    && 
				                        !res.isMicroloader()  &&
				                        !res.isRemote();
				
				boolean isIncluded = (res.getIncludeInBundle() == null)?
				                         false : res.getIncludeInBundle().booleanValue();
				
				res.includeInBundle( isIncluded || shouldInclude );
				pageResources.add( res );
			}
			
			detectSdkEntry(pageResources);
		}
		
		
		return pageResources;
	}
	
	private List<Resource> mergeJsResources( PageMode mode, List<Resource> jsonResources,
	                                        List<Resource> markupResources, List<Resource> packageResources){
		Filter<Resource> jsFilter = new Filter<Resource>(){public boolean test(Resource input){
			return input.isJavascript();
		}};
		return mergeResources(mode, CollectionUtil.filter(jsonResources,  jsFilter), 
		                            CollectionUtil.filter(markupResources,jsFilter), 
		                            CollectionUtil.filter(packageResources,jsFilter) );
	}

	private List<Resource> mergeCssResources( PageMode mode, List<Resource> jsonResources,
                                            List<Resource> markupResources, List<Resource> packageResources){
		Filter<Resource> cssFilter = new Filter<Resource>(){public boolean test(Resource input){
			return input.isCss();
		}};
		return mergeResources(mode, CollectionUtil.filter(jsonResources,  cssFilter), 
		                            CollectionUtil.filter(markupResources,cssFilter), 
		                            CollectionUtil.filter(packageResources,cssFilter) );
	}
	
	/**
	 * Picks sources by mode: markup for XCOMPILE, JSON for MICROLOADER, and both in MIXED only
	 * when mixed merging is enabled, otherwise it logs and throws ExBuild. Requirement resources
	 * are added in every non-throwing path.
	 */
	private List<Resource> mergeResources( PageMode mode, List<Resource> jsonResources, List<Resource> markupResources,
	                                       List<Resource> packageResources ){
		List<Resource> merged;
		
		if( mode == PageMode.XCOMPILE ){
			merged = simpleMerge(markupResources, packageResources );
		} else if( mode == PageMode.MICROLOADER ) {
			merged = simpleMerge(jsonResources,   packageResources );
		} else {
			if( _enableMixedMode ){
				_logger.warn("Detected PageMode : {}",PageMode.MIXED );
				_logger.warn("This mode may produce inconsistent results on IE browsers");
				
				merged = markupMerge(markupResources, jsonResources);
				merged = simpleMerge(merged, packageResources);
			} else {
				_logger.error("Both <x-compile> and app.json build configurations detected.");
				_logger.error("It is possible that an upgrade of an Ext JS 4.x application was not completed.");
				_logger.error("See http://docs.sencha.com/cmd/5.x/cmd_upgrade_guide.html#App_Upgrade");
				throw new ExBuild( "Combining x-compile in HTML page with Microloader in app.json is not supported").raise();
			}
		}
		// Sort the resources by priority
		Collections.sort(merged, new Comparator<Resource>(){
			public int compare(Resource o1, Resource o2) {
				Integer p1 = o1.getPriority();
				Integer p2 = o2.getPriority();
				// Reversed comparison gives descending order: priorities 5, 0 and 10 sort to 10,
				// 5, 0.
				return p2.compareTo(p1);				
			}
		});
		return merged;
	}

	/**
	 * Inserts the dependency list before the first model resource, or right after the sdk entry
	 * when there is one. Example: model [a, sdk, b] with deps [d] gives [a, sdk, d, b]; without an
	 * sdk, [a, b] gives [d, a, b]. An empty model list yields an empty result.
	 */
	private List<Resource> simpleMerge( List<Resource> model, List<Resource> deps ){
		List<Resource> merged = new ArrayList<Resource>();
		
		// place dependencies before the first resource, or right after
		// the sdk entry when one is present
		Resource sdk = locateSdkEntry(model);
		int insertPoint = model.indexOf(sdk);
		insertPoint = (insertPoint == -1)? 0 : insertPoint;
		if( sdk == null ){
			for(int x=0;x<model.size();x++){
				if( x == insertPoint ){
					merged.addAll( deps );
				}
				merged.add(model.get(x));
			}
		} else {
			for(int x=0;x<model.size();x++){
				merged.add(model.get(x));
				if( x == insertPoint ){
					merged.addAll( deps );
				}
			}
		}
		return merged;
	}
	
	/**
	 * Places JSON resources whose canonical paths are not among the markup resources right after
	 * the markup microloader entry. It also flags the markup resource matching the JSON bundle
	 * entry as the bundle. Example: markup [m0, loader, m2] puts the new JSON entries between
	 * loader and m2.
	 */
	private List<Resource>markupMerge(List<Resource>markupResources,List<Resource>jsonResources){
		List<Resource> merged = new ArrayList<Resource>();
		
		Resource microLoad = locateMicroloadEntry(markupResources);
		int insertPoint    = markupResources.indexOf(microLoad);
		insertPoint = (insertPoint == -1)? jsonResources.size()-1:insertPoint+1;
		
		Set<String> markupPaths = new HashSet<String>();
		markupPaths.addAll(CollectionUtil.copy(markupResources).transform(new Func<Resource,String>(){public String map(Resource i){
			return i.getCanonicalPath();
		}}));
		
		Resource bundle = locateBundleEntry(jsonResources);
		locateSdkEntry(jsonResources);
		
		for(int x=0;x<markupResources.size();x++){
			if( x == insertPoint ){
				for(Resource m : jsonResources){
					if( !markupPaths.contains(m.getCanonicalPath()) ){
						merged.add(m);
					}
				}
			}
			Resource r = markupResources.get(x);
			
			if( bundle != null && r.getCanonicalPath().equals(bundle.getCanonicalPath()) ){
				r.setBundle(true);
			}
			merged.add(r);
		}
		
		return merged;
	}
	
	public String getStartingMarkup(){
		return _processor.getStartingMarkup();
	}
	
	public String getEndingMarkup(){
		return _processor.getEndingMarkup();
	}
	
	/**
	 * Reads the model's JS list, which holds the merged result only after load.
	 */
	public boolean hasJsSdkEntry(){
		return locateSdkEntry(_model.getJs()) != null;
	}
	
	public boolean hasCssSdkEntry(){
		return locateSdkEntry(_model.getCss()) != null;
	}
	
	public boolean hasFrameworkJsBuildEntry(){
		Resource entry = locateSdkEntry(_model.getJs());
		
		if( entry != null ){
			// True only when the sdk entry's file name starts with one of the two prefixes in the
			// pattern and ends in .js.
			Pattern pat    = RegexUtil.getInstance().get( "^(ext|sencha-touch).*?\\.js$" );
			Matcher match =  pat.matcher(new File(entry.getCanonicalPath()).getName());
			if( match.find() ){
				return true;
			}
		}
		return false;
	}

	public boolean hasFrameworkCssBuildEntry(){
		Resource entry = locateSdkEntry(_model.getCss());
		
		if( entry != null ){
			Pattern pat    = RegexUtil.getInstance().get( "^(ext|sencha-touch).*?\\.css$" );
			Matcher match = pat.matcher(new File(entry.getCanonicalPath()).getName());
			if( match.find() ){
				return true;
			}
		}
		return false;
	}
	
}
