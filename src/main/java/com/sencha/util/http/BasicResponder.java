/*
 * Routes a request down a tree of responders using reflection over each concrete subclass. A Meta,
 * built once per class and cached, maps child names to creator methods (createXxx, or any
 * Responder-returning method with @Alias) and maps verbs to handleXxx methods. dispatch peeks at
 * the next path segment: unless the verb's handler is positional, the segment must name a child,
 * which is created, attached and dispatched to recursively. Otherwise this responder is the
 * target: configure picks an output formatter and writes request parameters into bean properties,
 * then the handler runs, or the child names are listed.
 */
package com.sencha.util.http;

import com.sencha.exceptions.BasicException;
import com.sencha.exceptions.ExNotFound;
import com.sencha.exceptions.ExState;
import com.sencha.logging.SenchaLogManager;
import com.sencha.util.BeanInfoCache;
import com.sencha.util.MethodInvoker;
import com.sencha.util.StringUtil;
import com.sencha.util.annotations.Alias;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;

public class BasicResponder implements Responder
{
    /**
     * Called by descend right after a child is created, so the name is the matched child name,
     * possibly with format suffixes stripped.
     */
    public void attach(Responder parent, String name)
    {
        _name = name;
        _parent = parent;
    }

    public void dispatch(Responder.Context context)
    {
        Meta meta = getMeta();
        // Meta.getHandler uppercases the name, so a handleGet method matches an action named get
        // or GET.
        Handler handler = meta.getHandler(context.getAction().getName());
        Resource res = context.peekPath();

        // A positional handler takes the remaining segments as its arguments, so the path is not
        // walked further; with any other handler, or none, a leftover segment must name a child.
        if (res != null && (handler == null || !handler.isPositional()))
        {
            Responder child = descend(res);

            if (child != null)
            {
                // The segment is consumed before the child runs, so the child peeks at the
                // following one.
                context.popPath();
                child.dispatch(context);
            }

            else
                throw new ExNotFound("No such resource: {0}", context.getCurrentPath());
        }

        else
        {
            // Runs only on the responder that ends the walk, so parameters and the formatter apply
            // to the final target.
            configure(context);

            if (handler == null)
                handleRequest(context);
            else
            {
                // The handler's arguments are bound from the context, this responder and the
                // remaining path; a null return keeps whatever content the handler set itself.
                Object ret = handler.dispatch(context, this);

                if (ret != null)
                    context.setContent(ret);
            }
        }
    }

    public String getName()
    {
        return _name;
    }

    public Responder getParent()
    {
        return _parent;
    }

    /**
     * Turns a method name such as handleGet into GET; names without a capital letter right after
     * handle, such as handleget or bare handle, give null.
     */
    public static String getAction(Method method)
    {
        Matcher m = _handlerRe.matcher(method.getName());
        if (!m.matches())
            return null;

        return m.group(1).toUpperCase();
    }

    protected void configure(Context context)
    {
        Meta meta = getMeta();
        // The format is looked up on this resource using this responder's name.
        Resource res = context.prevPath();
        OutputFormatter formatter = context.getOutputFormatter();
        Collection<String> names = context.getParameterNames();

        // Only create a formatter if the context doesn't already have one

        if (formatter == null)
        {
            if (res != null)
            {
                String format = res.getFormat(getName());

                if (!StringUtil.isNullOrEmpty(format))
                {
                    // Formats are applied left to right, each seeing the previous result: for
                    // json.txt, json makes a JsonOutputFormatter and txt wraps it in a
                    // TextOutputFormatter.
                    var formats = format.split("\\.");
                    for (var fmt : formats)
                        formatter = createFormatter(formatter, fmt);
                }
            }

            // Reached when there is no resource, no format, or only unrecognised types.
            if (formatter == null)
                formatter = createDefaultFormatter();

            context.setOutputFormatter(formatter);
        }

        // formatter is non-null here, either supplied by the context or created above.
        BeanInfoCache.Entry formatterMeta = BeanInfoCache.getInstance().getEntry(formatter);
        BeanInfoCache.Property prop;

        for (String name : names)
        {
            Object target;

            // A parameter goes to a property of this responder first, then of the formatter; names
            // matching neither are ignored.
            if ((prop = meta.getProperty(name)) != null)
                target = this;

            else if ((prop = formatterMeta.getProperty(name)) != null)
                target = formatter;

            else
                target = null;

            if (target != null)
            {
                var values = context.getParameterValues(name);

                // Every value of a repeated parameter is written in turn through writeValue.
                for (String value : values)
                    prop.writeValue(target, value);
            }
        }
    }

