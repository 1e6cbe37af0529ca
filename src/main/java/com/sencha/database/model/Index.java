/*
 * Models a table index as an ordered list of column names plus a unique flag and an owning table.
 * Completion checks each listed name against the owning table and raises ExNotFound at the first
 * one that is missing. toXml writes the columns, then the documentation and options.
 */
package com.sencha.database.model;

import com.sencha.exceptions.ExNotFound;
import com.sencha.logging.SenchaLogManager;
import com.sencha.util.StringUtil;
import com.sencha.util.XmlBuilder;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

public class Index extends BaseElement
{
    //-------------------------------------------------------------
    // Public Methods
    //-------------------------------------------------------------
    
    public Index()
    {
    }

    /**
     * Copy from another index.
     */
    public Index(Index source)
    {
        // The base constructor copies the metadata and options, and the copied name is then
        // cleared. Uniqueness, owning table and column names come from the source.
        super(source);
        
        //- Reset name
        setName(null);
        
        _unique = source.isUnique();
        _table = source.getTable();
        for(String col : source.getColumns())
        {
            addColumn(col);
        }
    }

    public void addColumn(String colName)
    {
        // No duplicate check; adding a name twice lists it twice.
        _columns.add(colName);
    }

    public boolean isUnique()
    {
        return _unique;
    }

    public void setUnique(boolean b)
    {
        _unique = b;
    }

    public void setTable(Table parent)
    {
        this._table = parent;
    }

    public Table getTable()
    {
        return _table;
    }

    public String getTableName()
    {
        // Throws NullPointerException when no table is set.
        return _table.getName();
    }
    
    public List<String> getColumns()
    {
        return _columns;
    }

    public String getColumnsString()
    {
        // Comma-separated names, e.g. columns a and b give "a,b".
        return StringUtil.join(_columns, ",");
    }

    //-------------------------------------------------------------
    // initComplete
    //-------------------------------------------------------------
    
    @Override
    public void initComplete()
    {
        super.initComplete();
        
        //- Check columns for existence
        for(String colName : _columns)
        {
            // setTable must be called before completion; an empty column list passes without
            // checks.
            if (_table.getColumn(colName) == null)
            {
                throw new ExNotFound("Column {0} not found for index {1}", colName, getSourceLocationString()).raise();
            }
        }
    }

    @Override
    public void toXml(XmlBuilder xml)
    {
        xml.beginElement("index")
            .addAttribute("name", getName());

        // The attribute is written only when true, so its absence means not unique.
        if (isUnique())
        {
            xml.addAttribute("unique", "true");
        }

        //- Columns
        for(String colName : _columns)
        {
            xml.beginElement("column")
                .addAttribute("name", colName)
                .endElement();
        }

        //- Options / meta
        writeMetaXml(xml);
        
        //- Close out
        xml.endElement();
    }
    
    //-------------------------------------------------------------
    // Private Data
    //-------------------------------------------------------------

    private static Logger _log = SenchaLogManager.getLogger();

    //- List of the columns which are contained in this index.
    private final List<String> _columns = new ArrayList<String>();

    //- Our parent table.
    private Table _table;

    //- Whether this index is unique.
    private boolean _unique = false;
}
