/*
 * Base for command-line commands whose options are JavaBean properties found by introspection on
 * the concrete class. Each class's property table is built once and cached. configure fills
 * properties in three passes: first from configuration keys named by annotations, then from
 * configuration entries under the command's full name, then from leading option tokens in the
 * arguments. Later passes therefore overwrite earlier ones. Writes made by configure go through
 * Property.set, which records the property in the instance's set-tracking; validate then raises
 * for a required property that was neither written nor has a non-empty value. Commands are linked
 * into a tree by attach, which supplies the parent, the name and, if absent, the configuration.
 */
package com.sencha.cli;

import com.sencha.cli.annotations.ConfigKey;
import com.sencha.cli.annotations.ConfigKeys;
import com.sencha.cli.annotations.Required;
import com.sencha.exceptions.BasicException;
import com.sencha.exceptions.ExArg;
import com.sencha.exceptions.ExDenied;
import com.sencha.exceptions.ExNotFound;
import com.sencha.exceptions.ExState;
import com.sencha.logging.SenchaLogManager;
import com.sencha.util.Configuration;
import com.sencha.util.Converter;
import com.sencha.util.DestroyableObject;
import com.sencha.util.Locator;
import com.sencha.util.NamedObject;
import com.sencha.util.ObjectUtil;
import com.sencha.util.Pair;
import com.sencha.util.RegexUtil;
import com.sencha.util.StringUtil;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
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

import org.slf4j.Logger;

public abstract class AbstractCommand extends DestroyableObject {
//<editor-fold defaultstate="collapsed" desc="Public Methods">
    public void configure(final Arguments arguments) {
        var config = getConfiguration();
        var properties = getProperties();
        if(config != null) {
            for(Property p : properties.getProperties()) {
                // Each property takes the value of the first of its annotated keys that the
                // configuration has.
                p.checkConfigKeys(config,this);
            } // for
            // Entries are requested with the prefix formed by the full command name and '#', for
            // example 'app.build#'. Each name passed back is resolved through getProperty, which
            // raises for a name matching no property, and the callback returns true each time.
            config.each(getCommandName(true)+"#",new Configuration.Each() {
                @Override public boolean each(String name,Object value) {
                    var prop = properties.getProperty(name);
                    prop.set(AbstractCommand.this,value);
                    return true;
                } // each()
            }); // config.each()
        } // if has configuration
        while(!arguments.atEnd()) {
            var arg = arguments.pull();
            if(!processConfigParam(arguments,arg)) {
                // The non-option token was already consumed by pull, so the cursor is stepped back
                // over it before leaving; the caller then sees it next.
                arguments.unpull();
                break;
            } // if no more config values
        } // while
    } // configure()

    /**
     * Subclasses consume the arguments from the current cursor; the varargs overload below wraps
     * raw strings, which applies the '@' file expansion of Arguments.push.
     */
    public abstract void dispatch(Arguments arguments);

    public final void dispatch(final String... arguments) {
        dispatch(new Arguments(arguments));
    } // dispatch()

    /**
     * A property counts as present if set was called on it for this instance, or if its getter
     * returns a non-null, non-empty-string value. A getter with a primitive type therefore always
     * counts, since a boxed 0 or false is non-null. Each missing one is listed as its dashed name
     * with its docs in parentheses.
     */
    public void validate() {
        var missing = new ArrayList<String>();
        for(Property prop : getProperties().getProperties()) {
            if(prop.required && !prop.isSet(this)) {
                missing.add(prop.getName()+" ("+prop.docs.getDocs()+ ")");
            } // if missing value
        } // foreach property
        if(!missing.isEmpty()) {
            // The usage hint inserts 'help' after the first name part: for the full name
            // 'app.build' the parts [app, build] become [app, help, build], printed as 'app help
            // build'.
            var usageInfo = getCommandParts();
            usageInfo.add(1,"help");
            var errorMsg = StringUtil.formatTemplate(
                StringUtil.join(new String[] {
                    "Missing required arguments.",
                    "",
                    "{0} requires these parameters:",
                    "",
                    "{1}",
                    "",
                    "For usage info, see",
                    "",
                    "{2}"
                },StringUtil.NewLine+"\t"),
                getCommandName(true),
                StringUtil.join(missing,"\n\t"),
                StringUtil.join(usageInfo," ")
            );
            throw new ExState(errorMsg).raise();
        } // if
    } // validate()

