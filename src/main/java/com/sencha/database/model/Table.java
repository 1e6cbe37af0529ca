/*
 * Holds a table's columns, indexes and foreign keys. It keeps the column list and a by-name map in
 * step and links each child back to this table. initComplete first names any unnamed foreign keys
 * and indexes, then numbers the columns from 1 in list order and completes columns, indexes and
 * foreign keys. Keys and indexes added after completion trigger naming again. replaceColumn swaps
 * a column in place and carries a rename into index and foreign-key column names.
 */
package com.sencha.database.model;

import com.sencha.database.EngineException;
import com.sencha.database.model.namegen.NameFactory;
import com.sencha.logging.LogUtil;
import com.sencha.logging.SenchaLogManager;
import com.sencha.util.Pair;
import com.sencha.util.StringUtil;
import com.sencha.util.XmlBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

public class Table extends BaseElement {
    public Table () {
    }

    public Table (Table source) {
        super(source);

        // The copy starts without a name; Matrix, for one, sets a name right after copying its
        // template.
        setName(null);

        _primaryKey = source.getPrimaryKey();

        _idMethod = source.getIdMethod();

        if (source._idMethodParameters != null) {
            _idMethodParameters = new ArrayList();
            _idMethodParameters.addAll(source._idMethodParameters);
        }

        // Columns, keys and indexes go through the add methods, so each copy is linked to this
        // table and columns are entered in the name map.
        for (Column col : source.getColumns()) {
            Column copyCol = new Column(col);

            addColumn(copyCol);
        }

        for (ForeignKey fk : source.getForeignKeys()) {
            ForeignKey copyFK = new ForeignKey(fk);

            addForeignKey(copyFK);
        }

        for (Index index : source.getIndexes()) {
            Index copyIndex = new Index(index);

            addIndex(copyIndex);
        }
    }

    public void addColumn (Column col, int index) {
        _columns.add(index, col);

        col.setTable(this);
        col.setInheritedOptionBase(this);

        // A second column with the same name takes over the map entry, but both columns stay in
        // the list.
        _columnsByName.put(col.getName(), col);
    }

    public void addColumn (Column col) {
        addColumn(col, _columns.size());
    }

    public boolean replaceColumn (Column oldCol, Column newCol) {
        // Returns false and changes nothing when oldCol is not in this table.
        int index = _columns.indexOf(oldCol);

        if (index < 0) {
            return false;
        }

        String oldName = oldCol.getName();
        String newName = newCol.getName();

        oldCol.setTable(null);

        _columns.remove(index);
        _columnsByName.remove(oldName);

        if (!oldName.equals(newName)) {
            for (Index idx : _indexes) {
                List<String> indexCols = idx.getColumns();

                // Only the first occurrence of the old name in each index is renamed.
                int colPos = indexCols.indexOf(oldName);

                if (colPos >= 0) {
                    indexCols.set(colPos, newName);
                }
            }

            for (ForeignKey fk : _foreignKeys) {
                List<Pair<String, String>> pairs = fk.getColumnNamePairs();
                int i = pairs.size();
                Pair<String, String> pair;

                // The scan runs from the end, so the pair replaced is the last one in list order
                // with the old left name. For example, pairs [(a,x),(b,y),(a,z)] with a renamed to
                // c become [(a,x),(b,y),(c,z)].
                while (i-- > 0) {
                    pair = pairs.get(i);

                    if (oldName.equals(pair.getLeft())) {
                        pair = Pair.create(newName, pair.getRight());

                        pairs.set(i, pair);

                        // Only the first match is replaced
                        break;
                    }
                }
            }
        }

        // Re-adding at the same index keeps the column order, enters the new column in the name
        // map and links it to this table.
        addColumn(newCol, index);

        return true;
    }

    @Override
    public void initComplete () {
        super.initComplete();

        // Naming runs before the children are completed, so each key and index has its name when
        // its markComplete runs.
        doNaming();

        Database db = getDatabase();

        int ordinal = 0;

        for (Column col : _columns) {
            col.setDatabase(db);

            // Ordinals start at 1: three columns get 1, 2 and 3 in list order.
            col.setOrdinal(++ordinal);

            col.markComplete();
        }

        for (Index idx : _indexes) {
            idx.setDatabase(db);

            idx.markComplete();
        }

        for (ForeignKey fk : _foreignKeys) {
            fk.setDatabase(db);

            fk.markComplete();
        }
    }

    public boolean isEntity () {
        return false;
    }

    /**
     * The list is created lazily, so getReferrers returns null until the first referrer is added.
     * The same key is recorded only once.
     */
    public void addReferrer (ForeignKey fk) {
        if (_referrers == null) {
            _referrers = new ArrayList<ForeignKey>();
        }

        if (!_referrers.contains(fk)) {
            _referrers.add(fk);
        }
    }

    public List<ForeignKey> getReferrers () {
        return _referrers;
    }

    public List<String> getForeignTableNames () {
        if (_foreignTableNames == null) {
            _foreignTableNames = new ArrayList<String>();
        }
        return _foreignTableNames;
    }

