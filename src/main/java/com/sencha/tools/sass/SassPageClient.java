/*
 * Represents one connected page. It holds a queue of updates for the page to fetch and the build
 * listeners attached to it. triggerBuild and invalidateFile turn file-system paths into paths
 * relative to the page's directory and enqueue BuildSassFile or InvalidateSassFile updates, which
 * the page then drains through getUpdates. The page directory is found by joining the root path
 * with the URL path of the page location, and it is cached after first use. The context must be
 * set, as SassContext.registerClient does, before a build is triggered or a file is invalidated.
 */
package com.sencha.tools.sass;

import com.sencha.exceptions.BasicException;
import com.sencha.logging.SenchaLogManager;
import com.sencha.util.BlockingBuffer;
import com.sencha.util.PathUtil;
import com.sencha.util.StringUtil;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;

public class SassPageClient {

	private static final Logger _logger = SenchaLogManager.getLogger();
	private String _id;
	private String _location;
	/**
	 * Producers add to this buffer through addUpdates, and getUpdates drains it for the page.
	 */
	private BlockingBuffer<BaseSassUpdate> _updateBuffer = new BlockingBuffer<BaseSassUpdate>();
	private String _rootPath;
	private boolean _isPhantomjs = false;
	/**
	 * Cached by getAbsoluteLocation; later calls to setRootPath or setLocation do not reset it.
	 */
	private String _absLocation;
	/**
	 * Returned directly by getListeners, so SassContext adds, removes and notifies through this
	 * list; copy-on-write lets notification iterate while others change it.
	 */
	public CopyOnWriteArrayList<SassBuildListener> _listeners = new CopyOnWriteArrayList<SassBuildListener>();
	private SassContext _context;

	public SassPageClient(String id, String location, String rootPath) {
		_id = id;
		setLocation(location);
		setRootPath(rootPath);
	}

	public void addUpdates(BaseSassUpdate... updates) {
		Collections.addAll(_updateBuffer, updates);
	}

	public List<BaseSassUpdate> getUpdates() {
		// Drains the queued updates through takeAll with a limit of 30000.
		return _updateBuffer.takeAll(30000);
	}

	public String getRelativePath(String path) {
		_logger.debug("input path is {}", path);
		_logger.debug("Absolute location is {}", getAbsoluteLocation());
		// Both paths compared in invalidateFile go through here, so they are in the same form.
		String relPath = PathUtil.getRelativePath(getAbsoluteLocation(), path);
		relPath = PathUtil.removeTrailingSeparator(relPath);
		return relPath;
	}

	public String getAbsoluteLocation() {
		if (_absLocation == null) {
			_logger.debug("root path is {}", getRootPath());
			_absLocation = PathUtil.getCanonicalPath(PathUtil.join(getRootPath(), getUrlPath()));
			_logger.debug("url path is {}", _absLocation);
			// A directory or missing path is kept as it is.
			if (PathUtil.exists(_absLocation) && PathUtil.isFile(_absLocation)) {
				_absLocation = new File(_absLocation).getParent();
			}
			_logger.debug("absLocation path is {}", _absLocation);
		}
		return _absLocation;
	}

	private String getUrlPath() {
		try {
			_logger.debug("url is {}", getLocation());
			URL url = new URL(getLocation());
			String urlPath = url.getPath();
			_logger.debug("url subpath is {}", urlPath);
			return urlPath;
		} catch (MalformedURLException e) {
			// A malformed page location is raised through BasicException.
			throw BasicException.raise(e);
		}
	}

	public boolean isPhantomjs() {
		return _isPhantomjs;
	}

	public void setPhantomjs(boolean isPhantomjs) {
		_isPhantomjs = isPhantomjs;
	}

	public String getId() {
		return _id;
	}

	public void triggerBuild(String path) {
		// Output goes to the context's CSS file, so the context must already be set.
		triggerBuild(path, getContext().getOutputCssFile());
	}

	public void triggerBuild(String path, String outputPath) {
		path = getRelativePath(path);

		_logger.debug("Client {} starting sass build for {}", _id, path);

		outputPath = getRelativePath(outputPath);

		SassContext ctx = getContext();

		BuildSassFile event = new BuildSassFile(path, outputPath);
		event.setCompress(ctx.isCompress());
		event.setSplit(ctx.getSplit());
		// Saved variables are read from disk on every build, so each build carries the current
		// values.
		event.setVariables(ctx.getSavedVariables());
		event.setUiPath(ctx.getUiPath());
		event.setSassNamespace(ctx.getSassNamespace());

		// The save-file path is only sent when one is configured, and it is also made relative to
		// the page.
		if (!StringUtil.isNullOrEmpty(ctx.getSaveVariablesPath())) {
			event.setSaveFilePath(getRelativePath(ctx.getSaveVariablesPath()));
		}

		addUpdates(event);
	}

	public String getWebRoot() {
		try {
			URL url = new URL(getLocation());
			return url.getProtocol() + "://" + url.getHost() + ":" + url.getPort();
		} catch (MalformedURLException e) {
			throw BasicException.raise(e);
		}
	}

	public String getLocation() {
		return _location;
	}

	public void setLocation(String location) {
		this._location = location;
	}

	public String getRootPath() {
		return _rootPath;
	}

	public void setRootPath(String rootPath) {
		this._rootPath = rootPath;
	}

	public void addListener(SassBuildListener listener) {
		_listeners.add(listener);
	}

	public void removeListener(SassBuildListener listener) {
		_listeners.remove(listener);
	}

	public void clearListeners() {
		_listeners.clear();
	}

	public List<SassBuildListener> getListeners() {
		return _listeners;
	}

	public void invalidateFile(String path) {
		path = getRelativePath(path);
		String savePath = getContext().getSaveVariablesPath();
		InvalidateSassFile update = new InvalidateSassFile(path);
		// Marks the update when the changed file is the variables save file.
		if (!StringUtil.isNullOrEmpty(savePath) && path.equals(getRelativePath(savePath))) {
			update.setSaveFile(true);
		}
		addUpdates(update);
	}

	public SassContext getContext() {
		return _context;
	}

	public void setContext(SassContext context) {
		_context = context;
	}

}
