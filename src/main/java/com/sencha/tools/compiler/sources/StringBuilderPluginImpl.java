/*
 * Rewrites an Ext.define call as source text for a parenthesised Ext.cmd.derive call. The call is
 * built from the class name, the base class name and a config produced by a DefineRewriterBuilder,
 * followed by fixed positional arguments: enumerable member count, xtypes, the xtypes chain with
 * its lookup object, aliases, mixins, names and the onCreated function. Every optional argument
 * falls back to a literal 0 placeholder, so later arguments keep their positions. The formatting
 * helpers share the _indentLevel field, which process resets to 2 at the start of each call, and
 * they lay out arrays and objects one entry per line.
 */
package com.sencha.tools.compiler.sources;

import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.compiler.ast.AstUtil;
import com.sencha.tools.compiler.ast.js.BaseNode;
import com.sencha.tools.compiler.ast.js.FunctionNode;
import com.sencha.tools.compiler.ast.js.StringLiteral;
import com.sencha.tools.compiler.sources.types.ClassDefinitionHelper;
import com.sencha.util.CollectionUtil;
import com.sencha.util.StringUtil;
import com.sencha.util.functional.Func;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

public class StringBuilderPluginImpl extends BaseDefineRewriterPlugin
{
    private static final Logger _logger     = SenchaLogManager.getLogger();
    private String              _indent    = "    ";
    private String              _newline   = StringUtil.NewLine;
    /**
     * Indent depth in units of _indent. The anonymous formatters in process read it only when they
     * are called, so they see the value set at the top of process.
     */
    private int                 _indentLevel = 0;

    @Override
    public String process(StringLiteral className, BaseNode config, FunctionNode onCreated, ClassPathScopeSymbols symbols, boolean includeMetadata, boolean addLocalXTypes)
    {
        ClassDefinitionHelper def = new ClassDefinitionHelper(AstUtil.resolveName(className), config, symbols);

        // Returning null means no rewritten source is produced for this class; the same happens
        // when configContainsOverrides reports overrides.
        if (def.requiresAsync())
        {
            if (_logger.isDebugEnabled())
            {
                _logger.info("Skipping class {} - requires async", AstUtil.resolveName(className));
            }

            return null;
        }

        if (configContainsOverrides(def.getOriginalDefinition()))
        {
            return null;
        }

        StringBuilder buff = new StringBuilder();

        _indentLevel = 2;

        DefineRewriterBuilder builder = new DefineRewriterBuilder(def, symbols, includeMetadata, addLocalXTypes);

        // Opens the call with the quoted class name, then the base class name unquoted so it is
        // emitted as an expression, then the built config.
        buff.append("(Ext.cmd.derive('").append(AstUtil.resolveName(className)).append("', ").append(def.getClassDefinition().getBaseClassName()).append(", ").append(builder.buildConfig(config)).append(",");

        buff.append(_newline).append(_newline);

        // write out number of enumerable members
        int enumerableMembers = builder.buildEnumerableMembers();
        buff.append(getIndent(_indentLevel));
        // A count of zero or less is written as 0; for example, 3 members at indent level 2 gives
        // eight spaces, then 3 and a comma.
        if (enumerableMembers > 0)
        {
            buff.append(StringUtil.formatString("%s", enumerableMembers));
        }
        else
        {
            buff.append("0");
        }
        buff.append(",").append(_newline);

        List<String> xtypes = builder.buildXTypes();
        conditional(buff, xtypes, new Func<List<String>, String>()
        {
            @Override
            public String map(List<String> i)
            {
                return formatArray(quoteEntries(i), _indentLevel);
            }
        }, "0");

        // The chain fills two arguments: the quoted array, and an object that maps each raw entry
        // to true. This is why its fallback is "0, 0". For entries a and b the object lines read
        // "a": true and "b": true.
        List<String> xtypesChain = builder.buildXTypesChain();
        conditional(buff, xtypesChain, new Func<List<String>, String>()
        {
            @Override
            public String map(List<String> i)
            {
                return StringUtil.join(new String[] { formatArray(quoteEntries(i), _indentLevel), ",", _newline, formatBooleanObject(i, _indentLevel) }, "");
            }
        }, "0, 0");

        List<String> aliases = builder.buildAliases();
        conditional(buff, aliases, new Func<List<String>, String>()
        {
            @Override
            public String map(List<String> i)
            {
                return formatArray(quoteEntries(i), _indentLevel);
            }
        }, "0");

        List<Map<String, String>> mixins = builder.buildMixins();
        List<String> mixinLiterals = builder.buildMixinLiterals();

        buff.append(getIndent(_indentLevel));
        // Named mixins take precedence over literal mixins. Each map supplies 'name' and 'value',
        // giving entries like ['name', value] where only the name is quoted.
        if (mixins != null && mixins.size() > 0)
        {
            buff.append(StringUtil.join(new String[] { "[", CollectionUtil.wrap(mixins).transform(new Func<Map<String, String>, String>()
            {
                @Override
                public String map(Map<String, String> i)
                {
                    return StringUtil.formatString("['%s', %s]", i.get("name"), i.get("value"));
                }
            }).join(","), "]" }, ""));
        }
        else if (mixinLiterals != null && mixinLiterals.size() > 0)
        {
            String clsName = def.getClassName();
            buff.append(StringUtil.join(new String[] { "[", _newline + getIndent(_indentLevel + 1), CollectionUtil.wrap(mixinLiterals).transform(new Func<String, String>()
                                                                               {
                                                                                   @Override
                                                                                   public String map(String i)
                                                                                   {
                                                                                       // Each literal expression X becomes
                                                                                       // [X.prototype.mixinId || X.$className, X], so the
                                                                                       // generated code uses the mixin id when it is set
                                                                                       // and falls back to the class name otherwise.
                                                                                       return StringUtil.formatString("[%s.prototype.mixinId || %s.$className, %s]", i, i, i);
                                                                                   }
                                                                               }).join("," + _newline + getIndent(_indentLevel + 2)), _newline + getIndent(_indentLevel), "]" }, ""));
        }
        else
        {
            buff.append("0");
        }
        buff.append(",").append(_newline);

        List<String> names = builder.buildNames();
        conditional(buff, names, new Func<List<String>, String>()
        {
            @Override
            public String map(List<String> i)
            {
                // Names skip quoteEntries, so each entry is written into the output exactly as the
                // builder returned it.
                return formatArray(i, _indentLevel);
            }
        }, "0");

        buff.append(getIndent(_indentLevel));
        if (onCreated != null)
        {
            // The onCreated function is written back as source text; it is the last argument, so
            // no comma follows it.
            buff.append(AstUtil.toSource(onCreated));
        }
        else
        {
            buff.append("0");
        }
        buff.append(_newline);

        // Closes the derive call, then the outer parenthesis opened before Ext.cmd.derive.
        buff.append("    )").append(_newline);
        buff.append(")");

        return buff.toString();
    }

