/*
 * Root of the schema model. It holds tables, entities, matrices and type definitions, and it
 * serves as their option base, so their option lookups fall back to database options. Construction
 * records the database type as an inheritable option. The first markInitialized, which loadXmlFile
 * calls, runs initBegin; initBegin loads schema/base.xml from the base directory before the
 * requested file is read. markComplete then completes entities, then matrices, then the remaining
 * plain tables. toXml writes options, type definitions, tables and matrices in insertion order.
 */
package com.sencha.database.model;

import com.sencha.logging.SenchaLogManager;
import com.sencha.util.Locator;
import com.sencha.util.XmlBuilder;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

/**
 * Contains the Schema & metadata for an RDBMS.
 * <p>
 * The implementation assumes single threaded access.
 */
public class Database extends BaseElement
{
    //------------------------------------------------------------
    // Constants
    //------------------------------------------------------------
    
    public static final class Options
    {
        /**
         * Option keys read by the typed getters below through the ordinary option lookup.
         */
        public static final String AUTO_INCREMENT_SQL = "db.auto.increment.sql";
        public static final String COLUMN_NAME_MAXLEN = "db.column.name.maxlen";
        public static final String NATIVE_ID_METHOD = "db.native.id.method";
        public static final String NULL_STRING_NOT_NULL = "db.null.string.not.null";
        public static final String NULL_STRING_NULL = "db.null.string.null";
    }
    
    private static Logger _log = SenchaLogManager.getLogger();

    //------------------------------------------------------------
    // Constructors
    //------------------------------------------------------------
    
    public Database(String databaseType)
    {
        _databaseType = databaseType;
        // For a type named "demo" this adds db.type.demo=true. Because it is inheritable, every
        // element whose option base chain reaches this database sees it through getOption.
        addOption("db.type."+databaseType, "true", true);
    }

    //------------------------------------------------------------
    // Accessors
    //------------------------------------------------------------
    
    public String getBaseLocation()
    {
        return _baseLoc;
    }

    public void setBaseLocation(String loc)
    {
        this._baseLoc = loc;
    }

    public void setBasePath(File path)
    {
        // Stores the absolute path, so a relative File is resolved against the current working
        // directory.
        _baseLoc = path.getAbsolutePath();
    }

    public void setBaseUrl(URL url)
    {
        _baseLoc = url.toString();
    }

    public String getDatabaseType()
    {
        return _databaseType;
    }

    public int getMaxColumnNameLength()
    {
        String opt = getOption(Options.COLUMN_NAME_MAXLEN);
        // parseInt throws NumberFormatException when the option is unset (null) or is not an
        // integer.
        return Integer.parseInt(opt);
    }

    public NativeIdMethod getNativeIdMethod()
    {
        String opt = getOption(Options.NATIVE_ID_METHOD);
        // The value is upper-cased before the enum lookup, so lower-case option values match the
        // constant names. An unset option makes toUpperCase throw NullPointerException, and an
        // unknown name makes valueOf throw IllegalArgumentException.
        return NativeIdMethod.valueOf(opt.toUpperCase());
    }

    public String getNullString(boolean notNull)
    {
        // true reads db.null.string.not.null and false reads db.null.string.null; the result is
        // null when the option is unset.
        String key = notNull ? Options.NULL_STRING_NOT_NULL : Options.NULL_STRING_NULL;
        String opt = getOption(key);
        
        return opt;
    }

    public String getAutoIncrementSql()
    {
        return getOption(Options.AUTO_INCREMENT_SQL);
    }

    //------------------------------------------------------------
    // Interfaces
    //------------------------------------------------------------
    
    @Override
    public void initBegin()
    {
        //- Load base database schema.
        super.initBegin();
        File base = new File(Locator.getBaseDir(), "schema/base.xml");
        // This runs inside markInitialized after the state has already moved to INITED, so the
        // markInitialized call nested in loadXmlFile does nothing and does not recurse. Base
        // definitions are therefore read before any caller's file.
        loadXmlFile(base);
    }
    
    @Override
    public void initComplete()
    {
        super.initComplete();
        
        //- mark entities completed
        for(Entity entity : _entities)
        {
            // markComplete does nothing on an element that is already complete, so an entity
            // already completed as another entity's base is skipped here.
            entity.markComplete();
        }
        
        //- Mark matrices completed
        for(Matrix matrix : _matrixByName.values())
        {
            matrix.markComplete();
        }
        
        //- Mark remaining tables completed
        for(Table table : _tables)
        {
            // Entities are also held in _tables and were completed above.
            if (!(table instanceof Entity))
            {
                table.markComplete();
            }
        }
    }
    
    /**
     * Load schema XML from file.
     */
    public Database loadXml(String file)
    {
        return loadXmlFile(new File(file));
    }
    
    /**
     * Load schema XML from file.
     */
    public Database loadXmlFile(File file)
    {
        // Guarantees initBegin, and with it the base schema load, before the reader adds elements
        // to this database.
        markInitialized();
        XmlReader reader = new XmlReader(this);
        reader.read(file);
        return this;
    }

    @Override
    public void setName(String name)
    {
        // A null name becomes "default".
        super.setName(name != null ? name : "default");
    }
    
    //------------------------------------------------------------
    // Common Properties
    //------------------------------------------------------------
    
    public IDMethod getDefaultIdMethod()
    {
        return _defaultIdMethod;
    }
    
