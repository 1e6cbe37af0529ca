/*
 * Answers a request by fetching the same resource through an HTTP GET with Apache HttpClient and
 * copying the status, headers and body into the servlet response. The path is the request URI with
 * "/~inspector/" removed. Paths registered with addSpecialMapping go to this server's own
 * localhost port. Other paths are appended to _server and rejected unless they still point at
 * _server's scheme, host and port. The query string and all headers except Host are forwarded.
 */
package com.sencha.util.http;

import com.sencha.exceptions.BasicException;
import com.sencha.logging.SenchaLogManager;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicHeader;
import org.slf4j.Logger;

public class ProxyResponder implements Responder {

    private static final Logger _logger;

    public ProxyResponder(String server) {
        _server = server;
    }
    
           
    @Override
    public void attach(Responder parent, String name) {
        _name = name;
        _parent = parent;
    }

    @Override
    public void dispatch(Context context) {
    	// A new client is created for each dispatch, and try-with-resources closes it once the
    	// body has been copied or an exception is thrown.
    	try (CloseableHttpClient httpclient = HttpClients.createDefault()) {
            context.setOutputFormatter(new TextOutputFormatter());
            HttpServletRequest request = context.getRawRequest();
            HttpServletResponse response = context.getRawResponse();



            // replace removes every occurrence, so "/~inspector/app/x.js" becomes "app/x.js".
            // Because _server is joined by plain concatenation, it needs its own trailing slash.
            String uri = request.getRequestURI().replace("/~inspector/", "");
            
            String requestUrl;
            if(specialMappings.containsKey(uri)){
              _logger.debug(uri + " is a special mapping to : " + specialMappings.get(uri));
              // Special mappings are resolved against this server itself (its scheme and local
              // port on localhost), not against _server or the host the client named.
              requestUrl = request.getScheme() + "://localhost:" + request.getLocalPort() + "/" + specialMappings.get(uri);
            }else{
              requestUrl = _server + uri;
              if (!isSameServer(URI.create(_server), URI.create(requestUrl))) {
                throw new IllegalArgumentException("Request path does not resolve to the proxied server: " + uri);
              }
            }
            if (request.getQueryString() != null) {
              requestUrl += "?" + request.getQueryString();
            }
            HttpGet getRequest = new HttpGet(requestUrl);

            Enumeration<String> headerNames = request.getHeaderNames();
            while (headerNames.hasMoreElements()) {
                String headerName = headerNames.nextElement();
                // Host is skipped so the outgoing request carries the host HttpClient derives from
                // requestUrl, not the one the client sent to this server.
                if (!headerName.equalsIgnoreCase("host")) {
                    getRequest.addHeader(new BasicHeader(headerName, request.getHeader(headerName)));
                }
            }
            _logger.debug("Executing request " + getRequest.getRequestLine());
            HttpResponse getResponse = httpclient.execute(getRequest);

            //populate response status and headers
            response.setStatus(getResponse.getStatusLine().getStatusCode());
            Header[] headerArrayResponse = getResponse.getAllHeaders();
            for (Header header : headerArrayResponse) {
                response.setHeader(header.getName(), header.getValue());
            }
            // Sent now, so the 200 the context writes after dispatch cannot replace this status.
            response.flushBuffer();

            // A 304 or 204 answer has no body to copy.
            if (getResponse.getEntity() == null) {
                return;
            }

            //Get input stream for response
            InputStream inputStreamProxyResponse = getResponse.getEntity().getContent();
            // The body is copied one byte per read() call through this buffer until read returns
            // -1.
            BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStreamProxyResponse);

            //Get output stream
            OutputStream outputStreamClientResponse = response.getOutputStream();
            
            //Start writing to client response while reading from proxy response
            int intNextByte;
            while ((intNextByte = bufferedInputStream.read()) != -1) {
                outputStreamClientResponse.write(intNextByte);
            }
        } catch (Exception ex) {
            // Both the IllegalArgumentException above and any I/O failure are rethrown through
            // BasicException.raise.
            throw BasicException.raise(ex);
        }
    }

    /**
     * Keys must equal the stripped path exactly, for example "a.js" rather than
     * "/~inspector/a.js". Adding the same path again replaces the earlier target.
     */
    public void addSpecialMapping(String path, String serverPath) {
      specialMappings.put(path, serverPath);
    }

    /**
     * Ports are compared as URI.getPort values, so an omitted port (-1) does not match an explicit
     * one, even the scheme's default.
     */
    private static boolean isSameServer(URI base, URI target) {
      return base.getScheme() != null && base.getScheme().equalsIgnoreCase(target.getScheme())
          && base.getHost() != null && base.getHost().equalsIgnoreCase(target.getHost())
          && base.getPort() == target.getPort();
    }

    @Override
    public String getName() {
        return _name;
    }

    @Override
    public Responder getParent() {
        return _parent;
    }
    private String _name = ""; //NOI18N
    private Responder _parent;
    private String _server;
    /**
     * Filled by addSpecialMapping and read on every dispatch.
     */
    private Map<String,String> specialMappings = new HashMap<>();

    static {
        _logger = SenchaLogManager.getLogger();
    }
}