    /**
     * Splits the full name on the delimiter, escaped with a backslash because split takes a
     * regular expression and a bare '.' would match any character. The result is a new mutable
     * list, which validate relies on when it inserts 'help'.
     */
    public ArrayList<String> getCommandParts() {
        return new ArrayList<>(Arrays.asList(getCommandName(true).split("\\"+_commandDelim)));
    } // getCommandParts()

    public Configuration getConfiguration() { return _config; }
    public void setConfiguration(final Configuration config) { _config = config; }

    /**
     * Walks up from the direct parent and returns the nearest ancestor whose class is c or a
     * subtype of c, or null if there is none; the command itself is never checked.
     */
    public <T extends Commands> T getParent(Class<T> c) {
        var current = getParent();
        while((current != null) && !c.isAssignableFrom(current.getClass())) {
            current = current.getParent();
        } // while
        return (T)current;
    } // getParent()

    public Commands getParent() { return _parent; }

    /**
     * A Commands instance starts from itself, anything else from its parent; the chain of parents
     * is then followed to the top. Returns null for a non-Commands command that has no parent.
     */
    public Commands getRootCommands() {
        var root = (this instanceof Commands)
            ? (Commands)this
            : _parent
        ;
        if(root != null) {
            for(;;) {
                // @NOTE: this is not recursive, there is only 1 parent for cmds
                var parent = root.getParent();
                if(parent != null) {
                    root = parent;
                } else {
                    break;
                } // if
            }
        } // if
        return root;
    } // getRootCommands()

    /**
     * The parent's configuration is adopted only when none was set before, so one given earlier
     * through setConfiguration survives. In that case parent must not be null, since it is
     * dereferenced. Returns this so the call can be chained.
     */
    public AbstractCommand attach(final Commands parent,final String name) {
        if(_config == null) {
            _config = parent.getConfiguration();
        } // if
        _commandName = name;
        _parent = parent;
        return this;
    } // attach()

    /**
     * With fullName true, the parent's full name and the delimiter prefix this command's own name,
     * and an empty parent name is skipped: parent 'app' with name 'build' gives 'app.build'. The
     * result is never null; with no names at all it is the empty string.
     */
    public String getCommandName(final boolean fullName) {
        String fullName2 = null;
        if(fullName) {
            if(_parent != null) {
                var base = _parent.getCommandName(true);
                if(!StringUtil.isNullOrEmpty(base)) {
                    fullName2 = base + _commandDelim;
                } // if
            } // if
        } // if
        if(!StringUtil.isNullOrEmpty(_commandName)) {
            if(StringUtil.isNullOrEmpty(fullName2)) {
                fullName2 = _commandName;
            } else {
                fullName2 += _commandName;
            } // if
        } // if
        return StringUtil.isNullOrEmpty(fullName2) ? "" : fullName2;
    } // getCommandName(bool)

    public void setCommandName(final String name) { _commandName = name; }

    /**
     * Maps the class name to a classpath resource path, for example a.b.BuildCommand to
     * '/a/b/BuildCommand.md', and resolves it relative to the concrete class through Locator.
     */
    public URL getMarkdownUrl() {
        var thisClass = getClass();
        var markdownPath = '/'+thisClass.getName().replace('.','/')+".md";
        var markdownUrl  = Locator.getResourceUrl(thisClass,markdownPath);
        return markdownUrl;
    } // getMarkdownUrl()
//</editor-fold>

//<editor-fold defaultstate="collapsed" desc="Public Methods">
    public static <T extends AbstractCommand> Properties getProperties(Class<T> c) {
        var key = c.getName();
        synchronized (_propertyCache) {
            var existing = _propertyCache.get(key);
            if(existing == null) {
                _propertyCache.put(key,existing = new Properties(c));
            } // if
            return existing;
        } // synchronized
    } // getProperties()


    /**
     * Memoizes the shared table on the instance so repeated lookups skip the synchronized cache.
     */
    public Properties getProperties() {
        if(_properties == null) {
            _properties = getProperties(getClass());
        } // if
        return _properties;
    } // getProperties()
//</editor-fold>

//<editor-fold defaultstate="collapsed" desc="Private Methods">
    private static Pattern newRegex(String regex) {
        // Anchors the pattern to the whole token and makes it case-insensitive, so '--Out' is
        // matched like '--out'.
        return RegexUtil.getInstance().get("^"+regex+"$",Pattern.CASE_INSENSITIVE);
    } // newRegex()
//</editor-fold>

//<editor-fold defaultstate="collapsed" desc="Inner Types">
//<editor-fold defaultstate="collapsed" desc="EnumConstant Type">
    public static class EnumConstant extends NamedObject {
    //<editor-fold defaultstate="collapsed" desc="Public Methods">
        public EnumConstant(final String name,final Property property) {
            super(name);
            // Names one constant of an enum-typed property and links back to that property; it
            // serves as the owner of that constant's Documentation.
            _property = property;
        } // <init>()

