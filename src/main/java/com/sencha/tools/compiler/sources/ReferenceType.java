package com.sencha.tools.compiler.sources;

public enum ReferenceType {
	/**
	 * "Ext.require()" calls
	 */
	ExtRequire("Ext.require"),

	/**
	 * ExtJS 4 based requires directive in concrete classes
	 */
	ClassRequire("requires"), 

	/**
	 * ExtJS 4 based uses directive in concrete classes
	 */
	ClassUses(true, "uses"),

	/**
	 * ExtJS 4 based extend property in concrete classes
	 */
	ClassExtend("extend"),
	
	/**
	 * Indicates a class mixin reference
	 */
	ClassMixin("mixins"),

	/**
	 * Indicates a new style class definition
	 */
	ClassSystem("Ext.define"),
	
	/**
	 * Indicates a "static" reference for the class, not
	 * really "detected" anywhere other than places where
	 * class name resolution occurred.
	 */
	StaticReference("static reference"), 

	/**
	 * Indicates a call to the "new" operator.
	 */
	DirectInstantiation("new operator"),

	/**
	 * Indicates an xtype-based reference
	 */
	XTypeReference("xtype"),

	/**
	 * An "ftype" reference that was detected.
	 */
	FTypeReference("ftype"),
	
	/**
	 * A "ptype" reference detected in the class.
	 */
	PTypeReference("ptype"),
	
	/**
	 * An "xclass" or new style xtype config used inside of the class.
	 */
	XClassReference("xclass"),
	
	/**
	 * Like a regular require, but the directive was explicitly set.
	 */
	DirectiveRequire("@require"), 

	/**
	 * Like a @require, but matching files were filtered by a given type.
	 * ex.: (xclass)
	 * @require Ext.button.Button (xclass)
	 */
	DirectiveTagRequire("@require @tag"),

	/**
	 * Indicates that an external file should be required, like js or css,
	 * but not a class inside of the project.
	 * ex.: 
	 * @require misc/Mask.js
	 */
	DirectiveFileRequire("@require file.js"),
	
	/**
	 * Like a regular uses, but the directive was explicitly set.
	 */
	DirectiveUses(true, "@uses"),
	
	/**
	 * Like a @uses, but additionally uses a "tag" filter
	 * ex.: (xclass)
	 * @uses Ext.button.Button (xclass)
	 */
	DirectiveTagUses(true, "@uses @tag"),

	/**
	 * Indicates a js or css file reference 
	 * ex.: 
	 * @uses misc/Mask.js
	 */
	DirectiveFileUses(true, "@uses file.js"),
	
	/**
	 * Indicates a reference that was detected since it was included in the "config"
	 * property.
	 */
	Auto("config"),
	
	/**
	 * Dependency injected for sort ordering; it has no description.
	 */
	OverrideSortDependency(null),
	
	/**
	 * Indicates an inner reference inside of the application file
	 */
	ApplicationAutoDependency("application autodependency"),
	
	/**
	 * This implicit requirement should be included if it exists.
	 */
	OverrideTagRequire("overrides"),
	
	/**
	 *  Indicates an Ext.create('...') call
	 */
	ExtCreateCall("Ext.create"),

	/**
	 *  Indicates an Ext.widget('...') call
	 */
	ExtWidgetCall("Ext.widget"),

	/**
	 *  Indicates an Ext.setup('...') call
	 */
	ExtSetupCall("Ext.setup"),
	
	/**
	 *  Indicates an Ext.application('...') call
	 */
	ExtApplicationCall("Ext.application"),
	
	/**
	 * Indicates a requirement detected from the command line
	 */
	ExternalRequirement("require command"),

	/**
	 * Indicates a @uses requirement detected from the command line
	 */
	ExternalUses(true, "require command (-uses)"),
	
	/**
	 * Implicit requirement on an override from the 'overrides' folder
	 */
	AutoOverrideRequirement("override from 'overrides' folder");
	
	private boolean _isUses;
	private String _description;
	
	/**
	 * Types made with a description alone are never uses references.
	 */
	private ReferenceType(String description) {
		this(false, description);
	}
	
	private ReferenceType(boolean uses, String description) {
		_isUses = uses;
		_description = description;
	}
	
	/**
	 * OverrideSortDependency returns null here.
	 */
	public String getDescription() {
		return _description;
	}
	
	public boolean isUses() {
		return _isUses;
	}
	
	/**
	 * Whether this reference was stated explicitly (class config, directive,
	 * command line or override) rather than detected implicitly.
	 */
	public boolean isExplicit() {
		// Any type not listed, including StaticReference, Auto and the Ext.create style calls,
		// counts as implicit.
		switch (this) {
			case ExtRequire:
			case ClassRequire:
			case ClassUses:
			case ClassExtend:
			case ClassMixin:
			case ClassSystem:
			case DirectiveRequire:
			case DirectiveTagRequire:
			case DirectiveFileRequire:
			case DirectiveUses:
			case DirectiveTagUses:
			case DirectiveFileUses:
			case OverrideTagRequire:
			case ExtApplicationCall:
			case ExternalRequirement:
			case ExternalUses:
			case AutoOverrideRequirement:
				return true;
		}
		
		return false;
	}
	
	public boolean allowNoMatchingFiles() {
		// Type- and tag-filtered references and class definitions may resolve to no file without
		// an error.
		return this == XTypeReference || 
				this == FTypeReference || 
				this == PTypeReference ||
				this == DirectiveTagRequire ||
				this == DirectiveTagUses ||
				this == ClassSystem ||
				this == OverrideTagRequire;
	}
	
	/**
	 * Some references are "hard" requirements: Ext.require, requires,
	 * extend, mixins and @require.
	 */
	public boolean isHardRequirement() {
		// Only these five types count; ExternalRequirement and DirectiveFileRequire are not hard
		// requirements.
		return this == ExtRequire || 
				this == ClassRequire ||
				this == ClassExtend ||
				this == ClassMixin ||
				this == DirectiveRequire;
	}
}