    /**
     * Override point for the fallback formatter; BasicTextResponder returns a text formatter.
     */
    protected OutputFormatter createDefaultFormatter()
    {
        return new JsonOutputFormatter();
    }

    /**
     * json replaces whatever came before, txt or text wraps the previous formatter (which may be
     * null), and any other type returns the input unchanged.
     */
    protected OutputFormatter createFormatter(OutputFormatter formatter, String type)
    {
        if ("json".equalsIgnoreCase(type))
            formatter = new JsonOutputFormatter();

        else if ("txt".equalsIgnoreCase(type)
         || "text".equalsIgnoreCase(type))
        {
            formatter = new TextOutputFormatter(formatter);
        }

        return formatter;
    }

    /**
     * Tries the full segment name, then strips trailing dot suffixes one at a time:
     * report.json.txt tries report.json.txt, then report.json, then report. A dot at index 0 stops
     * the loop, so .x is never cut down to an empty name. Returns null when nothing matches or the
     * creator returns null, which dispatch reports as not found.
     */
    protected Responder descend(Resource res)
    {
        Meta meta = getMeta();
        String name = res.getName();
        Responder sub = null;
        Child child = null;

        while (child == null)
        {
            child = meta.getChild(name);

            if (child != null)
            {
                // The child is attached under the matched, possibly shortened, name rather than
                // the raw segment.
                if ((sub = child.create(this)) != null)
                    sub.attach(this, name);

                break;
            }

            int dot = name.lastIndexOf('.');

            if (dot < 1)
                break;

            name = name.substring(0, dot);
        }

        return sub;
    }

    /**
     * Fallback when no handler exists for the verb; names a factory could create are not in the
     * map and so are never listed.
     */
    protected void handleRequest(Responder.Context context)
    {
        Meta meta = getMeta();
        List<String> children = new ArrayList<String>();

        for (Child ch : meta.getChildren())
            children.add(ch.getName());

        Collections.sort(children);

        context.setContent(children);
    }

    //
    //--------------------------------------------------------------------------------
    // Inner classes
    //--------------------------------------------------------------------------------
    //

    private static class Child
    {
        //----------------------------------------------------------------------------
        // Public methods
        //----------------------------------------------------------------------------

        Child(String name, Method method)
        {
            _name = name;
            // The creator is invoked with only the owner supplied to argument binding.
            _method = new MethodInvoker<Responder,Object>(method, ContextPlanner.Instance);
        }

        Child(String name)
        {
            _name = name;
            // A null method marks a child that a ResponderFactory owner builds by name.
            _method = null;
        }

        Responder create(Object owner)
        {
            // Only reached when the owner's Meta saw ResponderFactory, so the cast holds for the
            // classes scanned.
            if (_method == null)
                return ((ResponderFactory) owner).getResponder(_name);

            var args = _method.createArguments(owner);
            return _method.apply(args);
        }

        String getName()
        {
            return _name;
        }

        //----------------------------------------------------------------------------
        // Private data
        //----------------------------------------------------------------------------

        private final String _name;
        private final MethodInvoker<Responder,Object> _method;
    }

    private static class Handler
    {
        //----------------------------------------------------------------------------
        // Public methods
        //----------------------------------------------------------------------------

        Handler(String name, Method method)
        {
            var argTypes = method.getParameterTypes();

            _name = name;
            _method = new MethodInvoker<Responder,Object>(method, ContextPlanner.Instance);
            _paramCount = argTypes.length;
        }

        Object dispatch(Context context, Object owner)
        {
            MethodInvoker.Arguments args;

            try {
                // If binding fails, for example because a path value does not convert, the status
                // is set to 400 with the exception as content before rethrowing; DispatchServlet
                // keeps a status that is already set.
                args = _method.createArguments(context, owner, context.getPathIterator());
            }
            catch (Exception ex) {
                context.setStatus(Status.BAD_REQUEST);
                context.setContent(ex);
                throw BasicException.raise(ex);
            }

            return _method.apply(args);
        }

        String getName()
        {
            return _name;
        }

        int getParameterCount()
        {
            return _paramCount;
        }

        boolean hasParameters()
        {
            return _paramCount > 0;
        }

        boolean isPositional()
        {
            return _method.isPositional();
        }

        //----------------------------------------------------------------------------
        // Private data
        //----------------------------------------------------------------------------

        private final String _name;
        private final MethodInvoker _method;
        private final int _paramCount;
    }

    private static class Meta
    {
        //----------------------------------------------------------------------------
        // Public methods
        //----------------------------------------------------------------------------

