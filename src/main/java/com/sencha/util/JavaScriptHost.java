/*
 * Runs JavaScript inside an embedded Rhino engine, evaluating source strings, script files and
 * class path resources in one shared global scope that holds "console" and "window". Each public
 * operation is synchronized and funnels its engine work through runContextAction, which enters a
 * Rhino Context, applies the debugging or optimization settings, runs a callback and always exits
 * again. Files are loaded at most once per canonical path and pull in their "// @require" lines
 * first. In debugging mode, per-frame hooks keep a live call stack, which console.trace prints and
 * which is appended to the message of a wrapped script error.
 */
package com.sencha.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sencha.exceptions.BasicException;
import com.sencha.exceptions.ExArg;
import com.sencha.exceptions.ExNotFound;
import com.sencha.exceptions.ExScript;
import com.sencha.logging.SenchaLogManager;
import com.sencha.util.functional.Action;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mozilla.javascript.Callable;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.ImporterTopLevel;
import org.mozilla.javascript.NativeFunction;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.debug.DebugFrame;
import org.mozilla.javascript.debug.DebuggableScript;
import org.mozilla.javascript.debug.Debugger;
import org.slf4j.Logger;

/**
 * Hosts an embedded Rhino JavaScript engine. Scripts are loaded from the
 * local file system or from class path resources. The global scope exposes
 * "console" and "window".
 */
@SuppressWarnings("serial")
public final class JavaScriptHost extends DestroyableObject
{
  /**
   * Marker returned by getProperty when neither the object nor any of its prototypes holds the
   * name.
   */
  public static Object NOT_FOUND = Scriptable.NOT_FOUND;

  /**
   * An optimization level of -1 turns debugging on. For example, 9 gives a non-debugging host that
   * compiles at level 9.
   */
  public JavaScriptHost(int optLevel)
  {
    this(optLevel == -1, optLevel);
  }

  /**
   * Leaves the optimization level at -1. With debugging false, runContextAction then changes no
   * Context settings at all.
   */
  public JavaScriptHost(boolean debugging)
  {
    this(debugging, -1);
  }

  public JavaScriptHost(boolean debugging, int optLevel)
  {
    _debugging = debugging;
    _optLevel = optLevel;

    // A one-element array carries the result out of the anonymous Action, which cannot assign to a
    // local of the enclosing method.
    final ScriptableObject[] obj = new ScriptableObject[1];
    runContextAction(new Action<Context>()
    {
      public void process(Context ctx)
      {
        obj[0] = new ImporterTopLevel(ctx);
      }
    });
    _globalScope = obj[0];

    // Runs before "console" and "window" are set, so scripts can reach java.lang classes by their
    // short names.
    eval(null, "importPackage(java.lang);");

    set("console", _console = new Console());
    set("window", _globalScope);
  }

  public JavaScriptHost()
  {
    this(true);
  }

  public synchronized Console getConsole()
  {
    return _console;
  }

  /**
   * A named source is recorded in _loadedScripts, so a later load of the same absolute path is
   * skipped. A null or empty name runs as "anonymous" and is never recorded. Scripts always start
   * counting lines at 1.
   */
  public synchronized Object eval(String fileName, final String code)
  {
    String src;
    if (StringUtil.isNullOrEmpty(fileName))
      src = "anonymous";
    else
    {
      _loadedScripts.add(fileName);
      src = fileName;
    }
    final String path = src;

    final Object[] result = new Object[1];
    runContextAction(new Action<Context>()
    {
      public void process(Context ctx)
      {
        result[0] = ctx.evaluateString(_globalScope, code, path, 1, null);
      }
    });
    return result[0];
  }

  /**
   * The canonical absolute path is the dedupe key, so different spellings of one file load only
   * once. The path is recorded before its requires are followed, so a cycle of requires stops
   * instead of recursing. Required files are evaluated before the requiring file.
   */
  public synchronized void load(final File file)
  {
    File canon = PathUtil.getCanonicalFile(file);
    String abs = canon.getAbsolutePath();
    if (!_loadedScripts.contains(abs))
    {
      _logger.debug("loadJavaScript: {}", abs);
      _loadedScripts.add(abs);
      String code = FileUtil.readFile(file);

      File baseDir = canon.getParentFile();

      Matcher match = _requires.matcher(code);
      // A line such as "// @require lib/a.js" loads lib/a.js relative to this file's directory,
      // unless the captured path is absolute.
      while (match.find())
        load(baseDir, match.group(1));

      eval(abs, code);
    }
  }

  /**
   * Relative names are resolved against baseDir. Absolute names are used as given.
   */
  public synchronized void load(File baseDir, String... fileNames)
  {
    for (String fileName : fileNames)
    {
      File f = new File(fileName);
      if (!f.isAbsolute())
        f = new File(baseDir, fileName);

      load(f);
    }
  }