    private List<String> quoteEntries(List<String> entries)
    {
        return CollectionUtil.wrap(entries).transform(new Func<String, String>()
        {
            @Override
            public String map(String i)
            {
                return "\"" + i + "\"";
            }
        });
    }

    /**
     * Writes one positional argument: the indent, then either the getter's text for a non-empty
     * list or def for a null or empty one, then a comma and a blank line.
     */
    private void conditional(StringBuilder buff, List<String> items, Func<List<String>, String> getter, String def)
    {
        buff.append(getIndent(_indentLevel));

        if (items != null && items.size() > 0)
        {
            buff.append(getter.map(items));
        }
        else
        {
            buff.append(def);
        }

        buff.append(",").append(_newline).append(_newline);

    }

    /**
     * Builds level copies of _indent; level 2 gives eight spaces, and level 0 or less gives an
     * empty string.
     */
    private String getIndent(int level)
    {
        StringBuilder buff = new StringBuilder();

        for (int x = 0; x < level; x++)
        {
            buff.append(_indent);
        }

        return buff.toString();
    }

    private String formatBooleanObject(List<String> vals, int indentLevel)
    {
        return formatElement(vals, indentLevel, true, "\"{0}\": true");
    }

    private String formatArray(List<String> vals, int indentLevel)
    {
        return formatElement(vals, indentLevel, false, "{0}");
    }

    /**
     * Wraps the items in [ ] or { } at indentLevel and puts the items one level deeper. For
     * example, two quoted items a and b at level 2 give "[" after eight spaces, then "a", and "b"
     * on their own lines after twelve spaces, then "]" after eight spaces.
     */
    private String formatElement(List<String> vals, int indentLevel, boolean isObj, String tpl)
    {
        String indent = getIndent(indentLevel);
        StringBuilder builder = new StringBuilder();

        builder.append(indent).append(isObj ? "{" : "[").append(_newline);

        indentLevel++;

        builder.append(getIndent(indentLevel));

        builder.append(formatBlock(vals, indentLevel, tpl));

        builder.append(_newline).append(indent).append(isObj ? "}" : "]");

        return builder.toString();
    }

    private String formatBlock(List<String> items,final int indentlevel,final String tpl)
    {
        // The separator repeats the item indent after each newline, so every item after the first
        // lines up with the first one, which formatElement has already indented.
        String separator = StringUtil.formatString(",%s%s", StringUtil.NewLine, getIndent(indentlevel));

        String result = CollectionUtil.wrap(items).transform(new Func<String, String>()
        {
            @Override
            public String map(String i)
            {
                return StringUtil.formatTemplate(tpl, i);
            }
        }).join(separator);

        return result;
    }
}
