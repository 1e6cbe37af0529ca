/*
 * Binds arguments to a reflected method's parameters and calls it. The constructor runs every
 * Planner on one shared Plan, once per parameter, and then a built-in planner for @Default; this
 * leaves an ordered Provider list and a Hook list for each parameter. createArguments walks the
 * parameters in order and takes each value from the first provider that accepts it, then converts
 * it to the parameter type and passes it through the hooks. The resulting Arguments can go to
 * apply, which calls the method and then destroys it, or it can be invoked directly.
 */
package com.sencha.util;

import com.sencha.cli.annotations.Default;
import com.sencha.exceptions.BasicException;
import com.sencha.exceptions.ExArg;
import com.sencha.exceptions.ExDenied;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class MethodInvoker<R, T> {

  public interface Cleanup {
    void after(Destroyable dest);
  }

  public interface Positional {}
  public interface Defaulted {}

  /**
   * Supplies one parameter value. The providers for a parameter are tried in descending priority,
   * so positional sources (0) are asked before defaults (-1000).
   */
  public interface Provider<T, C> {
    int PRIORITY_POSITIONAL = 0;
    int PRIORITY_DEFAULTED = -1000;

    boolean canGet(C context, T instance, Iterator args);
    Object get(Cleanup cleanup, C context, T instance, Iterator args);

    int priority();
  }

  /**
   * Post-processes a converted value. The hooks for a parameter run in the order they were added,
   * and each receives the previous hook's result.
   */
  public interface Hook<T> {
    Object hook(Cleanup cleanup, Provider provider, T instance, Object value);
  }

  public interface EachParameter {
    void onParameter(int index, Class type, Annotation[] meta, boolean isLast);
  }

  /**
   * Holds one set of resolved parameter values and the cleanups registered while resolving them.
   * Once destroyed, its parameter slots are null.
   */
  @SuppressWarnings("UnusedDeclaration")
  public final class Arguments implements Cleanup {

    /**
     * Providers and hooks receive this object as their Cleanup, so anything they register here is
     * destroyed along with the arguments.
     */
    public void after(Destroyable dest) {

      if( _destroyables == null ) {
        _destroyables = new ArrayList<>();
      }
      _destroyables.add(dest);
    }

    public void destroy() {

      // Destroyables are destroyed in reverse order of registration, and each slot is nulled
      // before its destroy is called.
      for( int i = _parameters.length; i-- > 0; ) {
        _parameters[i] = null;
      }
      if( _destroyables != null ) {
        for( int i = _destroyables.size(); i-- > 0; ) {
          Destroyable dest = _destroyables.set(i, null);
          dest.destroy();
        }
        _destroyables.clear();
      }
      _instance = null;
    }

    /**
     * Unlike apply, this leaves the arguments intact and lets reflective exceptions through
     * unwrapped.
     */
    public R invoke() throws IllegalAccessException, IllegalArgumentException, InvocationTargetException {
      return (R) getMethod().invoke(_instance, _parameters);
    }

    private void init(Object context, T instance, Iterator it) {

      _instance = instance;

      for( int i = 0, num = _parameters.length; i < num; i++ ) {
        boolean missing = true;

        // Providers are already sorted, so when a parameter has both a positional provider and a
        // @Default value, the default is used only once the iterator is exhausted. For foo(String
        // a, @Default("x") String b) with args ["1"], a gets "1"; b's positional provider then
        // refuses, so b gets the converted "x".
        for( Provider provider : _providers[i] ) {

          if( provider.canGet(context, instance, it) ) {

            // get may consume from the shared iterator, so parameter order decides which argument
            // each positional parameter receives.
            Object value = provider.get(this, context, instance, it);
            value = Converter.convert(value, _paramTypes[i]);
            missing = false;

            for( Hook hook : _hooks[i] ) {
              value = hook.hook(this, provider, instance, value);
            }
            _parameters[i] = value;
            break;
          }
        }

        // A parameter with no accepting provider fails the whole resolution, and this includes a
        // parameter with no providers at all.
        if( missing ) {
          throw new ExArg("Missing one or more parameters").raise();
        }
      }
    }

    private final Object[] _parameters = new Object[_paramTypes.length];
    private List<Destroyable> _destroyables;
    private T _instance;
  }

  /**
   * A mutable scratch object, reused for every parameter of one method while the constructor plans
   * it. Planners read the current index, type and annotations from it and add providers and hooks
   * to it.
   */
  public static final class Plan {

    private Plan(Method method) {
      _method = method;
    }

    /**
     * Does not reset the positional flag, so the flag stays set once any parameter has received a
     * Positional provider.
     */
    private void init(int index, Class type, Annotation[] meta) {
      _index = index;
      _type = type;
      _meta = meta;
    }

    private boolean isPositional() {
      return _positional;
    }

    /**
     * Drains the collected hooks so the next parameter starts with none, and returns the shared
     * empty array when none were added.
     */
    private Hook[] getHooks() {
      if( _hooks == null || _hooks.isEmpty() ) {
        return _noHooks;
      }
      Hook[] hooks = new Hook[_hooks.size()];
      _hooks.toArray(hooks);
      _hooks.clear();
      return hooks;
    }

    /**
     * Sorts by descending priority, copies the result and clears the list, so each parameter's
     * array holds only its own providers.
     */
    private Provider[] getProviders() {

      Provider[] providers = new Provider[_providers.size()];
      Collections.sort(_providers, _providerComparator);
      _providers.toArray(providers);
      _providers.clear();

      return providers;
    }

    public void add(Hook hook) {
      if( _hooks == null ) {
        _hooks = new ArrayList<>();
      }
      _hooks.add(hook);
    }

    public void add(Provider provider) {
      _providers.add(provider);

      if( provider instanceof Positional ) {
        _positional = true;
      }
    }

    public int getIndex() {
      return _index;
    }

    public <T extends Annotation> T getMeta(Class<T> cls) {
      return ReflectionUtil.getAnnotation(_meta, cls);
    }

    public Method getMethod() {
      return _method;
    }

    public Class getType() {
      return _type;
    }

    private final List<Provider> _providers = new ArrayList<>();
    private final Method _method;
    private List<Hook> _hooks;
    private boolean _positional;
    private int _index;
    private Class _type;
    private Annotation[] _meta;
  }

  public interface Planner {
    void plan(Plan plan);
  }

  /**
   * Always accepts, so it acts as the fallback behind the positional providers.
   */
  public static class ValueProvider implements Defaulted, Provider {

    public ValueProvider(Object value) {
      _value = value;
    }

    public boolean canGet(Object context, Object instance, Iterator args) {
      return true;
    }

    public Object get(Cleanup cleanup, Object context, Object instance, Iterator args) {
      return _value;
    }

    public int priority() {
      return Provider.PRIORITY_DEFAULTED;
    }

    private final Object _value;
  }

  public static class PositionalProvider implements Positional, Provider {

    public boolean canGet(Object context, Object instance, Iterator args) {
      return args.hasNext();
    }

    public Object get(Cleanup cleanup, Object context, Object instance, Iterator args) {
      return args.next();
    }

    public int priority() {
      return Provider.PRIORITY_POSITIONAL;
    }
  }

  /**
   * Always accepts and drains every remaining argument, converting each one to the element type.
   * With nothing left it yields an empty array, so a varargs parameter is never reported missing.
   */
  public static class VarArgProvider implements Positional, Provider {

    public VarArgProvider(Class elementType) {
      _elementType = elementType;
    }

    public boolean canGet(Object context, Object instance, Iterator args) {
      return true;
    }

    public Object get(Cleanup cleanup, Object context, Object instance, Iterator args) {
      List varArgs = new ArrayList();

      while( args.hasNext() ) {
        Object value = args.next();
        value = Converter.convert(value, _elementType);
        varArgs.add(value);
      }
      return varArgs.toArray();
    }

    public int priority() {
      return Provider.PRIORITY_POSITIONAL;
    }

    private final Class _elementType;
  }

  /**
   * Gives each parameter a positional provider. Only the final parameter of a varargs method gets
   * a VarArgProvider, built from the array's component type.
   */
  public static class PositionalPlanner implements Planner {

    public void plan(Plan plan) {

      Method method = plan.getMethod();
      // The index is made one-based so it can be compared with the parameter count: the third of
      // three parameters has index 2, which becomes 3 and matches a length of 3.
      int index = plan.getIndex() + 1;

      if( method.isVarArgs() && index == method.getParameterTypes().length ) {
        plan.add(new VarArgProvider(plan.getType().getComponentType()));
      } else {
        plan.add(new PositionalProvider());
      }
    }
  }

  public MethodInvoker(Method method, Planner... planners) {

    method.setAccessible(true);
    _method = method;
    _paramTypes = method.getParameterTypes();
    _paramAnnotations = method.getParameterAnnotations();

    Plan plan = new Plan(method);

    int count = _paramTypes.length;
    _hooks = new Hook[count][];
    _providers = new Provider[count][];

    for( int i = 0; i < count; i++ ) {

      plan.init(i, _paramTypes[i], _paramAnnotations[i]);

      // Caller planners run before the default planner, and all providers are sorted afterwards.
      // Planner order therefore matters only for hook order and for providers of equal priority,
      // which the stable sort keeps in insertion order.
      if( planners != null ) {
        for( Planner planner : planners ) {
          planner.plan(plan);
        }
      }
      _defaultPlanner.plan(plan);
      // Both getters clear the plan's lists, so they must run after all planners for this
      // parameter and before the next init.
      _hooks[i] = plan.getHooks();
      _providers[i] = plan.getProviders();
    }
    // True if any parameter received a Positional provider, because the flag is never reset
    // between parameters.
    _positional = plan.isPositional();
  }

  /**
   * If resolving fails, the partly built arguments are destroyed so that registered cleanups still
   * run, and the exception then propagates.
   */
  public MethodInvoker<R, T>.Arguments createArguments(Object context, T instance, Iterator it) {

    boolean cleanup = true;
    MethodInvoker<R, T>.Arguments args = new Arguments();

    try {
      args.init(context, instance, it);
      cleanup = false;
    } finally {
      if( cleanup ) args.destroy();
    }

    return args;
  }

  /**
   * With the empty iterator every positional provider refuses (a varargs parameter still gets an
   * empty array), so only defaults and other providers can supply values.
   */
  public MethodInvoker<R, T>.Arguments createArguments(Object context, T instance) {
    return createArguments(context, instance, _noArgs);
  }

  public MethodInvoker<R, T>.Arguments createArguments(T instance, Iterator it) {
    return createArguments(null, instance, it);
  }

  public MethodInvoker<R, T>.Arguments createArguments(T instance) {
    return createArguments(instance, _noArgs);
  }

  public Method getMethod() {
    return _method;
  }

  /**
   * The arguments are destroyed even when the call throws, so each Arguments is applied only once.
   */
  public R apply(MethodInvoker<R, T>.Arguments arguments) {
    try {
      return call(arguments._instance, arguments._parameters);
    } finally {
      arguments.destroy();
    }
  }

  /**
   * ExDenied replaces an access failure and ExArg a bad argument, while an exception thrown by the
   * method itself is re-raised from its cause.
   */
  public R call(T instance, Object... parameters) {
    try {
      return (R) _method.invoke(instance, parameters);
    } catch( IllegalAccessException ex ) {
      throw new ExDenied(ex).raise();
    } catch( IllegalArgumentException ex ) {
      throw new ExArg(ex).raise();
    } catch( InvocationTargetException ex ) {
      throw BasicException.raise(ex.getCause());
    }
  }

  public boolean isPositional() {
    return _positional;
  }

  public void each(EachParameter each) {

    int count = _paramTypes.length;
    for( int i = 0; i < count; i++ ) {
      each.onParameter(i, _paramTypes[i], _paramAnnotations[i], (i == count - 1));
    }
  }

  /**
   * isLast still refers to the method's final parameter, so the last matching parameter can be
   * reported with isLast false.
   */
  public <T extends Annotation> void eachWith(Class<T> annotation, EachParameter each) {
    int count = _paramTypes.length;
    for( int i = 0; i < count; i++ ) {
      if( ReflectionUtil.getAnnotation(_paramAnnotations[i], annotation) != null ) {
        each.onParameter(i, _paramTypes[i], _paramAnnotations[i], (i == count - 1));
      }
    }
  }

  public <T extends Annotation> void eachWithOut(Class<T> annotation, EachParameter each) {
    int count = _paramTypes.length;
    for( int i = 0; i < count; i++ ) {
      if( ReflectionUtil.getAnnotation(_paramAnnotations[i], annotation) == null ) {
        each.onParameter(i, _paramTypes[i], _paramAnnotations[i], (i == count - 1));
      }
    }
  }

  private static final Planner _defaultPlanner = new Planner() {
    public void plan(Plan plan) {
      Default def = plan.getMeta(Default.class);
      if( def != null ) {
        Object value = com.sencha.util.Converter.convert(def.value(), plan.getType());
        plan.add(new ValueProvider(value));
      }
    }
  };

  /**
   * A higher priority sorts first.
   */
  private static final Comparator<Provider> _providerComparator = new Comparator<Provider>() {
    public int compare(Provider lhs, Provider rhs) {
      return (rhs.priority() - lhs.priority());
    }
  };

  private static final Iterator _noArgs = new Iterator() {
    @Override
    public boolean hasNext() {
      return false;
    }

    @Override
    public Object next() {
      throw new java.lang.UnsupportedOperationException("No arguments");
    }

    @Override
    public void remove() {
      throw new java.lang.UnsupportedOperationException("Not supported");
    }
  };

  private static final Hook[] _noHooks = new Hook[0];

  private final Provider<T, Object>[][] _providers;
  private final Annotation[][] _paramAnnotations;
  private final Class[] _paramTypes;
  private final boolean _positional;
  private final Hook<T>[][] _hooks;
  private final Method _method;
}
