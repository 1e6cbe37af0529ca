/*
 * Builds a link table between two tables from a database template named "matrix". initComplete
 * copies the template and names the copy after this element. Each Side then looks up its
 * configured table, checks that the table has a primary key column, and swaps the template's
 * "left" or "right" column for a new column with that key's type definition. The finished copy is
 * then added to the database. The table getters throw until initComplete has resolved both sides,
 * and toXml writes back only the configured names.
 */
package com.sencha.database.model;

import com.sencha.exceptions.ExNotFound;
import com.sencha.exceptions.ExState;
import com.sencha.logging.SenchaLogManager;
import com.sencha.util.XmlBuilder;

import org.slf4j.Logger;

public class Matrix extends BaseElement {
    public Table getLeftTable () {
        return _left.getTable();
    }

    public String getLeftColumnName () {
        return _left.colName;
    }

    public void setLeftColumnName (String colName) {
        _left.colName = colName;
    }

    public String getLeftTableName () {
        return _left.tableName;
    }

    public void setLeftTableName (String tableName) {
        _left.tableName = tableName;
    }

    public String getRightColumnName () {
        return _right.colName;
    }

    public void setRightColumnName (String colName) {
        _right.colName = colName;
    }

    public Table getRightTable () {
        return _right.getTable();
    }

    public String getRightTableName () {
        return _right.tableName;
    }

    public void setRightTableName (String tableName) {
        _right.tableName = tableName;
    }

    public Table getTable () {
        return _matrixTable;
    }

    @Override
    public void initComplete() {
        super.initComplete();

        Database db = getDatabase();

        Table matrixTpl = db.getTable("matrix");

        // The copy must exist before the sides are completed, because Side.markComplete replaces
        // columns in it.
        _matrixTable = new Table(matrixTpl);
        _matrixTable.setName(getName());

        _left.markComplete();
        _right.markComplete();

        // Registration comes last, so the database receives the table with both key columns
        // already in place.
        db.addTable(_matrixTable);
    }

    @Override
    public void toXml (XmlBuilder xml) {
        xml.beginElement("matrix").
            addAttribute("name", getName()).
            addAttribute("left", getLeftTableName()).
            addAttribute("right", getRightTableName()).
            addAttribute("leftName", getLeftColumnName()).
            addAttribute("rightName", getRightColumnName());

        writeMetaXml(xml);

        xml.endElement();
    }

    /**
     * One end of the link holds its configured table and column names and the table resolved from
     * them. kind is "Left" or "Right" and is used in messages and, lowercased, as the name of the
     * template column to replace.
     */
    private class Side {
        final String kind;
        String colName;
        String tableName;
        Table table;

        Side (String kind) {
            this.kind = kind;
        }

        Table getTable () {
            // Until markComplete has resolved the table, this throws ExState with a message naming
            // the getter, e.g. getLeftTable.
            if (table == null) {
                throw new ExState("Call initComplete before get{0}Table",
                                  kind).raise();
            }

            return table;
        }

        private void markComplete () {
            Database db = getDatabase();

            table = db.getTable(tableName);

            if (table == null) {
                throw new ExNotFound("{0} table {1} not found for matrix {2}",
                                     kind,
                                     tableName,
                                     getSourceLocationString()).raise();
            }

            // A table is usable only if it names a primary key and that name resolves to one of
            // its columns; each failure raises ExNotFound with the side, the table and this
            // element's source location.
            String pkName = table.getPrimaryKey();

            if (pkName == null) {
                throw new ExNotFound("{0} table {1} has no PK for matrix {2}",
                                     kind,
                                     tableName,
                                     getSourceLocationString()).raise();
            }

            Column pk = table.getColumn(pkName);

            if (pk == null) {
                throw new ExNotFound(
                    "{0} table {1} has invalid PK {2} for matrix {3}",
                    kind,
                    tableName,
                    pkName,
                    getSourceLocationString()).raise();
            }

            Column col = new Column();

            // The whole key type definition is copied, so the link column takes the key's type,
            // size and scale.
            col.getTypeDef().copyFrom(pk.getTypeDef());

            // If the colName was not explicitly set, create one automatically
            // from the table name and "Id".
            String name = colName;

            if (name == null) {
                name = tableName + "Id";
            }

            col.setName(name);

            // The template column "left" or "right" is replaced in place, keeping its position. If
            // the template has no such column, replaceColumn returns false and the new column is
            // not added.
            _matrixTable.replaceColumn(
                _matrixTable.getColumn(kind.toLowerCase()), col);
        }
    }

    private static Logger _log = SenchaLogManager.getLogger();

    private Table _matrixTable;
    private final Side _left = new Side("Left");
    private final Side _right = new Side("Right");
}
