/*
 * Evaluates JavaScript expression strings against a map of variable bindings through one shared
 * instance. It prefers a JSR-223 engine registered as "nashorn", then one registered as
 * "javascript". When neither is registered it falls back to Rhino and builds a fresh scope for
 * every call. With a compilable engine, each distinct source string is compiled once and cached
 * for later calls. Script errors on the engine path are wrapped in ExEval.
 */
package com.sencha.util;

import com.sencha.exceptions.ExEval;
import com.sencha.logging.SenchaLogManager;

import java.util.HashMap;
import java.util.Map;

import javax.script.Bindings;
import javax.script.Compilable;
import javax.script.CompiledScript;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;
import javax.script.SimpleBindings;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.slf4j.Logger;

public class ExpressionUtil
   {
   private static final Logger _logger = SenchaLogManager.getLogger();
   private static ExpressionUtil _instance = new ExpressionUtil();

   public static ExpressionUtil getInstance()
      {
      return _instance;
      }

   private ScriptEngineManager _manager = new ScriptEngineManager();
   /**
    * The engine is null when no engine is registered under either name, and eval then uses Rhino.
    */
   private ScriptEngine _engine = _manager.getEngineByName("nashorn") == null
      ? _manager.getEngineByName("javascript")
      : _manager.getEngineByName("nashorn");
   /**
    * The cache is keyed by the exact source text. Entries are never removed, so it grows with each
    * distinct expression.
    */
   private Map<String, CompiledScript> _scripts = new HashMap<String, CompiledScript>();

   public Object eval(String src, Map<String, Object> context)
      {
      return eval(src, new SimpleBindings(context));
      }

   public Object eval(String src, Bindings bindings)
      {
      if (_logger.isTraceEnabled()) _logger.trace("Evaluating : '{}'",  src);

      if (_engine == null)
         {
         // Java 15+ ships no JavaScript engine: Rhino (on the class path) evaluates instead.
         Context cx = Context.enter();
         try
            {
            // Optimization level -1 runs Rhino in interpreted mode, with no bytecode generated.
            cx.setOptimizationLevel(-1);
            Scriptable scope = cx.initStandardObjects();
            for (Map.Entry<String, Object> entry : bindings.entrySet())
               {
               // Each binding is wrapped for JavaScript, so scripts see the Java objects as named
               // top-level variables.
               scope.put(entry.getKey(), scope, Context.javaToJS(entry.getValue(), scope));
               }
            return Context.jsToJava(cx.evaluateString(scope, src, "expression", 1, null), Object.class);
            }
         finally
            {
            // This pairs with Context.enter, which was bound to the current thread, and runs even
            // when evaluation throws.
            Context.exit();
            }
         }

      if (_engine instanceof Compilable)
         {
         try
            {
            CompiledScript script = null;
            // On a cache miss the source is compiled and stored. Later calls with the same text
            // reuse the compiled script with new bindings.
            if(!_scripts.containsKey(src))
               {
               Compilable comp = (Compilable) _engine;
               script = comp.compile(src);
               _scripts.put(src, script);
               }
            else
               {
               if (_logger.isTraceEnabled()) _logger.trace("loading pre-compiled sources");
               script = _scripts.get(src);
               }
            return script.eval(bindings);
            }
         catch (ScriptException e)
            {
            throw new ExEval(e).raise();
            }
         }
      else
         {
         // compilation not supported by the engine
         try
            {
            return _engine.eval(src, bindings);
            }
         catch (ScriptException e)
            {
            throw new ExEval(e).raise();
            }
         }
      }


   }
