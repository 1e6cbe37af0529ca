package com.sencha.util.http;

import java.util.regex.Pattern;

import org.eclipse.jetty.server.NCSARequestLog;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;

/**
 * The web server's request log, in NCSA form: to a file when one is named, else to stderr. A
 * white list (a regular expression) limits it to the request paths that match.
 */
public class RequestLogger extends NCSARequestLog
{
    public RequestLogger()
    {
        super();
    }

    public RequestLogger(String file)
    {
        super(file);
    }

    public void setWhiteList(String regex)
    {
        _whiteList = Pattern.compile(regex);
    }

    @Override
    public void log(Request request, Response response)
    {
        // find() lets the pattern match any part of the request URI, which excludes the query
        // string. With no white list set, every request is logged.
        if (_whiteList != null && !_whiteList.matcher(request.getRequestURI()).find())
        {
            return;
        }
        super.log(request, response);
    }

    private Pattern _whiteList;
}