        public Property getProperty() { return _property; }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Private Variables">
        private Property _property;
    //</editor-fold>
    }; // class EnumConstant
//</editor-fold>

//<editor-fold defaultstate="collapsed" desc="Property Type">
    public static class Property extends NamedObject {
    //<editor-fold defaultstate="collapsed" desc="Public Methods">
        public Property(
            final PropertyDescriptor property,
            final Class cls
        ) {
            // Takes the name from the descriptor and delegates to the constructor below.
            this(property,getNameOrAlias(property),cls);
        } // <init>()

        /**
         * The option name is the dashed form of the camel-case name, while camelName keeps the
         * original for prefix matching. The setter must be non-null, since its annotations are
         * read; Properties only builds entries from descriptors that have one. The getter may be
         * null, which makes isSet and the boolean toggle fall back to other rules.
         */
        public Property(
            final PropertyDescriptor property,
            final String name,
            final Class cls
        ) {
            super(StringUtil.dashify(name));
            docs = new Documentation(this,property);
            camelName = name;
            getter = property.getReadMethod();
            setter = property.getWriteMethod();
            type = property.getPropertyType();
            classRef = cls;
            // For an enum type, each constant's public field supplies documentation for that
            // value. A constant whose field cannot be read is skipped and the rest continue.
            if(type.isEnum()) {
                for(Object val : type.getEnumConstants()) {
                    try {
                        var e = (Enum)val;
                        var eName = e.name();
                        AnnotatedElement el = type.getField(eName);
                        var owner = new EnumConstant(eName,this);
                        docs.addValues(new Documentation(owner,el));
                    } catch(Exception ex) {
                        ObjectUtil.ignore(ex);
                    } // try
                } // foreach
            } // if is enum property
            // Only annotations on the setter are read here, not those on the getter or a field.
            Required requiredAnnotation = setter.getAnnotation(Required.class);
            required = (requiredAnnotation != null);
            // A @ConfigKeys list takes precedence over a single @ConfigKey; with neither,
            // configKeys is null and checkConfigKeys does nothing.
            ConfigKeys configKeysAnn = setter.getAnnotation(ConfigKeys.class);
            if(configKeysAnn != null) {
                configKeys = configKeysAnn.value();
            } else {
                ConfigKey configKeyAnn = setter.getAnnotation(ConfigKey.class);
                configKeys = (configKeyAnn == null)
                    ? null
                    : new String[] { configKeyAnn.value() }
                ;
            } // if else
        } // <init>()

        /**
         * Tries the keys in declared order, skipping null entries, and sets the property from the
         * first key the configuration has; no later key is consulted after that. A property with
         * no key present is left alone.
         */
        public void checkConfigKeys(final Configuration config,final AbstractCommand target) {
            if(configKeys != null) {
                for(String configKey : configKeys) {
                    if(configKey != null) {
                        if(config.has(configKey)) {
                            var value = config.get(configKey);
                            set(target,value);
                            break;
                        } // if found
                    } // if
                } // for
            } // if has config keys
        } // checkConfigKeys()

        /**
         * An explicit set on this instance counts even if it stored null or an empty string.
         * Otherwise the getter decides: a String must be non-empty and any other value non-null.
         * With no getter the answer is false.
         */
        public boolean isSet(final AbstractCommand instance) {
            if(instance._setProperties.contains(this)) {
                return true;
            } // if
            if(getter == null) {
                return false;
            } // if
            try {
                try {
                    var value = getter.invoke(instance);
                    if(value instanceof String) {
                        return !("".equals(value));
                    } // if
                    return (value != null);
                } catch(InvocationTargetException ex) {
                    // Rethrowing the target's own exception sends it to the outer handlers, so it
                    // is classified like a reflective failure: an IllegalArgumentException becomes
                    // ExArg and anything not caught earlier becomes BasicException.
                    throw ex.getCause();
                } // try
            } catch(IllegalAccessException ex) {
                throw new ExDenied(ex).raise();
            } catch(IllegalArgumentException ex) {
                throw new ExArg(ex).raise();
            } catch(Throwable ex) {
                throw new BasicException(ex).raise();
            } // try
        } // isSet()

        /**
         * Also accepts a prefix of the camel-case name, so 'out' finds outputDir, in addition to
         * whatever matching NamedObject applies to the dashed name.
         */
        @Override public boolean matchesName(final String name) {
            return camelName.startsWith(name) || super.matchesName(name);
        } // matchesName()

