/*
 * Teaches the shared JSON utility to read and write BaseSassUpdate values polymorphically.
 * Serializing adds a "$type" property holding the concrete class name; deserializing reads and
 * removes it, checks that the class is a BaseSassUpdate subtype, and maps the remaining fields
 * onto that class. register() must run before updates are encoded, and its static flag makes
 * repeated calls do nothing.
 */
package com.sencha.tools.sass;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.sencha.exceptions.BasicException;
import com.sencha.util.JsonUtil;
import com.sencha.util.Pair;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class SassUpdateJsonAdapter {

    private static boolean _registered = false;

    public static synchronized void register() {

        if (!_registered) {

            // The double-brace initializer builds the single-entry adapter list as an anonymous
            // ArrayList subclass.
            List<Pair<Class<?>, Object>> typeAdapters = new ArrayList<Pair<Class<?>, Object>>() {
                {
                    add(new Pair<Class<?>, Object>(BaseSassUpdate.class, new BaseSassUpdateAdapter()));
                }
            };

            JsonUtil.addTypeAdapters(typeAdapters);
            _registered = true;
        }

    }

    public static class BaseSassUpdateAdapter
            implements JsonSerializer<BaseSassUpdate>, JsonDeserializer<BaseSassUpdate> {

        private final String CNAME = "$type";
        /**
         * A plain Gson with no adapters registered maps the fields of the concrete class, so the
         * adapter is not re-entered for the object it is handling.
         */
        private Gson _gson;

        private Gson getGson() {

            if (_gson == null) {

                final GsonBuilder builder = new GsonBuilder();

                _gson = builder.create();
            }

            return _gson;
        }

        @Override
        public BaseSassUpdate deserialize(final JsonElement jsonElement, final Type type,
                final JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
            try {

                JsonObject jsonObject = jsonElement.getAsJsonObject();

                // A "$type" that is not a JSON primitive fails this cast; the catch below turns
                // that into a raised exception.
                JsonPrimitive prim = (JsonPrimitive) jsonObject.get(CNAME);

                // Remove the $type as that doesn't exist in the structure
                jsonObject.remove(CNAME);

                if (prim != null) {
                    String className = prim.getAsString();
                    // Resolve without initializing and only accept update types
                    Class<?> c = Class.forName(className, false, SassUpdateJsonAdapter.class.getClassLoader());
                    if (!BaseSassUpdate.class.isAssignableFrom(c)) {
                        throw new JsonParseException("Unsupported update type " + className);
                    }
                    return (BaseSassUpdate) getGson().fromJson(jsonObject, c);
                } else {
                    // Without "$type" the object is mapped onto the type Gson asked for.
                    return (BaseSassUpdate) getGson().fromJson(jsonObject, type);
                }
            } catch (Exception ex) {
                // Every failure, including an unknown class name, is rethrown through
                // BasicException.raise.
                throw BasicException.raise(ex);
            }
        }

        @Override
        public JsonElement serialize(final BaseSassUpdate baseSassUpdate, final Type type,
                final JsonSerializationContext jsonSerializationContext) {

            // The full class name is stored, so deserialize can look the class up again with
            // Class.forName.
            String className = baseSassUpdate.getClass().getName();
            final JsonObject obj =
                    getGson().toJsonTree(baseSassUpdate).getAsJsonObject();

            obj.addProperty(CNAME, className);

            return obj;
        }
    }
}
