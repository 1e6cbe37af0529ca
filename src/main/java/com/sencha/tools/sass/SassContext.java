package com.sencha.tools.sass;

import com.sencha.logging.SenchaLogManager;
import com.sencha.util.FileUtil;
import com.sencha.util.JsonUtil;
import com.sencha.util.PathUtil;
import com.sencha.util.RegexUtil;
import com.sencha.util.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;

@SuppressWarnings("unused")
public class SassContext {

	private static final Logger _logger = SenchaLogManager.getLogger();

	private String _inputSassFile;
	private String _outputCssFile;

	private String _rootPath;
	private String _defaultSassFilePath;
	private String _defaultCssFilePath;
	private boolean _compress;
	private int _split = 100000;
	private String _saveVariablesPath;
	private String _uiPath;
	private Map<String, SassPageClient> _pageClients = new ConcurrentHashMap<String, SassPageClient>();
	private CopyOnWriteArrayList<SassBuildListener> _pendingListeners = new CopyOnWriteArrayList<SassBuildListener>();
	private String _sassNamespace;

	public String getInputSassFile() {
		return _inputSassFile;
	}

	public void setInputSassFile(String inputSassFile) {
		this._inputSassFile = inputSassFile;
	}

	public String getOutputCssFile() {
		return _outputCssFile;
	}

	public void setOutputCssFile(String outputCssFile) {
		this._outputCssFile = outputCssFile;
	}

	private SassPageClient _defaultClient;
	private List<String> _pendingBuilds = new CopyOnWriteArrayList<String>();
	private Map<String, SassBuildListener> _updateListeners = new ConcurrentHashMap<String, SassBuildListener>();

	public List<BaseSassUpdate> getUpdates() {
		return _defaultClient.getUpdates();
	}

	public List<BaseSassUpdate> getUpdates(String id) {
		SassPageClient client = _pageClients.get(id);
		if (client != null) {
			return client.getUpdates();
		}
		return new ArrayList<BaseSassUpdate>();
	}

	public void broadcastUpdates(BaseSassUpdate... updates) {
		for (SassPageClient client : _pageClients.values()) {
			client.addUpdates(updates);
		}
	}

	public void addUpdate(BaseSassUpdate... updates) {
		broadcastUpdates(updates);
	}

	public void triggerBuild() {
		triggerBuild(getInputSassFile());
	}

	public void triggerBuild(String path) {
		if (_defaultClient != null) {
			_defaultClient.triggerBuild(path);
		} else {
			_logger.debug("queueing build for path {}", path);
			_pendingBuilds.add(path);
		}
		triggerRemoteBuilds(path);

		buildStarted();
	}

	public void triggerRemoteBuilds() {
		triggerRemoteBuilds(getInputSassFile());
	}

	public void triggerRemoteBuilds(String path) {
		for (SassPageClient client : _pageClients.values()) {
			if (client != _defaultClient) {
				client.triggerBuild(path);
			}
		}
		buildStarted();
	}

	public void buildStarted() {
		List<SassBuildListener> listeners = _pendingListeners;
		if (_defaultClient != null) {
			listeners = _defaultClient.getListeners();
		}
		for (SassBuildListener l : listeners) {
			l.buildStarted();
		}
	}

	public void buildCompleted() {
		for (SassBuildListener l : _defaultClient.getListeners()) {
			l.buildCompleted();
		}
	}

	public void buildCompleted(Object data) {
		for (SassBuildListener l : _defaultClient.getListeners()) {
			l.setData(data);
			l.buildCompleted();
		}
	}

	public void buildCompleted(String exception, Object data) {
		for (SassBuildListener l : _defaultClient.getListeners()) {
			l.setData(data);
			l.buildCompleted(exception);
		}
	}

	public void invalidateFile(String path) {
		for (SassPageClient client : _pageClients.values()) {
			client.invalidateFile(path);
		}
	}

	public String getRootPath() {
		return _rootPath;
	}

