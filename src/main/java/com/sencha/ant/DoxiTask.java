/*
 * Loads a doxi project file and builds the outputs named in a comma-separated list. It then either
 * writes the collected build messages to a log file or fails the task on warnings or errors. Two
 * hooks are registered before the build runs. The first copies the messages of each builder and
 * output into a shared event log. The second adds one recognizer to each builder. The event log
 * therefore has content only after build returns.
 */
package com.sencha.ant;

import com.sencha.core.diagnostic.EventLog;
import com.sencha.core.diagnostic.EventSink;
import com.sencha.core.diagnostic.MessageManager;
import com.sencha.doxi.Builder;
import com.sencha.doxi.message.Message;
import com.sencha.doxi.processor.Recognizer;
import com.sencha.doxi.project.Output;
import com.sencha.doxi.project.Project;
import com.sencha.doxi.project.ProjectHook;
import com.sencha.exceptions.ExBuild;
import com.sencha.tools.compiler.DoxiRecognizer;
import com.sencha.util.FileUtil;
import com.sencha.util.StringUtil;

import java.io.File;

public class DoxiTask extends BaseAntTask {
        private String _projectFile;
        private final DoxiRecognizer _doxiRecognizer = new DoxiRecognizer();
        private String _outputs;
        private String _logFile;
        /**
         * Receives every message routed through the first hook; it is the only source for the log
         * file written after the build.
         */
        private final EventLog<Message> _eventLog = new EventLog<Message>(EventLog.Mode.SILENT);

        @Override
        protected void doExecute() {
                File file = new File(_projectFile);
                Project project = Project.load(file);
                project.register(new ProjectHook.Default() {
                        public void builderCreated(Builder builder) {
                                hook(builder.getMessageManager());
                        }

                        public void beforeOutput(Output output) {
                                hook(output.getMessageManager());
                        }

                        void hook(MessageManager messages) {
                                // Tee.join keeps the existing sink, so messages still reach their
                                // usual destination while also being recorded in _eventLog.
                                messages.setEventSink(EventSink.Tee.join(messages.getEventSink(), _eventLog));
                        }
                });
                // Cleared before building so that only events from this run end up in the log
                // file.
                _eventLog.clear();

                project.register(new ProjectHook.Default() {
                        public void builderCreated(Builder builder) {
                                // The same recognizer instance is registered with every builder
                                // the project creates.
                                builder.register(new Recognizer[]{ _doxiRecognizer });
                        }
                });

                // A value such as "a,b" is split into two output names and passed to a single
                // build call.
                project.build(StringUtil.split(_outputs, ","));

                int warnings = project.getCountWarnings();
                int errors = project.getCountErrors();

                // When a log file is set, warnings and errors are only written to it and never
                // fail the task, and an empty event log writes no file. The exception is raised
                // only when no log file is given.
                if (!StringUtil.isNullOrEmpty(getLogFile())) {
                        if (_eventLog.events.size() > 0) {
                                FileUtil.writeFile(new File(getLogFile()),
                                        StringUtil.join(_eventLog.events, StringUtil.NewLine));
                        }
                } else if (warnings > 0 || errors > 0) {
                        throw new ExBuild("{0} warnings and {1} errors encountered during doxi build.",
                                warnings, errors
                        );
                }
        }

        public String getProjectFile() {
                return _projectFile;
        }

        public void setProjectFile(String projectFile) {
                _projectFile = projectFile;
        }

        public String getOutputs() {
                return _outputs;
        }

        public void setOutputs(String outputs) {
                _outputs = outputs;
        }

        public String getLogFile() {
                return _logFile;
        }

        public void setLogFile(String logFile) {
                _logFile = logFile;
        }
}
