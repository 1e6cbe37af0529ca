package com.sencha.util;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sencha.tools.compiler.ast.AstUtil;
import com.sencha.tools.compiler.ast.js.BaseNode;
import com.sencha.tools.compiler.ast.js.ObjectLiteral;
import com.sencha.tools.compiler.ast.js.ObjectProperty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * Tools for merging and overriding JSON objects, especially for configurations.
 * <p>
 * Maps, Collections and Arrays are supported but the input types are preserved on output. <br/>
 * For example: arrays will always be <tt>T[]</tt> objects and not <tt>Collection<T></tt> on output.
 */
public class JsonObjectHelper {
    /**
     * Merge two maps. The reconciliation strategy is as follows:<br/>
     * <b>Unique Values</b>: simply take <tt>valB</tt><br/>
     * <b>Equivalent Values</b>: <i>if equal</i> then take <tt>valB</tt>.<br/>
     * <b>Collections</b>: add <tt>valB.values()</tt> to the output.<br/>
     * <b>Maps</b>: add <tt>valB.values()</tt> to the output and recursively apply this method.<br/>
     * <b>Objects</b>: simply take <tt>valB</tt>.<br/>
     *
     * @param mapA - a Map
     * @param mapB - a Map
     * @return a new Map that represents a merge of the two input Map objects
     */
    public <T, U> Map<T, U> merge(final Map<T, U> mapA, final Map<T, U> mapB) {
        // Nested maps, collections, arrays, JsonObjects, JsonArrays and ObjectLiterals found under
        // the same key in both maps are combined recursively. Any other pair, or a pair holding a
        // null, yields mapB's value.
        return walk(mapA, mapB, true);
    }

    /**
     * Override a Map object with another.
     *
     * @param mapA - a Map
     * @param mapB - a Map whose values take precedence over those in <tt>mapA</tt>
     * @return a new Map that represents an override of <tt>mapA</tt> with <tt>mapB</tt>.
     */
    public <T, U> Map<T, U> override(final Map<T, U> mapA, final Map<T, U> mapB) {
        // Only Collection, Object[] and JsonArray values are replaced wholesale by mapB's. Nested
        // maps, JsonObjects and ObjectLiterals are still walked key by key, so keys found only in
        // mapA's nested maps survive.
        return walk(mapA, mapB, false);
    }

    /**
     * Merges two JSON objects and returns the result.
     *
     * @param objA - a JSON object
     * @param objB - a JSON object
     * @return a new JsonObject that represents a merge of <tt>objA</tt> and <tt>objB</tt>
     */
    public JsonObject merge(final JsonObject objA, final JsonObject objB) {
        return walk(objA, objB, true);
    }

    /**
     * Overrides <tt>objA</tt> with <tt>objB</tt> and returns the result.
     *
     * @param objA - a JSON object
     * @param objB - a JSON object
     * @return a new JsonObject that represents an override of <tt>objA</tt> with the properties of <tt>objB</tt>
     */
    public JsonObject override(final JsonObject objA, final JsonObject objB) {
        // As with maps, nested JsonObjects are still walked key by key; only JsonArrays are
        // replaced wholesale.
        return walk(objA, objB, false);
    }

    /**
     * Merge two object literals and returns the result.
     *
     * @param objA - an ObjectLiteral
     * @param objB - an ObjectLiteral
     * @return a new ObjectLiteral that represents a merge of <tt>objA</tt> and <tt>objB</tt>
     */
    public ObjectLiteral merge(final ObjectLiteral objA, final ObjectLiteral objB) {
        return walk(objA, objB, true);
    }

    /**
     * Override an ObjectLiteral with another.
     *
     * @param objA - An ObjectLiteral
     * @param objB - An ObjectLiteral
     * @return a new ObjectLiteral that represents an override of <tt>objA</tt> with <tt>objB</tt>
     */
    public ObjectLiteral override(final ObjectLiteral objA, final ObjectLiteral objB) {
        return walk(objA, objB, false);
    }


