/*
 * Serves the REST endpoints of a live Sass/CSS build: one shared SassContext backs every endpoint,
 * and each create* factory returns an anonymous responder bound to that context for one route.
 * Browser clients register and get a UUID, poll for pending updates, report finished manifest
 * updates, and post compiled CSS back for saving. Saving writes one CSS file, or several numbered
 * parts plus an importing index file, then reports the files and any exception to the context
 * through buildCompleted. Saved variables and UI data are also passed through to the context.
 */
package com.sencha.tools.sass;

import com.sencha.logging.SenchaLogManager;
import com.sencha.util.FileUtil;
import com.sencha.util.StringUtil;
import com.sencha.util.http.annotations.Body;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.slf4j.Logger;

/**
 * Main Sass RESTful resource
 * 
 */
public class SassResponder extends BaseSassResponder {

    private static final Logger _logger = SenchaLogManager.getLogger();

    /**
     * Registering the JSON adapter here lets BaseSassUpdate lists returned by the updates endpoint
     * carry their concrete class; register() runs only once, so building many responders is
     * harmless.
     */
    public SassResponder(SassContext ctx) {
        super(ctx);
        SassUpdateJsonAdapter.register();
    }

    /**
     * Uses a new, separate SassContext, so state is not shared with responders built on another
     * context.
     */
    public SassResponder() {
        this(new SassContext());
    }

    /**
     * One log entry posted by the browser; level is one of the strings that printLogs maps to
     * logger levels.
     */
    public static class BrowserLog {
        public String level;
        public String message;
    }

    /**
     * Body posted by a browser once it has compiled CSS: one or more CSS chunks, its log entries
     * and an optional exception text.
     */
    public static class SaveResponse {
        private static Logger saveLogger = SenchaLogManager.getLogger("fashion-save");
        public List<String> content;
        public List<BrowserLog> logs;

        public String exception;

        /**
         * Marked transient so Java serialization and default Gson skip them; handlePost fills them
         * from the registered client when a client id is given.
         */
        public transient String rootPath;
        public transient String webRoot;
        public transient SassPageClient client;

        /**
         * Rewrites every occurrence of the client's web root to the local root path so logged
         * paths point at files on disk; without a client, webRoot stays null and the message is
         * unchanged.
         */
        public String formatMessage(String message) {
            if (webRoot == null) return message;

            return StringUtil.replace(message, webRoot, rootPath);
        }

        /**
         * Maps browser levels info, fine, warning and severe to info, debug, warn and error;
         * entries with any other level are not logged.
         */
        public void printLogs() {
            for (BrowserLog log : logs) {
                if ("info".equals(log.level)) {
                    saveLogger.info(formatMessage(log.message));
                } else if ("fine".equals(log.level)) {
                    saveLogger.debug(formatMessage(log.message));
                } else if ("warning".equals(log.level)) {
                    saveLogger.warn(formatMessage(log.message));
                } else if ("severe".equals(log.level)) {
                    saveLogger.error(formatMessage(log.message));
                }
            }
        }
    }

    /**
     * Collects the paths written by a save in write order; it is passed to the context when the
     * build completes.
     */
    public static class SaveResult {
        private List<String> _files = new ArrayList<>();

        public void addFile(String file) {
            _files.add(file);
        }

        public List<String> getFiles() {
            return _files;
        }
    }

