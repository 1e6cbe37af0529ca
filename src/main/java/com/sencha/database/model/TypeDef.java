/*
 * Resolves column type properties through a chain of typedefs, looked up in the database by the
 * type attribute. Each property getter returns the locally set value if there is one; otherwise it
 * asks the base type. At a fundamental type it falls back to a fixed default: true for hasSize and
 * hasScale, false for nullable and textual, and the default templates. getSizeAndScale combines
 * the resolved size, scale and templates into a SQL suffix. copyFrom and writePropsXml deal only
 * in the locally stored values.
 */
package com.sencha.database.model;

import com.sencha.exceptions.ExState;
import com.sencha.logging.SenchaLogManager;
import com.sencha.util.XmlBuilder;

import java.text.MessageFormat;

import org.slf4j.Logger;

/**
 * TypeDef represents a named type definition. A typedef either is
 * fundamental or inherits from another typedef named by its type attribute.
 * When a type is fundamental, the type attribute has the same name as the
 * definition itself.
 */
public class TypeDef extends BaseElement {
    /**
     * Copies stored fields only, not resolved ones, and not the name. Whether the copy is
     * fundamental depends on its own name compared with the copied type.
     */
    public void copyFrom (TypeDef source) {
        _defaultValue = source._defaultValue;
        _hasSize = source._hasSize;
        _hasScale = source._hasScale;
        _nullable = source._nullable;
        _scale = source._scale;
        _size = source._size;
        _type = source._type;
        _textual = source._textual;
        _sizelessTpl = source._sizelessTpl;
        _sizeTpl = source._sizeTpl;
        _sizeScaleTpl = source._sizeScaleTpl;
    }

    @Override
    public String getOption (String name, boolean onlyInheritable) {
        // An option missing here is looked up on the base type with onlyInheritable set to true,
        // whatever the caller passed.
        String option = super.getOption(name, onlyInheritable);

        if (option == null && !isFundamental()) {
            TypeDef base = getBaseType();

            return base.getOption(name, true);
        }

        return option;
    }

    public TypeDef getBaseType () {
        if (isFundamental()) {
            return null;
        }

        // Needs a database; a base name with no typedef raises ExState naming both types.
        TypeDef base = requireDatabase().getTypeDef(_type);

        if (base == null) {
            throw new ExState("Base type {0} undefined (used by {1})",
                              _type,
                              getName()).raise();
        }

        return base;
    }

    public TypeDef getRootType () {
        TypeDef type = this;

        // Walks base types until a type names itself, e.g. money then decimal, stopping at
        // decimal.
        while (!type.isFundamental()) {
            type = type.getBaseType();
        }

        return type;
    }

    /**
     * The SQL type is the root's type, which equals the root's own name.
     */
    public String getSqlType () {
        TypeDef root = getRootType();
        String ret = root.getType();
        return ret;
    }

    public boolean isFundamental () {
        return (_type.equals(getName()));
    }

    public boolean getHasSize () {
        // Boolean wrappers tell unset from false, so only an unset value is inherited.
        if (_hasSize == null) {
            TypeDef base = getBaseType();

            if (base != null) {
                return base.getHasSize();
            }

            return true;
        }

        return _hasSize.booleanValue();
    }

    public void setHasSize (boolean b) {
        _hasSize = Boolean.valueOf(b);
    }

    public boolean getHasScale () {
        if (_hasScale == null) {
            TypeDef base = getBaseType();

            if (base != null) {
                return base.getHasScale();
            }

            return true;
        }

        return _hasScale.booleanValue();
    }

    public void setHasScale (boolean b) {
        _hasScale = Boolean.valueOf(b);
    }

    public boolean isNullable () {
        if (_nullable == null) {
            TypeDef base = getBaseType();

            if (base != null) {
                return base.isNullable();
            }

            return false;
        }

        return _nullable.booleanValue();
    }

    public void setNullable (boolean nullable) {
        _nullable = Boolean.valueOf(nullable);
    }

    public String getScale () {
        // Size, scale and default have no fixed fallback, so they stay null when no type in the
        // chain sets them.
        if (_scale == null) {
            TypeDef base = getBaseType();

            if (base != null) {
                return base.getScale();
            }
        }

        return _scale;
    }

    public void setScale (String scale) {
        _scale = scale;
    }

