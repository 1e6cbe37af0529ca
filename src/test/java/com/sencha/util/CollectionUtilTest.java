package com.sencha.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.sencha.util.CollectionUtil.MonadicList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class CollectionUtilTest {

    @Test
    public void monadicListIsALiveList() {
        List<String> base = new ArrayList<String>(Arrays.asList("b", "a"));
        MonadicList<String> list = CollectionUtil.wrap(base);
        assertSame(list, CollectionUtil.wrap(list));
        list.add("c");
        list.add(0, "z");
        assertEquals(Arrays.asList("z", "b", "a", "c"), base);
        assertEquals("a,b,c,z", list.doSort(String::compareTo).join(","));
        assertEquals(Arrays.asList("a", "b", "c", "z"), list);
        assertEquals(2, list.indexOf("c"));
        assertEquals("[Z, C, B, A]", list.reverse().transform(String::toUpperCase).toString());
        assertEquals("[b]", list.filter("b"::equals).toString());

        // arrays and sets are copied into a list that still takes additions
        List<String> fromArray = CollectionUtil.wrap("x", "y");
        fromArray.add("w");
        assertEquals("[x, y, w]", fromArray.toString());
        assertEquals("[q, p]", CollectionUtil.wrap(new LinkedHashSet<String>(Arrays.asList("q", "p"))).toString());
        assertEquals("[a]", CollectionUtil.wrap(Arrays.asList("a", null, "")).notNullOrEmpty().toString());
    }

    @Test
    public void monadicMapIsAMap() {
        List<String> words = Arrays.asList("apple", "avocado", "banana");
        Map<Character, String> byFirst = CollectionUtil.wrap(words).map(w -> w.charAt(0));
        assertEquals("{a=avocado, b=banana}", byFirst.toString()); // last one wins
        Map<Character, ? extends Collection<String>> index = CollectionUtil.wrap(words).index(w -> w.charAt(0));
        assertEquals("{a=[apple, avocado], b=[banana]}", index.toString());
        Map<String, Integer> lengths = CollectionUtil.map(words, w -> w).transform(String::length);
        lengths.put("kiwi", 4);
        assertEquals(Integer.valueOf(7), lengths.get("avocado"));
        assertEquals(4, lengths.size());
        assertEquals(Arrays.asList("apple", "avocado", "banana", "kiwi"), new ArrayList<String>(lengths.keySet()));
    }
}
