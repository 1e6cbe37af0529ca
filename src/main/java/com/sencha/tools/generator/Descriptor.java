/*
 * Describes a template as read from its JSON descriptor: title, doc, type, creator, version,
 * source directory, parameters and path conditions. Both load and parse deserialize with JsonUtil
 * and then bind each Param back to its Descriptor; load also makes src absolute against the
 * descriptor's folder. Each Param's type string goes through an alias table to a TypeEntry, which
 * gives the Java class used for value conversion and the ValidatorFactory that builds its
 * validators. Conditional entries map paths to JavaScript expressions. These are compiled into one
 * shared JavaScriptHost on the first ignorePath call and then run against the template values to
 * decide which paths to skip.
 */
package com.sencha.tools.generator;

import com.sencha.cli.annotations.Doc;
import com.sencha.exceptions.ExArg;
import com.sencha.logging.SenchaLogManager;
import com.sencha.util.Converter;
import com.sencha.util.JavaScriptHost;
import com.sencha.util.JsonUtil;
import com.sencha.util.StringUtil;
import com.sencha.util.functional.Action;
import com.sencha.util.functional.Func;
import com.sencha.util.functional.Func0;
import com.sencha.validation.ExclusionValidator;
import com.sencha.validation.InclusionValidator;
import com.sencha.validation.LengthValidator;
import com.sencha.validation.ListValidator;
import com.sencha.validation.PresenceValidator;
import com.sencha.validation.RangeValidator;
import com.sencha.validation.Validator;
import com.sencha.validation.ValidatorFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

public class Descriptor {

    public enum TemplateType {
        @Doc("An application template")
        APP,
        @Doc("A package template")
        PACKAGE,
        @Doc("A model template")
        MODEL,
        @Doc("A view template")
        VIEW,
        @Doc("A controller template")
        CONTROLLER,
        @Doc("Unspecified type")
        OTHER;

        public boolean isApp() {
            return this == APP;
        }

        public boolean isPackage() {
            return this == PACKAGE;
        }

        public boolean isModel() {
            return this == MODEL;
        }

        public boolean isView() {
            return this == VIEW;
        }

        public boolean isController() {
            return this == CONTROLLER;
        }
    }

    public static final String NAME = "$template.json";
    public static final String CODE = "$template.js";

    /**
     * After binding, src becomes a directory: with /a/b/$template.json and src "tpl", src becomes
     * /a/b/tpl. With no src in the JSON, it becomes /a/b.
     */
    public static Descriptor load(File descriptorFile) {
        Descriptor desc = JsonUtil.loadJson(descriptorFile, Descriptor.class);
        desc.bind();

        File src = descriptorFile.getAbsoluteFile().getParentFile();
        String packageSrc = desc.getSrc();

        if (packageSrc != null) {
            src = new File(src, packageSrc);
        }

        desc.setSrc(src.toString());

        return desc;
    }

    /**
     * Returns null when the directory has no $template.json, so callers must check before use.
     */
    public static Descriptor loadFrom(File dir) {
        File f = new File(dir, NAME);

        if (!f.exists())
            return null;

        return Descriptor.load(f);
    }

    /**
     * Unlike load, this leaves src exactly as given in the JSON, since there is no file to resolve
     * it against.
     */
    public static Descriptor parse(String json) {
        Descriptor ret = JsonUtil.fromJson(json, Descriptor.class);
        ret.bind();
        return ret;
    }

    public static class Param {

        /**
         * Aliases are resolved first, so a param of type "int" converts to Long and one of type
         * "float" converts to Double. An unknown type throws ExArg.
         */
        public Object convert(Object value) {
            TypeEntry entry = getTypeEntry(getType());
            return Converter.convert(value, entry.cls);
        }

        public Object getDefaultValue() {
            return defaultValue;
        }

        public void setDefaultValue(Object value) {
            this.defaultValue = value;
        }

        public String getDoc() {
            return doc;
        }

        public void setDoc(String doc) {
            this.doc = doc;
        }

        public String getGroup() {
            return group;
        }

        public void setGroup(String group) {
            this.group = group;
        }

