/*
 * Evaluates XTemplate text in an embedded JavaScript host. The template string is stored on the
 * instance and passed, with the context, to the script functions evalDataObj or evalDataStr from
 * the loaded all.js. Because the template is instance state, the string transform sets it and
 * evaluates in one step. In Generator, one instance and its host serve every '.tpl' file of a run.
 */
package com.sencha.tools.generator;

import com.google.gson.Gson;
import com.sencha.logging.SenchaLogManager;
import com.sencha.util.JavaScriptHost;
import com.sencha.util.Locator;
import com.sencha.util.Pair;
import com.sencha.util.StringUtil;

import java.io.File;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;

public final class XTemplateTransformer extends Transformer {
    public XTemplateTransformer() {
    }

    public XTemplateTransformer(String template) {
        this();
        setTemplate(template);
    }

    public String format(String sourceContents) {
        return sourceContents;
    }

    /**
     * The host is created once per instance on first use; it exposes _logger to scripts and loads
     * all.js from the js folder under the tool's base directory.
     */
    public JavaScriptHost getJavaScriptHost() {
        if (_js == null) {
            _js = new JavaScriptHost();
            _js.set("_logger", _logger);
            // Load js/all.js to init the _js object.
            _js.load(new File(Locator.getBaseDir(), "js"), "all.js");
        }
        return _js;
    }

    @Override
    public String transform(String sourceContent, Map<String, Object> context) {
        return setTemplate(sourceContent).transform(context);
    }

    /**
     * When the pair's left side is null or empty, the context map goes to evalDataObj; a non-empty
     * string would go to evalDataStr along with the map.
     */
    public String transform(Map<String, Object> context) {
        Pair<String, Map<String, Object>> split = Pair.create("", context);
        if (StringUtil.isNullOrEmpty(split.getLeft())) {
            return getJavaScriptHost().call(String.class, "evalDataObj",
                _template, split.getRight());
        }
        return getJavaScriptHost().call(String.class, "evalDataStr",
            _template, split.getLeft(), split.getRight());
    }

    /**
     * Returns this so a template can be set and evaluated in one chain, as transform(String, Map)
     * does.
     */
    public XTemplateTransformer setTemplate(String template) {
        if (!template.equals(_template)) {
            _template = template;
        }
        return this;
    }

    /**
     * Splits the context into Serializable values, serialised together as one JSON string with
     * Gson, and the remaining values, kept as a map. The left and right sides match what
     * transform(Map) reads.
     */
    private Pair<String, Map<String, Object>>
    prepareData(Map<String, Object> context) {
        Map<String, Object> serializable = new HashMap<String, Object>();
        Map<String, Object> remainder = new HashMap<String, Object>();

        for (Map.Entry<String, Object> entry : context.entrySet()) {
            Object value = entry.getValue();
            String key = entry.getKey();
            boolean ser = value instanceof Serializable;

            _logger.trace("Template param {} is {}serialzable",
                key, ser ? "" : "not ");
            (ser ? serializable : remainder).put(key, value);
        }

        return Pair.create(_gson.toJson(serializable), remainder);
    }

    private static final Logger _logger = SenchaLogManager.getLogger();
    private final Gson _gson = new Gson();
    private JavaScriptHost _js;
    /**
     * Template text evaluated by transform(Map); replaced by setTemplate.
     */
    private String _template;
}
