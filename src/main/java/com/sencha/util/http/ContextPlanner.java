/*
 * Plans how reflective responder methods get their arguments, extending positional planning. A
 * Responder.Context parameter receives the current context. A @Body parameter receives the request
 * body as an InputStream, a Reader, a String, or an object decoded from JSON into the parameter
 * type. Every other parameter is left to the positional planner. BasicResponder's child and
 * handler invokers share the single Instance.
 */
package com.sencha.util.http;

import com.sencha.exceptions.ExState;
import com.sencha.logging.SenchaLogManager;
import com.sencha.util.Destroyable;
import com.sencha.util.JsonUtil;
import com.sencha.util.MethodInvoker;
import com.sencha.util.StreamUtil;
import com.sencha.util.http.annotations.Body;

import java.io.InputStream;
import java.io.Reader;
import java.lang.reflect.Method;
import java.util.Iterator;

import org.slf4j.Logger;

public class ContextPlanner extends MethodInvoker.PositionalPlanner
{
    /**
     * Shared instance; the private constructor prevents any others.
     */
    public static final ContextPlanner Instance = new ContextPlanner();

    //
    //--------------------------------------------------------------------------------
    // Over-ridden methods
    //--------------------------------------------------------------------------------
    //

    @Override
    public void plan(MethodInvoker.Plan plan)
    {
        Method method = plan.getMethod();
        Class type = plan.getType();

        // Exact type equality: a parameter declared as a supertype such as Object goes to
        // positional planning.
        if (type.equals(Responder.Context.class))
        {
            plan.add(new MethodInvoker.Provider<Responder,Responder.Context>() {

                @Override
                public boolean canGet(Responder.Context context, Responder instance, Iterator args)
                {
                    // Always applies, whatever path arguments remain.
                    return true;
                }

                @Override
                public Object get(MethodInvoker.Cleanup cleanup, Responder.Context context, Responder instance, Iterator args)
                {
                    return context;
                }

                @Override
                public int priority()
                {
                    return 100;
                }
            });
        }

        else {
            Body body = plan.getMeta(Body.class);
            if (body == null)
                super.plan(plan);

            else {
                // If the method's verb maps to a registered action whose flow has no request body,
                // planning fails; when Action.get gives null the check is skipped.
                var action = Responder.Action.get(BasicResponder.getAction(method));
                if (action != null && !action.getFlow().hasRequestBody())
                    throw new ExState("Handler {0}.{1} uses @Body for invalid action", method.getDeclaringClass().getName(), method.getName());

                if (type.equals(InputStream.class))
                {
                    plan.add(new BodyProvider() {

                        public Object get(MethodInvoker.Cleanup cleanup, Responder.Context context, Responder instance, Iterator args)
                        {
                            var stream = context.getRequestInputStream();

                            // The stream is closed by cleanup after the call, so the handler need
                            // not close it.
                            cleanup.after(new Destroyable() {

                                public void destroy()
                                {
                                    StreamUtil.close(stream);
                                }
                            });

                            return stream;
                        }
                    });
                }

                else if (type.equals(Reader.class))
                {
                    plan.add(new BodyProvider() {

                        public Object get(MethodInvoker.Cleanup cleanup, Responder.Context context, Responder instance, Iterator args)
                        {
                            var reader = context.getRequestReader();

                            // The reader, like the stream above, is closed after the handler
                            // returns.
                            cleanup.after(new Destroyable() {

                                public void destroy()
                                {
                                    StreamUtil.close(reader);
                                }
                            });

                            return reader;
                        }
                    });
                }

                else if (type.equals(String.class))
                    plan.add(new BodyTextProvider());

                else
                {
                    plan.add(new BodyTextProvider() {

                        @Override
                        public Object get(MethodInvoker.Cleanup cleanup, Responder.Context context, Responder instance, Iterator args)
                        {
                            var str = (String) super.get(cleanup, context, instance, args);
                            // Any other type is decoded from the body text as JSON, for example a
                            // @Body Map parameter receives the parsed object.
                            return JsonUtil.fromJson(str, type);
                        }
                    });
                }
            }
        }
    }

    //
    //--------------------------------------------------------------------------------
    // Inner classes
    //--------------------------------------------------------------------------------
    //

    private static abstract class BodyProvider implements MethodInvoker.Provider<Responder,Responder.Context>
    {
        @Override
        public boolean canGet(Responder.Context context, Responder instance, Iterator args)
        {
            // Body providers always apply; the @Body check above is done while planning.
            return true;
        }

        @Override
        public int priority()
        {
            return 100;
        }
    }

    private static class BodyTextProvider extends BodyProvider
    {
        @Override
        public Object get(MethodInvoker.Cleanup cleanup, Responder.Context context, Responder instance, Iterator args)
        {
            // The body is read fully and the stream closed at once, so no cleanup step is
            // registered.
            var stream = context.getRequestInputStream();

            try {
                return StreamUtil.readAll(stream);
            }

            finally {
                StreamUtil.close(stream);
            }
        }
    }

    //
    //--------------------------------------------------------------------------------
    // Private methods
    //--------------------------------------------------------------------------------
    //

    private ContextPlanner()
    {
    }

    //
    //--------------------------------------------------------------------------------
    // Private data
    //--------------------------------------------------------------------------------
    //

    private static final Logger _logger = SenchaLogManager.getLogger();
}
