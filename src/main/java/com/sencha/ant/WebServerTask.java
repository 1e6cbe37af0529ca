/*
 * Ant task that starts or stops an embedded Jetty server, which serves a Sass responder under
 * /~sass plus the configured path mappings. In start mode it builds a WebServerToken, stores it as
 * a project reference and publishes the bound port as properties. It also registers a build
 * listener that stops the server when the owning project's build or sub-build finishes. In stop
 * mode it stops the token found under refId, or else asks Server to shut down whatever listens on
 * the port. The token reads the task's port, mappings and j2ee flag when it is constructed, so
 * every attribute must be set before execution.
 */
package com.sencha.ant;

import com.sencha.exceptions.BasicException;
import com.sencha.exceptions.ExInterrupted;
import com.sencha.exceptions.ExState;
import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.inspector.InspectorConnector;
import com.sencha.tools.sass.SassContext;
import com.sencha.tools.sass.SassResponder;
import com.sencha.util.ConcurrentReady;
import com.sencha.util.JettyServer;
import com.sencha.util.NetworkUtil;
import com.sencha.util.StringUtil;
import com.sencha.util.ThreadUtil;
import com.sencha.util.http.Server;

import java.nio.channels.ClosedByInterruptException;
import java.util.ArrayList;
import java.util.List;

import org.apache.tools.ant.BuildEvent;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.SubBuildListener;
import org.slf4j.Logger;

