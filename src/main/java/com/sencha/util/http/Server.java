/*
 * Wraps an embedded Jetty server: handlers for responders, static directories, proxies and a
 * built-in stop endpoint are queued in a list, and only start() arranges them into a handler tree
 * and hands it to Jetty. Every constructor runs initStopper, so each instance serves its current
 * stop token at /.stop, which the static shutdown method fetches over HTTP and passes to
 * StopListener to end a server running elsewhere. A lifecycle listener attached in start records
 * starting, started, stopping, stopped and failure in synchronized flags, and the waitFor methods
 * block on this object's monitor until the matching flag or an error is set. Mounts, proxies and
 * filters must therefore be added before start() is called.
 */
package com.sencha.util.http;

import com.sencha.exceptions.BasicException;
import com.sencha.logging.SenchaLogManager;
import com.sencha.util.BlockingBuffer;
import com.sencha.util.ConcurrentReady;
import com.sencha.util.Configuration;
import com.sencha.util.Locator;
import com.sencha.util.StopListener;
import com.sencha.util.Stopper;
import com.sencha.util.StreamUtil;
import com.sencha.util.StringUtil;
import com.sencha.util.ThreadUtil;
import com.sencha.util.http.ssl.KeyStoreUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletRequestEvent;
import javax.servlet.ServletRequestListener;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.server.handler.HandlerCollection;
import org.eclipse.jetty.server.handler.RequestLogHandler;
import org.eclipse.jetty.server.ssl.SslSelectChannelConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.servlet.listener.IntrospectorCleaner;
import org.eclipse.jetty.servlets.ProxyServlet;
import org.eclipse.jetty.util.component.LifeCycle;
import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.util.thread.ExecutorThreadPool;
import org.eclipse.jetty.webapp.AbstractConfiguration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.slf4j.Logger;

public class Server
{

    /*
     * Create a new HTTP server.
     * The responder specifies the application code that will respond to all
     * requests.
     * The port specifies the port number to bind to.
     * The server will be started before this method returns.
     */
    public static Server create(Responder responder, int port)
    {
        // Construction already mounts the responder at the root, and start() then builds the
        // handler tree from what is queued, so handlers added after this returns are not part of
        // that tree.
        Server server = new Server(responder, port);
        server.start();
        return server;
    }

    /**
     * Only contacts localhost on the given port: a GET on /.stop returns the target server's stop
     * token as plain text, and StopListener.sendStop with that token is what actually requests the
     * stop. Any failure, such as nothing listening on the port, goes to BasicException.raise.
     */
    public static void shutdown(int port)
    {
        try
        {
            URL url = new URL("http", "localhost", port, "/.stop");
            _logger.info("Contacting {} for shutdown port", url);

            InputStream input = url.openStream();
            String token = StreamUtil.readAllAndClose(input);

            _logger.info("Shutdown port is {}", token);

            StopListener.sendStop(token);
        }
        catch (Exception ex)
        {
            BasicException.raise(ex);
        }
    }

    /**
     * Stops Jetty first and then the stop listener; an exception from either goes to
     * BasicException.raise.
     */
    public void stop()
    {
        try
        {
            _jetty.stop();
            _stopper.stop();
        }
        catch (Exception ex)
        {
            BasicException.raise(ex);
        }
    }

    /**
     * Blocks inside the stop listener until it reports a stop request, then stops Jetty and the
     * listener through stop().
     */
    public void waitForStop()
    {
        _stopper.waitForStop();
        stop();
    }

    /*
     * Create a new HTTP server.
     */
    private Server(Responder responder, int port)
    {
        // Delegating to Server(int) creates Jetty and the stopper first, so _stopper exists before
        // the responder joins it below.
        this(port);

        // Let the responder join this server's stopper.
        if (responder instanceof Stopper.Member)
        {
            ((Stopper.Member) responder).join(_stopper);
        }

        // The responder handles every path under the root context.
        mount("/", responder);
    }

    /**
     * Jetty keeps its default thread pool here, unlike the address constructor.
     */
    public Server(int port)
    {
        _port = port;
        _jetty = new org.eclipse.jetty.server.Server(port);
        initStopper();
    }

