package com.sencha.tools.compiler.ast.js;

/**
 * Represents a "catch jsBlock", used only within a try-catch statement.
 */
public class CatchClause extends BaseNode {

    private Name _name;
    /**
     * The guard holds the non-standard conditional form "catch (e if cond)" and is null for
     * ordinary catch clauses.
     */
    private BaseNode _condition;
    private Block _body;

    @Override
    <T> void doVisit(final NodeVisitor<T> visitor) {
      visitor.onCatchClause(this);
    }

    @Override
    public <T> void descend(final NodeVisitor<T> visitor) {
        // The name is visited first, then the optional guard condition, then the body. A missing
        // guard is skipped.
        visitor.visit(_name);
        if (_condition != null) {
            visitor.visit(_condition);
        }
        visitor.visit(_body);
    }

    /**
     * Returns the catch block contents
     * @return the catch block contents
     */
    public Block getBody() {
        return _body;
    }

    /**
     * Sets the catch block contents.
     * @param body the catch block contents
     */
    public void setBody(final Block body) {
        this._body = body;
    }

    /**
     * Returns the Name object representing the catch identifier.
     * @return the catch var name
     */
    public Name getName() {
        return _name;
    }

    /**
     * Sets the Name object representing the catch identifier.
     * @param name the catch var name
     */
    public void setName(final Name name) {
        this._name = name;
    }

    /**
     * Returns the "if" expression guarding the catch: {@code
     * catch (e if foo == bar) { ... }}
     * @return the catch-guard expression, or {@code null} if none
     */
    public BaseNode getCondition() {
        return _condition;
    }

    /**
     * Sets the "if" expression guarding the catch: {@code
     * catch (e if foo == bar) { ... }}
     * @param condition the catch-guard expression; may be {@code null}
     */
    public void setCondition(final BaseNode condition) {
        this._condition = condition;
    }
}
