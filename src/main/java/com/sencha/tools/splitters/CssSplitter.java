/*
 * Divides CSS text into parts so that each part holds fewer selectors than a configured limit, and
 * returns an empty list when no split is needed. split delegates to slowSplit, which parses with
 * phloc and cuts on source lines after whole style rules. quickSplit instead runs parseInput, a
 * brace-and-comma scanner that records each top-level rule's character range and selector count,
 * and cuts on character offsets. Both walk the rules in order with a running selector total that
 * restarts at the rule that would reach the limit.
 */
package com.sencha.tools.splitters;

import com.phloc.css.CSSSourceLocation;
import com.phloc.css.ECSSVersion;
import com.phloc.css.decl.CSSStyleRule;
import com.phloc.css.decl.CascadingStyleSheet;
import com.phloc.css.reader.CSSReader;
import com.sencha.exceptions.ExParse;
import com.sencha.logging.SenchaLogManager;
import com.sencha.util.StreamUtil;
import com.sencha.util.StringUtil;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.tools.ant.filters.StringInputStream;
import org.slf4j.Logger;

public class CssSplitter
{
    /**
     * Implementation Notes
     *
     * This class has 2 implementations quickSplit() and slowSplit()
     *
     * The slowSplit implementation is based on phloc's full css parser and splits the content on the
     * source lines of the parsed style rules.
     * 
     * The quickSplit implementation is based on a simple scanner that counts braces and commas to find the
     * number of selectors and break points. It does not validate the css syntax.
     * 
     * The split implementation defaults to slowSplit.
     */

    private static final Logger _logger = SenchaLogManager.getLogger();

    /**
     * Selector limit: a running total that reaches it starts a new part. The two split methods
     * compare the grand total against it differently, quickSplit with < and slowSplit with <=, so
     * a total exactly equal to the limit splits only in quickSplit.
     */
    private int _splitRuleCount;

    public CssSplitter(int ruleCountLimit)
    {
        _splitRuleCount = ruleCountLimit;
    }

    public CssSplitter()
    {
        this(4095);
    }

    /**
     * Character range of one top-level rule, from just after the previous rule's closing brace to
     * its own closing brace, with the selectors counted for it.
     */
    private class RuleState
    {
        private int _start;
        private int _end;
        private int _selectors;

        public RuleState(int start, int end, int selectors)
        {
            setStart(start);
            setEnd(end);
            setSelectors(selectors);
        }

        public int getStart()
        {
            return _start;
        }

        public void setStart(int start)
        {
            _start = start;
        }

        public int getEnd()
        {
            return _end;
        }

        public void setEnd(int end)
        {
            _end = end;
        }

        public int getSelectors()
        {
            return _selectors;
        }

        public void setSelectors(int selectors)
        {
            _selectors = selectors;
        }
    }

    /**
     * Result of parseInput: the rules in source order and the selector count for the whole input.
     */
    private class SplitState
    {
        private int _totalSelectors;

        public int getTotalSelectors()
        {
            return _totalSelectors;
        }

        public void setTotalSelectors(int totalSelectors)
        {
            _totalSelectors = totalSelectors;
        }

        private List<RuleState> _rules;

        public List<RuleState> getRules()
        {
            return _rules;
        }

        public void setRules(List<RuleState> rules)
        {
            _rules = rules;
        }
    }

    private SplitState parseInput(String input)
    {
        List<RuleState> rules = new ArrayList<RuleState>();

        int pos = 0;
        int len = input.length();
        int selectors = 0;
        int totalSelectors = 0;
        int lines = 0;
        int currLine = 0;
        int openBraces = 0;
        boolean ruleBody = false;
        boolean blockComment = false;
        int ruleStart = pos;
        int ruleEnd = pos;
        char ch, next;
        for (; pos < len; pos++)
        {
            ch = input.charAt(pos);
            switch (ch)
            {
                case '/':
                    next = input.charAt(pos + 1);
                    if (next == '*')
                    {
                        pos++;
                        blockComment = true;
                    }
                    break;
                case '*':
                    next = input.charAt(pos + 1);
                    if (next == '/' && blockComment)
                    {
                        blockComment = false;
                        pos++;
                    }
                    break;
                case '{':
                    // Only the outermost brace opens a rule body, and it counts the selector
                    // before it, so a selector list with n commas counts n + 1; for example "a, b
                    // {" gives 2.
                    if (!blockComment)
                    {
                        // the first opening brace of a rule closes its selector list
                        if (!ruleBody)
                        {
                            ruleBody = true;
                            selectors++;
                            totalSelectors++;
                        }
                        openBraces++;
                    }
                    break;
                case '}':
                    // Depth must return to zero, so an at-rule with nested blocks such as @media
                    // is recorded as one rule, and its inner braces add no selectors.
                    if (!blockComment && --openBraces == 0 && ruleBody)
                    {
                        ruleBody = false;
                        ruleEnd = pos;
                        rules.add(new RuleState(ruleStart, ruleEnd, selectors));
                        // Text between this brace and the next rule, such as whitespace or
                        // comments, becomes part of the next rule's range.
                        ruleStart = pos + 1;
                        selectors = 0;
                    }
                    break;
                case ',':
                    // Any comma outside a block comment is counted, including commas inside rule
                    // bodies.
                    if (!blockComment)
                    {
                        selectors++;
                        totalSelectors++;
                    }
                    break;
                case '\r':
                    if (input.charAt(pos + 1) == '\n')
                    {
                        pos++;
                    }
                    lines++;
                    currLine++;
                    break;
                case '\n':
                    lines++;
                    currLine++;
                    break;
            }
        }
        final int finalTotalSelectors = totalSelectors;
        return new SplitState()
        {
            {
                setRules(rules);
                setTotalSelectors(finalTotalSelectors);
            }
        };
    }