    public void setDefaultIdMethod(IDMethod v)
    {
        _defaultIdMethod = v;
    }
    
    public boolean isHeavyIndexing()
    {
        return _heavyIndexing;
    }
    
    public void setHeavyIndexing(boolean v)
    {
        _heavyIndexing = v;
    }
    
    //------------------------------------------------------------
    // Entities
    //------------------------------------------------------------

    public List<Entity> getEntities()
    {
        return _entities;
    }

    public Entity getEntity(String name)
    {
        return _entitiesByName.get(name);
    }
    
    //------------------------------------------------------------
    // Matricies
    //------------------------------------------------------------
    
    public void addMatrix(Matrix matrix)
    {
        // A matrix always inherits options from the database, even if it had another base. A
        // second matrix with the same name replaces the first one, keeping the first one's
        // position in the map.
        matrix.setDatabase(this);
        matrix.setInheritedOptionBase(this);
        _matrixByName.put(matrix.getName(), matrix);
    }

    public Collection<Matrix> getMatrixList()
    {
        return _matrixByName.values();
    }

    public Matrix getMatrix(String name)
    {
        return _matrixByName.get(name);
    }

    //------------------------------------------------------------
    // Tables
    //------------------------------------------------------------

    public List<Table> getTables()
    {
        return _tables;
    }

    public Table getTable(String name)
    {
        return _tablesByName.get(name);
    }

    public void addTable(Table tbl)
    {
        tbl.setDatabase(this);
        // An option base that is already set is kept; only a table without one falls back to the
        // database.
        if (tbl.getInheritedOptionBase() == null)
        {
            tbl.setInheritedOptionBase(this);
        }
        
        // Entities are indexed in both the entity and the table collections. With a duplicate
        // name, the lists keep both tables but each by-name map holds the latest.
        if (tbl instanceof Entity)
        {
            Entity ent = (Entity)tbl;
            _entities.add(ent);
            _entitiesByName.put(ent.getName(), ent);
        }
        
        _tables.add(tbl);
        _tablesByName.put(tbl.getName(), tbl);
    }
    
    //------------------------------------------------------------
    // Type defs
    //------------------------------------------------------------
    
    public void addTypeDef(TypeDef typedef)
    {
        typedef.setDatabase(this);
        typedef.setInheritedOptionBase(this);
        List<TypeDef> list = _typeDefs.get(typedef.getName());
        if (list == null)
        {
            // Same-named definitions accumulate in one list.
            _typeDefs.put(typedef.getName(), list = new ArrayList<TypeDef>());
        }
        // Inserting at index 0 puts the most recently added definition first in the search order.
        list.add(0, typedef);
    }
    
    public TypeDef getTypeDef(String name)
    {
        List<TypeDef> list = _typeDefs.get(name);
        if (list != null)
        {
            // Returns the first active definition, the newest whose condition passes. For example,
            // if base.xml defines a type and a later schema redefines it, the later one wins when
            // its condition holds; the result is null if none is active or the name is unknown.
            for(TypeDef typedef : list)
            {
                if (typedef.isActive()) return typedef;
            }
        }
        return null;
    }

    //------------------------------------------------------------
    // Common Database methods
    //------------------------------------------------------------
    
    public boolean requiresIdTable()
    {
        // Returns true at the first ID_BROKER table, and false when there are no tables.
        for (Iterator<Table> iter = getTables().iterator(); iter.hasNext();)
        {
            Table table = iter.next();
            if (table.getIdMethod() == IDMethod.ID_BROKER)
            {
                return true;
            }
        }

        return false;
    }

    @Override
    public void toXml(XmlBuilder xml)
    {
        //- Opening xml for database element.
        xml.beginElement("database")
            .addAttribute("xmlns", "com.sencha.database.schema");

        //- Database options.
        writeMetaXml(xml);

        //- Type defs
        for(List<TypeDef> typedefs : _typeDefs.values())
        {
            // Writes every definition under each name, newest first, not only the active one.
            for(TypeDef typedef : typedefs)
            {
                typedef.toXml(xml);
            }
        }
        
        //- Each table outputs it's own xml
        for (Table table : _tables)
        {
            table.toXml(xml);
        }
        
        //- Each matrix
        for(Matrix matrix : _matrixByName.values())
        {
            matrix.toXml(xml);
        }
        
        //- Close out database
        xml.endElement();
    }

    //------------------------------------------------------------
    // Variables
    //------------------------------------------------------------
    
    private final String _databaseType;
    
    //- When this database was loaded, its location.
    private String _baseLoc;
    
    //- Entities.
    private final List<Entity> _entities = new ArrayList<Entity>();
    /**
     * By-name maps hold the last element added under each name; the lists hold every one.
     */
    private final Map<String, Entity> _entitiesByName = new LinkedHashMap<String, Entity>();
    
    //- Matrices.
    private final Map<String, Matrix> _matrixByName = new LinkedHashMap<String, Matrix>();
    
    //- Tables: all tables, including entities in schema and elsewhere.
    private final List<Table> _tables = new ArrayList<Table>();
    private final Map<String, Table> _tablesByName = new LinkedHashMap<String, Table>();
    
    //- Types (defined in schema).
    private final Map<String, List<TypeDef>>  _typeDefs = new LinkedHashMap<String, List<TypeDef>>();
    
    //- Common properties
    private IDMethod _defaultIdMethod;
    private boolean _heavyIndexing;
}
