/*
 * Holds a sorted map from property keys to ConfigurationProperty wrappers and builds loading,
 * lookup, iteration and saving on top of it. Values come from .properties or XML property files,
 * from JSON files flattened into dotted keys, from maps or from other configurations. The set
 * methods overwrite a key, while the setNew methods keep whatever value was written first. Reads
 * through get expand ${key} references against this same configuration, and they call function
 * values once and replace them with their result. Every wrapper this class creates is bound to
 * this instance, so copied values resolve their references here.
 */
package com.sencha.util;

import com.sencha.exceptions.BasicException;
import com.sencha.exceptions.ExFile;
import com.sencha.logging.SenchaLogManager;
import com.sencha.util.functional.Func0;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.slf4j.Logger;

public final class Configuration {
    /**
     * Builds a new configuration from the given files in order, so a later file overwrites keys
     * from an earlier one.
     */
    public static Configuration read(File... files) {
        Configuration cfg = new Configuration();
        cfg.load(files);
        return cfg;
    }

    /**
     * Hands this same instance, not a copy, to each Configurable argument. Nulls and other objects
     * are skipped.
     */
    public Configuration applyTo(Object... objects) {
        for (Object object : objects) {
            if (object != null && object instanceof Configurable) {
                ((Configurable) object).setConfiguration(this);
            }
        }
        return this;
    }

    public void clear() {
        _rawData.clear();
    }

    /**
     * Looks up the raw wrapper and expands its ${...} references. A missing key gives null.
     * Example: with a=x and b=${a}/y, get("b") returns "x/y".
     */
    public Object get(String key) {
        Object value = _rawData.get(key);
        if (value != null && value instanceof ConfigurationProperty) {
            value = ((ConfigurationProperty) value).expand();
        }
        // After expansion, a Func0 value is called and its result is stored with set. Later reads
        // then reuse the stored result instead of calling the function again.
        if (value instanceof Func0) {
            try {
                value = ((Func0) value).call();
            } catch (Exception ex) {
                // A failing function leaves the literal "${key}" text. That text is stored like a
                // normal result, so the function is not retried.
                value = "${" + key + "}";
            }
            set(key, value);
        }
        return value;
    }

    /**
     * Only a non-null result goes through the shared Converter. A missing key returns null without
     * consulting any converter.
     */
    public <T> T get(String key, Class<T> asType) {
        Object val = get(key);
        return val == null ? null : Converter.convert(val, asType);
    }

    public int getCount() {
        return _rawData.size();
    }

    public String getString(String key) {
        return get(key, String.class);
    }

    /**
     * Checks only that the key is present, not whether its references resolve.
     */
    public boolean has(String key) {
        return _rawData.containsKey(key);
    }

    /**
     * Overwrites the key like set does, but stores the value as given, even if it is a
     * ConfigurationProperty.
     */
    public Configuration init(String key, Object value) {
        _rawData.put(key, new ConfigurationProperty(this, key, value));
        return this;
    }

    /**
     * Returns a sorted snapshot of expanded values. Func0 values are not called here, so they
     * appear as the function objects themselves.
     */
    public Map<String, Object> getData() {
        Map<String, Object> data = new TreeMap<String, Object>();
        for (String key : _rawData.keySet()) {
            data.put(key, _rawData.get(key).expand());
        }
        return data;
    }

    /**
     * Returns the internal map itself, so changes made through it change this configuration.
     */
    public Map<String, ConfigurationProperty> getRawData() {
        return _rawData;
    }

    public boolean isEmpty() {
        return _rawData.isEmpty();
    }

    public Object set(String key, Object value) {
        return set(key, value, false);
    }

    /**
     * Always overwrites. A ConfigurationProperty argument is unwrapped to its unexpanded value,
     * and the previous wrapper for the key (or null) is returned.
     */
    public Object set(String key, Object value, boolean isAnt) {
        if (value instanceof ConfigurationProperty) {
            value = ((ConfigurationProperty) value).getValue();
        }
        return _rawData.put(key, new ConfigurationProperty(this, key, value, isAnt));
    }