    public String getSize () {
        if (_size == null) {
            TypeDef base = getBaseType();

            if (base != null) {
                return base.getSize();
            }
        }

        return _size;
    }

    public void setSize (String size) {
        _size = size;
    }

    public String getSizeTpl () {
        if (_sizeTpl == null) {
            TypeDef base = getBaseType();

            if (base != null) {
                return base.getSizeTpl();
            }

            return _defaultSizeTpl;
        }

        return _sizeTpl;
    }

    public void setSizeTpl (String s) {
        _sizeTpl = s;
    }

    public String getSizelessTpl () {
        if (_sizelessTpl == null) {
            TypeDef base = getBaseType();

            if (base != null) {
                return base.getSizelessTpl();
            }

            return _defaultSizelessTpl;
        }

        return _sizelessTpl;
    }

    public void setSizelessTpl (String s) {
        _sizelessTpl = s;
    }

    public String getSizeScaleTpl () {
        if (_sizeScaleTpl == null) {
            TypeDef base = getBaseType();

            if (base != null) {
                return base.getSizeScaleTpl();
            }

            return _defaultSizeScaleTpl;
        }

        return _sizeScaleTpl;
    }

    public void setSizeScaleTpl (String s) {
        _sizeScaleTpl = s;
    }

    public String getType () {
        return _type;
    }

    public void setType (String type) {
        _type = type;
    }

    public String getDefault () {
        if (_defaultValue == null) {
            TypeDef base = getBaseType();

            if (base != null) {
                return base.getDefault();
            }
        }

        return _defaultValue;
    }

    public void setDefault (String defaultValue) {
        _defaultValue = defaultValue;
    }

    public String getDefaultValue () {
        return getDefault();
    }

    public void setDefaultValue (String defaultValue) {
        setDefault(defaultValue);
    }

    public String getSizeAndScale () {
        String size = getSize();
        String scale = getScale();
        // The template depends on what is set: no size uses the sizeless template, size alone uses
        // the size template, and size with scale uses the size-and-scale template. A scale without
        // a size is ignored. With the defaults, size 10 gives (10), size 10 with scale 2 gives
        // (10,2), and no size gives an empty string.
        String tpl = size == null ?
            getSizelessTpl() :
            (scale == null) ? getSizeTpl() : getSizeScaleTpl();

        // MessageFormat fills {0} with the size and {1} with the scale, and treats single quotes
        // in a template as quoting.
        return MessageFormat.format(tpl, size, scale);
    }

    public boolean isTextual () {
        if (_textual == null) {
            TypeDef base = getBaseType();

            if (base != null) {
                return base.isTextual();
            }

            return false;
        }

        return _textual.booleanValue();
    }

    public void setTextual (boolean b) {
        _textual = b;
    }

    @Override
    public void toXml (XmlBuilder xml) {
        xml.beginElement("typedef").addAttribute("name", getName());

        writePropsXml(xml);

        writeMetaXml(xml);

        xml.endElement();
    }

    /**
     * Writes the stored values, not the resolved ones, so inherited properties stay with the base
     * type. Reference.toXml also uses this for its column's type.
     */
    protected final void writePropsXml (XmlBuilder xml) {
        xml.addAttribute("type", _type).
            addAttribute("hasSize", _hasSize).
            addAttribute("hasScale", _hasScale).
            addAttribute("nullable", _nullable).
            addAttribute("size", _size).
            addAttribute("scale", _scale).
            addAttribute("textual", _textual).
            addAttribute("sizelessTpl", _sizelessTpl).
            addAttribute("sizeTpl", _sizeTpl).
            addAttribute("sizeScaleTpl", _sizeScaleTpl);
    }

    private static final Logger _logger = SenchaLogManager.getLogger();
    /**
     * These defaults apply when no typedef in the chain sets a template.
     */
    private static final String _defaultSizelessTpl = "";
    private static final String _defaultSizeTpl = "({0})";
    private static final String _defaultSizeScaleTpl = "({0},{1})";
    private String _defaultValue;
    private Boolean _hasSize;
    private Boolean _hasScale;
    private Boolean _nullable;
    private String _scale;
    private String _size;
    private String _type;
    private Boolean _textual;
    private String _sizelessTpl;
    private String _sizeTpl;
    private String _sizeScaleTpl;
}