    public BaseSassResponder createSave() {
        return new BaseSassResponder(getContext()) {

            private String _clientId;

            public void setClientId(String clientId) {
                _clientId = clientId;
            }

            public String getClientId() {
                return _clientId;
            }

            // With one CSS chunk, it is written straight to the output file; with any other count,
            // the output file becomes an index of @import lines for numbered part files.
            public void handlePost(@Body SaveResponse response) {

                SassContext ctx = getContext();
                // The client id is optional; without it, log messages keep the browser's paths.
                if (!StringUtil.isNullOrEmpty(getClientId())) {
                    SassPageClient client = ctx.getClient(getClientId());
                    response.webRoot = client.getWebRoot();
                    response.rootPath = client.getRootPath();
                }

                SaveResult result = new SaveResult();

                response.printLogs();

                // With exactly one chunk there is no split; zero chunks take the else branch and
                // leave an empty index file.
                if (response.content.size() == 1) {

                    _logger.info("saving generated css content to {}", ctx.getOutputCssFile());

                    FileUtil.writeFile(ctx.getOutputCssFile(), response.content.get(0));

                    result.addFile(ctx.getOutputCssFile());
                } else {

                    String baseName = ctx.getOutputCssFile();

                    // Truncates the index first so the appends below start from an empty file
                    // rather than a previous build's imports.
                    FileUtil.writeFile(baseName, "");

                    result.addFile(baseName);

                    int count = 1;

                    for (String content : response.content) {
                        // Example: output "app.css" with three chunks writes app_1.css, app_2.css
                        // and app_3.css, and the index gets @import 'app_1.css'; and so on, in
                        // chunk order.
                        String fileName = baseName.replace(".css", "_" + count + ".css");
                        _logger.info("saving generated css content to {}", fileName);
                        FileUtil.writeFile(fileName, content);
                        count++;
                        
                        result.addFile(fileName);

                        // Only the bare file name is imported, so the part files resolve relative
                        // to the index file's own directory.
                        FileUtil.appendFile(baseName,
                                "@import '" + (new File(fileName)).getName() + "';" + StringUtil.NewLine);
                    }

                }

                _logger.debug("notifying complete");
                // Called after all files are written, so the result lists every file even when the
                // browser reported an exception.
                ctx.buildCompleted(response.exception, result);
            }
        };
    }

    public BaseSassResponder createUpdates() {
        return new BaseSassResponder(getContext()) {

            private String _clientId;

            public void setClientId(String clientId) {
                _clientId = clientId;
            }

            public String getClientId() {
                return _clientId;
            }

            // Without a client id, updates for all clients are returned; with one, only that
            // client's updates.
            public List<BaseSassUpdate> handleGet() {
                _logger.debug("Getting pending updates");

                List<BaseSassUpdate> updates;

                if (StringUtil.isNullOrEmpty(getClientId())) {
                    updates = getContext().getUpdates();
                    _logger.debug("Sending {} updates to client", updates.size());
                } else {
                    updates = getContext().getUpdates(getClientId());
                    _logger.debug("Sending {} updates to client {}", updates.size(), getClientId());
                }

                return updates;
            }
        };
    }

    public BaseSassResponder createManifest() {
        return new BaseSassResponder(getContext()) {

            private String _id;
            private String _err;

            public void setErr(String err) {
                _err = err;
            }

            public String getErr() {
                return _err;
            }

            public void setId(String id) {
                _id = id;
            }

            public String getId() {
                return _id;
            }

            // Reports that the update with this id has finished; a non-null err carries the
            // client's failure text.
            public void handlePost() {

                SassContext context = getContext();
                context.notifyUpdateCompleted(getId(), getErr());
            }
        };
    }

    public BaseSassResponder createRegister() {
        return new BaseSassResponder(getContext()) {

            private String _location;
            private boolean _isPhantomjs;

            public void setPhantomjs(boolean isPhantomjs) {
                _isPhantomjs = isPhantomjs;
            }

            public boolean getPhantomjs() {
                return _isPhantomjs;
            }

            public void setLocation(String location) {
                _location = location;
            }

            public String getLocation() {
                return _location;
            }

            // Gives the new client a random UUID, which it sends back as clientId on later save
            // and update requests.
            public String handleGet() {
                String uuid = UUID.randomUUID().toString();

                SassContext ctx = getContext();
                SassPageClient client = new SassPageClient(uuid, getLocation(), ctx.getRootPath());
                client.setPhantomjs(getPhantomjs());
                ctx.registerClient(client);

                // Only non-phantomjs clients trigger the default build on registration.
                if (!client.isPhantomjs() && !StringUtil.isNullOrEmpty(ctx.getDefaultSassFilePath())) {
                    client.triggerBuild(ctx.getDefaultSassFilePath(), ctx.getDefaultCssFilePath());
                }

                return uuid;
            }
        };
    }

    public BaseSassResponder createSaveVariables() {
        return new BaseSassResponder(getContext()) {
            public Map<String, Object> handleGet() {
                return getContext().getSavedVariables();
            }

            // A TreeMap body keeps the variable names in sorted key order when they are saved.
            public void handlePost(@Body TreeMap<String, Object> content) {
                getContext().saveVariables(content);
            }
        };
    }

    public BaseSassResponder createSaveUis() {
        return new BaseSassResponder(getContext()) {
            public void handlePost(@Body TreeMap<String, Object> content) {
                getContext().saveUis(content);
            }
        };
    }
}
