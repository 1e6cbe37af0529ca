/*
 * Serializes and parses JSON through four shared Gson instances: default, pretty-printing,
 * public-fields-only and pretty public-only. Each is wrapped in ThreadSafeGson, so calls on one
 * instance run one at a time. The static block builds them through initialize(), and every call
 * that adds type adapters or factories rebuilds all four so the new adapters take effect.
 * registerTypes gives each builder the Double serializer, the factory list (an enum adapter by
 * default) and the hierarchy adapters. File loaders read text, optionally substitute configuration
 * property references, then parse, wrapping any failure in a BasicException that names the file.
 */
package com.sencha.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.sencha.exceptions.BasicException;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Helper class to standardize JSON stuff and make sure it all looks the same...
 */
public class JsonUtil {
  public static final String FILE_EXTENSION = ".json";
  public static final String FILE_TYPE = "json";

  /**
   * Wraps a Gson instance so that all calls on it are serialized.
   */
  public static class ThreadSafeGson {
    /**
     * The wrapped instance; every method on this class is synchronized on the wrapper, so
     * concurrent callers share it one call at a time.
     */
    private Gson _gson;
    
    
    public ThreadSafeGson(Gson gson) {
      _gson = gson;
    }
    
    public synchronized void toJson(Object src, Appendable writer) {
      // The cast picks Gson's JsonElement overload at compile time, so trees are written directly
      // rather than through an adapter looked up by runtime class.
      if (src instanceof JsonElement) {
        _gson.toJson((JsonElement)src, writer);
      } else {
        _gson.toJson(src, writer);
      }
    }

    public synchronized String toJson(Object src) {
      if (src instanceof JsonElement) {
        return _gson.toJson((JsonElement)src);
      } else {
        return _gson.toJson(src);
      }
    }

    public synchronized String toJson(Object src, Type type) {
      if (src instanceof JsonElement) {
        return _gson.toJson((JsonElement)src, type);
      } else {
        return _gson.toJson(src, type);
      }
    }
    
    public synchronized <T> T fromJson(Reader json, Type typeOfT) {
      return _gson.fromJson(json, typeOfT);
    }
    
    public synchronized <T> T fromJson(String json, Type typeOfT) {
      return _gson.fromJson(json,  typeOfT);
    }

    public synchronized <T> T fromJson(JsonElement json, Type typeOfT) {
      return _gson.fromJson(json, typeOfT);
    }
    
    public synchronized JsonElement toJsonTree(Object obj) {
      return _gson.toJsonTree(obj);
    }
    
    public synchronized JsonElement toJsonTree(Object obj, Type type) {
      return _gson.toJsonTree(obj, type);
    }
  }

  /**
   * All four are reassigned together by initialize(); callers always go through these fields, so
   * they pick up rebuilt instances after adapters are added.
   */
  private static ThreadSafeGson _gson;
  private static ThreadSafeGson _gsonPretty;
  private static ThreadSafeGson _gsonPublicOnly;
  private static ThreadSafeGson _gsonPrettyPublicOnly;


  public static void toJson(Object obj, Appendable writer) {
    _gson.toJson(obj, writer);
  }

  public static String toJson(Object obj) {
    return _gson.toJson(obj);
  }

  public static String toJson(Object obj, Type type) {
    return _gson.toJson(obj, type);
  }
  
  public static JsonElement toJsonTree(Object obj) {
    return _gson.toJsonTree(obj);
  }

  public static JsonElement toJsonTree(Object obj, Type type) {
    return _gson.toJsonTree(obj, type);
  }

  public static String toJson(Object obj, boolean pretty) {
    // pretty selects the indented instance; both share the same registered adapters and lenient
    // setting.
    ThreadSafeGson gson = pretty ? _gsonPretty : _gson;
    return gson.toJson(obj);
  }

  public static String toJson(Object obj, Type type, boolean pretty) {
    ThreadSafeGson gson = pretty ? _gsonPretty : _gson;
    return gson.toJson(obj, type);
  }

  public static void toJsonPublicOnly(Object object, Appendable writer) {
    _gsonPublicOnly.toJson(object, writer);
  }

