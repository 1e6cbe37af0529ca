/*
 * A Trie of DefineNode values, adding no members of its own.
 */
package com.sencha.tools.compiler.sources;

import com.sencha.util.Trie;

public class DefineTrie extends Trie<DefineNode> {
}
