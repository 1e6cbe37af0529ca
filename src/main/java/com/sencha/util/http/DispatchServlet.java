/*
 * Servlet entry point: each request is wrapped in a Responder.Context and handed to the root
 * responder set by setRootResponder. Exceptions are logged, and if no status was set yet the
 * response becomes a 500 carrying the exception. The response is written in the finally block
 * whenever the context was built.
 */
package com.sencha.util.http;

import com.sencha.exceptions.BasicException;
import com.sencha.exceptions.ExInterrupted;
import com.sencha.logging.SenchaLogManager;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;

public class DispatchServlet extends HttpServlet
{
    public void setRootResponder(Responder root)
    {
        _root = root;
    }

    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        _logger.debug("Dispatching {} {}", request.getMethod(), request.getPathInfo());

        Responder.Context context = null;

        try {
            context = new Responder.Context<>(request, response);
            _root.dispatch(context);
        }
        catch (Exception ex) {

            // An interrupt on the shutdown URI returns quietly without logging; the finally block
            // still writes the response.
            if (ex instanceof ExInterrupted
            && "/shutdown".equals(request.getRequestURI()))
            {
                return;
            }

            // Only the message is logged unless debug or trace is on, which adds the full
            // stringified exception.
            String text = (!_logger.isDebugEnabled() && !_logger.isTraceEnabled())
                         ? ex.getMessage()
                         : BasicException.stringify(ex);

            if (!(ex instanceof InterruptedException)
             && !(ex instanceof ExInterrupted))
                _logger.error("Dispatch exception {}", text);

            // A status set earlier, such as the 400 from failed argument binding, is kept along
            // with its content.
            if (context != null
             && context.getStatus() == null)
            {
                context.setStatus(Responder.Status.INTERNAL_SERVER_ERROR);
                context.setContent(ex);
            }
        }

        finally {
            // context is null only when its constructor threw, in which case nothing is written.
            if (context != null)
                context.writeResponse();
        }
    }

    private static final Logger _logger = SenchaLogManager.getLogger();

    private Responder _root;
}
