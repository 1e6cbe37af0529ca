/*
 * Wraps one configuration value and resolves ${key} references in it against its owning
 * Configuration. A parser turns the input text into a tree of Tpl parts, one node per ${...}, and
 * caches that tree by input string. Evaluating the tree concatenates its parts and looks each
 * reference up with expand, so nested references resolve recursively. The expanded result is
 * cached until setValue is called; it is not recomputed when other keys change.
 */
package com.sencha.util;

import com.sencha.exceptions.BasicException;
import com.sencha.exceptions.ExState;
import com.sencha.logging.SenchaLogManager;
import com.sencha.util.functional.Func;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.slf4j.Logger;

public class ConfigurationProperty {

    public ConfigurationProperty(Configuration config, String name, Object value) {
        this(config, name, value, false);
    }

    /**
     * The configuration given here is the one that references in this value are resolved against.
     */
    public ConfigurationProperty(Configuration config, String name, Object value, boolean isAnt) {
        _name = name;
        _configuration = config;
        _value = value;
        _isAnt = isAnt;
    }

    /**
     * Clearing the cached expansion makes the next expand recompute it from the new value.
     */
    public void setValue(Object value) {
        _value = value;
        _expanded = null;
    }

    public Object getValue() { return _value; }

    /**
     * Only String values are expanded; any other value is returned as is. A null value is never
     * cached, so it is re-evaluated on each call.
     */
    public Object expand() {
        if (_expanded == null) {
            // The flag is set while this value is expanding. A reference chain that comes back to
            // this property, such as a=${b} with b=${a}, reaches this check and throws.
            if (_isExpanding) throw new ExState("Circular property references");
            _isExpanding = true;
            _expanded = _value;
            if (_expanded instanceof String) {
                _expanded = replaceReferences((String) _expanded, _configuration);
            }
            _isExpanding = false;
        }
        return _expanded;
    }

    public boolean isAnt() {
        return _isAnt;
    }

    public void setIsAnt(boolean isAnt) {
        _isAnt = isAnt;
    }


    /**
     * A Tpl is a sequence of parts whose outputs are concatenated. With resolve set, the joined
     * text is treated as a key and replaced by that key's expanded value.
     */
    private static class Tpl implements Func<Configuration, String> {

        public Tpl() {
            this(true);
        }

        /**
         * The root template uses false so its text passes through. Each ${...} node is created
         * with true.
         */
        public Tpl(boolean resolve) {
            _resolve = resolve;
        }

        public void addString(final String str) {
            _parts.add(new Func<Configuration, String>() {
                @Override
                public String map(Configuration configuration) {
                    return str;
                }
            });
        }

        public void addTpl(Tpl tpl) {
            _parts.add(tpl);
        }


        @Override
        public String map(final Configuration configuration) {
            StringBuilder sb = new StringBuilder();
            for (Func<Configuration, String> part : _parts) {
                sb.append( part.map( configuration ) );
            }
            String result = sb.toString();
            if (_resolve) {
                // Whitespace around the key is ignored, so ${ a } looks up "a".
                String key = result.trim();
                if (configuration.has(key)) {
                    // Expanding the referenced property may recurse through further templates, and
                    // that is where circular references are detected.
                    return  configuration.getRawData().get(key).expand().toString();
                } else {
                    // An unknown key is kept as ${key}, with its original spacing, so the text
                    // round-trips.
                    return "${" + result + "}";
                }
            } else {
                return result;
            }
        }

        private List<Func<Configuration, String>> _parts = new ArrayList<Func<Configuration, String>>();
        private boolean _resolve;
    }

    /**
     * The cache is keyed by input text only. A parsed template holds no configuration, so it can
     * be reused for any configuration.
     */
    private static final Map<String,Tpl> _tplMap = new HashMap<String, Tpl>();


    /**
     * Parses with a stack: "${" pushes a resolving Tpl and "}" pops it into its parent. Trace for
     * "a${b}c": "a" goes to the root, a node holding "b" is added, then "c" is appended;
     * evaluation gives "a" + value of b + "c".
     */
    public static String replaceReferences(String input, Configuration config) {

        Tpl tpl = _tplMap.get(input);
        if (tpl == null) {
            tpl = new Tpl(false);
            Stack<Tpl> stack = new Stack<Tpl>();
            stack.push(tpl);

            StringBuilder buff = new StringBuilder();
            int propCount = 0;
            for (int x = 0; x < input.length(); x++) {
                char ch = input.charAt(x);
                switch (ch) {
                    case '$':
                        // A '$' in the last two characters cannot start a reference and is kept
                        // literally.
                        if (x + 2 < input.length()) {
                            char next = input.charAt( x + 1 );
                            char next2 = input.charAt( x + 2 );
                            // Text gathered so far is flushed to the current node before the new
                            // reference node is pushed.
                            if (next == '{') {
                                // Starting a prop key/spec
                                ++propCount;
                                String part = buff.toString();
                                buff.setLength(0);
                                stack.peek().addString( part );
                                stack.push( new Tpl() );
                            } else if (next == '$' && next2 == '{') {
                                buff.append(ch).append(next2);
                                ++x;
                            } else {
                                // Any other character after '$' is copied along with it and
                                // skipped.
                                buff.append(ch).append(next);
                            }
                            ++x;
                        } else {
                            buff.append( ch );
                        }
                        break;

                    case '}':
                        // The count keeps track of open references, so a "}" outside any reference
                        // stays literal text.
                        if ( propCount > 0 ) {
                            String part = buff.toString();
                            buff.setLength(0);
                            Tpl curr = stack.pop();
                            curr.addString( part );
                            stack.peek().addTpl( curr );
                            --propCount;
                        } else {
                            buff.append(ch);
                        }
                        break;

                    default:
                        buff.append( ch );
                        break;
                }
            }
            // Leftover text always goes to the root template.
            if ( buff.length() > 0 ) {
                tpl.addString( buff.toString() );
            }
            _tplMap.put(input, tpl);
        }
        try {
            return tpl.map( config );
        } catch (Exception e) {
            // Failures raised while evaluating the template are rethrown through
            // BasicException.raise.
            throw BasicException.raise(e);
        }
    }

    private Configuration _configuration;
    private Object _value;
    /**
     * The cached result of expand. It is null until expand runs and again after setValue.
     */
    private Object _expanded;
    /**
     * Set only while expand is running, to detect circular references.
     */
    private boolean _isExpanding = false;
    private String _name;
    private boolean _isAnt;


    private static final Logger _logger = SenchaLogManager.getLogger();
}
