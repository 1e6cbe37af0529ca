/*
 * Holds one page resource's JSON-mapped settings, such as bootstrap, bundle, remote, sdk, update
 * mode, priority and compression, plus transient flags set in code while markup is loaded. Most
 * flags are nullable Booleans so an unset value can be told apart from false. Fluent setters
 * return this for chaining, while the matching no-argument getters turn null into a default. File
 * type and remote status fall back to tests on the path when not set, and getOutputResource builds
 * a new Resource carrying the fields used for output.
 */
package com.sencha.tools.page;

import com.google.gson.annotations.SerializedName;
import com.sencha.exceptions.BasicException;
import com.sencha.logging.SenchaLogManager;
import com.sencha.util.JsonUtil;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

/**
 * Resource elements of a project, such as scripts, stylesheets and general files.
 * <p>
 * Resources may be marked as remote, bootstrap, bundle or sdk entries and may be
 * flagged for inclusion in the application bundle.
 *
 */
public class Resource extends BasePageModelElement{
	
	private final static Logger _logger = SenchaLogManager.getLogger();
	
	@SerializedName("x-bootstrap")
	private Boolean _xbootstrap;
	
	@SerializedName("bootstrap")
	private Boolean _bootstrap;
	
	@SerializedName("bundle")
	private Boolean _bundle;
	
	@SerializedName("remote")
	private Boolean _remote;
	
	@SerializedName("requiresSdk")
	private Boolean _requiresSdk;
	
	@SerializedName("update")
	private UpdateMode _update;
	
	@SerializedName("includeInBundle")
	private Boolean _includeInBundle;
	
	@SerializedName("theme")
	private String _theme;
	
	@SerializedName("hash")
	private String _hash;
	
	@SerializedName("platform")
	private List<String> _platform = new ArrayList<String>();
	
	@SerializedName("exclude")
	private List<String> _exclude = new ArrayList<String>();
	
	@SerializedName("isSdk")
	private Boolean _isSdk;
	
	@SerializedName("isWidgetManifest")
	private Boolean _widgetManifest;
	
	@SerializedName("priority")
	private Integer _priority;
	
	@SerializedName("compress")
	private Boolean _compress;
	
	/**
	 * Transient fields are skipped by Gson, so they are only ever set in code.
	 */
	private transient boolean _isSlicer;
	private transient boolean _isMicroloader;
	private transient Boolean _isJavaScript;
	private transient Boolean _isCss;
	private transient boolean _isMarkupResource;
	
	/**
	 * Set through isBundle(boolean) and kept apart from the JSON bundle field; either one makes
	 * isBundle() true.
	 */
	private transient boolean _bundleResource;
	
	
	public void setPath(String newPath){
		_path = newPath;
	}
	
	public Resource isCss(boolean enable){
		_isCss = enable;
		return this;
	}
	
	/**
	 * The explicit flag wins; otherwise a path ending in .css counts, e.g. theme.css but not
	 * theme.scss.
	 */
	public boolean isCss(){
		if( _isCss != null ){
			return _isCss;
		} else {
			return getPath().endsWith(".css");
		}
	}
	
	public Resource isJavascript( boolean enable ){
		_isJavaScript = enable;
		return this;
	}
	
	/**
	 * The explicit flag wins; otherwise a path ending in .js counts.
	 */
	public boolean isJavascript(){
		if( _isJavaScript != null ){
			return _isJavaScript;
		} else {
			return getPath().endsWith(".js");
		}
	}
	
	public Resource isMarkupResource(boolean enable){
		_isMarkupResource = enable;
		return this;
	}
	
	public boolean isMarkupResource(){
		return _isMarkupResource;
	}
	
	public Resource isMicroloader(boolean enable){
		_isMicroloader = enable;
		return this;
	}
	
	public boolean isMicroloader(){
		return _isMicroloader;
	}
	
	public Resource includeInBundle(boolean enable){
		setIncludeInBundle( enable );
		return this;
	}
	
	public boolean includeInBundle(){
		return ( (getIncludeInBundle() != null) && getIncludeInBundle() );
	}
	
	/**
	 * Writes only when enabling or when a value is already set, so disabling an unset flag leaves
	 * it null.
	 */
	public Resource isBootstrap( boolean enable ){
		if( enable || getBootstrap() != null ){
			setBootstrap(enable);
		}
		return this;
	}
	
	/**
	 * True when either the bootstrap or the x-bootstrap field is true.
	 */
	public boolean isBootstrap(){
		return (getBootstrap() != null && getBootstrap()) || (getXbootstrap() != null && getXbootstrap() );
	}
	
	/**
	 * True is always stored. False overwrites an existing value but stores null when none was set,
	 * leaving isRemote() to fall back on the path test.
	 */
	public Resource isRemote(boolean enable){
		if( enable || getRemote() != null ){
			setRemote(enable);
		} else if(!enable){
			setRemote(null);
		}
		return this;
	}
	
	/**
	 * An explicit remote value wins; otherwise paths starting with http:, https:, file: or ionp:
	 * count as remote. Any exception, such as from a null path, also makes the resource count as
	 * remote.
	 */
	public boolean isRemote(){
		try{
			if( getRemote() != null ){
				return getRemote();
			}
			
			boolean useSimpleTest = true;
			return getPath().startsWith("http:") ||
					getPath().startsWith("https:")||
					getPath().startsWith("file:") ||
					getPath().startsWith("ionp:");
		} catch( Exception ex){
			if( _logger.isDebugEnabled() ){
				_logger.error( BasicException.stringify(ex) );
			}
			// treat resources that cannot be inspected as remote
			return true;
		}
	}
	
