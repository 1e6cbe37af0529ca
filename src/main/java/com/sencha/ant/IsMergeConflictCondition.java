package com.sencha.ant;

import com.sencha.util.FileUtil;

import java.io.File;

import org.apache.tools.ant.taskdefs.condition.Condition;

/**
 * Condition that will detect if a file has merge conflicts in it
 *
 */
public class IsMergeConflictCondition implements Condition {

    private File _value;

    /**
     * Evaluate the condition
     *
     * @return boolean
     */
    public boolean eval() {
        String[] lines = FileUtil.readFileLines(_value);
        for (String line : lines) {
            // Only lines that begin with seven '<' count as a conflict marker; indented markers
            // and lone '=======' or '>>>>>>>' lines don't.
            if (line.startsWith("<<<<<<<")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Set the file to evaluate against
     *
     * @param value File to set
     */
    public void setFile(File value) {
        _value = value;
    }
}
