package com.sencha.util.http;

import com.sencha.exceptions.BasicException;
import com.sencha.util.CollectionUtil;
import com.sencha.util.Converter;
import com.sencha.util.ObjectUtil;
import com.sencha.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Responders process requests and render some response (if necessary). The qualifies
 * an endpoint in the REST API. Responders can build a hierarchy under the parent responder,
 * thus forming an acyclic directed graph of responders. The server base does not do this,
 * but rather allows each parent to decide.
 */
public interface Responder {

  /**
   * Attaches this responder to the given parent responder.
   */
  public void attach(Responder parent, String name);

  /**
   * Dispatches a request/response pair through this responder. The request is incidental
   * to the {@link Context} provided.
   */
  public void dispatch(Context context);

  /**
   * Returns the name used by this responder when {@link #attach(Responder, String)} was
   * invoked. This is the name used to attach this responder to its parent.
   */
  public String getName();

  /**
   * Returns the parent to which this responder has been attached. This is set when the
   * {@link #attach(Responder, String)} method was invoked.
   */
  public Responder getParent();

  public enum ContentFlow {
    REQUEST, RESPONSE, BOTH, NEITHER;

    public boolean hasRequestBody() {
      return this == REQUEST || this == BOTH;
    }

    public boolean hasResponseBody() {
      return this == RESPONSE || this == BOTH;
    }
  }

  /**
   * A record for an action used by responders to differentiate operations. HTTP seems to
   * set out a specific set of actions through the HttpServlet API via <b>doXXX</b> methods
   * like:
   *
   * <code><pre>
   * doGet
   * doPut
   * doPost
   * doDelete
   * </pre></code>
   * and so on. Not sure what that class design was thinking using these pre-emptive method
   * names but its also neat how it pulled off a static visitor dispatch. To avoid all this
   * and support custom actions for responders to participate in respond to, this class
   * tags actions regarding how they are related to the actual request content (or lack
   * thereof).
   */
  public final static class Action {

    /**
     * Registers the action under its upper-cased name; a later create with the same name replaces
     * the earlier entry.
     */
    public static Action create(String name, ContentFlow flow) {
      Action action = new Action(name, flow);

      synchronized (_actions) {
        _actions.put(name.toUpperCase(), action);
      }

      return action;
    }

    /**
     * Lookup is case-insensitive; an unknown name yields a new, unregistered action with no
     * request or response body.
     */
    public static Action get(String name) {
      name = name.toUpperCase();
      Action action;

      synchronized (_actions) {
        action = _actions.get(name);
      }

      if (action == null) {
        action = new Action(name, ContentFlow.NEITHER);
      }

      return action;
    }

    public ContentFlow getFlow() {
      return _flow;
    }

    public String getName() {
      return _name;
    }

    private Action(String name, ContentFlow flow) {
      _flow = flow;
      _name = name;
    }

    /**
     * Declared before the constants below because static fields initialise in order; moving it
     * after them would make create fail on a null map.
     */
    private static final Map<String, Action> _actions = new HashMap<String, Action>();

    public static final Action GET = create("GET", ContentFlow.RESPONSE);
    public static final Action PUT = create("PUT", ContentFlow.REQUEST);
    public static final Action POST = create("POST", ContentFlow.BOTH);
    public static final Action DELETE = create("DELETE", ContentFlow.NEITHER);

    private final ContentFlow _flow;
    private final String _name;
  }

  public static enum Status {
    CONTINUE(100),

    SWITCHING_PROTOCOLS(101),

    OK(200),

    CREATED(201),

    /**
     * Status code (202) indicating that a request was accepted for processing,
     * but was not completed.
     */
    SC_ACCEPTED(202),

    /**
     * Status code (203) indicating that the meta information presented by the
     * client did not originate from the server.
     */
    SC_NON_AUTHORITATIVE_INFORMATION(203),

    /**
     * Status code (204) indicating that the request succeeded but that there
     * was no new information to return.
     */
    SC_NO_CONTENT(204),

    /**
     * Status code (205) indicating that the agent <em>SHOULD</em> reset the
     * document view which caused the request to be sent.
     */
    SC_RESET_CONTENT(205),

    /**
     * Status code (206) indicating that the server has fulfilled the partial
     * GET request for the resource.
     */
    SC_PARTIAL_CONTENT(206),

    /**
     * Status code (300) indicating that the requested resource corresponds to
     * any one of a set of representations, each with its own specific location.
     */
    SC_MULTIPLE_CHOICES(300),

    /**
     * Status code (301) indicating that the resource has permanently moved to a
     * new location, and that future references should use a new URI with their
     * requests.
     */
    SC_MOVED_PERMANENTLY(301),