	public Resource updateMode( UpdateMode mode ){
		setUpdate(mode);
		return this;
	}
	
	public UpdateMode updateMode(){
		return getUpdate();
	}
	
	public Resource isSdk( boolean enable ){
		_isSdk = enable;
		return this;
	}
	
	public boolean isSdk(){
		return ( _isSdk != null && _isSdk );
	}
	
	public Boolean getIsSdk(){
		return _isSdk;
	}
	
	public Resource isBundle(boolean enable){
		_bundleResource = enable;
		return this;
	}
	
	public boolean isBundle(){
		return ((getBundle() != null && getBundle()) || _bundleResource);
	}
	
	public boolean requiresSdk(){
		return (getRequiresSdk() != null && getRequiresSdk());
	}
	
	/**
	 * Builds a new Resource for output. includeInBundle, requiresSdk, priority, x-bootstrap, the
	 * widget manifest flag and the explicit type flags are not carried over, so the result reports
	 * their defaults. The combined bootstrap and bundle answers are passed on, so an x-bootstrap
	 * source becomes plain bootstrap, and a JSON bundle flag becomes the transient bundle flag.
	 */
	public Resource getOutputResource(){
		Resource res = new Resource();
		res.setBasePageModel(getBasePageModel());
		res.setPath(getPath());
		res.setUpdate(getUpdate());
		res.setTheme(getTheme());
		res.setPlatform(getPlatform());
		res.setExclude(getExclude());
		res.setRemote(getRemote());
		res.setHash(getHash());
		res.isBundle(isBundle());
		res.setCanonicalPath(getCanonicalPath());
		res.isMarkupResource(isMarkupResource());
		res.isMicroloader(isMicroloader());
		res.setIsSlicer(isSlicer());
		res.isBootstrap(isBootstrap());
		res.setCompress(getCompress());
		res._isSdk = _isSdk;
		res._useCanonicalPathForConversion = _useCanonicalPathForConversion;
		return res;
	}
	
	public String toJson(){
		return toJson(false);
	}
	
	public String toJson(boolean pretty){
		return JsonUtil.toJsonPublicOnly(this,pretty);
	}
	
	@Override
	public Resource clone(){
		return getOutputResource();
	}
	
	@Override
	public String getCanonicalPath(){
		// Remote resources report their raw path, since there is no local file to resolve.
		if( isRemote() ){
			return _path;	
		}
		return super.getCanonicalPath();
	}
	
	public void setCanonicalPath(String path){
		_canonicalPath = path;
	}
	
	public Boolean getXbootstrap() {
		return _xbootstrap;
	}
	
	public void setXbootstrap(Boolean xbootstrap) {
		_xbootstrap = xbootstrap;
	}
	
	public Boolean getBootstrap() {
		return _bootstrap;
	}
	
	public void setBootstrap(Boolean bootstrap) {
		_bootstrap = bootstrap;
	}
	
	public Boolean getBundle() {
		return _bundle;
	}
	
	public void setBundle(Boolean bundle) {
		_bundle = bundle;
	}
	
	public Boolean getRemote() {
		return _remote;
	}
	
	public void setRemote(Boolean remote) {
		_remote = remote;
	}
	
	public Boolean getRequiresSdk() {
		return _requiresSdk;
	}
	
	public void setRequiresSdk(Boolean requiresSdk) {
		_requiresSdk = requiresSdk;
	}
	
	public UpdateMode getUpdate() {
		return _update;
	}
	
	public void setUpdate(UpdateMode update) {
		_update = update;
	}
	
	public Boolean getIncludeInBundle() {
		return _includeInBundle;
	}
	
	public void setIncludeInBundle(Boolean includeInBundle) {
		_includeInBundle = includeInBundle;
	}
	
	public String getTheme() {
		return _theme;
	}
	
	public void setTheme(String theme) {
		_theme = theme;
	}
	
	public String getHash() {
		return _hash;
	}
	
	public void setHash(String hash) {
		_hash = hash;
	}
	
	public List<String> getPlatform() {
		return _platform;
	}
	
	public void setPlatform(List<String> platform) {
		_platform = platform;
	}
	
	public List<String> getExclude() {
		return _exclude;
	}
	
	public void setExclude(List<String> exclude) {
		_exclude = exclude;
	}
	
	public boolean isSlicer() {
		return _isSlicer;
	}
	
	public void setIsSlicer(boolean isSlicer) {
		_isSlicer = isSlicer;
	}
	
	/**
	 * Returns a boxed Boolean that is never null; unset counts as false.
	 */
	public Boolean isWidgetManifest(){
		return (_widgetManifest != null) && _widgetManifest;
	}
	
	public void isWidgetManifest(boolean enable){
		_widgetManifest = enable;
	}
	
	public void setWidgetManifest( Boolean widgetManifest ){
		_widgetManifest = widgetManifest;
	}
	
	/**
	 * Unset priority is 0; higher values sort earlier in PageModelLoader's merge.
	 */
	public int getPriority(){
		return (_priority == null)? 0:_priority.intValue();
	}
	
	public void setPriority(int priority){
		_priority = priority;
	}
	
	/**
	 * Compression is on unless it is explicitly disabled.
	 */
	public boolean shouldCompress(){
		if( _compress != null ){
			return _compress;
		}
		return true;
	}
	
	public Boolean getCompress(){
		return _compress;
	}
	
	public void setCompress( Boolean compress ){
		_compress = compress;
	}
	
	public enum UpdateMode{
		Delta, Full;
	}
}