	public void setRootPath(String rootPath) {
		if (!StringUtil.isNullOrEmpty(rootPath) && PathUtil.isFile(rootPath)) {
			rootPath = PathUtil.getCanonicalFile(rootPath).getParent();
		}
		this._rootPath = rootPath;
	}

	public void addBuildListener(SassBuildListener listener) {
		if (_defaultClient != null) {
			_defaultClient.addListener(listener);
		} else {
			_pendingListeners.add(listener);
		}
	}

	public void removeBuildListener(SassBuildListener listener) {
		if (_defaultClient != null) {
			_defaultClient.getListeners().remove(listener);
		}
	}

	public void addUpdateListener(String id, SassBuildListener listener) {
		_updateListeners.put(id, listener);
	}

	public void removeUpdateListener(String id) {
		_updateListeners.remove(id);
	}

	public SassBuildListener getUpdateListener(String id) {
		return _updateListeners.get(id);
	}

	public SassBuildListener getAndRemoveUpdateListener(String id) {
		SassBuildListener listener = getUpdateListener(id);
		removeUpdateListener(id);
		return listener;
	};

	public SassBuildListener generateSlicerData(String manifestPath, String imagePath) {
		CaptureWidgetManifest manifestUpdate = new CaptureWidgetManifest();
		manifestUpdate.setManifestFile(manifestPath);
		manifestUpdate.setImageFile(imagePath);
		SassBuildListener listener = new SassBuildCompletionListener();
		listener.buildStarted();
		addUpdateListener(manifestUpdate.getId(), listener);
		addUpdate(manifestUpdate);
		return listener;
	}

	public void captureSlicerData(String manifestPath, String imagePath) {
		SassBuildListener listener = generateSlicerData(manifestPath, imagePath);
		listener.waitForComplete();
	}

	public void notifyUpdateCompleted(String updateId) {
		notifyUpdateCompleted(updateId, null);
	}

	public void notifyUpdateCompleted(String updateId, String err) {
		SassBuildListener listener = getAndRemoveUpdateListener(updateId);
		if (listener != null) {
			listener.buildCompleted(err);
		}
	}

	public void shutdownClients() {
		addUpdate(new ClientShutdown());
	}

	public void registerClient(SassPageClient client) {
		_logger.debug("registering client {} : {} : {}", client.getId(), client.isPhantomjs(), client.getLocation());
		client.setContext(this);
		client.setRootPath(_rootPath);
		_pageClients.put(client.getId(), client);
		if (client.isPhantomjs()) {
			_defaultClient = client;
			for (SassBuildListener listener : _pendingListeners) {
				_defaultClient.addListener(listener);
			}
			_pendingListeners.clear();

			for (String path : _pendingBuilds) {
				_logger.debug("flushing pending build for {}", path);
				_defaultClient.triggerBuild(path);
			}
			_pendingBuilds.clear();
		}
	}

	public SassPageClient getClient(String id) {
		return _pageClients.get(id);
	}

	public void removeClient(String uuid) {
		_pageClients.remove(uuid);
	}

	public String getDefaultSassFilePath() {
		return _defaultSassFilePath;
	}

	public void setDefaultSassFilePath(String defaultSassFilePath) {
		this._defaultSassFilePath = defaultSassFilePath;
	}

	public String getDefaultCssFilePath() {
		return _defaultCssFilePath;
	}

	public void setDefaultCssFilePath(String defaultCssFilePath) {
		this._defaultCssFilePath = defaultCssFilePath;
	}

	public boolean isCompress() {
		return _compress;
	}

	public void setCompress(boolean compress) {
		this._compress = compress;
	}

	public int getSplit() {
		return _split;
	}

	public void setSplit(int split) {
		this._split = split;
	}

	public String getSaveVariablesPath() {
		return _saveVariablesPath;
	}

	public void setSaveVariablesPath(String saveVariablesPath) {
		this._saveVariablesPath = saveVariablesPath;
	}