    /**
     * Status code (302) indicating that the resource has temporarily moved to
     * another location, but that future references should still use the
     * original URI to access the resource.
     */
    SC_MOVED_TEMPORARILY(302),

    /**
     * Status code (302) indicating that the resource reside temporarily under a
     * different URI.  Since the redirection might be altered on occasion, the
     * client should continue to use the Request-URI for future requests.(HTTP/1.1)
     * To represent the status code (302), it is recommended to use this variable.
     */
    FOUND(302),

    /**
     * Status code (303) indicating that the response to the request can be found
     * under a different URI.
     */
    SEE_OTHER(303),

    /**
     * Status code (304) indicating that a conditional GET operation found that
     * the resource was available and not modified.
     */
    NOT_MODIFIED(304),

    /**
     * Status code (305) indicating that the requested resource
     * <em>MUST</em> be accessed through the proxy given by the
     * <code><em>Location</em></code> field.
     */
    USE_PROXY(305),

    /**
     * Status code (307) indicating that the requested resource
     * resides temporarily under a different URI. The temporary URI
     * <em>SHOULD</em> be given by the <code><em>Location</em></code>
     * field in the response.
     */
    TEMPORARY_REDIRECT(307),

    /**
     * Status code (400) indicating the request sent by the client was
     * syntactically incorrect.
     */
    BAD_REQUEST(400),

    /**
     * Status code (401) indicating that the request requires HTTP authorization.
     */
    UNAUTHORIZED(401),

    /**
     * Status code (402) reserved for future use.
     */
    PAYMENT_REQUIRED(402),

    /**
     * Status code (403) indicating the server understood the request but
     * refused to fulfill it.
     */
    FORBIDDEN(403),

    /**
     * Status code (404) indicating that the requested resource is not available.
     */
    NOT_FOUND(404),

    /**
     * Status code (405) indicating that the method specified in the
     * <code><em>Request-Line</em></code> is not allowed for the resource
     * identified by the <code><em>Request-URI</em></code>.
     */
    METHOD_NOT_ALLOWED(405),

    /**
     * Status code (406) indicating that the resource identified by the request
     * is only capable of generating response entities which have content
     * characteristics not acceptable according to the accept headers sent in
     * the request.
     */
    NOT_ACCEPTABLE(406),

    /**
     * Status code (407) indicating that the client <em>MUST</em> first
     * authenticate itself with the proxy.
     */
    PROXY_AUTHENTICATION_REQUIRED(407),

    /**
     * Status code (408) indicating that the client did not produce a request
     * within the time that the server was prepared to wait.
     */
    REQUEST_TIMEOUT(408),

    /**
     * Status code (409) indicating that the request could not be completed due
     * to a conflict with the current state of the resource.
     */
    CONFLICT(409),

    /**
     * Status code (410) indicating that the resource is no longer available at
     * the server and no forwarding address is known. This condition
     * <em>SHOULD</em> be considered permanent.
     */
    GONE(410),

    /**
     * Status code (411) indicating that the request cannot be handled without a
     * defined <code><em>Content-Length</em></code>.
     */
    LENGTH_REQUIRED(411),

    /**
     * Status code (412) indicating that the precondition given in one or more
     * of the request-header fields evaluated to false when it was tested on the
     * server.
     */
    PRECONDITION_FAILED(412),

    /**
     * Status code (413) indicating that the server is refusing to process the
     * request because the request entity is larger than the server is willing
     * or able to process.
     */
    REQUEST_ENTITY_TOO_LARGE(413),

    /**
     * Status code (414) indicating that the server is refusing to service the
     * request because the <code><em>Request-URI</em></code> is longer
     * than the server is willing to interpret.
     */
    REQUEST_URI_TOO_LONG(414),

    /**
     * Status code (415) indicating that the server is refusing to service the
     * request because the entity of the request is in a format not supported by
     * the requested resource for the requested method.
     */
    UNSUPPORTED_MEDIA_TYPE(415),

    /**
     * Status code (416) indicating that the server cannot serve the requested
     * byte range.
     */
    REQUESTED_RANGE_NOT_SATISFIABLE(416),

    /**
     * Status code (417) indicating that the server could not meet the
     * expectation given in the Expect request header.
     */
    EXPECTATION_FAILED(417),

    /**
     * Status code (500) indicating an error inside the HTTP server
     * which prevented it from fulfilling the request.
     */
    INTERNAL_SERVER_ERROR(500),

    /**
     * Status code (501) indicating the HTTP server does not support
     * the functionality needed to fulfill the request.
     */
    NOT_IMPLEMENTED(501),