  /**
   * Resources are deduped by their URL string. A missing resource raises ExNotFound before any
   * later path in the list is handled.
   */
  public synchronized void loadResources(Class base, String... paths)
  {
    for (String path : paths)
    {
      URL url = base.getResource(path);
      if (url == null)
        throw new ExNotFound("Cannot find resource", path).raise();

      String abs = url.toString();
      if (!_loadedScripts.contains(abs))
      {
        _logger.debug("loadJavaScript: {}", abs);
        _loadedScripts.add(abs);
        String code = StreamUtil.readAll(url);
        Matcher match = _requires.matcher(code);
        // Resource scripts have no file-system base directory, so require lines are only logged,
        // never loaded.
        while (match.find())
          _logger.warn("Ignoring @require {} in {}", match.group(1), path);

        eval(abs, code);
      }
    }
  }

  public synchronized Object get(String name)
  {
    // Reads through the global scope's prototype chain, and does so outside runContextAction.
    return ScriptableObject.getProperty(_globalScope, name);
  }

  public synchronized <T> T get(String name, Class<T> type)
  {
    Object value = get(name);
    return Converter.convert(value, type);
  }

  public Object getProperty(String name)
  {
    return getProperty(_globalScope, name);
  }

  /**
   * Accepts only Scriptable objects, otherwise it throws ExArg. The lookup runs inside a Context
   * and falls back to NOT_FOUND rather than null.
   */
  public synchronized Object getProperty(Object obj, final String name)
  {
    if (!(obj instanceof Scriptable))
      throw new ExArg("Object is not Scriptable");

    final Scriptable self = (Scriptable) obj;

    final Object[] result = new Object[1];
    runContextAction(new Action<Context>()
    {
      public void process(Context input)
      {
        result[0] = findProperty(self, name);
      }
    });

    return result[0];
  }

  /**
   * Asks each object for its own property with get, then moves to its prototype until the chain
   * ends at null.
   */
  private Object findProperty(Scriptable self, String name)
  {
    Scriptable ref = self;
    while (ref != null)
    {
      Object val = ref.get(name, ref);
      if (val != NOT_FOUND)
        return val;
      else
        ref = ref.getPrototype();
    }

    return NOT_FOUND;
  }

  public synchronized void set(final String name, final Object value)
  {
    runContextAction(new Action<Context>()
    {
      public void process(Context ctx)
      {
        // Wraps Java values for the script side so that their methods are callable there.
        Object wrapped = Context.javaToJS(value, _globalScope);
        ScriptableObject.putProperty(_globalScope, name, wrapped);
      }
    });

  }

  public synchronized Object call(final String funcName, final Object... args)
  {
    return call(funcName, _globalScope, args);
  }

  /**
   * First tries funcName as a function held directly in the global scope. Failing that, it
   * evaluates funcName as an expression. For "Ext.util.fn", the parent "Ext.util" is evaluated and
   * used as this. For "fn" there is no dot, lastIndexOf gives -1, the parent becomes empty and
   * thisObj is kept.
   */
  public synchronized Object call(final String funcName,
    final Scriptable thisObj,
    final Object... args)
  {
    final Object[] result = new Object[1];
    runContextAction(new Action<Context>()
    {
      public void process(Context ctx)
      {
        List<Object> converted = new ArrayList();
        for (Object arg : args)
          converted.add(Context.javaToJS(arg, _globalScope));
        Object[] argArray = converted.toArray(new Object[converted.size()]);

        Object obj = _globalScope.get(funcName, _globalScope);
        if (obj instanceof Function)
        {
          Function func = (Function) obj;
          result[0] = func.call(ctx, _globalScope, thisObj, argArray);
        }
        else
        {
          // try as expression
          obj = eval(null, funcName);
          if (obj instanceof Function)
          {
            // find parent object
            String parent = funcName.substring(0, Math.max(0, funcName.lastIndexOf(".")));

            Scriptable thisPtr = thisObj;
            if (!StringUtil.isNullOrEmpty(parent))
              thisPtr = (Scriptable) eval(null, parent);

            Function func = (Function) obj;
            result[0] = func.call(ctx, _globalScope, thisPtr, argArray);
          }
          else
            throw new BasicException("Object {0} was not callable", obj);
        }
      }
    });

    return result[0];
  }

  public synchronized <T> T call(Class<T> resultClass,
    String funcName,
    Object... args)
  {
    return call(resultClass, funcName, _globalScope, args);
  }

