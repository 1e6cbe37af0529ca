package com.sencha.database.model;

import com.sencha.database.model.conditions.And;
import com.sencha.database.model.conditions.IsSet;
import com.sencha.database.model.conditions.Not;
import com.sencha.exceptions.ExState;
import com.sencha.logging.SenchaLogManager;
import com.sencha.util.StringUtil;
import com.sencha.util.Stringifiable;
import com.sencha.util.XmlBuilder;
import com.sencha.util.XmlParser;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;

/**
 * Common base for schema elements: name, condition, documentation, source location, options and
 * lifecycle state.
 */
public class BaseElement extends Stringifiable
{
    //------------------------
    // Public Values for State
    //------------------------
    
    /**
     * State in the lifecycle of an object.
     */
    public enum State
    {
        CREATED,
        INITED,
        COMPLETE;
    }
    
    @Override
    public final StringBuilder stringify(StringBuilder out)
    {
        XmlBuilder xml = new XmlBuilder(out);
        toXml(xml);
        return out;
    }
    
    /**
     * Build the XML element.
     */
    public void toXml(XmlBuilder xml)
    {
    }

    /**
     * Write xml for basic level info: the documentation and the options.
     */
    public final void writeMetaXml(XmlBuilder xml)
    {
        String doc = getDocumentation();
        
        //- Documentation
        if (doc != null)
        {
            xml.beginElement("doc").addText(doc).endElement();
        }
        
        //- Options
        for(Map.Entry<String, String> ent : _options.entrySet())
        {
            String name = ent.getKey();
            xml.beginElement("option")
                .addAttribute("name", name)
                .addAttribute("value", ent.getValue());
            
            //- Option is inheritable
            if ((_inheritableOptions != null) && (_inheritableOptions.contains(name)))
            {
                xml.addAttribute("inheritable", "true");
            }
            
            xml.endElement();
        }
    }
    
    //--------------------------------------------------------------------------
    // Accessors
    
    public Database getDatabase()
    {
        return _database;
    }

    public Database requireDatabase()
    {
        if (_database == null)
        {
            throw new ExState("{0} needs reference to Database instance", getClass().getName()).raise();
        }
        return _database;
    }

    /**
     * Hook up database to this element.  Idempotent.
     */
    public void setDatabase(Database db)
    {
        _database = db;
    }
            
    public String getName()
    {
        return _name;
    }

    public void setName(String name)
    {
        _name = name;
    }

    /**
     * Is this table or column to be included on this build?
     */
    public boolean isActive()
    {
        // No condition means the element is always active.
        if (_condition == null) return true;
        return _condition.test(this);
    }

    public Condition getCondition()
    {
        return _condition;
    }

    public void setCondition(Condition con)
    {
        _condition = con;
    }

    /**
     * Item is active iff property is set.
     */
    public void setIf(String prop)
    {
        // Combines with any existing condition, so repeated if/unless calls all must hold.
        setCondition(And.join(_condition, new IsSet(prop)));
    }

    /**
     * Item is active iff property is not set.
     */
    public void setUnless(String prop)
    {
        setCondition(And.join(_condition, new Not(new IsSet(prop))));
    }

    public void addOption(String name, String value, boolean inheritable)
    {
        if (_logger.isDebugEnabled())
        {
            _logger.debug("addOption {}={} to {} ({}), inheritable={}", name, value, getName(), getClass(), inheritable);
        }
        
        _options.put(name, value);
        if (inheritable)
        {
            setOptionInheritable(name);
        }
    }

    public Map<String, String> getDeclaredOptions()
    {
        return _options;
    }
    
    /**
     * Fetch the first non-null, non-empty option from a series of options.
     */
    public String getFirstOption(String ... names)
    {
        for(String name : names)
        {
            String opt = getOption(name);
            if (!StringUtil.isNullOrEmpty(opt)) return opt;
        }
        return null;
    }

    public String getOption(String name, boolean onlyInheritable)
    {
        //- Include override from this element
        if (_options.containsKey(name))
        {
            // When asked for inheritable options only, a local but non-inheritable option yields
            // null rather than falling through to the parent.
            if (onlyInheritable && ((_inheritableOptions == null) || (!_inheritableOptions.contains(name)))) return null;
            return _options.get(name);
        }

        //- If none in parent, then null
        if (_inheritedOptionBase == null) return null;

        //- Get from parent options
        return _inheritedOptionBase.getOption(name, true);
    }

    public String getOption(String key)
    {
        return getOption(key, false);
    }