    public Server(InetSocketAddress address)
    {
        _port = address.getPort();
        _address = address;
        _jetty = new org.eclipse.jetty.server.Server(address);
        // Swaps in a ThreadUtil pool whose minimum and maximum sizes are each two above
        // ThreadUtil's constants, queuing work in a bounded BlockingBuffer and creating threads
        // with ThreadUtil.create.
        _jetty.setThreadPool(new ExecutorThreadPool(
                ThreadUtil.createThreadPoolService(
                        (ThreadUtil.MIN_THREADPOOL_SIZE + 2),
                        (ThreadUtil.MAX_THREAD_POOL_SIZE + 2),
                        ThreadUtil.KEEP_ALIVE_MSECS,
                        TimeUnit.MILLISECONDS,
                        new BlockingBuffer(ThreadUtil.MAX_EXECUTOR_BUFF_SIZE),
                        new ThreadFactory()
                        {
                            public Thread newThread(Runnable r)
                            {
                                return ThreadUtil.create(r);
                            }

                        }
                )
        ));
        initStopper();
    }

    /**
     * Adds an HTTPS connector beside the plain one on the port from setSslPort, so setSslPort must
     * be called first; left unset, _sslPort is 0. One key store file and password serve as key
     * store, key manager password and trust store, and the certificate alias selects the entry
     * presented to clients.
     */
    public void initSsl()
    {
        SslContextFactory factory = new SslContextFactory();
        KeyStoreUtil ks = new KeyStoreUtil();
        factory.setKeyStorePath(ks.getKeyStorePath());
        factory.setKeyStorePassword(ks.getKeyStorePassword());
        factory.setKeyManagerPassword(ks.getKeyStorePassword());
        factory.setTrustStore(ks.getKeyStorePath());
        factory.setTrustStorePassword(ks.getKeyStorePassword());

        factory.setCertAlias(ks.getCertificateAlias());

        SslSelectChannelConnector connector = new SslSelectChannelConnector(factory);
        connector.setPort(getSslPort());
        _jetty.addConnector(connector);
    }

    /**
     * Only queues the handler; it reaches Jetty when start() builds the handler tree.
     */
    public void addHandler(Handler handler)
    {
        _handlers.add(handler);
    }

    /**
     * Holds requests for .css and .json paths until the ConcurrentReady stored in the request's
     * rwLock attribute lets them go; other paths, and requests with no such attribute, pass
     * straight through.
     */
    public static class PauseFilter implements Filter
    {
        @Override
        public void init(FilterConfig filterConfig) throws ServletException
        {
        }

        @Override
        public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException
        {
            HttpServletRequest httpRequest = (HttpServletRequest) request;

            String path = httpRequest.getServletPath();

            ConcurrentReady lock = null;

            // The servlet path is matched by suffix only, so /app/theme.css waits while
            // /app/theme.css.map does not.
            if (path.endsWith(".css") || path.endsWith(".json"))
            {
                lock = (ConcurrentReady) request.getAttribute("rwLock");
            }

            if (lock != null)
            {
                // Blocks this request's thread inside waitFor before the rest of the chain runs.
                lock.waitFor();
            }
            chain.doFilter(request, response);
        }

        @Override
        public void destroy()
        {
        }
    }

    /**
     * Pairs a request listener with PauseFilter: the listener copies the current _ready into each
     * new request's rwLock attribute and the filter reads it back, so each request uses the lock
     * that was set when it began. If setLock was never called, the attribute is null and the
     * filter lets every request through.
     */
    public void addPauseFilter(WebAppContext context)
    {
        context.addEventListener(new ServletRequestListener()
        {
            @Override
            public void requestInitialized(ServletRequestEvent reqEvt)
            {
                reqEvt.getServletRequest().setAttribute("rwLock",_ready);
            }

            @Override
            public void requestDestroyed(ServletRequestEvent reqEvt)
            {
            }
        });

        FilterHolder holder = new FilterHolder(PauseFilter.class);
        // Only REQUEST dispatches are filtered, so forwards and includes within the webapp do not
        // wait a second time.
        context.addFilter(holder, "/*", EnumSet.of(DispatcherType.REQUEST));
    }

    /**
     * Affects only requests initialized after the call, because the listener reads _ready once per
     * request.
     */
    public void setLock(ConcurrentReady lock)
    {
        _ready = lock;
    }

