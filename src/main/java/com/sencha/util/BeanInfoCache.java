package com.sencha.util;

import com.sencha.exceptions.BasicException;
import com.sencha.exceptions.ExArg;
import com.sencha.exceptions.ExDenied;
import com.sencha.util.annotations.Alias;
import com.sencha.util.annotations.BeanStop;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BeanInfoCache {
	
	/** Reference to a specific property in a JavaBean. */
	public static class Property implements Comparable<Property> {
		
		
		/**
		 * A null argument sorts before this property. Otherwise properties are ordered by their
		 * final (alias) name.
		 */
		@Override public int compareTo(Property o) {
			if (o == null) return 1;
			return getName().compareTo(o.getName());
		}
		
		/** Gets meta-data along with the property. */
		public <T extends Annotation> T getMeta(Class<T> cls) {
			// The annotation is looked up on the getter, then the setter, then the getter's return
			// type. The first one found wins.
			Method getter = _descriptor.getReadMethod(), setter = _descriptor.getWriteMethod();
			T ann = (getter == null) ? null : ReflectionUtil.getAnnotation(getter.getAnnotations(), cls);
			if (ann == null && setter != null) ann = ReflectionUtil.getAnnotation(setter.getAnnotations(), cls);
			if (ann == null && getter != null) {
				// still nothing, check on the return type
				Class retType = getter.getReturnType();
				ann = ReflectionUtil.getAnnotation(retType.getAnnotations(), cls);
			}
			
			return ann;
		}
		
		
		
		
		/** Final name (with aliases). */
		public String getName() { return _name; }
		
		/** The java datatype of the property. */
		public Class getType() { return _type; }
		
		/** Determine if the property is readable. */
		public boolean isReadable() { return (_descriptor.getReadMethod() != null); }
		
		/** Determine if the property is writable. */
		public boolean isWritable() { return (_descriptor.getWriteMethod() != null); }
		
		/** Reads the property value from the given object. */
		public Object readValue(Object self) {
			Method method = _descriptor.getReadMethod();
			try {
				method.setAccessible(true);
				// The cause of InvocationTargetException is rethrown, so the getter's own
				// exception reaches the outer catch rather than the reflection wrapper.
				try { return method.invoke(self, (Object[])null); }
				catch(InvocationTargetException ex) { throw ex.getCause(); }
			} catch(IllegalAccessException ex) { throw new ExDenied(ex).raise(); }
			catch(IllegalArgumentException ex) { throw new ExArg(ex).raise(); }
			catch (Throwable ex) { throw BasicException.raise(ex); }
		}
		
		/** Writes out property based by writing out value to the enclosed object. */
		public void writeValue(Object self, Object value) {
			Method method = _descriptor.getWriteMethod();
			// The value is converted to the property type before the setter is invoked.
			Object converted = Converter.convert(value, _type);
			try {
				method.setAccessible(true);
				try { method.invoke(self, converted); }
				catch(InvocationTargetException ex) { throw ex.getCause(); }
				
			} catch(IllegalAccessException ex) { throw new ExDenied(ex).raise(); }
			catch(IllegalArgumentException ex) { throw new ExArg(ex).raise(); }
			catch (Throwable ex) { throw new BasicException(ex).raise(); }
		}
		

		// constructor
		private Property(PropertyDescriptor descr) {
			_descriptor = descr;
			
			// get alias (from either getter or setter--only need to be in one)
			Alias alias = null;
			// When the getter carries no alias, the setter is checked too, and then its parameter
			// type replaces the getter's return type.
			Method method = descr.getReadMethod(); 
			Class type = null;
			if (method != null) {
				alias = method.getAnnotation(Alias.class);
				type = method.getReturnType();
			}
			if (alias == null) {
				method = descr.getWriteMethod();
				if (method != null) {
					alias = method.getAnnotation(Alias.class);
					type = method.getParameterTypes()[0];
				}
			}
			
			// Without an alias the introspected name is used.
			_name = (alias == null) ? descr.getName() : alias.value();
			_type = type;
			
		}
		
		
		// data
		private final PropertyDescriptor _descriptor;
		private final String _name;
		private final Class _type;
		
	}
	
	
	
	/** An entry for a bean containing a collection of all properties */
	public class Entry {

		public List<Property> getProperties() { return _properties; }
		
		/** Find property by name. */
		public Property getProperty(String name) { return _propertiesByName.get(name); }
		
		
		// constructor
		private Entry(Class cls) {
			// find the parent stop
			Class stop = cls.getSuperclass();
			// The stop class bounds which superclasses get introspected. A @BeanStop class is
			// itself excluded unless it is inclusive, in which case its properties are included
			// and introspection stops at its parent.
			while (stop != null && stop != Object.class) {
				BeanStop beanstop = (BeanStop)stop.getAnnotation(BeanStop.class);
				if (beanstop != null) {
					if (beanstop.inclusive()) stop = stop.getSuperclass();
					break;
				} else stop = stop.getSuperclass();
			}

			// load bean properties from intropsector and load into the cache
			try {
				_info = Introspector.getBeanInfo(cls, stop);
				for (PropertyDescriptor property : _info.getPropertyDescriptors()) {
					Property prop = new Property(property);
					_properties.add(prop);
					_propertiesByName.put(prop.getName(), prop);
					// Each property is registered under both its name and its dashified form, so
					// either spelling finds it in getProperty.
					_propertiesByName.put(StringUtil.dashify(prop.getName()), prop);
				}
				// Sorted by name through Property.compareTo.
				Collections.sort(_properties);
			} catch(Exception ex) { throw BasicException.raise(ex); }
		}
		
		
		// data
		private final BeanInfo _info;
		private final Map<String, Property> _propertiesByName = new HashMap<>();
		private final List<Property> _properties = new ArrayList<>();
	
	}
	

	
	
	
	
	/**
	 * Synchronized, so an entry is built once per class name. Classes from different loaders that
	 * share a name share one entry.
	 */
	public synchronized Entry getEntry(Class cls) {
		String key = cls.getName();
		Entry entry = _cache.get(key);
		if (entry == null) _cache.put(key, entry = new Entry(cls));
		return entry;
	}
	
	public Entry getEntry(Object instance) { return getEntry(instance.getClass()); }
	
	

	
	/** Finds property within a given type. */
	public Property getProperty(Class cls, String name) { return getEntry(cls).getProperty(name); }
	
	/** Finds property within a current instance. */
	public Property getProperty(Object instance, String name) { return getEntry(instance).getProperty(name); }
	
	/** Get singleton instance. */
	public synchronized static BeanInfoCache getInstance() {
		// Created lazily under the class lock.
		if (_instance == null) _instance = new BeanInfoCache();
		return _instance;
	}
	
	// singleton
	private static BeanInfoCache _instance;
	
	// data
	private final Map<String, Entry> _cache = new HashMap<>();
}