  public static String toJsonPublicOnly(Object object, boolean pretty) {
    // Public-only instances skip private, protected, static, volatile and transient fields, so
    // only public instance fields appear in the output.
    ThreadSafeGson gson = pretty ? _gsonPrettyPublicOnly : _gsonPublicOnly;
    return gson.toJson(object);
  }

  public static String toJsonPrettyPublicOnly(Object object) {
    return toJsonPublicOnly(object, true);
  }

  public static String toJsonPretty(Object obj) {
    return _gsonPretty.toJson(obj);
  }

  public static String toJsonPretty(JsonElement obj) {
    return _gsonPretty.toJson(obj);
  }

  public static byte[] toJsonUtf8(Object obj) {
    // Serializes with the compact instance, then encodes the text as UTF-8 bytes.
    return StringUtil.getBytes(_gson.toJson(obj), "UTF-8");
  }

  public static byte[] toJsonUtf8(Object obj, boolean pretty) {
    return StringUtil.getBytes(toJson(obj, pretty), "UTF-8");
  }

  public static byte[] toJsonUtf8Pretty(Object obj) {
    return StringUtil.getBytes(_gsonPretty.toJson(obj), "UTF-8");
  }

  public static <T> T fromJson(String json, Class<T> cls) {
    return _gson.fromJson(json, cls);
  }

  public static <T> T fromJson(String json, Type type) {
    return _gson.fromJson(json, type);
  }

  public static <T> T fromJson(JsonElement json, Type type) {
    return _gson.fromJson(json, type);
  }

  public static <T> T fromJson(byte[] jsonBytes, Class<T> cls) {
    // The bytes are decoded to a String by CharsetDetector first, so the caller need not know the
    // input encoding.
    String json = CharsetDetector.decodeBytes(jsonBytes);
    return fromJson(json, cls);
  }

  public static <T> T fromJson(Reader reader, Type type) {
    return _gson.fromJson(reader, type);
  }

  public static Object fromJson(String json) {
    // getTypeToken() is called with no concrete type here, so Gson sees an unresolved type
    // variable and parses into its generic Object form of maps, lists, strings, numbers and
    // booleans.
    return _gson.fromJson(json, getTypeToken());
  }
  
  public static <T> T loadJson(File file) {
    return loadJson(file, JsonUtil.<T>getTypeToken());
  }

  public static <T> T loadJson(File file, Type type) {
    return loadJson(file, type, null);
  }

  public static <T> T loadJson(File file, Type type, Configuration cfg) {
    String json = FileUtil.readFile(file);

    // A null cfg skips substitution; otherwise property references in the raw text are replaced
    // before parsing.
    if (cfg != null) {
      json = cfg.jsonEncodeStrings().evaluatePropertyReferences(json);
    }

    try {
      return fromJson(json, type);
    }
    catch (Exception ex) {
      // raise() throws the wrapped exception; the message carries the canonical file path and the
      // original error text.
      throw new BasicException(ex, "Failed to load JSON from {0} - {1}", PathUtil.getCanonicalPath(file), ex.getMessage()).raise();
    }
  }

  public static <T> T loadJson(File file, Class<T> cls) {
    return loadJson(file, cls, null);
  }

  public static <T> T loadJson(File file, Class<T> cls, Configuration cfg) {
    String json = FileUtil.readFile(file);
    // Only for a file named exactly app.json: the JSON text "\.svn$" is rewritten to "\\.svn$",
    // which decodes to the string \.svn$ instead of relying on an invalid JSON escape.
    if (file.getName().equals("app.json") && json.contains("\"\\.svn$\"")) {
      json = json.replace("\"\\.svn$\"", "\"\\\\.svn$\"");
    }

    if (cfg != null) {
      json = cfg.jsonEncodeStrings().evaluatePropertyReferences(json);
    }

    try {
      return fromJson(json, cls);
    }
    catch (Exception ex) {
      throw new BasicException(ex, "Failed to load JSON from {0} - {1}", PathUtil.getCanonicalPath(file), ex.getMessage()).raise();
    }
  }

  public static Map<String, Object> loadJsonMap(File file, Configuration cfg) {
    // Uses the raw Map.class, so the returned map is an unchecked conversion whose nested values
    // are Gson's generic parsed forms.
    return loadJson(file, Map.class, cfg);
  }

