package com.sencha.database.model.namegen;

import com.sencha.database.EngineException;
import com.sencha.database.model.Database;

/**
 * Makes generated names for schema objects. The constraint generator names the keys and indexes
 * a table leaves unnamed: table, kind and position, e.g. "orders_FK_1" or "orders_U_2".
 */
public class NameFactory
{
    public static final String CONSTRAINT_GENERATOR = "constraint";

    public static NameFactory getInstance()
    {
        return _instance;
    }

    /**
     * @param generator the generator to use; only {@link #CONSTRAINT_GENERATOR} is known.
     * @param db the database (its "db.column.name.maxlen" option, when set, caps the length by
     * shortening the table part).
     * @param table the table name.
     * @param type the kind of constraint: "FK", "U" or "I".
     * @param number the position of the constraint among those of its kind.
     */
    public String generate(String generator, Database db, String table, String type, int number)
    {
        if (!CONSTRAINT_GENERATOR.equals(generator))
        {
            throw new EngineException("Unknown name generator: {0}", generator).raise();
        }

        // E.g. type "U" and number 2 give the suffix "_U_2".
        String suffix = "_" + type + "_" + number;
        String name = table + suffix;

        String maxLen = (db == null) ? null : db.getOption(Database.Options.COLUMN_NAME_MAXLEN);
        if (maxLen != null)
        {
            // A non-numeric option value throws NumberFormatException here.
            int max = Integer.parseInt(maxLen.trim());
            // When the suffix alone would reach the cap, the name is left long rather than cut.
            if (name.length() > max && max > suffix.length())
            {
                // The suffix is kept whole and the table part cut, e.g. max 10 turns
                // "customers_FK_1" (14) into "custo_FK_1".
                name = table.substring(0, max - suffix.length()) + suffix;
            }
        }

        return name;
    }

    private static final NameFactory _instance = new NameFactory();
}
