/*
 * Runs a command by reflection on its single public method named execute. dispatch first lets
 * configure consume configuration and leading options. It then asks a MethodInvoker, cached per
 * class and built with the Planner below, to prepare the call from the remaining tokens of the
 * current command. validate checks required properties before the call, and the prepared arguments
 * are destroyed afterwards whatever happens. The Planner ties execute parameters annotated with
 * @Configures to a command property: the property supplies a value, and a value coming from
 * elsewhere is written back into it.
 */
package com.sencha.cli;

import com.sencha.cli.annotations.Configures;
import com.sencha.command.environment.IncompatibleException;
import com.sencha.exceptions.BasicException;
import com.sencha.exceptions.ExArg;
import com.sencha.exceptions.ExDenied;
import com.sencha.exceptions.ExNotFound;
import com.sencha.exceptions.ExState;
import com.sencha.logging.LogUtil;
import com.sencha.logging.SenchaConsoleHandler;
import com.sencha.logging.SenchaLogManager;
import com.sencha.util.MethodInvoker;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.slf4j.Logger;

public abstract class Command extends AbstractCommand {
//<editor-fold defaultstate="collapsed" desc="Public Methods">
    @Override public void dispatch(final Arguments arguments) {
        configure(arguments);
        var execute = getExecuteInvoker();
        var args = execute.createArguments(this,arguments.iterator());
        try {
            validate();
            args.invoke();
        } catch(IllegalAccessException ex) {
            throw new ExDenied(ex).raise();
        } catch(IllegalArgumentException ex) {
            throw new ExArg(ex).raise();
        } catch(InvocationTargetException ex) {
            try {
                if( // if the console handler is not in use
                    !SenchaConsoleHandler.class.getCanonicalName().equals(SenchaLogManager.HandlerClass.getCanonicalName())
                ) {
                    LogUtil.error(_logger,"InvocationTargetException",ex);
                } // if
                var inner = ex.getCause();
                if( // if this is a case of incompatibility
                    (inner != null) && (inner instanceof IncompatibleException)
                ) {
                    // An IncompatibleException cause is thrown as that type rather than through
                    // BasicException.raise; the surrounding catch of Exception still applies to
                    // whatever is thrown here.
                    throw (IncompatibleException)inner;
                } // if
                throw BasicException.raise(inner);
            } catch(Exception e) {
                throw BasicException.raise(e);
            } // try
        } finally {
            // The prepared arguments are destroyed on success and on every failure path.
            args.destroy();
        } // try
    } // dispatch()

    /**
     * Builds the invoker once per class name under the map's monitor, so finding execute and
     * planning its parameters happen only on the first dispatch of each class.
     */
    public MethodInvoker<Object,Command> getExecuteInvoker() {
        var cls = getClass();
        var key = cls.getName();
        synchronized(_executors) {
            var execute = _executors.get(key);
            if(execute == null) {
                var method = findMethod(cls,"execute");
                execute = new MethodInvoker<>(method,new Planner(cls));
                _executors.put(key,execute);
            } // if
            return execute;
        } // synchronized
    } // getExecuteInvoker()

    /**
     * Considers public methods, inherited ones included, by name alone. Two or more methods named
     * execute, overloads included, raise ExState, and none raises ExNotFound.
     */
    private static Method findMethod(final Class cls,final String methodName) {
        var methods = cls.getMethods();
        Method match = null;
        for(Method method : methods) {
            if(methodName.equals(method.getName())) {
                if(match != null) {
                    throw new ExState("{0} has multiple execute methods",cls.getName());
                } // if
                match = method;
            } // if
        } // foreach
        if(match == null) {
            throw new ExNotFound("{0} has no execute method",cls.getName());
        } // if
        return match;
    } // findMethod()
//</editor-fold>

//<editor-fold defaultstate="collapsed" desc="Inner Types">
//<editor-fold defaultstate="collapsed" desc="Planner Type">
    private static class Planner extends MethodInvoker.PositionalPlanner {
    //<editor-fold defaultstate="collapsed" desc="Public Methods">
        public Planner(Class cls) {
            // _cls is used only in error messages.
            _cls = cls;
            _properties = getProperties(cls);

        } // <init>()

        @Override public void plan(final MethodInvoker.Plan plan) {
            super.plan(plan);
            var configures = plan.getMeta(Configures.class);
            if(configures != null) {
                var configName = configures.value();
                var prop = _properties.getProperty(configName);
                if(prop != null) {
                    var provider = add(prop,plan);
                    add(prop,provider,plan);
                } else {
                    var method = plan.getMethod();
                    throw new ExState(
                        "{0}.{1} - @Configures({2}) is invalid",
                        method.getDeclaringClass().getName(),
                        method.getName(),
                        configName
                    ).raise();
                } // if else
            } // if is configurable
        } // plan()
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Private Methods">
        private MethodInvoker.Provider add(final Property prop,final MethodInvoker.Plan plan) {
            // The provider reads through the getter, so @Configures on a write-only property is
            // rejected while planning rather than failing at call time.
            if(prop.getter == null) {
                throw new ExState(
                    "{0}.execute - using @Configures({1}) but property has no getter!",
                    _cls.getName(),
                    prop.getName()
                ).raise();
            } // if
            var provider = new MethodInvoker.Provider<Command,Object>() {
                // Always available; the value is the property's current value at call time, read
                // through Property.get.
                @Override public boolean canGet(final Object context,final Command instance,final Iterator args) {
                    return true;
                } // canGet()

                @Override public Object get(
                    final MethodInvoker.Cleanup cleanup,
                    final Object context,
                    final Command instance,
                    final Iterator args
                ) {
                    return prop.get(instance);
                } // get()

                @Override public int priority() { return -100; }
            }; // anon Provider
            plan.add(provider);
            return provider;
        } // add()

        private void add(
            final Property prop,
            final MethodInvoker.Provider provider,
            final MethodInvoker.Plan plan
        ) {
            plan.add(new MethodInvoker.Hook<Command>() {
                @Override public Object hook(
                    final MethodInvoker.Cleanup cleanup,
                    final MethodInvoker.Provider src,
                    final Command instance,
                    final Object value
                ) {
                    // Values supplied by the property's own provider, or that are defaults, are
                    // not written back. A value from any other provider is stored with
                    // Property.set, which also marks the property as set for isSet. The value
                    // passes through unchanged either way.
                    if( // if not from the property provider and not a default value
                        (src != provider) &&
                        !(src instanceof MethodInvoker.Defaulted)
                    ) {
                        prop.set(instance,value);
                    } // if
                    return value;
                } // hook()
            }); // plan.add
        } // add()
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Private Variables">
        private final Class _cls;
        /**
         * The class's shared property table from AbstractCommand's cache.
         */
        private final Properties _properties;
    //</editor-fold>
    } // class Planner
//</editor-fold>//</editor-fold>

//<editor-fold defaultstate="collapsed" desc="Private Variables">
    private static final Logger _logger = SenchaLogManager.getLogger();
    /**
     * Execute invokers keyed by class name, guarded by synchronizing on the map.
     */
    private static final Map<String,MethodInvoker<Object,Command>> _executors = new HashMap<>();
//</editor-fold>
}