  /**
   * Converts the raw script result to resultClass through Converter.
   */
  public synchronized <T> T call(Class<T> resultClass,
    String funcName,
    Scriptable thisObj,
    Object... args)
  {
    Object result = call(funcName, thisObj, args);
    return Converter.convert(result, resultClass);
  }

  /**
   * Every exception from the action is rethrown as ExScript. A call stack captured by the debug
   * hooks is appended indented below the message and then cleared, so it cannot leak into a later
   * error. Context.exit runs on every path, matching the enter.
   */
  private void runContextAction(Action<Context> action)
  {
    try
    {
      Context ctx = Context.enter();
      if (_debugging)
      {
        ctx.setDebugger(new DebuggerImpl(), null);
        ctx.setGeneratingDebug(true);
        // Level -1 makes Rhino interpret rather than compile, which the debugger hooks need.
        ctx.setOptimizationLevel(-1);
      }
      else if (_optLevel > -1)
      {
        ctx.setDebugger(null, null);
        ctx.setGeneratingDebug(false);
        ctx.setOptimizationLevel(_optLevel);
      }

      action.process(ctx);
    }
    catch (Exception ex)
    {
      String message = ex.getMessage();
      if (_throwCallStack != null)
      {
        message += "\n" + formatCallStack(_throwCallStack, "   ");
        _throwCallStack = null;
      }

      throw new ExScript(ex, message).raise();
    }
    finally
    {
      Context.exit();
    }
  }

  /**
   * One entry of the script call stack, with the line number updated as the frame runs.
   */
  private class CallFrame
  {
    public CallFrame(String src, String nm)
    {
      name = nm;
      source = src;
    }

    /**
     * Copies the current line number, so a snapshot stays fixed while the live frame keeps moving.
     */
    @Override
    public CallFrame clone()
    {
      CallFrame clone = new CallFrame(source, name);
      clone.lineNumber = lineNumber;
      return clone;
    }

    public final String name;
    public final String source;
    public int lineNumber;

    @Override
    public String toString()
    {
      // Prints one less than the stored line. For example, a stored 5 shows as ":4".
      return String.format("%s (%s:%d)", name, source, lineNumber - 1);
    }
  }

  /**
   * The object scripts see as "console". Each method tags its message and copies it into the
   * capture buffer, when one is set, before logging.
   */
  public class Console
  {
    public void captureTo(StringBuilder buffer)
    {
      _buffer = buffer;
    }

    public void dir(Object obj)
    {
      // Pretty-printed JSON goes through log, so it reaches stdout and is tagged [LOG].
      Gson gson = new GsonBuilder().setPrettyPrinting().create();
      log(gson.toJson(obj));
    }

    public void trace()
    {
      // Walks from the end of the list, so the innermost frame is printed first.
      int index = _callStack.size();
      while (index-- > 0)
      {
        CallFrame call = _callStack.get(index);
        log("    " + call);
      }
    }

    public void time(String name)
    {
      _timers.put(name, System.nanoTime());
      capture("[TIME] " + name);
    }

    public void timeEnd(String name)
    {
      long end = System.nanoTime();
      long start = _timers.get(name);

      // Nanoseconds to milliseconds. For example, 2,500,000 ns logs as 2.5.
      double delta = (end - start) / 1000000.0;
      _logger.info("Timer {}: {}", name, delta);
      capture("[TIME_END] " + name);
    }

    public void debug(Object... objects)
    {
      String message = formatLogMessage(objects);
      capture("[DEBUG] " + message);
      _logger.debug(message);
    }

    public void info(Object... objects)
    {
      String message = formatLogMessage(objects);
      capture("[INFO] " + message);
      _logger.info(message);
    }

    public void log(Object... objects)
    {
      String message = formatLogMessage(objects);
      capture("[LOG] " + message);
      // Unlike the other levels, this writes to standard output instead of the logger.
      System.out.println(message);
    }

    public void warn(Object... objects)
    {
      String message = formatLogMessage(objects);
      capture("[WARN] " + message);
      _logger.warn(message);
    }

    public void error(Object... objects)
    {
      String message = formatLogMessage(objects);
      capture("[ERROR] " + message);
      _logger.error(message);
    }

    private void capture(String message)
    {
      if (_buffer != null)
        _buffer.append(message).append('\n');
    }

    /**
     * With more than one argument and a String first, the first argument is a format. For example,
     * ("%d files", 3) gives "3 files". Otherwise all arguments are joined with no separator.
     */
    private String formatLogMessage(Object[] objects)
    {
      if (objects.length > 1 && objects[0] instanceof String)
      {
        Object[] tail = Arrays.copyOfRange(objects, 1, objects.length);
        return String.format((String) objects[0], tail);
      }
      else
        return StringUtil.join(objects, "");
    }

    private StringBuilder _buffer;
    private Map<String, Long> _timers = new HashMap<>();
  }

