/*
 * Abstract predicate; BaseElement.isActive calls test to decide inclusion.
 */
package com.sencha.database.model;

public abstract class Condition
{
    public abstract <T> boolean test(BaseElement elm);
    
    protected Condition()
    {
    }
}
