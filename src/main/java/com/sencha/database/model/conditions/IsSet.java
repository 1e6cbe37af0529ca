package com.sencha.database.model.conditions;

import com.sencha.database.model.BaseElement;
import com.sencha.database.model.Condition;
import com.sencha.database.model.Database;

/**
 * Holds when the element sees the named option, on itself, through its inherited options (e.g.
 * "db.type.mysql", which the database sets for its type), or on its database.
 */
public class IsSet extends Condition
{
    public IsSet(String property)
    {
        _property = property;
    }

    @Override
    public <T> boolean test(BaseElement elm)
    {
        if (elm.getOption(_property) != null)
        {
            return true;
        }

        Database db = elm.getDatabase();
        // The db != elm check avoids asking the database a second time when the element is the
        // database itself.
        return db != null && db != elm && db.getOption(_property) != null;
    }

    private final String _property;
}
