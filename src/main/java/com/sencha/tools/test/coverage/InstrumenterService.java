/*
 * Runs JavaScript coverage instrumentation on a single background thread fed by a blocking queue,
 * so callers on any thread can hand in source text and wait for the result. start spawns the
 * worker once. submit queues an InstrumentRequest and returns it, and getOutput on that request
 * blocks until the worker sets its output. instrument combines the two, so it waits until the
 * worker runs and start must be called first.
 */
package com.sencha.tools.test.coverage;

import com.sencha.exceptions.BasicException;
import com.sencha.logging.SenchaLogManager;
import com.sencha.util.StringUtil;
import com.sencha.util.ThreadUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;

public class InstrumenterService
{
    private static final Logger _logger = SenchaLogManager.getLogger();

    private LinkedBlockingQueue<InstrumentRequest> _queue = new LinkedBlockingQueue<InstrumentRequest>();

    private Thread _worker;

    private boolean _started = false;

    /**
     * Hand-off object between a caller and the worker. Every accessor is synchronized on the
     * request, and setOutput wakes threads waiting in getOutput.
     */
    public static class InstrumentRequest
    {
        private String _input;
        private String _fileName;
        private String _output;
        /**
         * A separate flag lets a null output, which the worker sets after a failure, still release
         * the waiter.
         */
        private boolean _hasOutput;

        public synchronized void setInput(String input)
        {
            _input = input;
        }

        public synchronized String getInput()
        {
            return _input;
        }

        public synchronized void setFileName(String fileName)
        {
            _fileName = fileName;
        }

        public synchronized String getFileName()
        {
            return _fileName;
        }

        public synchronized void setOutput(String output)
        {
            _output = output;
            _hasOutput = true;
            this.notifyAll();
        }

        // blocks until the service thread has set the output
        public synchronized String getOutput()
        {
            try
            {
                // Looping on the flag guards against wakeups that arrive before the output is set;
                // an interrupt while waiting is rethrown through BasicException.
                while (!_hasOutput)
                {
                    wait();
                }
                return _output;
            }
            catch (Exception ex)
            {
                throw BasicException.raise(ex);
            }
        }
    }

    private void serviceThread()
    {
        _logger.info("Instrumenter service started");

        // Created on the worker thread and used only there, so the script host is never shared
        // between threads.
        JsCoverageInstrumenter inst = new JsCoverageInstrumenter();
        // Entries are keyed by the file name together with the full input.
        Map<String, String> instCache = new HashMap<String, String>();
        try
        {
            while (true)
            {
                InstrumentRequest request = _queue.take();
                String output = null;
                try
                {
                    String input = request.getInput();
                    String fileName = request.getFileName();
                    _logger.debug("processing request for {}", fileName);
                    String key = fileName + "\n" + input;
                    output = instCache.get(key);
                    // An empty or missing cached output is treated as a miss and instrumented
                    // again.
                    if (StringUtil.isNullOrEmpty(output))
                    {
                        output = inst.instrument(input, fileName);
                        instCache.put(key, output);
                    }
                }
                catch (Exception ex)
                {
                    // A failed request is logged and answered with a null output rather than left
                    // waiting.
                    _logger.error(BasicException.stringify(ex));
                }
                request.setOutput(output);
            }
        }
        catch (Exception ex)
        {
            // An interrupt while taking from the queue ends the loop, after which no further queued request is processed.
            _logger.error(BasicException.stringify(ex));
        }

    }

    public synchronized void start()
    {
        // The synchronized flag check means repeated calls start only one worker.
        if (!_started)
        {
            _logger.info("Starting instrumenter service");
            _started = true;
            _worker = ThreadUtil.spawn(new Runnable()
            {
                @Override
                public void run()
                {
                    InstrumenterService.this.serviceThread();
                }
            });
        }
    }

    public InstrumentRequest submit(String input, String fileName)
    {
        final String finalInput = input;
        final String finalFileName = fileName;

        // Anonymous subclass whose initializer sets the fields; the locals are final copies so
        // that the initializer can read them.
        InstrumentRequest request = new InstrumentRequest()
        {
            {
                setInput(finalInput);
                setFileName(finalFileName);
            }
        };

        try
        {
            _queue.put(request);
            return request;
        }
        catch (Exception ex)
        {
            throw BasicException.raise(ex);
        }
    }

    public String instrument(String input, String fileName)
    {
        return submit(input, fileName).getOutput();
    }
}
