/*
 * Ant condition that tries to take a lock on a file without waiting and reports whether it
 * succeeded. A missing lock file is created first and marked for deletion on exit. With a refId,
 * the lock stays held and is stored as a project reference. It is released when the build finishes
 * or the JVM shuts down, whichever comes first. Without a refId, the lock is released at once, so
 * the condition only tests whether the file could be locked at that moment.
 */
package com.sencha.ant;

import com.sencha.exceptions.BasicException;
import com.sencha.logging.SenchaLogManager;
import com.sencha.util.FileUtil;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

import org.apache.tools.ant.BuildEvent;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.BuildListener;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.taskdefs.condition.Condition;
import org.apache.tools.ant.taskdefs.condition.ConditionBase;
import org.slf4j.Logger;

public class FileLockCondition extends ConditionBase implements Condition {
        private static final Logger _logger = SenchaLogManager.getLogger();
        private String _file;
        private String _refId;

        public boolean eval() throws BuildException {
                try {
                        File lf = new File(_file);
                        // Records whether this call made the file, so cleanup deletes only a lock
                        // file this condition created itself.
                        boolean created = false;
                        if (lf.exists() == false) {
                                FileUtil.writeFile(lf, "");
                                FileUtil.deleteOnExit(lf);
                                created = true;
                        }

                        RandomAccessFile file = new RandomAccessFile(_file, "rw");
                        final FileChannel chan = file.getChannel();
                        // tryLock returns null at once when another process holds the lock. A lock
                        // already held within this JVM makes it throw OverlappingFileLockException
                        // instead, which the catch below also turns into false.
                        final FileLock lock = chan.tryLock();
                        if (lock == null) {
                                return false;
                        }

                        if (_refId != null) {
                                final boolean finalCreated = created;
                                // The cleanup can run twice, once from the build listener and once
                                // from the shutdown hook. The isValid check skips release and
                                // close when the lock was already released by the first run.
                                final Runnable cleanup = new Runnable() {
                                        public void run() {
                                                if (lock.isValid()) {
                                                        try {
                                                                lock.release();
                                                                chan.close();
                                                        }
                                                        catch (Exception e) {
                                                                throw BasicException.raise(e);
                                                        }
                                                }
                                                if (finalCreated) {
                                                        FileUtil.delete(_file);
                                                }
                                        }
                                };

                                Project proj = getProject();

                                Runtime.getRuntime().addShutdownHook(new Thread(cleanup));
                                // Stores the held lock under the given id so that later build
                                // steps can look it up.
                                proj.addReference(_refId, lock);
                                // Only buildFinished does anything; the other callbacks are empty
                                // because the BuildListener interface requires them.
                                proj.addBuildListener(new BuildListener() {
                                        public void buildFinished(BuildEvent event) {
                                                cleanup.run();
                                        }

                                        public void buildStarted(BuildEvent event) {
                                        }

                                        public void targetStarted(BuildEvent event) {
                                        }

                                        public void targetFinished(BuildEvent event) {
                                        }

                                        public void taskStarted(BuildEvent event) {
                                        }

                                        public void taskFinished(BuildEvent event) {
                                        }

                                        public void messageLogged(BuildEvent event) {
                                        }
                                });
                        }
                        else {
                                // No reference was asked for, so the lock is dropped immediately
                                // and the true result only says the lock was free just now.
                                lock.release();
                                file.close();
                        }

                        return true;
                }
                catch (Exception e) {
                        // Any failure, such as an unset file attribute making new File(null)
                        // throw, reports the lock as not acquired rather than failing the build.
                        return false;
                }
        }

        public String getFile() {
                return _file;
        }

        public void setFile(String file) {
                _file = file;
        }

        public String getRefId() {
                return _refId;
        }

        public void setRefId(String refId) {
                _refId = refId;
        }
}