public class WebServerTask extends BaseAntTask
    {
    private final static Logger _logger = SenchaLogManager.getLogger();

    /**
     * Ant calls this for each nested mapping element and fills in the returned object afterwards;
     * its values are read only when a token is constructed.
     */
    public Mapping createMapping()
        {
        Mapping m = new Mapping();
        _mappings.add(m);
        return m;
        }

    /**
     * Joins the mappings with commas, writing name=path for named entries and the bare path
     * otherwise; mappings {app, /a} and {unnamed, /b} give app=/a,/b.
     */
    private String getMappingString()
        {
        StringBuilder sb = new StringBuilder();
        for (Mapping m : _mappings)
            {
            if (sb.length() > 0)
                {
                sb.append(",");
                }
            if (StringUtil.isNullOrEmpty(m.getName()))
                {
                sb.append(m.getPath());
                }
            else
                {
                sb.append(m.getName()).append("=").append(m.getPath());
                }
            }
        return sb.toString();
        }


    @Override
    protected void doExecute()
        {
        // stop defaults to false, so the task starts a server unless told otherwise.
        if (!_stop)
            {
            _logger.info("Starting web server at port {}", getPort());

            String refId = getRefId();
            final Project proj = getProject();
            final WebServerToken token = (WebServerToken) proj.getReference(refId);

            // A token already stored under this refId means a server was started earlier in the
            // project, so nothing is done and no second server is created.
            if (token == null)
                {
                String root = getWebRoot();
                // An empty webRoot attribute falls back to the build.web.root project property.
                if (StringUtil.isNullOrEmpty(root))
                    root = getProject().getProperty("build.web.root");
                String savePath = null;
                String uiPath = null;
                String sassNamespace = null;
                // Each of these attributes names a project property. The value passed on is that
                // property's current value, or null when the attribute is unset.
                if (!StringUtil.isNullOrEmpty(_saveVariablesProp))
                    savePath = proj.getProperty(_saveVariablesProp);
                if (!StringUtil.isNullOrEmpty(_uiDirProp))
                    uiPath = proj.getProperty(_uiDirProp);
                if (!StringUtil.isNullOrEmpty(_sassNamespaceProp))
                    sassNamespace = proj.getProperty(_sassNamespaceProp);

                // Port 0 skips the availability check. If 8080 is busy, _port becomes 0 before the
                // token is built, and the token's field initializer copies that 0 into the port
                // handed to Jetty.
                if (_port > 0 && !NetworkUtil.isPortAvailable(_port))
                    {
                    _logger.warn("Port {} already in use.  Using dynamic port instead.", _port);
                    _port = 0;
                    }
                final WebServerToken finalToken =
                        new WebServerToken(root, _defaultSassFile, _defaultCssFile, savePath, uiPath, sassNamespace);
                // The token is registered before start is called; if start throws, the reference
                // stays in place under refId.
                proj.addReference(refId, finalToken);
                finalToken.start();
                // Uses the port Jetty reports rather than _port, which may have been reset to 0
                // above.
                proj.setProperty("build.web.port", finalToken.getJettyPort() + "");
                String propName = getPortPropertyName();
                if (!StringUtil.isNullOrEmpty(propName))
                    proj.setProperty(propName, Integer.toString(finalToken.getJettyPort()));

                // Only the two finish callbacks act. They compare projects by identity, so a
                // finishing sub-build of another project does not stop this server.
                proj.addBuildListener(new SubBuildListener()
                    {

                    @Override
                    public void subBuildStarted(BuildEvent buildEvent)
                        {
                        }

                    @Override
                    public void buildStarted(BuildEvent buildEvent)
                        {
                        }

                    @Override
                    public void targetStarted(BuildEvent buildEvent)
                        {
                        }

                    @Override
                    public void targetFinished(BuildEvent buildEvent)
                        {
                        }

                    @Override
                    public void taskStarted(BuildEvent buildEvent)
                        {
                        }

                    @Override
                    public void taskFinished(BuildEvent buildEvent)
                        {
                        }

                    @Override
                    public void messageLogged(BuildEvent buildEvent)
                        {
                        }

                    @Override
                    public void subBuildFinished(BuildEvent buildEvent)
                        {
                        if (buildEvent.getProject() == proj)
                            {
                            stopWebServer();
                            }
                        }

                    @Override
                    public void buildFinished(BuildEvent buildEvent)
                        {
                        if (buildEvent.getProject() == proj)
                            {
                            stopWebServer();
                            }
                        }

                    // Removes the listener after stopping, so a later finish event cannot stop the
                    // server again. token.stop also ignores calls once the server is no longer
                    // running.
                    private void stopWebServer()
                        {
                        _logger.info("stopping web server");
                        finalToken.stop();
                        proj.removeBuildListener(this);
                        }
                    });
                }
            }
        else if (getRefId() != null)
            {
            // Reached when stop is true and refId is set. A missing token is an error here, unlike
            // in start mode, where it leads to creating one.
            WebServerToken token = (WebServerToken) getProject().getReference(getRefId());
            if (token == null)
                throw new ExState("Failed to lookup WebServer token reference by id {0}",
                        getRefId());
            // Any failure while stopping is rethrown through BasicException.
            try
                {
                token.stop();
                }
            catch (Exception e)
                {
                throw BasicException.raise(e);
                }
            }
        else if (getPort() > -1)
            {
            // Used when stop is true and no refId is given. _port defaults to 0, so this branch
            // runs unless a negative port was set.
            Server.shutdown(getPort());
            }
        }

    public int getPort()
        {
        return _port;
        }

    public void setPort(int port)
        {
        _port = port;
        }

    public String getRefId()
        {
        return _refId;
        }

    public void setRefId(String refId)
        {
        _refId = refId;
        }

    public boolean isStop()
        {
        return _stop;
        }

    public void setStop(boolean stop)
        {
        _stop = stop;
        }

    public String getPagePath()
        {
        return _pagePath;
        }

    public void setPagePath(String pagePath)
        {
        _pagePath = pagePath;
        }

    public String getPortPropertyName()
        {
        return _portPropertyName;
        }

    public void setPortPropertyName(String portPropertyName)
        {
        _portPropertyName = portPropertyName;
        }

    public String getWebRoot()
        {
        return _webRoot;
        }

    public void setWebRoot(String webRoot)
        {
        _webRoot = webRoot;
        }

    public String getDefaultSassFile()
        {
        return _defaultSassFile;
        }

    public void setDefaultSassFile(String defaultSassFile)
        {
        _defaultSassFile = defaultSassFile;
        }

    public String getDefaultCssFile()
        {
        return _defaultCssFile;
        }

    public void setDefaultCssFile(String defaultCssFile)
        {
        _defaultCssFile = defaultCssFile;
        }

    public String getSaveVariablesProp()
        {
        return _saveVariablesProp;
        }

    public void setSaveVariablesProp(String saveVariablesProp)
        {
        _saveVariablesProp = saveVariablesProp;
        }

    public String getUiDirProp()
        {
        return _uiDirProp;
        }

    public void setUiDirProp(String propName)
        {
        _uiDirProp = propName;
        }

    public boolean getJ2eeMode()
        {
        return _j2eeMode;
        }

    public void setJ2eeMode(boolean j2eeMode)
        {
        _j2eeMode = j2eeMode;
        }

    public String getSassNamespaceProp()
        {
        return _sassNamespaceProp;
        }

    public void setSassNamespaceProp(String sassNamespaceProp)
        {
        _sassNamespaceProp = sassNamespaceProp;
        }

    //<editor-fold defaultstate="collapsed" desc="nested classes">
    public class Mapping
        {
        public String getName()
            {
            return _name;
            }

        public void setName(String name)
            {
            _name = name;
            }

        public String getPath()
            {
            return _path;
            }

        public void setPath(String path)
            {
            _path = path;
            }

        private String _name;
        private String _path;

        }

    /**
     * Owns one Jetty server and the worker thread that runs it. It is an inner class because its
     * constructor and port field read the enclosing task's mappings, j2ee flag and port. Its
     * lifecycle is construct, start, then stop, and any onShutdown callbacks run at stop.
     */
    public class WebServerToken
        {
        public WebServerToken(String rootPath,
                              String defualtSassFile,
                              String defaultCssFile,
                              String savePath,
                              String uiPath,
                              String sassNamespace)
            {
            // _actualPort already holds the task's port here, because field initializers run
            // before the constructor body.
            _jettyServer = new JettyServer();
            _jettyServer.setPort(getActualPort());
            _root = new SassResponder();
            SassContext ctx = _root.getContext();
            ctx.setRootPath(rootPath);
            ctx.setDefaultSassFilePath(defualtSassFile);
            ctx.setDefaultCssFilePath(defaultCssFile);
            ctx.setSaveVariablesPath(savePath);
            ctx.setUiPath(uiPath);
            ctx.setSassNamespace(sassNamespace);
            // The Sass responder is mounted first. When the inspector is enabled, it gets its own
            // /~inspector mount and a proxy address built from the Jetty host.
            _jettyServer.mount("/~sass", _root);
            if (InspectorConnector.isEnabled())
                {
                InspectorConnector inspector = InspectorConnector.getInstance();
                _jettyServer.mount("/~inspector", inspector.getResponder());
                inspector.setProxyAddress(_jettyServer.getHost() + "/~inspector/");
                _logger.debug("Inspector proxy started : " +
                        inspector.getProxyAddress() + "->" + inspector.getServerAddress());
                }
            _jettyServer.setUseWebXml(_j2eeMode);
            _jettyServer.setMap(getMappingString());
            }

        public void setMap(String map)
            {
            _jettyServer.setMap(map);
            }

        public void start()
            {
            try
                {
                // _running is set inside the worker thread, while this thread blocks in
                // waitForStarted until Jetty reports that it has started.
                _worker = ThreadUtil.spawn(new Runnable()
                    {

                    @Override
                    public void run()
                        {
                        _running = true;
                        _jettyServer.start();
                        }
                    }, true);
                _jettyServer.waitForStarted();
                }
            catch (Exception ex)
                {
                // Interrupt-type exceptions are swallowed, so an interrupted start simply returns;
                // any other exception is raised.
                if (!(ex instanceof InterruptedException) &&
                    !(ex instanceof ExInterrupted) &&
                    !(ex instanceof ClosedByInterruptException) )
                    new BasicException(ex).raise();
                }
            // An error that Jetty recorded is rethrown here even when no exception reached the
            // catch block.
            if (_jettyServer.getError() != null)
                {
                throw BasicException.wrap(_jettyServer.getError());
                }
            }

        public void setLock(ConcurrentReady lock)
            {
            _jettyServer.setLock(lock);
            }

        /**
         * Does nothing while _running is false, so a second call, or a call made before the worker
         * has set the flag, has no effect.
         */
        public void stop()
            {
            if (_running)
                {
                _running = false;

                //
                // Inform listeners that we are shutting down:
                //

                for (Runnable r : _shutdownRunnables)
                    {
                    // Each callback runs inside its own try, so one failing listener does not
                    // block the rest or the server shutdown; its failure is only logged at debug
                    // level.
                    try
                        {
                        r.run();
                        }
                    catch (Exception ex)
                        {
                        if (_logger.isDebugEnabled())
                            _logger.debug(BasicException.stringify(ex));
                        }
                    }

                // Sass clients are shut down first, then Jetty is stopped and waited for, and only
                // after that is the worker thread interrupted.
                _root.getContext().shutdownClients();
                _jettyServer.stop();
                _jettyServer.waitForStopped();
                _worker.interrupt();
                }
            }

        public SassResponder getSassResponder()
            {
            return _root;
            }

        public int getActualPort()
            {
            return _actualPort;
            }

        public int getJettyPort()
            {
            return _jettyServer.getJettyPort();
            }

        public SassPageTask.SassPageToken getPageToken()
            {
            return _pageToken;
            }

        public void setPageToken(SassPageTask.SassPageToken pageToken)
            {
            _pageToken = pageToken;
            }

        /**
         * Callbacks run in registration order at stop. Removal goes through List.remove, which
         * matches by equals, so the same Runnable should be passed.
         */
        public void onShutdown(Runnable r)
            {
            _shutdownRunnables.add(r);
            }

        public void removeShutdownListener(Runnable r)
            {
            _shutdownRunnables.remove(r);
            }

        public boolean isError()
            {
            return _error;
            }

        public void setError(boolean error)
            {
            _error = error;
            }

        private JettyServer _jettyServer;
        private SassResponder _root;
        /**
         * Copied from the enclosing task's port at construction, so later changes to _port do not
         * reach an existing token.
         */
        private int _actualPort = getPort();
        private Thread _worker;
        private SassPageTask.SassPageToken _pageToken;
        private boolean _running;
        private boolean _error;
        private List<Runnable> _shutdownRunnables = new ArrayList<Runnable>();
        }
   //</editor-fold>

    private int _port;
    /**
     * Filled by createMapping in declaration order, which is also the order used in the mapping
     * string.
     */
    private List<Mapping> _mappings = new ArrayList<Mapping>();
    private String _refId;
    private boolean _stop = false;
    private String _pagePath;
    private String _portPropertyName;
    private String _webRoot;
    private String _defaultSassFile;
    private String _defaultCssFile;
    private String _saveVariablesProp;
    private String _uiDirProp;
    private String _sassNamespaceProp;
    private boolean _j2eeMode;

    }