    /**
     * Must be set before mount(String, File), which reads it while building the context.
     */
    public void setUseWebXml(final boolean useWebXml)
    {
        _useWebXml = useWebXml;
    }

    /**
     * A non-empty id makes later calls to mount(String, Responder) add ServiceInfoFilter; contexts
     * mounted earlier are unaffected.
     */
    public void setServiceInstanceId(String serviceInstanceId)
    {
        this._serviceInstanceId = serviceInstanceId;
    }


    /**
     * Adds the version and instance-id headers to every response, using values read once at init
     * from the parameters set in mount.
     */
    public static class ServiceInfoFilter implements Filter
    {
        private String version;

        private String instanceId;

        @Override
        public void init(FilterConfig filterConfig) throws ServletException
        {
            this.version = filterConfig.getInitParameter("version");
            this.instanceId = filterConfig.getInitParameter("instanceId");
        }

        @Override
        public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException
        {
            HttpServletResponse httpServletResponse = (HttpServletResponse)response;
            // The headers are added before the chain runs, while the response is not yet
            // committed.
            httpServletResponse.addHeader("X-SenchaCmd-Version",version);
            httpServletResponse.addHeader("X-SenchaCmd-InstanceId",instanceId);
            chain.doFilter(request, response);
        }

        @Override
        public void destroy()
        {
        }
    }
    /**
     * Each call builds its own session-enabled servlet context with a DispatchServlet rooted at
     * the responder, loading classes through the responder's class loader.
     */
    public void mount(String contextPath, Responder responder)
    {
        DispatchServlet servlet = new DispatchServlet();
        servlet.setRootResponder(responder);

        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.setClassLoader(responder.getClass().getClassLoader());
        context.setContextPath(contextPath);
        context.addServlet(new ServletHolder(servlet), "/*");
        // The version comes from the cfg file in Locator's base directory, loaded again on every
        // such mount; the filter covers all dispatch types.
        if(!StringUtil.isNullOrEmpty(_serviceInstanceId))
        {
            FilterHolder filterHolder = new FilterHolder(ServiceInfoFilter.class);
            Configuration cfg = new Configuration();
            cfg.load(new File[]{new File(Locator.getBaseFile(),"sencha.cfg")});
            filterHolder.setInitParameter("version", cfg.get("cmd.version",String.class));
            filterHolder.setInitParameter("instanceId", _serviceInstanceId);
            context.addFilter(filterHolder,"/*", EnumSet.allOf(DispatcherType.class));
        }

        addHandler(context);
    }

    /*
     * Serve everything under `file' into context `contextPath'.
     */
    public void mount(final String contextPath, final File file)
    {
        _logger.debug("Mounting {} into {}", file, contextPath);

        try
        {
            WebAppContext context = new WebAppContext();

            // With _useWebXml the context gets only its path and base resource and Jetty's default
            // webapp configuration does the rest; otherwise one custom configuration replaces the
            // defaults, sets up the DefaultServlet by hand and the pause filter is added.
            if(_useWebXml)
            {
                context.setInitParameter("org.eclipse.jetty.servlet.Default.useFileMappedBuffer", "false");
                context.setContextPath(contextPath);
                context.setBaseResource(Resource.newResource(file));
            }
            else
            {
                // setConfigurations replaces the whole list, so this anonymous configuration is
                // the only one that runs in this branch and Jetty's standard webapp steps, such as
                // web.xml processing, are skipped.
                context.setConfigurations(
                        new org.eclipse.jetty.webapp.Configuration[]
                        {
                            new AbstractConfiguration()
                            {
                                @Override
                                public void configure(final WebAppContext context) throws Exception
                                {
                                    context.setInitParameter("org.eclipse.jetty.servlet.Default.useFileMappedBuffer", "false");
                                    context.setContextPath(contextPath);
                                    context.setBaseResource(Resource.newResource(file));

                                    // clears the bean Introspector cache to prevent leaks
                                    context.addEventListener(new IntrospectorCleaner());

                                    //add default servlet
                                    ServletHolder defaultServlet = context.addServlet("org.eclipse.jetty.servlet.DefaultServlet", "/");
                                    defaultServlet.setInitParameter("aliases","true");
                                    defaultServlet.setInitParameter("acceptRanges","true");
                                    defaultServlet.setInitParameter("dirAllowed","true");
                                    defaultServlet.setInitParameter("welcomeServlets","false");
                                    defaultServlet.setInitParameter("redirectWelcome","false");
                                    // Cache limits: 256,000,000 bytes in total, files over
                                    // 10,000,000 bytes are not cached, and at most 2048 files are
                                    // kept.
                                    defaultServlet.setInitParameter("maxCacheSize","256000000");
                                    defaultServlet.setInitParameter("maxCachedFileSize","10000000");
                                    defaultServlet.setInitParameter("maxCachedFiles","2048");

                                    // Lets the default servlet send a precompressed .gz sibling of
                                    // a file when the client accepts gzip.
                                    defaultServlet.setInitParameter("gzip","true");
                                    defaultServlet.setInitParameter("useFileMappedBuffer","true");

                                    //add welcome files
                                    context.setWelcomeFiles(new String[]{"index.html", "index.htm"});
                                }
                            }
                        });
                // The pause filter is added only in this branch, so a context set up through
                // web.xml never pauses requests.
                addPauseFilter(context);
            }

            addHandler(context);
        }
        catch(Exception ex)
        {
            BasicException.raise(ex);
        }
    }

