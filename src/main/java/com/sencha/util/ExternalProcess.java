/*
 * Runs an external process built from a ProcessBuilder and collects its output. start launches it
 * and registers a shutdown hook that kills the child if the JVM exits while it still runs. It then
 * reads stdout either on the calling thread (sync) or on a spawned reader thread.
 * readProcessOutput splits the stream into lines, passes each to the handler chosen in the
 * constructor (buffer only, or buffer and echo to the Ansi console) and to an optional listener,
 * then stores the joined text for getOutput. fireComplete runs the completion callback and removes
 * the hook, and waitFor records the exit code and joins the reader. combineStreams must be set
 * before start to take effect.
 */
package com.sencha.util;

import com.sencha.exceptions.BasicException;
import com.sencha.exceptions.ExProcess;
import com.sencha.logging.SenchaLogManager;
import com.sencha.util.functional.Action;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import org.fusesource.jansi.AnsiConsole;
import org.slf4j.Logger;

/**
 * Manages an external process started via {@link ProcessBuilder}
 * 
 */
public class ExternalProcess {

    private static final Logger _logger = SenchaLogManager.getLogger();

    private ProcessBuilder _builder;
    private Process _process;
    /**
     * Stays 0 until waitFor or the reader thread stores the child's exit value.
     */
    private int _exitCode;
    /**
     * Set only by an asynchronous start; waitFor joins it so the buffered output is complete
     * before it returns.
     */
    private Thread _reader;
    /**
     * Full text of the last read, set at the end of readProcessOutput; null until then.
     */
    private String _output;
    private boolean _streamOutput;
    private boolean _combineStreams = true;
    private BufferedWriter _stdIn;
    /**
     * Created fresh on each start and cleared after each read, so it holds only the lines of the
     * read in progress.
     */
    private StringBuilder _outputBuilder;
    /**
     * Chosen once in the constructor; every line, and the unterminated tail, goes through it.
     */
    private Action<String> _lineHandler;
    private Action<String> _lineListener;
    private Action<ExternalProcess> _completeHandler = null;
    /**
     * Kept so fireComplete can unregister it; null before start and after completion.
     */
    private Thread _shutdownHook;

    
    ExternalProcess(ProcessBuilder builder, boolean streamOutput) {
        _builder = builder;
        _streamOutput = streamOutput;
        // start resets this from _combineStreams before launching, so the effective setting is
        // that flag, which defaults to true.
        _builder.redirectErrorStream(true);

        // Echoes to the console when streaming was asked for or debug logging is on; otherwise
        // lines are only buffered.
        if(_streamOutput || _logger.isDebugEnabled()) {
            _lineHandler = new Action<String>() {
                @Override
                public void process(String line) {
                    try {
                        _outputBuilder.append(line);
                        // Writes the line's bytes in the platform default charset; any failure is
                        // rethrown as an ExProcess.
                        AnsiConsole.out.write(line.getBytes());
                    }
                    catch(Exception ex) {
                        throw new ExProcess(ex, "Error writing process output to Ansi stream").raise();
                    }
                }
            };
        }
        else {
            _lineHandler = new Action<String>() {
                @Override
                public void process(String line) {
                    _outputBuilder.append(line);
                }
            };
        }
    }

    ExternalProcess(ProcessBuilder builder) {
        this(builder, false);
    }
    
    /**
     * Takes effect only if called before start, which reads the flag once when launching.
     */
    public void combineStreams(boolean combine) {
        _combineStreams = combine;
    }

    public boolean combineStreams() {
        return _combineStreams;
    }