    public List<String> split(String input)
    {
        return slowSplit(input);
    }

    public List<String> quickSplit(String input)
    {
        List<String> outputs = new ArrayList<String>();
        SplitState state = parseInput(input);
        // Totals below the limit need no split and yield an empty list.
        if (state.getTotalSelectors() < _splitRuleCount)
        {
            return outputs;
        }

        List<RuleState> rules = state.getRules();
        int total = 0;
        int start = 0;
        int next;
        int end = input.length();
        for (RuleState rule : rules)
        {
            next = total + rule.getSelectors();
            // Cut before the rule that would reach the limit. With a limit of 10, rules of 4, 4
            // and 3 selectors cut before the third (4+4+3=11), and the total restarts at 3.
            if (next >= _splitRuleCount)
            {
                outputs.add(input.substring(start, rule.getStart()));
                start = rule.getStart();
                next = rule.getSelectors();
            }
            total = next;
        }
        // The last part runs to the end of the input, so any text after the final rule stays with
        // it.
        outputs.add(input.substring(start, end));
        return outputs;
    }

    public List<String> slowSplit(String input)
    {
        CascadingStyleSheet css = CSSReader.readFromString(input, Charset.forName("utf-8"), ECSSVersion.CSS30);
        // A null result from the reader is treated as a parse failure.
        if (css == null)
        {
            throw new ExParse("could not parse css input content").raise();
        }

        List<String> files = new ArrayList<String>();
        int total = 0;
        for (CSSStyleRule rule : css.getAllStyleRules())
        {
            total += rule.getAllSelectors().size();
        }

        // With the default limit, a total of exactly 4095 still yields an empty list.
        if (total <= _splitRuleCount)
        {
            _logger.debug("selector count {} was below split threshold {}, nothing to do", total, _splitRuleCount);
            return files;
        }

        _logger.debug("selector count {} exceeded split threshold {}, splitting css content", total, _splitRuleCount);

        List<Integer> lineBreaks = new ArrayList<Integer>();
        int currSelector = 0;
        int next = 0;
        CSSSourceLocation loc = null;
        for (CSSStyleRule rule : css.getAllStyleRules())
        {
            next = currSelector + rule.getAllSelectors().size();
            // Same cut rule as quickSplit, but the cut is recorded as the last line of the
            // previous rule's source location.
            if (next >= _splitRuleCount)
            {
                // break after the last line of the previous rule
                if (loc == null)
                {
                    // loc is still null when the first rule alone reaches the limit, since there
                    // is no earlier rule to break after.
                    throw new ExParse("Failed to load location data for css rule node").raise();
                }
                int lastline = loc.getLastTokenEndLineNumber();
                lineBreaks.add(lastline);
                // The new part's running total starts with this rule's own selectors.
                next = rule.getAllSelectors().size();
            }
            loc = rule.getSourceLocation();
            currSelector = next;
        }

        String[] lines = StreamUtil.readLinesAndClose(new StringInputStream(input), null);
        int currLine = 0;
        // Breaks at 100 and 250 give the part ranges lines[0,100), lines[100,250) and
        // lines[250,end).
        for (int lineNo : lineBreaks)
        {
            // The lines of each part are rejoined with StringUtil.NewLine between them.
            files.add(StringUtil.join(Arrays.copyOfRange(lines, currLine, lineNo), StringUtil.NewLine));
            currLine = lineNo;
        }
        // The final part takes every line from the last break to the end.
        files.add(StringUtil.join(Arrays.copyOfRange(lines, currLine, lines.length), StringUtil.NewLine));

        _logger.debug("produced {} separate files", files.size());

        return files;
    }
}