    /**
     * Replaces _stopper with a new StopListener and queues a /.stop context whose GET returns the
     * stop token as plain text; shutdown(int) is the client of this endpoint. The servlet reads
     * _stopper per request rather than capturing it at creation.
     */
    private void initStopper()
    {
        _stopper = new StopListener();
        ServletContextHandler context = new ServletContextHandler();
        context.setInitParameter("org.eclipse.jetty.servlet.Default.useFileMappedBuffer", "false");
        context.setContextPath("/.stop");
        context.addServlet(new ServletHolder(new HttpServlet()
        {
            @Override
            protected void doGet(HttpServletRequest rq, HttpServletResponse rs) throws IOException
            {
                rs.setContentType("text/plain");
                rs.getWriter().println(_stopper.getStopToken());
            }
        }), "/*");
        addHandler(context);
    }

    /*
     * Proxy `contextPath' to other HTTP server.
     */
    @SuppressWarnings("serial")
    public void proxy(final String contextPath, final URL url)
    {
        // The URL's protocol, host, port and path become the forwarding target for requests under
        // contextPath; a URL with no explicit port yields -1 from getPort.
        ProxyServlet.Transparent transparent = new ProxyServlet.Transparent(contextPath, url.getProtocol(), url.getHost(), url.getPort(), url.getPath());
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.setContextPath(contextPath);
        context.addServlet(new ServletHolder(transparent), "/*");
        // Queued straight into the list, the same as addHandler would do.
        _handlers.add(context);
    }

    /**
     * Builds the handler tree from everything queued so far, starts the stop listener, then starts
     * Jetty.
     */
    public void start()
    {
        ContextHandlerCollection contexts = new ContextHandlerCollection();
        HandlerCollection all = new HandlerCollection();
        // The outer collection passes each request to all its children, while the inner one routes
        // by context path, so /.stop and every mount are selected by their paths.
        all.addHandler(contexts);
        for (Handler handler : _handlers)
        {
            // a request log is no context: it stands beside them to see every request
            if (handler instanceof RequestLogHandler)
                all.addHandler(handler);
            else
                contexts.addHandler(handler);
        }
        _jetty.setHandler(all);
        _stopper.start();
        try
        {
            // Track lifecycle changes so the waitFor* methods can be notified
            _jetty.addLifeCycleListener(new LifeCycle.Listener()
            {
                @Override
                public void lifeCycleStarting(LifeCycle lifeCycle) { starting(); }
                @Override
                public void lifeCycleStarted(LifeCycle lifeCycle) { started(); }
                @Override
                public void lifeCycleFailure(LifeCycle lifeCycle, Throwable throwable) { error(throwable); }
                @Override
                public void lifeCycleStopping(LifeCycle lifeCycle) { stopping(); }
                @Override
                public void lifeCycleStopped(LifeCycle lifeCycle) { stopped(); }
            });
            _jetty.start();
        }
        catch (Exception ex)
        {
            BasicException.raise(ex);

            if (ex instanceof BindException)
            {
                throw BasicException.wrap(ex);
            }
        }
    }