        /**
         * Invokes the getter with no arguments, so the property must have one. Failures are
         * wrapped as in isSet, with messages naming the getter and the instance class.
         */
        public Object get(final AbstractCommand instance) {
            try {
                try {
                    return getter.invoke(instance,(Object[])null);
                } catch(InvocationTargetException ex) {
                    throw ex.getCause();
                } // try
            } catch(IllegalAccessException ex) {
                throw new ExDenied(
                    ex,
                    "Cannot call \"{0}\" on \"{1}\"",
                    getter.getName(),
                    instance.getClass().getName()
                ).raise();
            } catch(IllegalArgumentException ex) {
                throw new ExArg(
                    ex,
                    "Invalid argument on call to \"{0}\" on \"{1}\"",
                    getter.getName(),
                    instance.getClass().getName()
                ).raise();
            } catch(Throwable ex) {
                throw new BasicException(ex).raise();
            } // try
        } // get()

        /**
         * The raw value, often a string from the command line or configuration, is passed through
         * Converter to the property type before the setter sees it. The property is recorded as
         * set only after the setter returns normally, so a failing setter leaves it unmarked for
         * validate.
         */
        public void set(final AbstractCommand instance,final Object value) {
            var converted = Converter.convert(value,type);
            try {
                try {
                    setter.invoke(instance,converted);
                    instance._setProperties.add(this);
                } catch(InvocationTargetException ex) {
                    throw ex.getCause();
                } // try
            } catch(IllegalAccessException ex) {
                throw new ExDenied(
                    ex,
                    "Cannot call \"{0}\" on \"{1}\"",
                    setter.getName(),
                    instance.getClass().getName()
                ).raise();
            } catch(IllegalArgumentException ex) {
                throw new ExArg(
                    ex,
                    "Invalid argument on call to \"{0}\" on \"{1}\"",
                    setter.getName(),
                    instance.getClass().getName()
                ).raise();
            } catch(Throwable ex) {
                throw new BasicException(ex).raise();
            } // try
        } // set()
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Public Variables">
        public final Documentation docs;
        public final String[] configKeys;
        /**
         * Null for a write-only property.
         */
        public final Method getter;
        public final Method setter;
        public final Class type;
        /**
         * The class that declares the setter, which may be a superclass of the command class.
         */
        public final Class classRef;
        public final boolean required;
        /**
         * The name as found on the bean, before dashing; the NamedObject name is the dashed form.
         */
        public final String camelName;
    //</editor-fold>
    }; // class Property
//</editor-fold>

//<editor-fold defaultstate="collapsed" desc="Properties Type">
    public static class Properties {
    //<editor-fold defaultstate="collapsed" desc="Public Methods">
        public Properties(final Class cls) {
            BeanInfo info;
            try {
                // Introspection stops at AbstractCommand, so only properties declared below it in
                // the hierarchy become options, and accessors of this base class such as
                // getConfiguration are left out. Failures are rethrown as ExState naming the
                // class.
                info = Introspector.getBeanInfo(cls,AbstractCommand.class);
            } catch(Exception ex) {
                throw new ExState(ex,"Cannot inspect class {0}: {1}",cls.getName(),ex.getMessage()).raise();
            } // try
            for(PropertyDescriptor property : info.getPropertyDescriptors()) {
                // Read-only properties are skipped, so every stored Property has a setter.
                Method setter = property.getWriteMethod();
                if(
                    (setter != null)
                ) {
                    _properties.add(new Property(property,setter.getDeclaringClass()));
                } // if
            } // foreach
        } // <init>()

        public Property findProperty(final String name,final boolean throwOnErrors) {
            // Matching is delegated to NamedObject.lookup, and throwOnErrors is passed through
            // unchanged.
            return NamedObject.lookup(_properties,name,throwOnErrors);
        } // findProperty()

        public Property findProperty(final String name) {
            return findProperty(name,false);
        } // findProperty()

        /**
         * Never returns null: a name that resolves to nothing raises ExNotFound with that name.
         */
        public Property getProperty(final String name) {
            var prop = findProperty(name,true);
            if(prop == null) {
                throw new ExNotFound("No such property : "+name).raise();
            } // if
            return prop;
        } // getProperty()

