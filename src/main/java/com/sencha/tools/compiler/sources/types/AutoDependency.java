/*
 * Holds one automatic-dependency rule read from JSON through Gson, where each field's
 * @SerializedName gives its JSON key. Apart from plain getters and setters, only isMvc derives a
 * value. The nested ReferenceTarget enum says whether a reference counts in the class body, on
 * instances, or both. The class has only the implicit no-argument constructor, so Gson runs the
 * field initializers and keys missing from the JSON keep the defaults set here.
 */
package com.sencha.tools.compiler.sources.types;

import com.google.gson.annotations.SerializedName;
import com.sencha.util.StringUtil;

import java.util.List;

public class AutoDependency
{
    @SerializedName("className")
    private String                 _className;

    @SerializedName("propertyName")
    private String                 _propertyName;

    @SerializedName("aliasPrefix")
    private String                 _aliasPrefix;

    @SerializedName("mvc")
    private boolean                _mvc;

    /**
     * Kept separate from the mvc flag; isMvc reads both.
     */
    @SerializedName("mvcPrefix")
    private String                 _mvcPrefix;

    @SerializedName("profile")
    private boolean                _profile;

    @SerializedName("defaultPropertyName")
    private String                 _defaultPropertyName;

    @SerializedName("directRef")
    private String                 _directRef;

    @SerializedName("defaultType")
    private String                 _defaultType;

    /**
     * Defaults to "type" when the JSON has no typeProperty key; calling setTypeProperty with null
     * replaces that default.
     */
    @SerializedName("typeProperty")
    private String                 _typeProperty         = "type";

    @SerializedName("defaultTypeProperty")
    private String                 _defaultTypeProperty;

    @SerializedName("defaultProperty")
    private String                 _defaultProperty;

    @SerializedName("isKeyedObject")
    private boolean                _isKeyedObject        = false;

    /**
     * Stays null, not empty, when the JSON has no requires key, and getRequires returns that same
     * stored list object.
     */
    @SerializedName("requires")
    private List<String>           _requires;

    /**
     * Read from the JSON key blame and matched by constant name (Class, Instance or All); it stays
     * Instance when the key is absent.
     */
    @SerializedName("blame")
    private ReferenceTarget        _refTarget           = ReferenceTarget.Instance;

    public String getClassName()
    {
        return _className;
    }

    public void setClassName(String className)
    {
        this._className = className;
    }

    public String getPropertyName()
    {
        return _propertyName;
    }

    public void setPropertyName(String propertyName)
    {
        this._propertyName = propertyName;
    }

    public String getAliasPrefix()
    {
        return _aliasPrefix;
    }

    public void setAliasPrefix(String aliasPrefix)
    {
        this._aliasPrefix = aliasPrefix;
    }

    /**
     * True when the mvc flag is set or mvcPrefix holds any non-empty text, so a rule with mvc
     * false and mvcPrefix "app" still reports true; setMvc(false) cannot turn it off while a
     * prefix remains.
     */
    public boolean isMvc()
    {
        return _mvc || !StringUtil.isNullOrEmpty(_mvcPrefix);
    }

    public void setMvc(boolean mvc)
    {
        this._mvc = mvc;
    }

    public String getDefaultPropertyName()
    {
        return _defaultPropertyName;
    }

    public void setDefaultPropertyName(String defaultPropertyName)
    {
        this._defaultPropertyName = defaultPropertyName;
    }

    public String getDirectRef()
    {
        return _directRef;
    }

    public void setDirectRef(String directRef)
    {
        this._directRef = directRef;
    }

    public String getDefaultType()
    {
        return _defaultType;
    }

    public void setDefaultType(String defaultType)
    {
        this._defaultType = defaultType;
    }

    public String getTypeProperty()
    {
        return _typeProperty;
    }

    public void setTypeProperty(String typeProperty)
    {
        this._typeProperty = typeProperty;
    }

    public String getDefaultTypeProperty()
    {
        return _defaultTypeProperty;
    }

    public void setDefaultTypeProperty(String defaultTypeProperty)
    {
        this._defaultTypeProperty = defaultTypeProperty;
    }

    public String getDefaultProperty()
    {
        return _defaultProperty;
    }

    public void setDefaultProperty(String defaultProperty)
    {
        this._defaultProperty = defaultProperty;
    }

    public boolean isKeyedObject()
    {
        return _isKeyedObject;
    }

    public void setKeyedObject(boolean isKeyedObject)
    {
        this._isKeyedObject = isKeyedObject;
    }

    public List<String> getRequires()
    {
        return _requires;
    }

    public void setRequires(List<String> requires)
    {
        this._requires = requires;
    }

    public boolean isProfile()
    {
        return _profile;
    }

    public void setProfile(boolean profile)
    {
        this._profile = profile;
    }

    public String getMvcPrefix()
    {
        return _mvcPrefix;
    }

    public void setMvcPrefix(String mvcPrefix)
    {
        this._mvcPrefix = mvcPrefix;
    }

    public ReferenceTarget getReferenceTarget()
    {
        return _refTarget;
    }

    public void setReferenceTarget(ReferenceTarget refTarget)
    {
        this._refTarget = refTarget;
    }

    /**
     * Says where a dependency reference applies; All is the only constant for which both
     * isClassBodyReference and isInstanceReference return true.
     */
    public enum ReferenceTarget
    {
        Class,
        Instance,
        All;
        /**
         * True for Class and All, false for Instance.
         */
        public boolean isClassBodyReference()
        {
            return this == All || this == Class;
        }

        /**
         * True for Instance and All, false for Class.
         */
        public boolean isInstanceReference()
        {
            return this == All || this == Instance;
        }
    }
}