    /**
     * Exclude the specified values from `obj`.
     *
     * @param obj   - an ObjectLiteral
     * @param names - exclusion Array
     * @return `obj` without the excluded items
     */
    public ObjectLiteral exclude(final ObjectLiteral obj, final String... names) {
        return exclude(obj, Arrays.asList(names));
    }

    /**
     * Exclude the specified values from `obj`.
     *
     * @param obj   - an ObjectLiteral
     * @param names - exclusion List
     * @return `obj` without the excluded items
     */
    public ObjectLiteral exclude(final ObjectLiteral obj, final Collection<String> names) {
        // Builds a new literal from the remaining properties rather than editing obj.
        return AstUtil.createObjectLiteral(exclude(AstUtil.getObjectProperties(obj), names));
    }

    /**
     * Exclude the specified values from `map`.
     *
     * @param map   - a Map
     * @param names - exclusion Array
     * @return `map` without the excluded items
     */
    public <T, U> Map<T, U> exclude(final Map<T, U> map, final String... names) {
        return exclude(map, Arrays.asList(names));
    }

    /**
     * Exclude the specified values from `map`.
     *
     * @param map   - a Map
     * @param names - a List
     * @return `map` without the excluded items
     */
    public <T, U> Map<T, U> exclude(final Map<T, U> map, final Collection<String> names) {
        // Removes in place: the given map is changed and returned, unlike merge and override,
        // which build a new map. Keys not equal to one of the Strings are left alone.
        for (String name : names) {
            map.remove(name);
        }

        return map;
    }

    /********************************************** Merge/Override Operations *********************************/
    /**
     * Walk two Collections and join elements from both sets based on the <tt>merge</tt> option.
     *
     * @param colA  - a Collection.
     * @param colB  - a Collection.
     * @param merge - recursively merge subsets and override new values.
     * @return a modified output Collection object based on the <tt>merge</tt> operation.
     */
    protected <T> Collection<T> walk(final Collection<T> colA, final Collection<T> colB, final boolean merge) {
        if (!merge) {
            // Override returns colB itself, not a copy, so later changes to the result show up in
            // colB.
            return colB;
        }

        // LinkedHashSet keeps first-seen order and drops duplicates from both sides: A [a, b, a]
        // with B [b, c] gives [a, b, c].
        final Collection<T> output = new LinkedHashSet<T>();
        output.addAll(colA);

        // For Collections, arrays Maps: put colB elemetns into a new Collection.
        for (T obj : colB) {
            if (!output.contains(obj)) {
                // Not in the output; add it.
                output.add(obj);
            }
        }

        return output;
    }

    /**
     * Walk two Arrays and join elements from both sets based on the <tt>merge</tt> option.<br/>
     * <b>Note</b>: output for the two arrays is always a T[*] and not a Collection<T>.
     *
     * @param arrayA - an Array.
     * @param arrayB - an Array.
     * @param merge  - recursively merge subsets and override new values.
     * @return a modified output array based on the <tt>merge</tt> operation.
     */
    protected <T> T[] walk(final T[] arrayA, final T[] arrayB, final boolean merge) {
        if (!merge) {
            // Override returns arrayB itself, not a copy.
            return arrayB;
        }

        // For Collections, arrays Maps: put arrayB elements into a new Collection.
        Collection<T> output = walk(Arrays.asList(arrayA), Arrays.asList(arrayB), merge);
        return output.toArray(arrayA.getClass().isInstance(arrayB) ? Arrays.copyOf(arrayA, 0) : (T[]) new Object[0]);
    }

