/*
 * Ant condition that holds exactly when StringUtil.isTrue accepts the string given in the value
 * attribute.
 */
package com.sencha.ant;

import com.sencha.util.StringUtil;

import org.apache.tools.ant.taskdefs.condition.Condition;

public class IsTrueCondition implements Condition {
    private String _value;

    public boolean eval() {
        return StringUtil.isTrue(_value);
    }

    public void setValue(String value) {
        _value = value;
    }

}