    /**
     * Starts the process
     * 
     * @return the created process
     */
    public ExternalProcess start(boolean sync) {
        try {
            _outputBuilder = new StringBuilder();
            _builder.redirectErrorStream(_combineStreams);

            _process = _builder.start();
            // With separate streams, stderr is drained and discarded on its own thread so a full
            // stderr pipe cannot stall the child while this thread reads stdout.
            if(sync && !_combineStreams) {
                drainErrorStream();
            }

            // If the JVM exits first, exitValue throws IllegalThreadStateException for a child
            // that is still running, and the child is then passed to ProcessUtil.treeKill.
            _shutdownHook = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        _process.exitValue();
                    } catch (IllegalThreadStateException ex) {
                        // still running
                        ProcessUtil.treeKill(_process);
                    } catch (Exception ex) {
                        // some other error occured; kill the process
                        ObjectUtil.ignore(ex);
                        ProcessUtil.treeKill(_process);
                        _process.destroy();
                    }
                }
            });
            
            // addShutdownHook throws IllegalStateException with message "Shutdown in progress"
            // when the JVM is already exiting; the catch below swallows that, and start returns
            // without reading output.
            Runtime.getRuntime().addShutdownHook(_shutdownHook);
            
            // Currently running synchronously.
            if(sync) {
                // Output is read to end-of-stream before waiting, so the child never stalls on a
                // full stdout pipe while this thread is blocked in waitFor.
                readProcessOutput();
                waitFor();
                this.fireComplete();
            }
            else {
                // Start a background thread to read output...
                _reader = ThreadUtil.spawn(new Runnable() {
                    public void run() {
                        try {
                            // Read, then wait, then fire completion, so the callback sees the
                            // final output and exit code.
                            readProcessOutput();
                            _exitCode = _process.waitFor();
                            fireComplete();
                        }
                        catch (IllegalStateException ise) {
                            // The JVM is trying to exit. We should exit as well.
                            if("Shutdown in progress".equals(ise.getMessage())) {
                                // removeShutdownHook in fireComplete throws this once the JVM is
                                // exiting, so the reader thread ends quietly instead of failing.
                                ObjectUtil.ignore(ise);
                            }
                            else {
                                throw new ExProcess(ise, "Error while running background process").raise();
                            }
                        }
                        catch(Exception e) {
                            throw new ExProcess(e, "Failed creating background process").raise();
                        }
                    }
                });            
            }
        }
        catch (IllegalStateException ise) {
            // The JVM is trying to exit. We should exit as well.
            if("Shutdown in progress".equals(ise.getMessage())) {
                ObjectUtil.ignore(ise);
            }
            else {
                throw new ExProcess(ise, "Error while running background process").raise();
            }            
        }
        catch(Exception e) {
            throw new ExProcess(e, "Failed creating background process").raise();
        }
        return this;
    }
    
    /**
     * Takes the synchronous path, which returns only after the process has exited and completion
     * has fired.
     */
    public ExternalProcess start() {
        return start(true);
    }

    private void fireComplete() {
        if (_completeHandler != null) {
            // The handler runs before the hook is removed, on whichever thread finished reading.
            _completeHandler.process(this);
        }
        
        if(_shutdownHook != null) {
            Runtime.getRuntime().removeShutdownHook(_shutdownHook);
            _shutdownHook = null;
        }
    }
    
    /**
     * In async mode this blocks on the child, then joins the reader so getOutput is populated when
     * it returns; in sync mode start has already called it.
     */
    public int waitFor() { 
        try {
            _exitCode = _process.waitFor();
            _logger.debug("exit code was : {}", _exitCode);
            if (_reader != null) {
                if (_logger.isTraceEnabled()) {
                    _logger.trace("joining reader");
                }
                
                _reader.join();
                
                if (_logger.isTraceEnabled()) {
                    _logger.trace("reader completed");
                }
            }
            return _exitCode;
        } 
        catch (Exception e) {
            if(e instanceof InterruptedException) {
                throw BasicException.raise(e);
            }
            else {
                throw new ExProcess(e, "Failed waiting for process");
            }
        }
        
    }
    
    /**
     * Read process (stdout|stderr) data and store it as the process output
     */
    protected String readProcessOutput() {
        try {
            // Reads in the platform default charset, one char at a time: stdout alone, or stdout
            // and stderr together when streams are combined.
            InputStreamReader stream = new InputStreamReader(_process.getInputStream());
            
            try {
                int character;
                StringBuilder buff = new StringBuilder();
                String line;

                // read the output...gobble it
                while ((character = stream.read()) != -1) {
                    buff.appendCodePoint(character);

                    // once we reach the end of a line, send it out for handling
                    if (character == '\n') {
                        line = buff.toString();
                        
                        // buffering each line can be expensive for large 
                        // outputs, but there are use cases where the user
                        // has requested the output so we need to buffer    
                        // it.
                        _lineHandler.process(line);
                        
                        notifyLine(line);
                        
                        buff.setLength(0);
                    }
                }
                
                // Did we ignore the tail?
                if(buff.length() > 0) {
                    String rem = buff.toString();
                    _lineHandler.process(rem);
                    notifyLine(rem);
                    buff.setLength(0);
                }
                
                // Get output if we're buffering...
                _output = _outputBuilder.toString();
                
                // Clearing lets a later read start empty, while _output keeps the text.
                _outputBuilder.setLength(0);
                
                return _output;
            }
            finally {
                stream.close();
            }
        }
        catch(Exception e) {
            throw new ExProcess(e, "Error reading process output").raise();
        }
    }

    public int getExitCode() {
        return _exitCode;
    }

    public String getOutput() {
        return _output;
    }

    public Process getProcess() {
        return _process;
    }

    public void setProcess(Process process) {
        _process = process;
    }

    /**
     * Wraps the child's stdin once and reuses it; returns null before start.
     */
    public BufferedWriter getStdIn() {
        if (_stdIn == null && _process != null) {
            _stdIn = new BufferedWriter(new OutputStreamWriter(_process.getOutputStream()));
        }

        return _stdIn;
    }

    /**
     * Flushes after each write so the child receives the data at once; needs a started process.
     */
    public void write(char... data) throws IOException {
        BufferedWriter stdin = getStdIn();
        stdin.write(data, 0, data.length);
        stdin.flush();
    }

    public void write(String data) throws IOException {
        write(data.toCharArray());
    }
    
    public void destroy() {
        if(_process != null) {
            try {
                // destroy runs in finally, so the direct child is ended even if
                // ProcessUtil.treeKill throws.
                ProcessUtil.treeKill(_process);
            }
            catch(Exception e) {
                ObjectUtil.ignore(e);
            }
            finally {
                _logger.debug("destroying child process");
                _process.destroy();
            }
        }
    }
    
    private void drainErrorStream() {
        // The spawned thread reads to end-of-stream, discarding every byte, then closes the
        // stream; read errors are ignored.
        final InputStream err = _process.getErrorStream();
        ThreadUtil.spawn(new Runnable() {
            public void run() {
                try {
                    try {
                        while (err.read() != -1) {
                            // discard
                        }
                    }
                    finally {
                        err.close();
                    }
                }
                catch (IOException e) {
                    ObjectUtil.ignore(e);
                }
            }
        });
    }

    private void notifyLine(String line) {
        if(_lineListener != null) {
            // Listener failures are swallowed so they never stop the read loop, and they are
            // logged only when debug is on.
            try {
                _lineListener.process(line);
            }
            catch(Exception ex) {
                // Logging for debug Purposes
                if (_logger.isDebugEnabled()) {
                    _logger.error(BasicException.stringify(ex));
                }
            }
        }
    }
    
    public void onOutputLine(Action<String> listener) {
        // Only one listener is kept; a second call replaces the first.
        _lineListener = listener;
    }
    
    public void onComplete(Action<ExternalProcess> listener) {
        // Only one completion handler is kept; it is called from fireComplete after output and
        // exit code are set.
        _completeHandler = listener;
    }
    
}
