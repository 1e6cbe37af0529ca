package com.sencha.database.model;

public enum IDMethod
{
    /** Use underlying RDBMS for ID generation. */
    NATIVE,
    
    /** Use an id table broker. */
    ID_BROKER,
    
    /** Disabled id generation. */
    NONE;
}