    public Integer getPort()
    {
        return _port;
    }

    /**
     * Each flag is set once by its lifecycle callback and never cleared, so a waitFor call made
     * after the event returns at once.
     */
    private boolean _starting = false;
    private boolean _started  = false;
    private boolean _stopping = false;
    private boolean _stopped  = false;
    /**
     * A recorded failure also ends every waitFor loop, so callers must check getError after
     * waiting.
     */
    private Throwable _error  = null;

    /**
     * Each callback sets its flag under the monitor and wakes all waiters, which recheck their own
     * condition in a loop.
     */
    private synchronized void starting(){
        _starting = true;
        this.notifyAll();
    }

    private synchronized void started(){
        _started = true;
        this.notifyAll();
    }

    private synchronized void error(Throwable err){
        _error = err;
        this.notifyAll();
    }

    private synchronized void stopping(){
        _stopping = true;
        this.notifyAll();
    }

    private synchronized void stopped(){
        _stopped = true;
        this.notifyAll();
    }

    public synchronized void waitForStarting(){
        // Returns when this state is reached or an error is recorded, whichever comes first; after
        // a start failure reported to the listener, waitForStarted returns with getError non-null
        // and _started still false.
        while (! _starting && getError() == null) {
            ThreadUtil.wait(this);
        }
    }

    public synchronized void waitForStarted(){
        while (! _started && getError() == null) {
            ThreadUtil.wait(this);
        }
    }

    public synchronized void waitForStopping(){
        while (! _stopping && getError() == null) {
            ThreadUtil.wait(this);
        }
    }

    public synchronized void waitForStopped(){
        while (! _stopped && getError() == null) {
            ThreadUtil.wait(this);
        }
    }

    /**
     * Only the first connector is examined, whatever its type, and -1 is returned when Jetty has
     * none.
     */
    public synchronized int getJettyPort(){
        // The local port is used, as it reflects the port actually bound.
        final Connector[] connectors = _jetty.getServer().getConnectors();
        int port = -1;
        for (Connector conn: connectors) {
            _logger.debug("port : {} , local port : {} , integral port : {} , confidential port {}", conn.getPort(), conn.getLocalPort(), conn.getIntegralPort(), conn.getConfidentialPort());
            port = conn.getLocalPort();
            break; //only use first port
        }
        return port;
    }

    /**
     * Returns the local port of the first SSL connector, which exists only after initSsl, or -1
     * when there is none.
     */
    public synchronized int getJettyHttpsPort(){
        // The local port is used, as it reflects the port actually bound.
        final Connector[] connectors = _jetty.getServer().getConnectors();
        int port = -1;
        for (Connector conn: connectors) {
            if (conn instanceof SslSelectChannelConnector) {
                _logger.debug("port : {} , local port : {} , integral port : {} , confidential port {}", conn.getPort(), conn.getLocalPort(), conn.getIntegralPort(), conn.getConfidentialPort());
                port = conn.getLocalPort();
                break; //only use first ssl port
            }
        }
        return port;
    }

    public Throwable getError() { return _error; }
    public void setError(Throwable error) { _error = error; }

    public int getSslPort()
    {
        return _sslPort;
    }

    public void setSslPort(int sslPort)
    {
        this._sslPort = sslPort;
    }

    private static final Logger _logger = SenchaLogManager.getLogger();
    /**
     * Lock handed to each request by the listener from addPauseFilter; null means requests are
     * never paused.
     */
    private ConcurrentReady _ready;
    private final org.eclipse.jetty.server.Server _jetty;
    /**
     * Handlers queued before start, which reads the list once to build the tree.
     */
    private final List<Handler> _handlers = new ArrayList<Handler>();
    /**
     * Set by initStopper; start, stop, waitForStop and the /.stop servlet all use it.
     */
    private StopListener _stopper;
    /**
     * The port asked for at construction, not necessarily the bound one; getJettyPort reports the
     * bound port.
     */
    private Integer _port;
    private InetSocketAddress _address;
    private boolean _useWebXml;
    private String  _serviceInstanceId;
    private int _sslPort;
}
