/*
 * Models one table column: its type definition, owning table, ordinal, access level and optional
 * reference. Both constructors make the embedded TypeDef inherit options from the column, so a
 * type option not declared on the TypeDef is looked up on the column and then up the column's own
 * chain. Completing the column hands its database to the TypeDef and the reference and completes
 * both. When a reference is set, the XML output is the reference's element instead of a column
 * element.
 */
package com.sencha.database.model;

import com.sencha.logging.SenchaLogManager;
import com.sencha.util.XmlBuilder;

import org.slf4j.Logger;

public class Column extends BaseElement
{
    //-------------------------------------------------------------
    // Public Methods
    //-------------------------------------------------------------
    
    public Column()
    {
        init();
    }

    public Column(Column source)
    {
        super(source);
        // The type settings are copied into this column's own TypeDef, not shared. Table, ordinal
        // and reference are not copied, so a copy starts with no table, ordinal -1 and no
        // reference.
        _typeDef.copyFrom(source.getTypeDef());
        _access = source.getAccess();
        // Runs in both constructors so the TypeDef always uses this column as its option base.
        init();
    }

    public Table getTable()
    {
        return _table;
    }

    public void setTable(Table table)
    {
        this._table = table;
    }

    public Access getAccess()
    {
        return _access;
    }

    public void setAccess(Access acc)
    {
        _access = acc;
    }
    
    public int getOrdinal()
    {
        return _ordinal;
    }

    public void setOrdinal(int ord)
    {
        _ordinal = ord;
    }
    
    public Reference getReference()
    {
        return _reference;
    }

    public void setReference(Reference ref)
    {
        _reference = ref;
        // Links the reference back to this column; passing null only clears the field.
        if (_reference != null)
        {
            _reference.setColumn(this);
        }
    }

    public TypeDef getTypeDef()
    {
        return _typeDef;
    }

    //-------------------------------------------------------------
    // Overridden Methods
    //-------------------------------------------------------------

    @Override
    public void initComplete()
    {
        super.initComplete();
        
        // The database comes from this column, so setDatabase must be called before markComplete,
        // or the TypeDef and reference receive null.
        Database db = getDatabase();
        _typeDef.setDatabase(db);
        _typeDef.markComplete();
        
        if (_reference != null)
        {
            _reference.setDatabase(db);
            _reference.markComplete();
        }
    }

    @Override
    public void toXml(XmlBuilder xml)
    {
        // A column with a reference is written entirely by the reference, so no column element
        // appears for it.
        if (_reference != null)
        {
            _reference.toXml(xml);
        }
        else
        {
            xml.beginElement("column")
                .addAttribute("name", getName());
            
            //- Type attributes
            getTypeDef().writePropsXml(xml);
            
            //- Meta / Options
            writeMetaXml(xml);
            
            xml.endElement();
        }
    }

    //-------------------------------------------------------------
    // Private Methods
    //-------------------------------------------------------------
    
    private void init()
    {
        //- Use self as base for options
        _typeDef.setInheritedOptionBase(this);
    }
    
    //-------------------------------------------------------------
    // Private Data
    //-------------------------------------------------------------

    private static Logger _log = SenchaLogManager.getLogger();
    
    private final TypeDef _typeDef = new TypeDef();
    private Table _table;
    /**
     * Stays -1 until setOrdinal assigns a position.
     */
    private int _ordinal = -1;
    private Access _access =  Access.PUBLIC;
    private Reference _reference;
}