  public static Map<String, Object> loadJsonMap(File file) {
    return loadJson(file, Map.class);
  }

  public static <T> Type getTypeToken() {
    // The anonymous subclass keeps its generic argument in the class signature, but here that
    // argument is the method's own type variable T, not the caller's concrete type.
    return new TypeToken<T>() {}.getType();
  }

  public static void saveJson(Object object, File file, boolean pretty) {
    String json = toJson(object, pretty);
    FileUtil.writeFile(file, json);
  }

  public static void saveJson(Object object, File file) {
    saveJson(object, file, true);
  }
  
  /**
   * Converts the object to a Map.
   * 
   * @return the Map representation of the object.
   */
  public static Map<String, Object> toMap(Object obj) {
    // Serializes against the runtime class; a null obj throws NullPointerException from
    // getClass().
    return toMap(obj, obj.getClass());
  }
  
  /**
   * Converts the object to a Map.
   */
  public static Map<String, Object> toMap(Object obj, Type type) {
    // Round-trips through JSON text, so the map reflects the serializer's rules: enums as
    // lower-case names and whole doubles as integers.
    return toMap(toJson(obj, type));    
  }
  
  /**
   * Converts the String to a Map. 
   * It is expected that json String is a representation of an object
   * 
   * @return the Map reprsentation of the json string
   */
  public static Map<String, Object> toMap(String json) {
    Map<String, Object> data = new LinkedHashMap<String, Object>();
    // data.getClass() is LinkedHashMap.class, so Gson builds a LinkedHashMap and key order follows
    // the JSON text.
    return fromJson(json, data.getClass());
  }

  public static JsonElement toJsonTree(String jsonData) {
    JsonParser parser = new JsonParser();
    return parser.parse(jsonData);
  }
  
  public static final class EnumAdapterFactory implements TypeAdapterFactory {
    @SuppressWarnings({ "unchecked", "rawtypes" })
    @Override
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
      Class<? super T> rawType = type.getRawType();
      // Enum itself is excluded; a constant with its own body has an anonymous subclass for which
      // isEnum() is false, so the superclass, the declared enum, is used instead.
      if (Enum.class.isAssignableFrom(rawType) && rawType != Enum.class) {
        if (!rawType.isEnum()) {
          rawType = rawType.getSuperclass();
        }

        return (TypeAdapter<T>) new EnumTypeAdapter(rawType);
      }

