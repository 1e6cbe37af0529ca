/*
 * Negates one condition: test runs the wrapped condition on the same element and inverts the
 * result, so the wrapped condition must be non-null.
 */
package com.sencha.database.model.conditions;

import com.sencha.database.model.BaseElement;
import com.sencha.database.model.Condition;

/**
 * Holds when the wrapped condition does not.
 */
public class Not extends Condition
{
    public Not(Condition condition)
    {
        _condition = condition;
    }

    @Override
    public <T> boolean test(BaseElement elm)
    {
        return !_condition.test(elm);
    }

    private final Condition _condition;
}
