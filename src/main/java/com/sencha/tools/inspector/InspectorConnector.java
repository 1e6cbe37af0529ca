package com.sencha.tools.inspector;

import com.sencha.command.environment.BuildEnvironment;
import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.page.PageModel;
import com.sencha.util.StringUtil;
import com.sencha.util.http.ProxyResponder;
import com.sencha.util.http.Responder;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;

/**
 * Connects an "app watch" session to an inspector server. It is off until {@link
 * #initialize(BuildEnvironment)} runs, which "app watch --inspector" alone does. The watch web
 * server then proxies the inspector under "/~inspector/", and bootstrap manifests name that proxy
 * so the page can reach the inspector.
 */
public class InspectorConnector {

    private static final Logger _logger = SenchaLogManager.getLogger();

    /**
     * The config property holding the inspector server's address, and its default.
     */
    private static final String ADDRESS_PROPERTY = "cmd.inspector.address";
    private static final String DEFAULT_ADDRESS = "http://127.0.0.1:1839/";

    /**
     * Shared by the whole process. It stays null, meaning disabled, until initialize runs.
     */
    private static InspectorConnector _instance;

    private String _serverAddress;
    private String _proxyAddress;
    private Responder _responder;

    private InspectorConnector(String serverAddress) {
        _serverAddress = serverAddress.endsWith("/") ? serverAddress : serverAddress + "/";
    }

    /**
     * Each call replaces the instance, which drops any responder and proxy address set earlier.
     */
    public static synchronized void initialize(BuildEnvironment be) {
        String address = be.getConfigProperty(ADDRESS_PROPERTY);
        if (StringUtil.isNullOrEmpty(address)) {
            address = DEFAULT_ADDRESS;
        }
        _instance = new InspectorConnector(address);
        _logger.debug("inspector connector set up for {}", _instance.getServerAddress());
    }

    public static boolean isEnabled() {
        return _instance != null;
    }

    public static InspectorConnector getInstance() {
        return _instance;
    }

    public String getServerAddress() {
        return _serverAddress;
    }

    /**
     * The responder the web server mounts to pass requests on to the inspector server.
     */
    public synchronized Responder getResponder() {
        // Made once, on first call, and reused for every later request.
        if (_responder == null) {
            _responder = new ProxyResponder(_serverAddress);
        }
        return _responder;
    }

    public String getProxyAddress() {
        return _proxyAddress;
    }

    /**
     * Until this is set, prepareManifest writes the server address itself.
     */
    public void setProxyAddress(String proxyAddress) {
        _proxyAddress = proxyAddress;
    }

    /**
     * Puts the inspector's address (the proxy when the web server runs one) in the manifest's
     * "inspector" block, keeping any other settings app.json gave there.
     */
    public void prepareManifest(PageModel model) {
        Map<String, Object> cfg = model.getInspector();
        if (cfg == null) {
            cfg = new HashMap<String, Object>();
            model.setInspector(cfg);
        }
        // Overwrites any "address" that app.json gave in the block.
        cfg.put("address", _proxyAddress != null ? _proxyAddress : _serverAddress);
    }
}
