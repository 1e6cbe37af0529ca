/*
 * Configures and runs an HTTP server wrapper: setters gather ports, a comma-separated directory
 * map, request-log options, extra handlers and responders, and start then builds the server from
 * them. init builds the server once, under the object lock, and wakes threads blocked in
 * waitForStarted. start blocks until the server stops unless background mode is set. Methods that
 * reach into the server, such as setLock and getJettyPort, need start to have run first.
 */
package com.sencha.util;

import com.sencha.exceptions.ExArg;
import com.sencha.logging.SenchaLogManager;
import com.sencha.util.http.RequestLogger;
import com.sencha.util.http.Responder;
import com.sencha.util.http.Server;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.handler.RequestLogHandler;
import org.slf4j.Logger;

public class JettyServer
{
  public JettyServer()
  {
  }

  /**
   * Built from the port on first use and cached, so a later setPort does not change it.
   */
  public String getHost()
  {
    if (_host == null)
    {
      int port = getPort();
      _host = "http://localhost:" + port;
    }
    return _host;
  }

  /**
   * Does nothing once the server exists. Handlers are added in list order, then the request log
   * handler, then directory mounts, then responders in the order they were mounted.
   */
  private synchronized void init()
  {
    if (_server == null)
    {
      _logger.info("Starting server on port : {}", _port);
      _server = new Server(_port);
      // -1, the default, leaves SSL off.
      if (_sslPort > -1)
      {
        _server.setSslPort(_sslPort);
        _server.initSsl();
      }
      _server.setUseWebXml(_useWebXml);
      _stopper = new StopListener().start();

      Set<String> names = new HashSet<>();
      String host = getHost();

      for (Handler handler : _handlers)
        _server.addHandler(handler);

      if (getLog() != null)
      {
        RequestLogHandler logHandler = new RequestLogHandler();
        RequestLogger requestLog;
        // An empty log name or "." uses RequestLogger's default constructor, while a null log adds
        // no request logging at all.
        if (getLog().isEmpty() || getLog().equals("."))
          requestLog = new RequestLogger();
        else
          requestLog = new RequestLogger(getLog());

        if (getOnly() != null)
          requestLog.setWhiteList(getOnly());

        requestLog.setAppend(true);
        requestLog.setExtended(false);
        logHandler.setRequestLog(requestLog);
        _server.addHandler(logHandler);
      }

      // _map must be set before start. For example, "docs=build/docs,web" mounts /docs to
      // build/docs and / to web.
      for (String path : _map.split(","))
      {
        int sep = path.indexOf('=');

        String contextPath = "/";
        String localPath = path;
        if (sep >= 0)
        {
          contextPath = "/" + path.substring(0, sep);
          localPath = path.substring(sep + 1);
        }

        String hostFullName = host + contextPath;
        _hosts.add(hostFullName + (hostFullName.endsWith("/") ? "" : "/"));

        _logger.info("Mapping {} to {}...", hostFullName, localPath);
        if (!names.add(contextPath))
          new ExArg("Multiple uses of name: {0}", contextPath).raise();

        _server.mount(contextPath, new File(localPath));
      }

      for (String key : _responders.keySet())
        _server.mount(key, _responders.get(key));
    }
    // Wakes threads in waitForStarted, which loop until _server is non-null.
    notifyAll();
  }

  public void setLock(ConcurrentReady lock)
  {
    _server.setLock(lock);
  }

  public void start()
  {
    init();
    _server.start();
    _logger.info("Server started at port : {}", getJettyPort());

    int httpsPort = getJettyHttpsPort();
    if (httpsPort > -1)
      _logger.info("HTTPS Server started at port : {}", httpsPort);

    // A foreground start returns only after the server stops.
    if (!isBackground())
      _server.waitForStop();
  }

  public void stop()
  {
    if (_stopper != null)
      _stopper.stop();

    if (_server != null)
      _server.stop();
  }

  public String getLog()
  {
    return _log;
  }

  public void setLog(String _log)
  {
    this._log = _log;
  }

  public int getPort()
  {
    return _port;
  }

  public void setPort(int _port)
  {
    this._port = _port;
  }

  public int getSslPort()
  {
    return _sslPort;
  }

  public void setSslPort(int _port)
  {
    this._sslPort = _port;
  }

  public String getOnly()
  {
    return _only;
  }

  public void setOnly(String _only)
  {
    this._only = _only;
  }

  public boolean isBackground()
  {
    return _background;
  }

  public void setBackground(boolean _background)
  {
    this._background = _background;
  }

  public String getMap()
  {
    return _map;
  }

  public void setMap(String _map)
  {
    this._map = _map;
  }

  public Stopper getStopper()
  {
    return _stopper;
  }

  public void mount(String path, Responder responder)
  {
    _responders.put(path, responder);
  }

  public int getJettyPort()
  {
    return _server.getJettyPort();
  }

  public int getJettyHttpsPort()
  {
    return _server.getJettyHttpsPort();
  }

  public void setHandlers(List<Handler> _handlers)
  {
    this._handlers = _handlers;
  }

  /**
   * Waits on this object's monitor until init creates the server, then waits on the server itself.
   */
  public synchronized void waitForStarted()
  {
    while (_server == null)
      ThreadUtil.wait(this);
    
    _server.waitForStarted();
  }

  public synchronized void waitForStopped()
  {
    if (_server != null)
      _server.waitForStopped();
  }

  public void setUseWebXml(boolean _useWebXml)
  {
    this._useWebXml = _useWebXml;
  }

  public Throwable getError()
  {
    if (_server != null)
      return _server.getError();
    return null;
  }

  private static final Logger _logger = SenchaLogManager.getLogger();

  private Server _server;
  private Stopper _stopper;
  private String _log;
  private int _port;
  private int _sslPort = -1;
  private String _only;
  private boolean _background;
  private boolean _useWebXml;
  private String _map;
  private List<String> _hosts = new ArrayList<>();
  private String _host;
  private List<Handler> _handlers = new ArrayList<>();

  /**
   * A linked map, so responders mount in the order that mount was called.
   */
  private Map<String, Responder> _responders = new LinkedHashMap<>();
}