    public void remove(String key) {
        _rawData.remove(key);
    }


    /**
     * Visits keys in sorted order. Match returns the name to report, or null to skip the key;
     * values go through get. A Func0 result is written back for a key that already exists, which
     * only replaces the TreeMap value and leaves the running key iteration intact.
     */
    public void each(Match match, Each each) {
        for (String key : _rawData.keySet()) {
            String name = match.match(key);
            if (name != null) {
                // The callback returns false to stop the walk early.
                if (!each.each(name, get(key))) break;
            }
        }
    }

    /**
     * Reports keys that start with the prefix, with the prefix removed. Example: prefix "app."
     * turns "app.name" into "name" and skips "other.name".
     */
    public void each(final String prefix, final Each each) {
        final int prefixLength = prefix.length();
        each(new Match() {
            @Override
            public String match(String key) {
                if (!key.startsWith(prefix)) return null;
                return key.substring(prefixLength);
            }
        }, each);
    }

    /**
     * Uses the class's fully qualified name plus a dot as the prefix.
     */
    public void each(Class cls, Each each) {
        each(cls.getName() + ".", each);
    }

    public void each(Each each) {
        each(new Match() {
            @Override
            public String match(String key) {
                return key;
            }
        }, each);
    }

    /**
     * Visits raw keys only, so no expansion and no function call happens.
     */
    public void each(EachKey each) {
        for (String key : _rawData.keySet()) {
            if (!each.each(key)) break;
        }
    }

    /**
     * Missing files and null entries are skipped silently. If newOnly is true, keys already
     * present keep their value, so the first source wins; otherwise later files overwrite earlier
     * ones.
     */
    public Configuration load(boolean newOnly, String prefix, File... files) {
        if (files != null) {
            for (File file : files) {
                if (file != null && file.exists()) {
                    Properties props = new Properties();

                    InputStream stream = null;
                    try {
                        stream = new FileInputStream(file);
                        // The ".xml" suffix selects the XML properties format; every other file is
                        // read as a plain properties file.
                        if (file.getName().endsWith(".xml")) {
                            props.loadFromXML(stream);
                        } else {
                            props.load(stream);
                        }
                    } catch (IOException ex) {
                        // An I/O failure stops the whole load, and keys from files loaded earlier
                        // stay in place.
                        throw new BasicException(ex, "Failed to load property file {0}", file.toString()).raise();
                    } finally {
                        StreamUtil.close(stream);
                    }
                    for (Map.Entry<Object, Object> entry : props.entrySet()) {
                        String key = entry.getKey().toString();
                        // A non-empty prefix is combined with each key through the prefix
                        // template, with the prefix as {0} and the key as {1}.
                        if (!StringUtil.isNullOrEmpty(prefix)) {
                            key = StringUtil.formatTemplate(_prefixTemplate, prefix, key);
                        }
                        // This check runs after prefixing, so it compares the final key.
                        if (_rawData.containsKey(key) && newOnly)
                            continue;
                        // The raw text is stored unexpanded. References are resolved only when the
                        // value is read.
                        _rawData.put(key, new ConfigurationProperty(this, key, entry.getValue()));
                    }
                }
            }
        }
        return this;
    }

    public Configuration load(boolean newOnly, File... files) {
        return load(newOnly, (String) null, files);
    }

    public Configuration load(File... files) {
        return load(false, files);
    }

    public Configuration loadJson(File file, String propNamePrefix) {
        return loadJson(file, propNamePrefix, false);
    }

    /**
     * A missing file only logs an error, and only when required is true; nothing is thrown.
     */
    public Configuration loadJson(File file, String propNamePrefix, boolean required) {
        if (!file.exists()) {
            if (required) {
                _logger.error("Properties file not found - {}", file.getAbsolutePath());
            }
        } else {
            Object data = JsonUtil.loadJson(file);
            // Flattening uses setNewProperty, so keys already in this configuration win over JSON
            // values.
            mapObjectProperties(data, propNamePrefix);
        }
        return this;
    }