        /**
         * Returns the live list, not a copy; through the cache it is shared by every instance of
         * the class.
         */
        public List<Property> getProperties() { return _properties; }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Private Variables">
        private final List<Property> _properties = new ArrayList<>();
    //</editor-fold>
    }; // class Properties
//</editor-fold>
//</editor-fold>

//<editor-fold defaultstate="collapsed" desc="Private Variables">
    private static final Logger _logger = SenchaLogManager.getLogger();
    /**
     * Keyed by class name and guarded by synchronizing on the map itself.
     */
    private static final Map<String,Properties> _propertyCache = new HashMap<>();
    /**
     * Matches '-name' or '--name', where the name starts with a letter, '_' or '-' and continues
     * with word characters or '-'. A token such as '-5' matches none of the three patterns, so
     * option parsing stops there.
     */
    private static final Pattern _paramRegex        = newRegex("\\-{1,2}([a-z_-][\\w-]*)");
    /**
     * '+name' always yields true.
     */
    private static final Pattern _plusParamRegex    = newRegex("\\+([a-z_-][\\w-]*)");
    /**
     * Splits '-name=value' or '--name=value' at the first '=', so '--define=a=b' gives name
     * 'define' and value 'a=b', and the value may be empty. It is tried after the plain form,
     * which cannot match a token containing '='.
     */
    private static final Pattern _paramEqualRegex   = newRegex("\\-{1,2}([^=]+)\\=(.*)");
    /**
     * Null until set directly or inherited from the parent in attach; configure skips both
     * configuration passes while it is null.
     */
    private Configuration _config;
    private String _commandName;
    private Commands _parent;
    /**
     * Per-instance memo of the shared property table.
     */
    private Properties _properties;
    /**
     * Properties written through Property.set on this instance; isSet treats these as present
     * whatever value they hold.
     */
    private Set<Property> _setProperties = new HashSet<>();
//</editor-fold>

//<editor-fold defaultstate="collapsed" desc="Protected Methods">
    protected Pair<String,Object> parseConfigParam(final Arguments arguments,final String arg) {
        // Returns the option name and raw value for an option token, or null for anything else.
        // The plain '-name' form looks the property up at once, because its type decides whether
        // the next token is consumed; the '=' and '+' forms are resolved later by
        // processConfigParam.
        String param;
        Object value;
        Matcher match;
        if((match = _paramRegex.matcher(arg)).matches()) {
            _logger.trace("checking parameter for boolean type");
            param = match.group(1);
            var prop = getProperties().getProperty(param);
            Class type = prop.type;
            // Non-boolean options always take the next token as their value, even if it looks like
            // another option, and raise if the arguments are exhausted.
            if(!boolean.class.isAssignableFrom(type) && !Boolean.class.isAssignableFrom(type)) {
                _logger.trace("encountered non-boolean assignment : {}",prop.type.getCanonicalName());
                value = arguments.mustPull();
            } else {   
                _logger.trace("encountered boolean assignment");
                // A boolean flag consumes the next token only if it is 'true' or 'false' in any
                // case: '--debug false' sets false, while '--debug build' leaves 'build' in place.
                var next = arguments.peek();
                if( // if next arg is supposed to be part of the boolean assignment
                    !StringUtil.isNullOrEmpty(next) &&
                    ("true".equals(next.toLowerCase()) || "false".equals(next.toLowerCase()))
                ) {
                    _logger.trace("advancing arguments");
                    value = arguments.mustPull();
                } else if(prop.getter != null) {
                    _logger.trace("negating current boolean value");
                    value = !Converter.convert(prop.get(this),Boolean.class);
                } else {
                    // A write-only boolean property is simply switched on.
                    value = true;
                } // if else
            } // if else
        } else if((match = _paramEqualRegex.matcher(arg)).matches()) {
            value = match.group(2);
        } else if((match = _plusParamRegex.matcher(arg)).matches()) {
            value = true;
        } else {
            return null;
        } // if else
        // group(1) holds the name in each pattern, so for the plain form this reassigns the same
        // name.
        param = match.group(1);
        return Pair.create(param,value);
    } // parseConfigParam()

    /**
     * Returns false for a non-option token without pulling anything further, so configure can stop
     * there. A recognised option whose name matches no property raises from getProperty rather
     * than returning false.
     */
    protected boolean processConfigParam(final Arguments arguments,final String arg) {
        var parsed = parseConfigParam(arguments,arg);
        if(parsed == null) {
            return false;
        } // if
        var param = parsed.getLeft();
        var value = parsed.getRight();
        var properties = getProperties();
        var prop = properties.getProperty(param);
        prop.set(this,value);
        return true;
    } // processConfigParam()
//</editor-fold>

//<editor-fold defaultstate="collapsed" desc="Private Variables">
    private static final String _commandDelim = ".";
//</editor-fold>
}