    /**
     * Status code (502) indicating that the HTTP server was
     * acting as a gateway or proxy and received an invalid response
     * from the upstream server.
     */
    BAD_GATEWAY(502),

    /**
     * Status code (503) indicating that the HTTP server is
     * temporarily overloaded, and unable to handle the request.
     */
    SERVICE_UNAVAILABLE(503),

    /**
     * Status code (504) indicating that the server was
     * acting as a gateway or proxy and did not receive a timely response
     * from the upstream server.
     */
    GATEWAY_TIMEOUT(504),

    /**
     * Status code (505) indicating that the server does not support 
     * or refuses to support the HTTP protocol version that was used
     * in the request message.
     */
    HTTP_VERSION_NOT_SUPPORTED(505);

    public int getCode(){
      return _code;
    }

    Status(int code){
      _code = code;
    }

    private final int _code;
  }

  public static class Resource {

    public Resource(String name) {
      _name = name;
    }

    public String getName() {
      return _name;
    }

    /**
     * Returns the text after baseName, skipping one dot. For name "data.json" and baseName "data"
     * this gives "json"; if the name has no such suffix it returns "". baseName must not be longer
     * than the name.
     */
    public String getFormat(String baseName) {
      int pos = baseName.length();

      if ((pos < _name.length()) && (_name.charAt(pos) == '.')) {
        ++pos;
      }
      return _name.substring(pos);
    }

    private final String _name;
  }

  public static class Context<T> {
    public Context(HttpServletRequest request, HttpServletResponse response) {
      _action = Action.get(request.getMethod());
      _rawRequest = request;
      _rawResponse = response;

      // A null, empty or "/" path info gives zero segments; otherwise one leading slash is removed
      // and the rest split on "/". For "/a/b" this gives ["a", "b"].
      String pathInfo = request.getPathInfo();

      if (StringUtil.isNullOrEmpty(pathInfo) || "/".equals(pathInfo)) {
        _path = _emptyPath;
      } else {
        if (pathInfo.startsWith("/")) {
          pathInfo = pathInfo.substring(1);
        }
        _path = pathInfo.split("/");
      }
    }

    public ServletContext getServletContext(){
      return _rawRequest.getServletContext();
    }

    public boolean atEnd() {
      return peekPath() == null;
    }

    public Action getAction() {
      return _action;
    }

    public void setAction(Action action) {
      _action = action;
    }

    public T getContent() {
      return _content;
    }

    public void setContent(T content) {
      _content = content;
    }

    public InputStream getRequestInputStream() {
      try {
        return _rawRequest.getInputStream();
      } catch (IOException ex) {
        throw BasicException.raise(ex);
      }
    }

    public Reader getRequestReader() {
      try {
        return _rawRequest.getReader();
      } catch (IOException ex) {
        throw BasicException.raise(ex);
      }
    }

    /**
     * Calling peekPath first pulls the next segment into _next, so the result includes the
     * upcoming segment as well as those already consumed. For path a/b after one pop it gives
     * "/a/b/".
     */
    public String getCurrentPath() {
      peekPath();
      StringBuilder ret = new StringBuilder();
      ret.append('/');

      for (int i=0; i < _nextPathIndex; ++i) {
        ret.append(_path[i]).append('/');
      }

      return ret.toString();
    }

    public OutputFormatter getOutputFormatter() {
      return _outputFormatter;
    }

    public void setOutputFormatter(OutputFormatter formatter) {
      _outputFormatter = formatter;
    }

    public Map<String, String[]> getParametersMap() {
      return _rawRequest.getParameterMap();
    }

    public Collection<String> getParameterNames() {
      return CollectionUtil.toList(_rawRequest.getParameterNames());
    }

    public String[] getParameterValues(String name) {
      return _rawRequest.getParameterValues(name);
    }

    public String getParameterValue(String name, String defaultValue) {
      return StringUtil.defaultString(getParameterValue(name), defaultValue);
    }

    public String getParameterValue(String name) {
      String[] values = _rawRequest.getParameterValues(name);

      if (values == null || values.length == 0) {
        return null;
      }
      return values[0];
    }

    public <T> T getParameterValueAs(String name, Class<T> as) {
      String value = getParameterValue(name);
      return Converter.convert(value, as);
    }

    /**
     * The default is used both when the parameter is absent and when conversion yields null.
     */
    public <T> T getParameterValueAs(String name, Class<T> as, T defaultValue) {
      String value = getParameterValue(name);
      T ret = value == null ? null : Converter.convert(value, as);

      if (ret == null) {
        ret = defaultValue;
      }
      return ret;
    }

