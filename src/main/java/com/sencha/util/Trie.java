/*
 * Maps string keys to values through a character tree. put makes one node per character and marks
 * only the last node with the key and value, and lookups walk the same path. Children sit in
 * TreeMaps, so listings come out depth-first, with each node before its descendants and siblings
 * in character order: keys a, ab and b list as a, ab, b.
 */
package com.sencha.util;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

 public class Trie<T> {

    public static class Node<T> {
        private TreeMap<Character, Node<T>> _children = new TreeMap<Character, Node<T>>();

        private T _data;

        private String _key;

        private boolean _hasData = false;

        private Node<T> _parent;

        public Node() {
        }

        public Node(T data) {
            setData(data);
        }
        public void put(char c, Node<T> node) {
            _children.put(c, node);
        }

        public Node get(char ch) {
            return _children.get(ch);

        }

        /**
         * Recursively gathers every descendant that holds data, not just the direct children, into
         * a new list; nodes without data are passed through.
         */
        public List<Node<T>> getChildren() {
            List<Node<T>> children = new ArrayList<Node<T>>();
            for (char c : _children.keySet()) {
                Node child = _children.get(c);
                if (child.hasData()) {
                    children.add(child);
                }
                children.addAll(child.getChildren());
            }
            return children;
        }

        public T getData() {
            return _data;
        }

        /**
         * Marks the node as holding data even when data is null, so a stored null still appears in
         * listings.
         */
        public void setData(T data) {
            _hasData = true;
            _data = data;
        }

        public String getKey() {
            return _key;
        }

        public void setKey(String key) {
            _key = key;
        }

        public boolean hasData() {
            return _hasData;
        }

        public Node<T> getParent() {
            return _parent;
        }

        public void setParent(Node<T> parent) {
            _parent = parent;
        }

    }

    private Node _root = new Node();

    public void put(String key, T value) {
        Node<T> curr = _root;

        // Missing nodes along the key are created without data and linked to their parent; putting
        // an existing key replaces its value.
        for (char c : key.toCharArray()) {
            Node<T> node = curr.get(c);
            if (node == null) {
                node = new Node<T>();
                node.setParent(curr);
                curr.put(c, node);
            }
            curr = node;
        }

        curr.setKey(key);
        curr.setData(value);
    }

    /**
     * Returns intermediate nodes too, so a non-null result does not mean the key was stored; the
     * empty key yields the root.
     */
    public Node<T> getNode(String key) {
        Node<T> curr = _root;
        for (char c : key.toCharArray()) {
            curr = curr.get(c);
            if (curr == null) {
                return null;
            }
        }
        return curr;
    }

    public T get(String key) {

        // Null both for absent keys and for paths that exist only as prefixes of longer keys.
        Node<T> val = getNode(key);
        if (val != null) {
            return val.getData();
        }
        return null;

    }

    public List<Node<T>> getNodes() {
        return _root.getChildren();
    }

    /**
     * The prefix's own node comes first if it holds data; for example, prefix ab lists ab before
     * abc.
     */
    public List<Node<T>> getNodesByPrefix(String prefix) {
        List<Node<T>> nodes = new ArrayList<Node<T>>();
        Node<T> node = getNode(prefix);
        if (node != null) {
            if (node.hasData()) {
                nodes.add(node);
            }
            nodes.addAll(node.getChildren());
        }
        return nodes;
    }

    public List<T> getByPrefix(String prefix) {
        List<T> values = new ArrayList<T>();
        for (Node<T> node : getNodesByPrefix(prefix)) {
            values.add(node.getData());
        }
        return values;
    }

}
