/*
 * Models one foreign key: a source table, a target table referenced by name, and an ordered list
 * of source-to-target column-name pairs. That list feeds the array views, the map views and the
 * XML output. Completion resolves the target name through the database and registers this key as a
 * referrer of the target table. It then checks that every mapped column exists on its side,
 * raising ExNotFound at the first one that is missing.
 */
package com.sencha.database.model;

import com.sencha.exceptions.ExNotFound;
import com.sencha.util.Pair;
import com.sencha.util.XmlBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Models a single foreign key constraint.
 */
public class ForeignKey extends BaseElement
{
    //-------------------------------------------------------------
    // Public Methods
    //-------------------------------------------------------------
    
    public ForeignKey()
    {
    }

    /**
     * Copy from another foreign key.
     */
    public ForeignKey(ForeignKey source)
    {
        // The base constructor copies the database, condition, documentation, location and
        // options. The name it copied is then cleared, so the copy has no name of its own.
        super(source);
        
        //- Reset name.
        setName(null);
        
        //- Copy mappings
        _columns.addAll(source._columns);
        
        //- Copy source and target table
        _sourceTable = source.getTable();
        // The copy keeps the original's source table and target name. The reference is not copied.
        _targetTableName = source.getTargetTableName();
    }

    public Table getTable()
    {
        return _sourceTable;
    }

    public void setTable(Table source)
    {
        this._sourceTable = source;
    }

    public String getTableName()
    {
        // Throws NullPointerException when no source table is set.
        return _sourceTable.getName();
    }
    
    public String getTargetTableName()
    {
        return _targetTableName;
    }

    public void setTargetTableName(String tableName)
    {
        this._targetTableName = tableName;
    }
    
    public Reference getReference()
    {
        return _reference;
    }

    public void setReference(Reference ref)
    {
        _reference = ref;
    }

    public void addMapping(String sourceColumnName, String targetColumnName)
    {
        // Duplicate pairs are kept, and the order of addition sets the column order in every view
        // and in the XML.
        _columns.add(Pair.create(sourceColumnName, targetColumnName));
    }

    public List<Pair<String,String>> getColumnNamePairs()
    {
        return _columns;
    }

    public String[] getSourceColumnNames()
    {
        String[] names;
        // The two arrays are parallel: index i in each comes from the same pair, e.g. pairs
        // (a,x),(b,y) give [a,b] and [x,y].
        names = new String[_columns.size()];
        
        //- Place mapped onto first param (source)
        int i = 0;
        for(Pair<String,String> mapping : _columns)
        {
            names[i++] = mapping.getLeft();
        }
        
        return names;
    }

    public String[] getTargetColumnNames()
    {
        String[] names;
        names = new String[_columns.size()];

        //- Place mapped onto second param (target)
        int i = 0;
        for(Pair<String,String> mapping : _columns)
        {
            names[i++] = mapping.getRight();
        }
        
        return names;
    }
    
    public Map<String,String> getSourceToTargetNamesMappings()
    {
        // If a source name appears in several pairs, the last pair's target wins. The HashMap
        // keeps no order.
        Map<String,String> mappings = new HashMap<String,String>();
        for(Pair<String,String> col : _columns)
        {
            mappings.put(col.getLeft(), col.getRight());
        }
        return mappings;
    }
    
    public Map<String,String> getTargetToSourceNameMapping()
    {
        Map<String,String> mappings = new HashMap<String,String>();
        for(Pair<String,String> col : _columns)
        {
            // Inverse view; a target name mapped from several sources keeps the last source.
            mappings.put(col.getRight(), col.getLeft());
        }
        return mappings;
    }

    public boolean hasSourceColumn(String columnName)
    {
        for(Pair<String,String> col : _columns)
        {
            // columnName is dereferenced, so a null name throws NullPointerException.
            if (columnName.equals(col.getLeft())) return true;
        }
        return false;
    }

    public boolean hasTargetColumn(String columnName)
    {
        for(Pair<String,String> col : _columns)
        {
            if (columnName.equals(col.getRight())) return true;
        }
        return false;
    }

    //-------------------------------------------------------------
    // Overridden Methods
    //-------------------------------------------------------------
    
    @Override
    public void initComplete()
    {
        // Requires the database and the source table to be set. The target is looked up by name at
        // completion time, so it may be defined after this key.
        Table sourceTable = getTable();
        Table targetTable = getDatabase().getTable(getTargetTableName());
        if (targetTable == null)
        {
            throw new ExNotFound("Table {0} not found by foreign key ({1}) in table {2}", getTargetTableName(), getSourceLocationString(), getTableName()).raise();
        }
        // Registration happens before the column checks run.
        targetTable.addReferrer(this);
        
        //- Check columns
        for(Pair<String,String> col : _columns)
        {
            //- Check source column.
            Column sourceColumn = sourceTable.getColumn(col.getLeft());
            if (sourceColumn == null)
            {
                throw new ExNotFound("Column {0} not found in table {1} by foreign key ({2})", col.getLeft(), sourceTable.getName(), getSourceLocationString()).raise();
            }
            
            //- Check target column.
            Column targetColumn = targetTable.getColumn(col.getRight());
            if (targetColumn == null)
            {
                throw new ExNotFound("Column {0} not found in table {1} by foreign key ({2})", col.getRight(), targetTable.getName(), getSourceLocationString()).raise();
            }
        }
    }
    
    @Override
    public void toXml(XmlBuilder xml)
    {
        //- Example of generated XML
        //<foreign-key name='TableB_FK_by_column1_column2_column3' to='TableA'>
        //    <column name='column1' to='column1' />
        //    <column name='column2' to='column2' />
        //    <column name='column3' to='column3' />
        //</foreign-key>
        
        xml.beginElement("foreign-key")
            .addAttribute("name", getName())
            .addAttribute("to", getTargetTableName());
        
        //- Mappings
        for(Pair<String, String> pair : _columns)
        {
            // One column child per pair in mapping order, written before the documentation and
            // options.
            xml.beginElement("column")
                .addAttribute("name", pair.getLeft())
                .addAttribute("to", pair.getRight())
                .endElement();
        }
        
        writeMetaXml(xml);
        
        xml.endElement();
    }
    
    //-------------------------------------------------------------
    // Private Data
    //-------------------------------------------------------------

    private final List<Pair<String, String>> _columns = new ArrayList<Pair<String, String>>();
    private Reference _reference;
    private Table _sourceTable;
    private String _targetTableName;
}
