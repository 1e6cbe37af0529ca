/*
 * Models a table that can extend another entity and can carry auxiliary field mappings. Every
 * entity except the one named "entity" has a base: the entity named by extends, or "entity" when
 * extends is unset. On completion an entity first completes its base. If it has no primary key it
 * takes the base's, and it adds copies of the base's columns, indexes and foreign keys before the
 * table-level completion runs.
 */
package com.sencha.database.model;

import com.sencha.exceptions.ExNotFound;
import com.sencha.exceptions.ExState;
import com.sencha.logging.SenchaLogManager;
import com.sencha.util.StringUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

/**
 * An Entity is a class of information that needs persisting.
 */
@SuppressWarnings("serial")
public class Entity extends Table
{
    public void addAuxFieldMapping(ReferenceMapping map)
    {
        _auxFieldMappings.add(map);
    }
    
    public List<ReferenceMapping> getAuxFieldMappings()
    {
        return _auxFieldMappings;
    }
    
    public String getAuxViewName()
    {
        // The template is the first non-empty value of the two options, else AUX_{0}; an entity
        // named Person with neither option set gives AUX_Person.
        String tpl = StringUtil.defaultString(
            getFirstOption("entity.aux.view.name", "entity.aux.view.name.tpl"),
            "AUX_{0}");
        String name = getName();
        return MessageFormat.format(tpl, name);
    }
    
    public boolean isAugmented()
    {
        return !_auxFieldMappings.isEmpty();
    }

    /**
     * Get the entity this one extends; <code>null</code> for the root "entity".
     */
    public Entity getBase()
    {
        if ("entity".equals(getName())) return null;
        
        return getEntity(_extends != null ? _extends : "entity");
    }

    @Override
    public boolean isEntity()
    {
        return true;
    }
    
    public String getExtends()
    {
        return _extends;
    }

    public void setExtends(String s)
    {
        this._extends = s;
    }
    
    @Override
    public void initComplete()
    {
        //- Inherit from base
        Entity base = getBase();
        if (base != null)
        {
            // Completing the base first means its own inherited members are already merged before
            // they are copied here.
            base.markComplete();
            
            //- Inherit primary key
            if (getPrimaryKey() == null)
            {
                setPrimaryKey(base.getPrimaryKey());
            }
            
            //- Merge fields
            int i = 0;
            for(Column col : base.getColumns())
            {
                // Each column is copied, not shared, and passed with a position counting up from 0
                // in the base's column order.
                Column copy = new Column(col);
                addColumn(copy, i++);
            }
            for(Index idx : base.getIndexes())
            {
                Index copy = new Index(idx);
                addIndex(copy);
            }
            for(ForeignKey fk : base.getForeignKeys())
            {
                ForeignKey copy = new ForeignKey(fk);
                addForeignKey(copy);
            }
        }
        // Runs after the merge, so table-level completion works on the inherited members too.
        super.initComplete();
    }

    private Entity getEntity(String name)
    {
        // Never returns null. An undefined name raises ExNotFound, and a name that belongs to a
        // plain table raises ExState.
        Entity entity = getDatabase().getEntity(name);
        if (entity != null) return entity;
        
        //- Maybe base isn't an entity
        Table table = getDatabase().getTable(name);
        if (table == null)
        {
            throw new ExNotFound("Entity {0} not defined - needed by entity {1}", name, getSourceLocationString()).raise();
        }
        throw new ExState("Table {0} is not an entity - needed by entity {1}", name, getSourceLocationString()).raise();
    }
    
    private static final Logger _log = SenchaLogManager.getLogger();
    
    private final List<ReferenceMapping> _auxFieldMappings = new ArrayList<ReferenceMapping>();
    private String _extends;
}