    /**
     * Get all applicable name/value options.
     * @return Map of option names and values.
     */
    public Map<String, String> getOptions(boolean onlyInheritable)
    {
        //- Get base name/value pairs
        BaseElement base = getInheritedOptionBase();
        Map<String, String> options;
        // Parent map is built fresh on each call, so adding this element's options cannot alter
        // the parent's state.
        if (base == null)
        {
            options = new HashMap<String, String>();
        }
        else
        {
            options = base.getOptions(true);
        }

        //- Include override from this element
        if (!onlyInheritable)
        {
            options.putAll(_options);
        }
        else if (_inheritableOptions != null)
        {
            // Inheritable names are only ever added through addOption/setOptionInheritable, so
            // each normally has a local value; a name marked without one maps to null and hides
            // the parent's value.
            for(String opt : _inheritableOptions) options.put(opt, _options.get(opt));
        }
        return options;
    }

    /**
     * Get all applicable name/value options.
     * @return Map of option names and values.
     */
    public Map<String, String> getOptions()
    {
        return getOptions(false);
    }

    public void setOptionInheritable(String option)
    {
        if (_inheritableOptions == null)
        {
            _inheritableOptions = new HashSet<String>();
        }
        _inheritableOptions.add(option);
    }

    public BaseElement getInheritedOptionBase()
    {
        return _inheritedOptionBase;
    }

    public void setInheritedOptionBase(BaseElement base)
    {
        _inheritedOptionBase = base;
    }

    public String getDocumentation()
    {
        return _documentation;
    }

    public void setDocumentation(String s)
    {
        _documentation = s;
    }

    public XmlParser.Location getSourceLocation()
    {
        return _location;
    }
    
    public void setSourceLocation(XmlParser.Location location)
    {
        _location = location;
    }

    public String getSourceLocationString()
    {
        if (_location == null) return "(unknown)";
        return "("+_location+")";
    }

    public State getState()
    {
        return _state;
    }

    public boolean isInited()
    {
        return (_state != State.CREATED);
    }
    
    public boolean isComplete()
    {
        return (_state == State.COMPLETE);
    }
    

    //------------------------------------------------------------
    // Init methods
    //------------------------------------------------------------
            
    /**
     * Mark object as instantiated.
     */
    public final void markInitialized()
    {
        // Runs initBegin at most once; later calls do nothing.
        if (_state == State.CREATED)
        {
            _state = State.INITED;
            initBegin();
        }
    }
    
    /**
     * Mark object as completely initialized and available for
     * application.
     */
    public final void markComplete()
    {
        // Ensures initBegin has run before initComplete, and initComplete also runs at most once.
        markInitialized();
        if (_state == State.INITED)
        {
            _state = State.COMPLETE;
            this.initComplete();
        }
    }
    
    /**
     * Mark beginning of initialization
     */
    public void initBegin()
    {
    }
    
    /**
     * Mark end of initialization.
     */
    public void initComplete()
    {
    }

    //-------------
    // Constructors
    //-------------
    
    public BaseElement (BaseElement source)
    {
        // Copy constructor: state and inherited option base are not copied, so the copy starts
        // CREATED with no option parent.
        _database = source.getDatabase();
        _name = source.getName();

        _condition = source.getCondition();
        _documentation = source.getDocumentation();
        _location = source.getSourceLocation();

        _options.putAll(source.getDeclaredOptions());

        if (source._inheritableOptions != null)
        {
            // Fresh set so later changes on the copy do not affect the source.
            _inheritableOptions = new HashSet<String>();
            _inheritableOptions.addAll(source._inheritableOptions);
        }
    }
            
    public BaseElement()
    {
    }

    //---------------
    // Private Fields
    //---------------
    
    private static final Logger _logger = SenchaLogManager.getLogger();
    
    private State _state = State.CREATED;
    
    //- If present, defines the condition when this table is active or not.  If the test passes, then this
    //- table is part of the output.
    private Condition _condition;
    
    //- The parent database.
    private Database _database;
    
    private String _documentation;
    private XmlParser.Location _location;
    private String _name;
    
    //- Allows a specific table to override inherited options.
    private final Map<String, String> _options = new LinkedHashMap<String, String>();
    private Set<String> _inheritableOptions;
    
    /**
     * Tracks the source of inherited options. If <code>null</code>, no options are inherited.
     * Otherwise, provides the list of inherited options.
     */
    private BaseElement _inheritedOptionBase;
}