        Meta(Class cls)
        {
            // Scans from the concrete class up to but excluding BasicResponder, subclass first, so
            // a subclass method takes a name before its superclass and the superclass method with
            // that name is skipped. For BasicResponder itself nothing is scanned.
            _props = BeanInfoCache.getInstance().getEntry(cls);

            for (Class c = cls ; !c.equals(BasicResponder.class) ; c = c.getSuperclass())
                scan(c);
        }

        Child getChild(String name)
        {
            // With a factory, each lookup of an unregistered name returns a new Child.
            if (!_children.containsKey(name) && _canFactory)
                return new Child(name);

            return _children.get(name);
        }

        Collection<Child> getChildren()
        {
            return _children.values();
        }

        Handler getHandler(String verb)
        {
            // Keys are stored uppercased by getAction, so the verb is uppercased to match.
            return _handlers.get(verb.toUpperCase());
        }

        BeanInfoCache.Property getProperty(String name)
        {
            return _props.getProperty(name);
        }

        private void scan(Class cls)
        {
            Method[] methods = cls.getDeclaredMethods();

            for (Method method : methods)
            {
                String methodName = method.getName();
                String name;

                if ((name = getAction(method)) != null)
                {
                    Handler handler = _handlers.get(name);

                    if (handler != null)
                    {
                        // Only two matching methods in the same class fail, for example overloads
                        // handleGet() and handleGet(String); a superclass method under the same
                        // name is skipped.
                        if (cls.equals(handler._method.getMethod().getDeclaringClass()))
                            throw new ExState("Class {0} has multiple {1} methods", cls.getName(), methodName);
                    }

                    else {
                        // An unregistered verb is still stored as a handler, after a warning.
                        if (Action.get(name) == null)
                        {
                            _logger.warn("Handler {}.{} applies to unregistered action",
                                          method.getDeclaringClass().getName(),
                                          methodName);
                        }

                        _handlers.put(name, new Handler(name, method));
                    }
                }

                else if (Responder.class.isAssignableFrom(method.getReturnType()))
                {
                    // @Alias sets the child name directly; otherwise only createXxx names qualify
                    // and Xxx is dashified, and any other Responder-returning method is skipped.
                    Alias nameAnnotation = method.getAnnotation(Alias.class);

                    if (nameAnnotation != null)
                        name = nameAnnotation.value();

                    else {
                        Matcher m = _creatorRe.matcher(methodName);
                        if (!m.matches())
                            continue;

                        name = m.group(1);
                        name = StringUtil.dashify(name);
                    }

                    Child child = _children.get(name);

                    if (child != null)
                    {
                        if (cls.equals(child._method.getMethod().getDeclaringClass()))
                            throw new ExState("Class {0} has multiple {1} methods", cls.getName(), methodName);
                    }

                    else
                        _children.put(name, new Child(name, method));
                }
            }

            //
            // If this class implements ResponderFactory, it recognizes all possible sub-
            // Responders, even if they are not explicitly registered. A new Child object is
            // returned for each lookup of a name that is not in the map.

            if (ResponderFactory.class.isAssignableFrom(cls))
                _canFactory = true;
        }

        private final Map<String,Child> _children = new HashMap<String,Child>();
        private final Map<String,Handler> _handlers = new HashMap<String,Handler>();
        private final BeanInfoCache.Entry _props;
        /**
         * Set once any scanned class implements ResponderFactory, and never cleared.
         */
        private boolean _canFactory;
    }

    /**
     * Meta is built at most once per class name; creation happens inside the lock, so concurrent
     * first requests wait rather than build twice.
     */
    private Meta getMeta()
    {
        Class cls = getClass();
        String key = cls.getName();
        Meta meta;

        synchronized (_metaCache)
        {
            meta = _metaCache.get(key);

            if (meta == null)
                _metaCache.put(key, meta = new Meta(cls));
        }

        return meta;
    }

    private static final Logger _logger = SenchaLogManager.getLogger();
    private static final Pattern _creatorRe = Pattern.compile("^create([A-Z][a-zA-Z0-9]*)$");
    /**
     * Both patterns need a capital letter right after the prefix, and the captured part excludes
     * the prefix.
     */
    private static final Pattern _handlerRe = Pattern.compile("^handle([A-Z][a-zA-Z0-9]*)$");
    private static final Map<String,Meta> _metaCache = new HashMap<String,Meta>();

    /**
     * Stays empty for a responder that descend never attached, such as the root.
     */
    private String _name = "";
    private Responder _parent;
}