    /**
     * Same as load with newOnly set, so existing keys are never overwritten.
     */
    public Configuration loadNewProperties(String prefix, File... files) {
        return load(true, prefix, files);
    }

    public Configuration loadNewProperties(File... files) {
        return load(true, files);
    }

    /**
     * Writes raw, unexpanded values converted to strings, so ${...} references are saved as text.
     */
    public Configuration save(File file, String comment) {
        Properties props = new Properties();
        for (Map.Entry<String, ConfigurationProperty> entry : _rawData.entrySet()) {
            ConfigurationProperty prop = entry.getValue();
            String value = Converter.convert(prop.getValue(), String.class);
            props.setProperty(entry.getKey(), value);
        }
        FileOutputStream out = null;
        try {
            PathUtil.ensurePathExists(file);
            out = new FileOutputStream(file);
            props.store(out, comment);
        } catch (Exception ex) {
            // Any failure while creating the path, opening or writing the file is wrapped in
            // ExFile and raised. The stream is closed either way.
            new ExFile(ex, "Failed to save config file to {0}", file).raise();

        } finally {
            StreamUtil.close(out);
        }
        return this;
    }

    public Configuration save(File file) {
        return save(file, null);
    }

    /**
     * Maps all object properties in the passed data into this configuration using the prefix as property
     * namespace. This method is recursive using the appropriate new prefix for nested objects. Lists get a
     * "length" property and one property per index; lists of only strings are also joined with commas
     * under the prefix itself. Only properties not yet present are set.
     *
     * @param data The object to traverse like a map or list
     */
    public void mapObjectProperties(Object data, String prefix) {
        // Only these three scalar types are stored directly, as strings under the current prefix.
        if (data instanceof Double || data instanceof Boolean || data instanceof String) {
            setNewProperty(prefix, Converter.convert(data, String.class));
            return;
        }
        // Null is stored as the text "null". Since null is neither a List nor a Map, nothing
        // further is added.
        if (data == null) {
            setNewProperty(prefix, "null");
        }

        boolean join = true;
        boolean hasPrefix = !StringUtil.isNullOrEmpty(prefix);
        // An empty prefix keeps top-level keys unprefixed. Example: {"a":{"b":"x"}} with prefix
        // "app" yields app.a.b=x.
        final String subPrefix = hasPrefix ? prefix + "." : "";
        if (data instanceof List) {
            List list = (List) data;
            int length = list.size();
            // The length is stored as an Integer, not as a string.
            this.setNewProperty(subPrefix + "length", length);

            int i = 0;
            for (Object listItem : list) {
                // Null items are skipped, but the index still advances, so later items keep their
                // list positions.
                if (listItem != null) {
                    if (!(listItem instanceof String)) {
                        join = false;
                    }
                    this.mapObjectProperties(listItem, subPrefix + i);
                }
                i++;
            }
            // A list whose non-null items are all strings also gets a joined value. Example:
            // prefix "tags" and ["a","b"] give tags.0=a, tags.1=b, tags.length=2 and tags=a,b.
            if (hasPrefix && join) {
                this.setNewProperty(prefix, StringUtil.join(list, ","));
            }

        } else if (data instanceof Map) {
            // Each map entry recurses with the entry key appended as the next dotted segment.
            Map<String, Object> map = (Map<String, Object>) data;
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                mapObjectProperties(entry.getValue(), subPrefix + entry.getKey());
            }
        }
    }

    public Configuration evaluatePropertyReferences() {
        return this;
    }

    /**
     * Expands ${key} references in arbitrary text against this configuration. Unknown keys are
     * left as ${key}.
     */
    public String evaluatePropertyReferences(String data) {
        return ConfigurationProperty.replaceReferences(data, this);
    }

    public Configuration setNewProperties(Configuration config) {
        return setNewProperties(config, true);
    }

    /**
     * Copies only keys that are absent here. Func0 values are skipped when allowFuncs is false.
     */
    public Configuration setNewProperties(Configuration config, boolean allowFuncs) {
        if (config != null) {
            for (Map.Entry<String, ConfigurationProperty> entry : config.getRawData().entrySet()) {
                Object val = entry.getValue().getValue();
                if (val instanceof Func0 && !allowFuncs) continue;
                // The wrapper is passed so that its isAnt flag carries over. The new wrapper is
                // bound to this configuration, so references resolve against this configuration,
                // not the source one.
                this.setNewProperty(entry.getKey(), entry.getValue());
            }
        }
        return this;
    }

    public boolean setNewProperty(String key, Object value) {
        return setNewProperty(key, value, false);
    }

    /**
     * Returns true only if the key was absent and has now been added. An existing key is left
     * untouched.
     */
    public boolean setNewProperty(String key, Object value, boolean isAnt) {
        boolean isNew = !_rawData.containsKey(key);
        if (isNew) {
            if (value instanceof ConfigurationProperty) {
                // A wrapper argument is unwrapped to its unexpanded value, and its isAnt flag is
                // OR-ed with the requested one.
                isAnt = isAnt || ((ConfigurationProperty) value).isAnt();
                value = ((ConfigurationProperty) value).getValue();
            }
            _rawData.put(key, new ConfigurationProperty(this, key, value, isAnt));
        }
        return isNew;
    }

    public Configuration setNewProperties(Map<String, Object> props) {
        return setNewProperties(props, false);
    }

    /**
     * Every entry added from the map gets the same isAnt flag.
     */
    public Configuration setNewProperties(Map<String, Object> props, boolean isAnt) {
        if (props != null) {
            for (Map.Entry<String, Object> entry : props.entrySet()) {
                setNewProperty(entry.getKey(), entry.getValue(), isAnt);
            }
        }
        return this;
    }

    /**
     * Returns a new configuration in which string values are JSON-escaped without the surrounding
     * quotes. Example: a"b becomes a\"b. Other values are copied unchanged.
     */
    public Configuration jsonEncodeStrings() {
        Configuration config = new Configuration();
        for (Map.Entry<String, ConfigurationProperty> entry : _rawData.entrySet()) {
            ConfigurationProperty prop = entry.getValue();
            Object value = prop.getValue();
            if (value instanceof String) {
                String encoded = JsonUtil.toJson((String) value);
                // The encoded string includes the json double-quote literals at front and back.
                // Other properties do not have these, so strip them off.
                value = encoded.substring(1, encoded.length() - 1);
            }
            // Only the raw value is passed, so the copies lose their isAnt flag.
            config.setNewProperty(entry.getKey(), value);
        }
        return config;
    }



    /**
     * With filter false this instance itself is returned. Otherwise a new configuration holds only
     * the entries not marked isAnt.
     */
    public Configuration removeAntProperties(boolean filter) {
        if (!filter) return this;

        Configuration filtered = new Configuration();
        for (Map.Entry<String, ConfigurationProperty> entry : _rawData.entrySet()) {
            if (!entry.getValue().isAnt()) {
                filtered.setNewProperty(entry.getKey(), entry.getValue());
            }
        }
        return filtered;
    }

    @Override
    public String toString() {
        // Renders the expanded, sorted snapshot from getData as pretty-printed JSON.
        return JsonUtil.toJsonPretty(getData());
    }

    /**
     * The template is used only by load when a prefix is given.
     */
    public void setPrefixTemplate(final String template) {
        _prefixTemplate = template;
    }

    public String getPrefixTemplate() {
        return _prefixTemplate;
    }


    /**
     * Return false from each to end the iteration.
     */
    public interface Each {
        boolean each(String key, Object value);
    }

    public interface EachKey {
        boolean each(String key);
    }

    /**
     * Return the name to report for a key, or null to skip the key.
     */
    public interface Match {
        String match(String key);
    }


    private static final Logger _logger = SenchaLogManager.getLogger();
    /**
     * A TreeMap, so iteration, getData and toString see keys in sorted order.
     */
    private final Map<String, ConfigurationProperty> _rawData = new TreeMap<String, ConfigurationProperty>();
    /**
     * {0} receives the load prefix and {1} the property key.
     */
    private String _prefixTemplate = "{0}.{1}";
}
