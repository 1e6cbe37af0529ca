/*
 * Lets JSON-backed objects be saved, cloned and printed by delegating everything to the DataObject
 * they expose through getData. BasicElement and NamedElement carry the same behavior, the latter
 * on top of NamedObject's name. Their save runs the beforeSave hook and writes pretty JSON to the
 * file it returns. DataObject serializes itself through JsonUtil and merges in an extra map of
 * properties that have no matching public field, so unknown keys read in can be written back out.
 */
package com.sencha.util;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;

public class Persist {
   
   public static interface Element<T extends Element> {
      T clone();

      DataObject<T> getData();

      T save(File file);

      String signable();

      String stringify();

      String toJson();

      String toJsonPretty();

      String toJson(boolean pretty);
   }

   public static abstract class BasicElement<T extends Element> implements Element<T>{

      @Override
      public T clone(){
         // The copy comes from spawn on the current data, so what it holds depends on the
         // DataObject subclass.
         return getData().spawn();
      }

      @Override
      public final T save(File file){
         // beforeSave may return a different file to write, or null to skip writing; the element
         // itself is returned either way.
         File f = beforeSave(file);
         if(f != null){
            String json = stringify();
            FileUtil.writeFile(f, json);
         }
         return (T)this;
      }

      @Override
      public final String signable(){
         return getData().signable();
      }

      @Override
      public final String stringify(){
         return toJsonPretty();
      }

      @Override
      public final String toJson(){
         return toJson(false);
      }

      @Override
      public final String toJsonPretty(){
         return toJson(true);
      }

      @Override
      public final String toJson(boolean pretty){
         return getData().toJson(pretty);
      }

      protected File beforeSave(File file){
         return file;
      }

      @Override
      public final String toString(){
         return toJsonPretty();
      }
   }

   public static abstract class NamedElement<T extends Element> extends NamedObject implements Element<T> {

      @Override
      public final T clone(){
         return getData().spawn();
      }

      @Override
      public final T save(File file){
         File f = beforeSave(file);
         if(f != null){
            String json = stringify();
            FileUtil.writeFile(f, json);
         }
         return (T)this;
      }

      @Override
      public final String signable(){
         return getData().signable();
      }

      @Override
      public final String stringify(){
         return toJsonPretty();
      }

      @Override
      public final String toJson(){
         return toJson(false);
      }

      @Override
      public final String toJsonPretty(){
         return toJson(true);
      }

      @Override
      public final String toJson(boolean pretty){
         return getData().toJson(pretty);
      }

      @Override
      public final String toString(){
         return toJsonPretty();
      }

      protected NamedElement(String name){
         super(name);
      }

      protected File beforeSave(File file){
         return file;
      }
   }

   public static abstract class DataObject<T extends Element> {

      private transient Map<String, Object> _extra;

      public abstract T spawn();

      public Map<String, Object> getExtra(){
         return _extra;
      }

      /**
       * Parses the whole JSON into the extra map, then drops every key named like a public field
       * of the runtime class, inherited ones included, leaving only properties the class does not
       * declare.
       */
      public Map<String, Object> loadExtra(String json){
         _extra = JsonUtil.toMap(json);

         // remove any entries that are declared as public fields because they
         // shouldnt show up in our extra map of unknowns
         Field[] fields = getClass().getFields();
         for(Field f : fields){
            _extra.remove(f.getName());
         }
         return _extra;
      }

      public void setExtra(Map<String, Object> extra){
         _extra = extra;
      }

      /**
       * Defaults to compact JSON, including extra entries; subclasses may override it to sign a
       * different form.
       */
      public String signable(){
         return toJson();
      }

      public final String toJson(){
         return toJson(false);
      }

      public final String toJsonPretty(){
         return toJson(true);
      }

      /**
       * Extra entries are merged after the fields are serialized, and putAll lets an extra key
       * overwrite a field of the same name. Whenever extra is set, the JSON is parsed and
       * serialized a second time.
       */
      public final String toJson(boolean pretty){
         String json = JsonUtil.toJson(this, pretty);
         Map<String, Object> extra = getExtra();
         if(extra != null){
            Map<String, Object> map = JsonUtil.toMap(json);
            map.putAll(extra);
            json = JsonUtil.toJson(map, pretty);
         }
         return json;
      }

      public final void save(File file){
         String json = toJsonPretty();
         FileUtil.writeFile(file, json);
      }

      @Override
      public final String toString(){
         return toJsonPretty();
      }
   }
}