    public void setResponseHeader(String name, String value) {
      _rawResponse.setHeader(name, value);
    }

    @Deprecated
    public HttpServletRequest getRawRequest() {
      return _rawRequest;
    }

    @Deprecated
    public HttpServletResponse getRawResponse() {
      return _rawResponse;
    }

    public int getPathCount() {
      return _path.length;
    }

    /**
     * A peeked but not popped segment has already advanced _nextPathIndex, so it is added back
     * here.
     */
    public int getRemainingPathCount() {
      int count = _path.length - _nextPathIndex;

      if (_next != null) {
        ++count;
      }
      return count;
    }

    public Status getStatus(){
      return _status;
    }
    public void setStatus(Status st){
      _status = st;
    }

    public Resource getPathAt(int index) {
      return (index < _path.length) ? new Resource(_path[index]) : null;
    }

    public Iterator getPathIterator() {
      return new Iterator() {
        @Override
        public boolean hasNext() {
          return !atEnd();
        }

        @Override
        public Object next() {
          return popPath().getName();
        }

        @Override
        public void remove() {
          throw new UnsupportedOperationException("Not supported"); //NOI18N
        }
      };
    }

    /**
     * Peeking advances the index once and caches the segment in _next; repeated peeks return the
     * same segment until popPath clears it.
     */
    public Resource peekPath() {
      if ((_next == null) && (_nextPathIndex < _path.length)) {
        Resource res = getPathAt(_nextPathIndex++);
        _next = res;
      }
      return _next;
    }

    public Resource popPath() {
      _prev = peekPath();
      _next = null;
      return _prev;
    }

    public Resource prevPath() {
      return _prev;
    }

    public void writeResponse() throws IOException {
      // With no status set the response defaults to 200.
      Status status = ObjectUtil.notNull(_status, Status.OK);
      _rawResponse.setStatus(status.getCode());

      // A Throwable as content is rendered as an HTML error page with message and stack trace, and
      // the output formatter is bypassed.
      if (_content instanceof Throwable) {
        _rawResponse.setContentType("text/html"); //NOI18N
        PrintWriter writer = _rawResponse.getWriter();
        Throwable ex = (Throwable) _content;
          writer.append("<h1>Server Error</h1>");
          String message = ex.getMessage();
          if (message != null && message.length() > 0) {
            writer.append("<h2>Message</h2><b>").append(escapeHtml(message)).append("</b><br>");
          }
          writer.append("<h2>Callstack</h2><pre>");
          StringWriter trace = new StringWriter();
          ex.printStackTrace(new PrintWriter(trace));
          writer.append(escapeHtml(trace.toString()));
          writer.append("</pre>");
      } else {
        OutputFormatter.Wrapper wrap = _outputFormatter.wrap(_content);
        String mimetype = _outputFormatter.getMimeType();

        if (mimetype != null)
          _rawResponse.setContentType(_outputFormatter.getMimeType());

        int size = wrap.getSize();
        // A size of 0 or -1 (unknown) sets no Content-Length.
        if (size > 0) {
          _rawResponse.setContentLength(size);
        }

        if (wrap instanceof OutputFormatter.BinaryWrapper) {
          OutputFormatter.BinaryWrapper bin = (OutputFormatter.BinaryWrapper) wrap;
          bin.writeTo(_rawResponse.getOutputStream());
        } else {
          // Every wrapper that is not binary is assumed to be a PrintWrapper; any other Wrapper
          // type fails with a ClassCastException here.
          OutputFormatter.PrintWrapper print = (OutputFormatter.PrintWrapper) wrap;
          print.writeTo(_rawResponse.getWriter());
        }
      }
    }

    // Escapes text so it is shown literally inside the HTML error page.
    private static String escapeHtml(String text) {
      StringBuilder out = new StringBuilder(text.length());
      for (int i = 0; i < text.length(); ++i) {
        char c = text.charAt(i);
        switch (c) {
          case '<': out.append("&lt;"); break;
          case '>': out.append("&gt;"); break;
          case '&': out.append("&amp;"); break;
          case '"': out.append("&quot;"); break;
          case '\'': out.append("&#39;"); break;
          default: out.append(c);
        }
      }
      return out.toString();
    }

    private static final String[] _emptyPath = {};

    private final String[] _path;

    private final HttpServletRequest _rawRequest;
    private final HttpServletResponse _rawResponse;
    private Action _action;
    private OutputFormatter _outputFormatter;
    private T _content;

    private int _nextPathIndex;
    private Resource _next;
    private Resource _prev;
    private Status _status;
  }
}
