package com.sencha.database.model.conditions;

import com.sencha.database.model.BaseElement;
import com.sencha.database.model.Condition;

/**
 * Holds when both conditions hold.
 */
public class And extends Condition
{
    public And(Condition left, Condition right)
    {
        _left = left;
        _right = right;
    }

    /**
     * Combines two conditions, either of which may be null (no condition).
     */
    public static Condition join(Condition left, Condition right)
    {
        // A missing side means no constraint, so the other stands alone; both null gives null.
        if (left == null)
        {
            return right;
        }
        if (right == null)
        {
            return left;
        }
        return new And(left, right);
    }

    @Override
    public <T> boolean test(BaseElement elm)
    {
        // The right condition is not tested when the left one fails.
        return _left.test(elm) && _right.test(elm);
    }

    private final Condition _left;
    private final Condition _right;
}