    public void addForeignKey (ForeignKey fk) {
        fk.setTable(this);
        fk.setInheritedOptionBase(this);

        _foreignKeys.add(fk);

        if (_foreignTableNames == null) {
            _foreignTableNames = new ArrayList<String>();
        }

        // Each target table name is listed once, however many keys point at it.
        if (!_foreignTableNames.contains(fk.getTargetTableName())) {
            _foreignTableNames.add(fk.getTargetTableName());
        }

        // A key added after completion, such as one built by Reference.initComplete, is named at
        // once. Naming skips keys and indexes that already have names.
        if (isComplete()) {
            doNaming();
        }
    }

    public void addIdMethodParameter (IdMethodParameter imp) {
        imp.setTable(this);

        if (_idMethodParameters == null) {
            _idMethodParameters = new ArrayList();
        }

        _idMethodParameters.add(imp);
    }

    public void addIndex (Index index) {
        index.setTable(this);
        index.setInheritedOptionBase(this);

        _indexes.add(index);

        if (isComplete()) {
            doNaming();
        }
    }

    public IDMethod getIdMethod () {
        return _idMethod;
    }

    public void setIdMethod (IDMethod idMethod) {
        _idMethod = idMethod;
    }

    public Column getColumn (String name) {
        return _columnsByName.get(name);
    }

    public List<Column> getColumns () {
        return _columns;
    }

    public int getNumColumns () {
        return _columns.size();
    }

    public List<ForeignKey> getForeignKeys () {
        return _foreignKeys;
    }

    public List getIdMethodParameters () {
        return _idMethodParameters;
    }

    /**
     * Only NATIVE tables have a sequence. With no parameters the name is derived, e.g. table
     * orders gives orders_SEQ; otherwise the first parameter's value is used.
     */
    public String getSequenceName () {
        String result = null;

        if (getIdMethod() == IDMethod.NATIVE) {
            List idMethodParams = getIdMethodParameters();

            if (idMethodParams == null) {
                result = getName() + "_SEQ";
            } else {
                result = ((IdMethodParameter)idMethodParams.get(0)).getValue();
            }
        }

        return result;
    }

    public List<Index> getIndexes () {
        return _indexes;
    }

    public boolean containsColumn (Column col) {
        return _columns.contains(col);
    }

    public boolean containsColumn (String name) {
        return getColumn(name) != null;
    }

    public String getPrimaryKey () {
        return _primaryKey;
    }

    public void setPrimaryKey (String pk) {
        _primaryKey = pk;
    }

    /**
     * An empty primary-key name counts as none here, though getPrimaryKey still returns it.
     */
    public boolean hasPrimaryKey () {
        return !StringUtil.isNullOrEmpty(_primaryKey);
    }

    @Override
    public void toXml (XmlBuilder xml) {
        xml.beginElement("table").
            addAttribute("name", getName()).
            addAttribute("primaryKey", _primaryKey);

        writeMetaXml(xml);

        for (Column col : _columns) {
            col.toXml(xml);
        }

        for (Index index : _indexes) {
            index.toXml(xml);
        }

        // Foreign keys created by a Reference are not written here
        for (ForeignKey fk : _foreignKeys) {
            if (fk.getReference() == null) {
                fk.toXml(xml);
            }
        }

        xml.endElement();
    }

    private void doNaming () {
        // If generating a name throws, the rest of the loops is abandoned, which leaves later keys
        // or indexes unnamed.
        try {
            int position = 0;

            // Foreign-key positions count every key, named or not, so the third key gets 3 even if
            // the first two were named.
            for (ForeignKey fk : _foreignKeys) {
                ++position;

                String name;

                if (StringUtil.isNullOrEmpty(name = fk.getName())) {
                    name = acquireConstraintName("FK", position);

                    fk.setName(name);
                }
            }

            int dupPos = 0;
            int uniquePos = 0;

            position = 0;

            for (Index index : _indexes) {
                boolean unique = index.isUnique();

                int i;

                if (unique) {
                    i = ++uniquePos;
                } else {
                    i = ++dupPos;
                }

                position = i;

                String name;

                if (StringUtil.isNullOrEmpty(name = index.getName())) {
                    name = acquireConstraintName(unique ? "U" : "I", position);

                    index.setName(name);
                }
            }
        } catch (EngineException nameAlreadyInUse) {
            // A failure to generate a name is logged, not rethrown.
            LogUtil.error(_log, nameAlreadyInUse);
        }
    }

    /**
     * Delegates to the shared constraint name generator, passing the database, this table's name,
     * the kind code and the position.
     */
    private String acquireConstraintName (String nameType, int nbr) {
        return NameFactory.getInstance().generate(
            NameFactory.CONSTRAINT_GENERATOR,
            getDatabase(),
            getName(),
            nameType,
            nbr);
    }

    private static Logger _log = SenchaLogManager.getLogger();
    private final List<Column> _columns = new ArrayList<Column>();
    private final Map<String, Column> _columnsByName =
        new HashMap<String, Column>();
    private final List<ForeignKey> _foreignKeys = new ArrayList<ForeignKey>();
    private final List<Index> _indexes = new ArrayList<Index>();
    private IDMethod _idMethod = IDMethod.NONE;
    private List<String> _foreignTableNames;
    private String _primaryKey;
    private List _idMethodParameters;
    private List<ForeignKey> _referrers;
}
