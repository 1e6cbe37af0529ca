/*
 * Brings one field of a reference's target entity over, optionally under another name given in as.
 * setReference is done by Reference.addMapping. initComplete looks up the field's column on the
 * target entity, which Reference.initComplete resolves before it completes its mappings.
 */
package com.sencha.database.model;

import com.sencha.logging.SenchaLogManager;
import com.sencha.util.XmlBuilder;

import org.slf4j.Logger;

public class ReferenceMapping extends BaseElement {
    public ReferenceMapping () {
    }

    /**
     * Copy constructor.
     *
     * @param source The mapping source.
     */
    public ReferenceMapping (ReferenceMapping source) {
        // Copies field and as only; the reference and the resolved target column are left unset.
        super(source);

        _field = source.getField();
        _as = source.getAs();
    }

    @Override
    public void initComplete () {
        super.initComplete();

        _target = getReference().getTarget().getColumn(getField());
    }

    public String getAs () {
        return _as;
    }

    public void setAs (String name) {
        _as = name;
    }

    /**
     * A mapping has no column of its own; this returns its reference's column.
     */
    public Column getColumn () {
        return getReference().getColumn();
    }

    public Reference getReference () {
        return _reference;
    }

    public void setReference (Reference ref) {
        _reference = ref;
    }

    public String getField () {
        return _field;
    }

    public void setField (String name) {
        _field = name;
    }

    public Column getTarget () {
        return _target;
    }

    @Override
    public void toXml (XmlBuilder xml) {
        xml.beginElement("map").
            addAttribute("field", getField()).
            addAttribute("as", getAs());

        writeMetaXml(xml);

        xml.endElement();
    }

    private static Logger _log = SenchaLogManager.getLogger();
    private String _as;
    private String _field;
    private Reference _reference;
    private Column _target;
}