        public String getLabel() {
            return label;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getTip() {
            return tip;
        }

        public void setTip(String tip) {
            this.tip = tip;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getTypeName() {
            return Descriptor.getTypeName(getType());
        }

        public List<Map> getValidators() {
            return validators;
        }

        /**
         * Drops the cached Validator list so the next getValidatorsList call rebuilds it from the
         * new configs.
         */
        public void setValidators(List<Map> validators) {
            this.validators = validators;
            _validatorList = null;
        }

        /**
         * Built lazily, with each config map handed to the factory of this param's type, and
         * cached until setValidators is called. The type is looked up before the null check, so an
         * unknown type throws ExArg even when no validators are configured.
         */
        public List<Validator> getValidatorsList() {
            if (_validatorList == null) {
                List<Validator> list = new ArrayList<Validator>();
                ValidatorFactory factory = getTypeEntry(getType()).validatorFactory;
                if (validators != null) {
                    for (Map config : validators) {
                        list.add(factory.create(config));
                    }
                }
                _validatorList = list;
            }

            return _validatorList;
        }

        /**
         * Only null counts as missing, with one exception for string params: a value that converts
         * to the empty string is missing too. An integer 0 or a boolean false is therefore
         * present.
         */
        public boolean missing(Object value) {
            if (value == null) {
                return true;
            }

            String tn = getTypeName();

            if ("string".equals(tn)) {
                String str = (String) convert(value);
                if (str.isEmpty()) {
                    return true;
                }
            }

            return false;
        }

        /**
         * Validators run in configured order and the first non-null message is returned. A null
         * result means every validator passed or none exist.
         */
        public String validate(Object value) {
            // Called for its side effect of filling _validatorList, which the loop reads directly.
            getValidatorsList();

            for (Validator v : _validatorList) {
                String msg = v.validate(value);
                if (msg != null) {
                    return msg;
                }
            }

            return null;
        }

        /**
         * Sets the back-reference; Descriptor.add and Descriptor.bind are the callers.
         */
        void bind(Descriptor d) {
            _descriptor = d;
        }

        private String name;
        private String type;
        private String tip;
        private Object defaultValue;
        private String doc;
        private String group;
        private String label;
        private List<Map> validators;

        private List<Validator> _validatorList;
        private Descriptor _descriptor;
    }

    /**
     * getParams creates the list if needed, so this works on a descriptor with no params yet.
     * Returns this so calls can be chained.
     */
    public Descriptor add(Param param) {
        getParams().add(param);
        param.bind(this);
        return this;
    }

    public void eachParam(Action<Param> act) {
        List<Param> params = getParams();
        if (params != null) {
            for (Param p : params) {
                act.process(p);
            }
        }
    }

    /**
     * Keys are slash-separated paths and values are JavaScript expressions evaluated by
     * ignorePath.
     */
    public Map<String, String> getConditional() {
        return conditional;
    }

    public void setConditional(Map<String, String> conditional) {
        this.conditional = conditional;
    }

    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public String getDoc() {
        return doc;
    }

    public void setDoc(String doc) {
        this.doc = doc;
    }

    public Param getParam(int index) {
        return params.get(index);
    }

    public int getParamCount() {
        return params == null ? 0 : params.size();
    }

    /**
     * Lazily creates an empty list, so callers always get a list they can add to.
     */
    public List<Param> getParams() {
        if (params == null) {
            params = new ArrayList<Param>();
        }
        return params;
    }

    public String getSrc() {
        return src;
    }

    public void setSrc(String src) {
        this.src = src;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * templateType is a free string, so this maps it to the enum through Converter. An
     * unrecognized or null value logs a warning and yields OTHER rather than failing.
     */
    public TemplateType getType() {
        TemplateType[] result = new TemplateType[1];
        if (Converter.tryConvert(this.templateType, result) && result[0] != null)
            return result[0];

        _logger.warn("Template has unrecognized type {}", this.templateType);
        return TemplateType.OTHER;
    }

    public void setType(TemplateType type) {
        // Stores the lowercase name, e.g. CONTROLLER becomes "controller", which getType converts
        // back.
        this.templateType = type.toString().toLowerCase();
    }

    public JavaScriptHost getJavaScriptHost() {
        if (_js == null) {
            _js = new JavaScriptHost();
        }
        return _js;
    }

    public void setJavaScriptHost(JavaScriptHost js) {
        _js = js;
    }

    /**
     * Returns true when the closest ancestor path that has a condition evaluates false against
     * values. Returns false when there are no conditions or no path along the chain has one.
     */
    public boolean ignorePath(String path, Object values) {
        if (conditional == null) {
            return false;
        }

        // All conditions are compiled on the first call, each under its own index, so the
        // generated function names do not collide in the shared host.
        if (_conditionEval == null) {
            JavaScriptHost js = getJavaScriptHost();
            int idx = 0;

            _conditionEval = new HashMap<String, Func<Object, Boolean>>();
            for (String key : conditional.keySet()) {
                _conditionEval.put(key, compile(js, idx, conditional.get(key)));
                ++idx;
            }
        }

        // Walk up the path, using the condition of the closest ancestor that has one
        String p = path;
        // For "a/b/c" this checks "a/b/c", then "a/b", then "a", and stops at the first key
        // present in the map.
        for (; !StringUtil.isNullOrEmpty(p); p = p.substring(0, p.lastIndexOf('/'))) {
            Func<Object, Boolean> expr = _conditionEval.get(p);
            if (expr != null) {
                return !expr.map(values);
            }
            // Without this break, substring(0, -1) on a path with no slash would throw instead of
            // ending the loop.
            if (p.lastIndexOf('/') < 0) {
                break;
            }
        }

        return false;
    }

    /**
     * Includes only a non-empty title and doc, in that order, so a descriptor with neither yields
     * an empty map.
     */
    public Map<String, Object> summarize() {
        Map<String, Object> info = new LinkedHashMap<String, Object>();

        if (!StringUtil.isNullOrEmpty(this.title)) {
            info.put("title", this.title);
        }

        if (!StringUtil.isNullOrEmpty(this.doc)) {
            info.put("doc", this.doc);
        }

        return info;
    }

    /**
     * transient keeps the compiled functions out of serialization. They are rebuilt on demand by
     * ignorePath.
     */
    private transient Map<String, Func<Object, Boolean>> _conditionEval;
    private Map<String, String> conditional;
    private String creator;
    private String doc;
    private List<Param> params;
    private String src;
    private String title;
    private String version;
    /**
     * Kept as a string so unknown type names survive deserialization; getType does the mapping.
     */
    private String templateType;

    private JavaScriptHost _js;

    /**
     * Must run after deserialization, because JSON-created Params have no back-reference until it
     * does.
     */
    private void bind() {
        List<Param> params = getParams();
        if (params != null) {
            for (Param p : params) {
                p.bind(this);
            }
        }
    }

    /**
     * Wraps the expression in a function named __test plus idx. The function parses the JSON
     * argument and evaluates src with the values' properties in scope through with, and !! forces
     * a boolean.
     */
    private Func<Object, Boolean> compile(JavaScriptHost js, int idx, String src) {
        final String fname = "__test" + idx;
        String code =
            "function " + fname + " (json) {\n" +
            "    var $values = eval('(' + json + ')');\n" +
            "    with($values) { return !!(" + src + "); }\n" +
            "}";

        js.eval(null, code);

        // Each call re-serializes the values to JSON, passes the string to the compiled function,
        // and converts the result to Boolean.
        return new Func<Object, Boolean>() {
            @Override
            public Boolean map(Object values) {
                String json = JsonUtil.toJson(values);
                Object result = js.call(fname, json);
                return Converter.convert(result, Boolean.class);
            }
        };
    }

    /**
     * Pairs the Java class used by Param.convert with a ValidatorFactory that maps validator type
     * names to their Factory.
     */
    private static class TypeEntry {
        final Class cls;
        final ValidatorFactory validatorFactory = new ValidatorFactory();

        TypeEntry(Class c) {
            this.cls = c;
        }

        /**
         * Returns this so the static table can chain registrations.
         */
        TypeEntry add(String type, Func0<Validator> factory) {
            validatorFactory.add(type, factory);
            return this;
        }
    }

    private static final Logger _logger = SenchaLogManager.getLogger();

    private static TypeEntry getTypeEntry(String type) {
        return _types.get(getTypeName(type));
    }

    /**
     * An alias wins first, e.g. "double" gives "number". Any other name must be a key of _types
     * exactly, so "Double" or "str" throws ExArg.
     */
    private static String getTypeName(String type) {
        String ret = _altTypeNames.get(type);
        if (ret == null) {
            ret = type;
            if (!_types.containsKey(type)) {
                throw new ExArg("Invalid template parameter type: \"{0}\"", type);
            }
        }
        return ret;
    }

    private static final Map<String, String> _altTypeNames = new HashMap<String, String>() {{
        put("bool", "boolean");
        put("int", "integer");
        put("float", "number");
        put("double", "number");
    }};

    /**
     * Fixes which validators each type accepts: string has length but no range, integer and number
     * have range but no length, and boolean has only presence.
     */
    private static final Map<String, TypeEntry> _types = new HashMap<String, TypeEntry>() {{
        put("string", new TypeEntry(String.class)
                .add("presence", PresenceValidator.Factory)
                .add("length", LengthValidator.Factory)
                .add("list", ListValidator.Factory)
                .add("exclusion", ExclusionValidator.Factory)
                .add("inclusion", InclusionValidator.Factory));

        put("integer", new TypeEntry(Long.class)
                .add("presence", PresenceValidator.Factory)
                .add("list", ListValidator.Factory)
                .add("exclusion", ExclusionValidator.Factory)
                .add("inclusion", InclusionValidator.Factory)
                .add("range", RangeValidator.Factory));

        put("number", new TypeEntry(Double.class)
                .add("presence", PresenceValidator.Factory)
                .add("list", ListValidator.Factory)
                .add("exclusion", ExclusionValidator.Factory)
                .add("inclusion", InclusionValidator.Factory)
                .add("range", RangeValidator.Factory));

        put("boolean", new TypeEntry(Boolean.class)
                .add("presence", PresenceValidator.Factory));
    }};
}
