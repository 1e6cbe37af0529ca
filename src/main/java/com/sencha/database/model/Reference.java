/*
 * Makes a column of an entity point at another entity. initComplete resolves the target entity by
 * name and gives this reference's column the type of the target's primary key. It then completes
 * each mapping and registers it as an auxiliary field mapping on the owning entity. Unless the
 * foreign-key name is "false", it builds a ForeignKey from its column to that key and adds it to
 * the column's table. setColumn must be called first, with a column already in an Entity's table.
 */
package com.sencha.database.model;

import com.sencha.logging.SenchaLogManager;
import com.sencha.util.StringUtil;
import com.sencha.util.XmlBuilder;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

public class Reference extends BaseElement {
    public Reference () {
    }

    /**
     * Copy constructor.
     *
     * @param source The reference to copy from.
     */
    public Reference (Reference source) {
        // Only the foreign-key name and the target name are copied; the column, role, mappings and
        // resolved target are not carried over.
        super(source);

        _foreignKeyName = source.getForeignKeyName();
        _targetName = source.getTargetName();
    }

    @Override
    public void initComplete () {
        super.initComplete();

        Database db = getDatabase();

        _target = db.getEntity(_targetName);
        _target.markComplete();

        Column pk = _target.getColumn(_target.getPrimaryKey());

        // Copy the PK type into our own column
        getColumn().getTypeDef().setType(pk.getTypeDef().getType());

        // Mappings are completed only after _target is set, because a mapping reads the target
        // entity through getReference().getTarget().
        for (ReferenceMapping map : _mappings) {
            map.setDatabase(db);

            map.markComplete();

            getEntity().addAuxFieldMapping(map);
        }

        String fkeyName = getForeignKeyName();

        // If the ref explicitly asks for no constraint, do not add the
        // ForeignKey
        if ("false".equals(fkeyName)) {
            return;
        }

        ForeignKey fk = new ForeignKey();

        fk.setDatabase(db);

        // Linking the key to this reference is what lets Table.toXml leave it out; the reference
        // element itself describes it.
        fk.setReference(this);
        fk.setTargetTableName(getTargetName());
        fk.addMapping(getColumn().getName(), pk.getName());

        // If the ref explicitly requested a FK name, use it, otherwise the
        // table may auto-name the FK
        if (!StringUtil.isNullOrEmpty(fkeyName)) {
            fk.setName(getForeignKeyName());
        }

        // The key is added to the table before markComplete, so a table that is already complete
        // can give it a generated name when none was requested.
        getColumn().getTable().addForeignKey(fk);

        fk.markComplete();
    }

    /**
     * The back-pointer lets the mapping reach this reference's column and target. Mappings added
     * after initComplete are not completed or registered.
     */
    public void addMapping (ReferenceMapping map) {
        map.setReference(this);

        _mappings.add(map);
    }

    public Column getColumn () {
        return _column;
    }

    public void setColumn (Column col) {
        _column = col;
    }

    public String getForeignKeyName () {
        return _foreignKeyName;
    }

    public void setForeignKeyName (String name) {
        _foreignKeyName = name;
    }

    public List<ReferenceMapping> getMappings () {
        return _mappings;
    }

    public String getRole () {
        return _role;
    }

    public void setRole (String role) {
        _role = role;
    }

    public Entity getTarget () {
        return _target;
    }

    public String getTargetName () {
        return _targetName;
    }

    public void setTargetName (String name) {
        _targetName = name;
    }

    @Override
    public void toXml (XmlBuilder xml) {
        xml.beginElement("reference").
            addAttribute("name", getName()).
            addAttribute("to", _targetName);

        if (!StringUtil.isNullOrEmpty(_foreignKeyName)) {
            xml.addAttribute("foreign-key-name", _foreignKeyName);
        }

        getColumn().getTypeDef().writePropsXml(xml);

        writeMetaXml(xml);

        for (ReferenceMapping map : _mappings) {
            map.toXml(xml);
        }

        xml.endElement();
    }

    /**
     * Returns our owning entity.
     *
     * @return The owning entity.
     */
    private Entity getEntity () {
        // The cast requires the column's table to be an Entity.
        return (Entity)getColumn().getTable();
    }

    private static Logger _log = SenchaLogManager.getLogger();

    private final List<ReferenceMapping> _mappings =
        new ArrayList<ReferenceMapping>();
    private Column _column;
    private String _foreignKeyName;
    private String _role;
    private Entity _target;
    private String _targetName;
}