	public Map<String, Object> getSavedVariables() {
		String savePath = getSaveVariablesPath();
		if (!StringUtil.isNullOrEmpty(savePath) && PathUtil.exists(savePath)) {
			boolean isJson = savePath.endsWith(".json");
			String content = FileUtil.readUnicodeFile(savePath);
			if (isJson) {
				return JsonUtil.fromJson(content, Map.class);
			} else {
				Map<String, Object> vars = new LinkedHashMap<String, Object>();
				Pattern pat = RegexUtil.getInstance().get("^(.*?)\\:(.*?)\\;?$", Pattern.MULTILINE);
				Matcher match = pat.matcher(content);
				for (int position = 0; match.find(position); position = match.end()) {
					String name = match.group(1);
					String value = match.group(2);
					vars.put(name, value);
				}
				return vars;
			}
		}
		return null;
	}

	public void saveVariables(Map<String, Object> content) {
		String savePath = getSaveVariablesPath();
		if (StringUtil.isNullOrEmpty(savePath)) {
			return;
		}

		boolean isJson = savePath.endsWith(".json");
		if (isJson) {
			FileUtil.writeFile(savePath, JsonUtil.toJson(content, true));
		} else {
			StringBuilder data = new StringBuilder();
			data.append("// DO NOT EDIT - This file is generated by Sencha Cmd to hold variables managed by\n");
			data.append("// Sencha Inspector. This file will be regenerated as changes are made and manual edits\n");
			data.append("// will be lost.\n\n");
			for (Map.Entry<String, Object> entry : content.entrySet()) {
				String key = entry.getKey();
				String value = (String) entry.getValue();
				data.append(key).append(": ").append(value).append(";\n");
			}
			FileUtil.writeFile(savePath, data.toString());
		}
	}

	public void saveUis(Map<String, Object> content) {
		String uiPath = getUiPath();
		if (StringUtil.isNullOrEmpty(uiPath)) {
			return;
		}

		for (String className : content.keySet()) {
			_logger.debug("Generating sass mixin calls for {}", className);
			String fileName = className.replace(".", "/") + ".scss";
			String ns = getSassNamespace();
			if (!StringUtil.isNullOrEmpty(ns) && className.startsWith(ns + ".")) {
				fileName = fileName.substring(ns.length() + 1);
			}
			File uiFile = new File(uiPath, fileName);
			StringBuilder sb = new StringBuilder();
			Object clsName = content.get(className);
			if (clsName instanceof Boolean && !(Boolean) clsName) {
				FileUtil.delete(uiFile.getAbsolutePath());
				continue;
			}
			@SuppressWarnings("unchecked")
			Map<String, Object> mixins = (Map<String, Object>) content.get(className);
			for (String mixinName : mixins.keySet()) {
				@SuppressWarnings("unchecked")
				Map<String, Object> mixin = (Map<String, Object>) mixins.get(mixinName);
				for (String uiName : mixin.keySet()) {
					sb.append("@include " + mixinName + " (");
					@SuppressWarnings("unchecked")
					Map<String, Object> ui = (Map<String, Object>) mixin.get(uiName);
					ui.put("$ui", "\'" + uiName + "\'");
					for (String param : ui.keySet()) {
						String paramName = param;
						if (!paramName.startsWith("$")) {
							paramName = "$" + paramName;
						}
						sb.append(paramName);
						sb.append(": ");
						sb.append(ui.get(param));
						sb.append(",");
					}
					sb.setLength(sb.length() - 1);
					sb.append(");");
					sb.append(StringUtil.NewLine);
				}
			}
			_logger.debug("Saving generated sass code to {}", uiFile.getAbsolutePath());
			FileUtil.writeFile(uiFile, sb.toString());
		}
	}

	public String getUiPath() {
		return _uiPath;
	}

	public void setUiPath(String uiPath) {
		this._uiPath = uiPath;
	}

	public void setSassNamespace(String sassNamespace) {
		_sassNamespace = sassNamespace;
	}

	public String getSassNamespace() {
		return _sassNamespace;
	}
}