      // Returning null lets Gson fall through to the next factory for non-enum types.
      return null;
    }
  }

  public static final class EnumTypeAdapter extends TypeAdapter<Enum<?>> {
    private final Class<Enum<?>> _type;


    public EnumTypeAdapter(Class<?> type) {
      _type = (Class<Enum<?>>) type;
    }

    @Override
    public void write(JsonWriter out, Enum<?> value) throws IOException {
      if (value == null) {
        out.nullValue();
      } else {
        // Writes the lower-cased constant name, e.g. DARK_RED becomes "dark_red".
        out.value(value.name().toLowerCase());
      }
    }

    @Override
    public Enum<?> read(JsonReader in) throws IOException {
        if (in.peek() == JsonToken.NULL) {
          in.nextNull();
          return null;
        }
        String string = in.nextString();
        Enum<?>[] values = _type.getEnumConstants();
        for (Enum<?> val : values) {
          // Matching ignores case on both sides, so "DARK_RED", "Dark_Red" and "dark_red" all read
          // back as DARK_RED.
          if (val.name().toLowerCase().equals(string.toLowerCase())) {
            return val;
          }
        }
        
        // An unmatched name is reported on standard output and read as null instead of throwing.
        System.out.println("Read " + string + ", couldn't find a match in " + Arrays.toString(values));
        return null;
    }
  }
  /**
   * Factories applied to every builder; starts with the enum factory and grows through
   * addTypeAdapterFactories.
   */
  private static final List<TypeAdapterFactory> _typeAdapterFactories = new ArrayList<TypeAdapterFactory>() {{
      add(new EnumAdapterFactory());
  }};
  
  /**
   * Registered as hierarchy adapters, so each also applies to subclasses of its class.
   */
  private static final List<Pair<Class<?>, Object>> _typeAdapters = new ArrayList<Pair<Class<?>, Object>>();
  
  private static GsonBuilder registerTypes(GsonBuilder builder) {
    builder.registerTypeAdapter(Double.class, new JsonSerializer<Double>(){
      @Override
      public JsonElement serialize(Double value, Type theType, JsonSerializationContext context)
      {
        // NaN is written as 0. Whole values are written as longs: 3.0 becomes 3 while 2.5 stays
        // 2.5; values beyond the long range saturate in the cast, fail the equality test and stay
        // doubles.
        if (value.isNaN()) {
          return new JsonPrimitive(0);
        }
        //Serialize as Integer if it's Whole Number
        double x = value;
        long y = (long) x;
        if (x == y)
          return new JsonPrimitive(y);
        else
          return new JsonPrimitive(value);
      }

    });

    // Factories are registered before hierarchy adapters, and both lists are read each time a
    // builder is created.
    for (TypeAdapterFactory factory : _typeAdapterFactories) {
      builder.registerTypeAdapterFactory(factory);
    }

    for (Pair<Class<?>, Object> adapter : _typeAdapters) {
      builder.registerTypeHierarchyAdapter(adapter.getLeft(), adapter.getRight());
    }
    
    return builder;
  }
  
  public static synchronized void addTypeAdapters(Collection<Pair<Class<?>, Object>> adapters) {
    for (Pair<Class<?>, Object> adapter : adapters) {
      _typeAdapters.add(adapter);
    }

    // Rebuilds all four instances so the new adapters apply to later calls.
    initialize();
  }
  
  public static synchronized void addTypeAdapter(Class<?> type, Object adapter) {
    addTypeAdapters(new ArrayList<Pair<Class<?>, Object>>() {{
        // The anonymous list captures type and adapter, which are effectively final parameters.
        add(new Pair<Class<?>, Object>(type, adapter));
    }});
  }

  public static synchronized void addTypeAdapterFactories(Collection<TypeAdapterFactory> factories) {
    for (TypeAdapterFactory factory : factories) {
      _typeAdapterFactories.add(factory);
    }

    initialize();
  }

  public static synchronized void addTypeAdapterFactory(TypeAdapterFactory factory) {
    addTypeAdapterFactories(new ArrayList<TypeAdapterFactory>() {{
        add(factory);
    }});
  }

  static {
    // Runs once at class load, so the instances exist before any static method is called.
    initialize();
  }

  private static synchronized void initialize() {
    _gson = createGson();
    _gsonPretty = createGsonPretty();
    _gsonPublicOnly = createGsonPublicOnly();
    _gsonPrettyPublicOnly = createGsonPublicOnlyPretty();
  }

  public static GsonBuilder createDefaultBuilder() {
    GsonBuilder gson = registerTypes(new GsonBuilder());
    // Lenient mode is set after registering types, so parsing accepts JSON that strict mode would
    // reject.
    gson.setLenient();
    
    return gson;
  }

  public static GsonBuilder createPublicOnlyBuilder() {
    GsonBuilder gson = registerTypes(new GsonBuilder());
    gson.registerTypeAdapterFactory(new EnumAdapterFactory());
    // Passing modifiers replaces Gson's default exclusion set, so static and transient are listed
    // again alongside private, protected and volatile.
    gson.excludeFieldsWithModifiers(
      Modifier.PRIVATE,
      Modifier.PROTECTED,
      Modifier.STATIC,
      Modifier.VOLATILE,
      Modifier.TRANSIENT
    );
    gson.setLenient();
    return gson;
  }

  public static ThreadSafeGson createGson() {
    GsonBuilder gson = createDefaultBuilder();
    return new ThreadSafeGson(gson.create());
  }

  public static ThreadSafeGson createGsonPretty() {
    GsonBuilder gson = createDefaultBuilder();
    // Same configuration as createGson plus indented output; each call builds a new instance.
    return new ThreadSafeGson(gson.setPrettyPrinting().create());
  }

  public static ThreadSafeGson createGsonPublicOnly() {
    GsonBuilder gson = createPublicOnlyBuilder();
    return new ThreadSafeGson(gson.create());
  }

  public static ThreadSafeGson createGsonPublicOnlyPretty() {
    GsonBuilder gson = createPublicOnlyBuilder();
    return new ThreadSafeGson(gson.setPrettyPrinting().create());
  }
}
