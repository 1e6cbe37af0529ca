package com.sencha.database.model;

/**
 * A setting of a table's id method, e.g. the sequence name used by the native method.
 */
public class IdMethodParameter extends BaseElement
{
    public void setTable(Table table)
    {
        _table = table;
    }

    /**
     * Null until setValue is called.
     */
    public String getValue()
    {
        return _value;
    }

    public void setValue(String value)
    {
        _value = value;
    }

    /**
     * The table this setting belongs to, as given to setTable.
     */
    private Table _table;
    private String _value;
}
