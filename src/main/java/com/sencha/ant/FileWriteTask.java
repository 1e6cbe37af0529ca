/*
 * Writes text to a file after expanding Ant ${} properties in it. A failed attempt pauses 100 ms
 * and is retried, up to the retry limit, and the last failure is rethrown if every attempt fails.
 */
package com.sencha.ant;

import com.sencha.exceptions.BasicException;
import com.sencha.util.FileUtil;
import com.sencha.util.PathUtil;
import com.sencha.util.ThreadUtil;

public class FileWriteTask extends BaseAntTask {
        private String _file;
        private String _data;
        private int _retryLimit = 5;

        @Override
        protected void doExecute() {
                BasicException exception = null;
                int count = 0;
                boolean success = false;
                // With the default limit of 5, four failures followed by a success end quietly. A
                // limit of zero or less never enters the loop, so nothing is written and no error
                // is raised.
                while (count < _retryLimit && !success) {
                        count++;
                        try {
                                String path = PathUtil.getAbsolutePath(_file);
                                // The path and the property expansion are both recomputed on every
                                // attempt, so a retry sees the current property values.
                                FileUtil.writeFile(path, getProject().replaceProperties(_data));
                                success = true;
                        }
                        catch (Exception ex) {
                                exception = BasicException.wrap(ex);
                                ThreadUtil.sleep(100);
                        }
                }

                if (!success && exception != null) {
                        throw exception;
                }
        }

    /**
     * Ant passes the element's nested text here, so the body text works the same as the data
     * attribute.
     */
    public void addText(String data) {
        setData(data);
    }

        public String getFile() {
                return _file;
        }

        public void setFile(String file) {
                _file = file;
        }

        public String getData() {
                return _data;
        }

        public void setData(String data) {
                _data = data;
        }

        public int getRetryLimit() {
                return _retryLimit;
        }

        public void setRetryLimit(int retryLimit) {
                _retryLimit = retryLimit;
        }
}