  private class DebuggerImpl implements Debugger
  {
    public void handleCompilationDone(Context context,
      DebuggableScript frame,
      String string)
    {
    }

    /**
     * Each entered script or function gets a fresh frame object that holds its own CallFrame.
     */
    public DebugFrame getFrame(Context context, DebuggableScript frame)
    {
      return new DebugFrameImpl(frame);
    }
  }

  private class DebugFrameImpl implements DebugFrame
  {
    private CallFrame _call;
    private DebuggableScript _frame;

    public DebugFrameImpl(DebuggableScript frame)
    {
      _frame = frame;
    }

    @Override
    public void onDebuggerStatement(Context context)
    {
    }

    /**
     * Pushes a named CallFrame for functions, and "<script>" for top-level code.
     */
    @Override
    public void onEnter(final Context context,
      Scriptable activation,
      Scriptable thisObj,
      Object[] arguments)
    {
      if (_frame.isFunction())
      {
        String name = getFunctionName(thisObj);
        _callStack.add(_call = new CallFrame(_frame.getSourceName(), name));
      }
      else
        _callStack.add(
          _call = new CallFrame(_frame.getSourceName(), "<script>"));
    }

    @Override
    public void onExceptionThrown(final Context context, Throwable thrwbl)
    {
      // capture the stack for the exception message
      _throwCallStack = captureCallStack();
    }

    @Override
    public void onExit(final Context context,
      boolean exception,
      Object retvalOrException)
    {
      // List.remove uses equals, which CallFrame does not override, so exactly this frame's own
      // entry is removed.
      if (_call != null)
        _callStack.remove(_call);
    }

    @Override
    public void onLineChange(final Context context, int i)
    {
      if (_call != null)
        _call.lineNumber = i;
    }

    /**
     * Uses the declared function name if there is one. Otherwise it searches thisObj and its
     * prototype chain, property by property. A property with a callable getter or setter is
     * reported as "__defineGetter__ name" or "__defineSetter__ name". A property whose
     * NativeFunction has this frame's debuggable view is reported by its name. "[anonymous]" is
     * the result when nothing matches.
     */
    private String getFunctionName(Scriptable thisObj)
    {
      String name = _frame.getFunctionName();
      if (name != null && name.length() > 0)
        return name;

      Scriptable obj = thisObj;
      while (obj != null)
      {
        // If any property references _frame, return its name
        for (Object id : obj.getIds())
        {
          if (id instanceof String)
          {
            String s = (String) id;

            if (obj instanceof ScriptableObject)
            {
              Object o = ((ScriptableObject) obj)
                .getGetterOrSetter(s, 0, false);
              if (o == null)
              {
                o = ((ScriptableObject) obj).getGetterOrSetter(s, 0, true);
                if (o != null && o instanceof Callable)
                  return "__defineSetter__ " + s;
              }
              else if (o instanceof Callable)
                return "__defineGetter__ " + s;
            }

            Object o = obj.get(s, obj);
            if (o instanceof NativeFunction)
            {
              NativeFunction f = (NativeFunction) o;
              if (f.getDebuggableView() == _frame)
                return s;
            }
          }
        }

        obj = obj.getPrototype();
      }

      return "[anonymous]";
    }
  }

  private List<CallFrame> captureCallStack()
  {
    List<CallFrame> copy = new ArrayList<>();
    for (CallFrame call : _callStack)
      copy.add(call.clone());
    return copy;
  }

  /**
   * Lists the innermost frame first, one per line, each prefixed with indent when it is non-null.
   */
  private static String formatCallStack(List<CallFrame> callStack,
    String indent)
  {
    StringBuilder buf = new StringBuilder();

    // innermost frame first
    int index = callStack.size();
    while (index-- > 0)
    {
      if (buf.length() > 0)
        buf.append('\n');

      CallFrame call = callStack.get(index);
      if (indent != null)
        buf.append(indent);
      buf.append(call.toString());
    }

    return buf.toString();
  }

  private static final Logger _logger = SenchaLogManager.getLogger();
  private static final Pattern _requires = Pattern.compile(
    "^\\s*\\/\\/\\s*[@]\\s*require\\s+(\\S+)\\s*$",
    Pattern.MULTILINE);

  private Console _console;
  private ScriptableObject _globalScope;
  private Set<String> _loadedScripts = new HashSet<String>();
  /**
   * The live stack is pushed by onEnter and popped by onExit, and so is filled only while
   * debugging.
   */
  private final List<CallFrame> _callStack = new ArrayList<>();
  private List<CallFrame> _throwCallStack;
  private boolean _debugging;
  private int _optLevel;
  private ScriptRuntime _runtime;
}