    /**
     * Reconcile two values. This applies {@link com.sencha.util.JsonObjectHelper#walk(java.util.Map, java.util.Map, boolean)}
     * to map objects.
     *
     * @return The reconciled output.
     */
    protected <T> T reconcile(final T valA, final T valB, final boolean merge) {
        // The default is valB. A null valB stores null, and values of different kinds, such as a
        // Map against a List, are replaced rather than combined.
        T out = valB;
        if (valA != null && valB != null) {
            if (valA instanceof Map && valB instanceof Map) {
                // The merge flag is passed down, so the chosen mode applies at every nesting
                // level.
                out = (T)walk((Map)valA, (Map)valB, merge);
            } else if (valA instanceof Collection && valB instanceof Collection) {
                out = (T)walk((Collection)valA, (Collection)valB, merge);
            } else if (valA instanceof Object[] && valB instanceof Object[]) {
                out = (T)walk((Object[])valA, (Object[])valB, merge);
            } else if (valA instanceof JsonObject && valB instanceof JsonObject) {
                out = (T)walk((JsonObject)valA, (JsonObject)valB, merge);
            } else if (valA instanceof JsonArray && valB instanceof JsonArray) {
                out = (T)walk((JsonArray)valA, (JsonArray)valB, merge);
            } else if (valA instanceof ObjectLiteral && valB instanceof ObjectLiteral) {
                out = (T)walk((ObjectLiteral)valA, (ObjectLiteral)valB, merge);
            }
        }

        return out;
    }

    /**
     * Walk two Maps and join elements from both sets based on the <tt>merge</tt> option.
     *
     * @return The walked output.
     */
    protected <T, U> Map<T, U> walk(final Map<T, U> mapA, final Map<T, U> mapB, final boolean merge) {
        Map<T, U> output = new LinkedHashMap<T, U>();
        // Keys found only in mapA are kept as they are. A key missing from mapA reads as null, so
        // valB is taken. The output follows mapA's key order, with keys found only in mapB
        // appended.
        output.putAll(mapA);

        for (T key : mapB.keySet()) {
            U valA = mapA.get(key);
            U valB = mapB.get(key);

            U out = reconcile(valA, valB, merge);
            output.put(key, out);
        }

        return output;
    }

    /**
     * Walk two JSON objects and join elements from both sets based on the <tt>merge</tt> option.
     */
    protected JsonObject walk(final JsonObject objA, final JsonObject objB, final boolean merge) {
        JsonObject output = new JsonObject();
        // Keys found only in objA are kept. A key missing from objA reads as null, so objB's value
        // is taken.
        for (Map.Entry<String, JsonElement> entry : objA.entrySet()) {
            output.add(entry.getKey(), entry.getValue());
        }

        for (Map.Entry<String, JsonElement> entry : objB.entrySet()) {
            JsonElement valA = objA.get(entry.getKey());
            JsonElement valB = objB.get(entry.getKey());

            JsonElement out = reconcile(valA, valB, merge);
            output.add(entry.getKey(), out);
        }

        return output;
    }

    protected JsonArray walk(final JsonArray arrayA, final JsonArray arrayB, final boolean merge) {
        if (!merge) {
            return arrayB;
        }

        // Unlike the Collection walk, duplicates already inside arrayA are kept. Only arrayB's
        // elements are checked, by JsonElement equality, against everything gathered so far: A [1,
        // 1, 2] with B [2, 3, 3] gives [1, 1, 2, 3].
        List<JsonElement> output = new ArrayList<JsonElement>();
        for (int i = 0; i < arrayA.size(); i++) {
            output.add(arrayA.get(i));
        }

        for (int i = 0; i < arrayB.size(); i++) {
            JsonElement val = arrayB.get(i);
            if (!output.contains(val)) {
                output.add(val);
            }
        }

        JsonArray array = new JsonArray();
        for (JsonElement el : output) {
            array.add(el);
        }

        return array;
    }

    protected ObjectLiteral walk(final ObjectLiteral objA, final ObjectLiteral objB, final boolean merge) {
        // Because output is updated in the loop, a repeated name in objB is reconciled against the
        // earlier objB value, not objA's.
        Map<String, BaseNode> output = AstUtil.getObjectProperties(objA);
        BaseNode out;
        for (ObjectProperty prop : objB.getElements()) {
            String name = AstUtil.resolveName(prop.getLeft());
            // Properties of objB whose name resolves to null or empty are dropped.
            if (!StringUtil.isNullOrEmpty(name)) {
                BaseNode valA = output.get(name);
                BaseNode valB = prop.getRight();
                out = reconcile(valA, valB, merge);
                output.put(name, out);
            }
        }

        return AstUtil.createObjectLiteral(output);
    }
}
