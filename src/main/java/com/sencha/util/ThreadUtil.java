/*
 * Static helpers for threads. create and spawn start BasicThreads whose runnable is wrapped to
 * install an optional context class loader, spawn blocks until the new thread is running, and run
 * spawns and then joins with a timeout. Blocking calls such as join, sleep, wait and Future.get
 * rethrow their checked exceptions wrapped as ExThread or through BasicException.raise. Group
 * membership answers are cached per thread in a weak map. One shared ThreadPoolExecutor, built
 * when the class loads, backs every submit, transform and shutdown call, so shutting it down
 * affects all later submits in the process.
 */
package com.sencha.util;

import com.sencha.exceptions.BasicException;
import com.sencha.exceptions.ExThread;
import com.sencha.logging.SenchaLogManager;
import com.sencha.util.functional.Func;
import com.sencha.util.functional.Getter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;

public class ThreadUtil {
    private static final Logger _logger = SenchaLogManager.getLogger();
    
    /**
     * Timeout used by the run overloads that take none; it is public and mutable, and
     * Integer.MAX_VALUE milliseconds is about 24.8 days.
     */
    public static int DefaultTimeoutMills = Integer.MAX_VALUE;
    
    public static BasicThread create(Runnable r) {
        return ThreadUtil.create(r, null);
    }
    
    /**
     * A non-null loader is installed inside the new thread as its first step, so the caller's
     * context loader is left alone; a null loader keeps the one the thread inherits.
     */
    public static BasicThread create(Runnable r, ClassLoader loader) {
        return new BasicThread(wrapRunnableForThread(r, loader));
    }
    
    public static BasicThread create(ThreadGroup tg, Runnable r, ClassLoader loader) {
        return new BasicThread(tg, wrapRunnableForThread(r, loader));
    }
    
    public static BasicThread spawn(Runnable r) {
        return spawn(r, (ClassLoader)null);
    }
    
    public static BasicThread spawn(ThreadGroup tg, Runnable r) {
        return spawn(tg, r, (ClassLoader)null);
    }
    
    /**
     * The other spawn overloads default to daemon threads, but this one lets the caller choose; it
     * uses the current thread's group and no loader.
     */
    public static BasicThread spawn(Runnable r, boolean daemon) {
        return spawn(ThreadUtil.getCurrentThreadGroup(), r, (ClassLoader) null, daemon);
    }
    
    public static BasicThread spawn(Runnable r, ClassLoader loader) {
        return spawn(ThreadUtil.getCurrentThreadGroup(), r, loader, true);
    }
    
    public static BasicThread spawn(ThreadGroup tg, final Runnable r, ClassLoader loader) {
        return spawn(tg, r, loader, true);
    }
    
    public static BasicThread spawn(ThreadGroup tg, final Runnable r, ClassLoader loader, boolean daemon) {
        // This one-element array is both the started flag the inner runnable can write and the
        // monitor the two threads synchronize on.
        final boolean[] started = new boolean[1];
        BasicThread t = create(tg, new Runnable() {
            @Override
            public void run() {
                // The flag is set and waiters are notified before r runs, so the caller is
                // released once the thread starts, not when r finishes.
                synchronized(started) {
                    started[0] = true;
                    started.notifyAll();
                }
                r.run();
            }
        }, loader); 
        t.setDaemon(daemon);
        t.start();
        //Wait for the spawned thread is actually actively running before returning
        {
            // The flag is checked in a loop under the lock, so a notify that fires before the
            // caller begins waiting is not lost, and spurious wakeups are ignored.
            synchronized (started) {
                while (!started[0])
                    ThreadUtil.wait(started);
            }
        }
        return t;
    }
    
    public static BasicThread run(Runnable r) {
        return run(r, DefaultTimeoutMills);
    }
    
    public static BasicThread run(ThreadGroup tg, Runnable r) {
        return run(tg, r, DefaultTimeoutMills);
    }
    
    public static BasicThread run(Runnable r, ClassLoader loader) {
        return run(getCurrentThreadGroup(), r, loader, DefaultTimeoutMills);
    }
    
    public static BasicThread run(Runnable r, int timeoutMills) {
        return run(ThreadUtil.getCurrentThreadGroup(), r, (ClassLoader)null, timeoutMills);
    }
    
    public static BasicThread run(ThreadGroup tg, Runnable r, int timeoutMills) {
        return run(tg,  r, (ClassLoader) null, timeoutMills);
    }
    
    /**
     * When timeoutMills elapses, the returned thread may still be alive, which isAlive reveals; a
     * timeout of 0 waits forever, as Thread.join defines.
     */
    public static BasicThread run(ThreadGroup tg, Runnable r, ClassLoader loader, int timeoutMills) {
        try {
            BasicThread t = spawn(tg, r, loader);
            t.join(timeoutMills);
            return t;
        } catch (Exception e) {
            throw new ExThread(e).raise();
        }
    }
    
    /**
     * Returns the same thread so calls can chain; an interrupt is wrapped in ExThread with the
     * message Interrupted.
     */
    public static Thread join(Thread t, int timeoutMills) {
        try {
            t.join(timeoutMills);
            return t;
        } catch (Exception e) {
            throw new ExThread(e, "Interrupted").raise();  
        }
    }
    
    public static Thread join(Thread t, int timeoutMills, int nanos) {
        try {
            t.join(timeoutMills, nanos);
            return t;
        } catch (Exception e) {
            throw new ExThread(e, "Interrupted").raise();  
        }
    }
    
    public static Thread join(Thread t) {
        try {
            t.join();
            return t;
        } catch (Exception e) {
            throw new ExThread(e, "Interrupted").raise();  
        }
    }
    
    
    /**
     * The loader is applied when the returned runnable runs, so it changes the context loader of
     * whichever thread executes it, and r then runs on that same thread.
     */
    public static Runnable wrapRunnableForThread(final Runnable r, final ClassLoader loader) {
        return new Runnable() {
            public void run() {
                if (loader != null) {
                    ThreadUtil.setCurrentClassLoader(loader);
                }
                r.run();
            }
        };
    }

    public static ClassLoader getCurrentClassLoader() {
        return Thread.currentThread().getContextClassLoader();
    }
    
    public static void setCurrentClassLoader(ClassLoader loader) {
        Thread.currentThread().setContextClassLoader(loader);
    }
    
    /**
     * The test is re-evaluated under ctx's monitor after every wakeup, so a notifier must change
     * the state the test reads and then notify this same ctx. The call returns at once if the test
     * is already false.
     */
    public static void waitWhile(Object ctx, Getter<Boolean> test) {
        try {
            synchronized(ctx) {
                while(test.get()) {
                    ctx.wait();
                }
            }
        } catch (Exception ex) {
            throw new ExThread(ex).raise();
        }
    }
    
    public static void notify(Object ctx) {
        synchronized(ctx) {
            // Wakes a single waiter, so if several waitWhile callers share ctx, only one of them
            // rechecks its test per call.
            ctx.notify();
        }
    }
    
    
    public static void sleep(long i) {
        try {
            Thread.sleep(i);
        } catch (Exception ex) {
            throw new ExThread(ex).raise();
        }
    }
    
    
    
    public static ThreadGroup getRootThreadGroup() {
        ThreadGroup group = getCurrentThreadGroup();
        while(group.getParent() != null) {
            group = group.getParent();
        }
        return group;
    }
    
    
    public static Thread[] getAllThreads() {
         ThreadGroup group = getRootThreadGroup();
         // activeCount is only an estimate: if threads end before enumerate, trailing slots stay
         // null, and if more threads start, the extras are left out.
         int count = group.activeCount();
         Thread[] threads = new Thread[count];
         group.enumerate(threads);
         return threads;
    }
    
    
    public static Thread getThreadById(long id) {
        // Indexes the enumerated threads by getId through the mapping function, then looks up the
        // requested id in that index.
        return CollectionUtil.wrap(getAllThreads()).map(new Func<Thread, Long>() {
            public Long map(Thread thread) {
                return thread.getId();
            }
        }).get(id);
    }
    
    
    public static ThreadGroup getCurrentThreadGroup() {
        return getThreadGroup(Thread.currentThread());
    }
    
    public static ThreadGroup getThreadGroup(Thread thread) {
        return thread.getThreadGroup();
    }
    
    public static boolean isCurrentThreadInGroup(String groupId) {
        return isThreadInGroup(Thread.currentThread(), groupId);
    }
    
    /**
     * Caches, per thread, each group name to its membership answer; weak keys let an entry go once
     * its thread is no longer referenced.
     */
    private static Map<Thread, Map<String, Boolean>> _threadGroupMap = Collections.synchronizedMap(new WeakHashMap<Thread, Map<String, Boolean>>());
    
    public static boolean isThreadInGroup(Thread thread, String groupId) {
        Map<String, Boolean> map = _threadGroupMap.get(thread);
        if (map == null) {
            map = new ConcurrentHashMap<String, Boolean>();
            _threadGroupMap.put(thread, map);
        }
        Boolean res = map.get(groupId);
        if (res == null) {
            res = false;
            ThreadGroup group = getThreadGroup(thread);
            // Walks from the thread's own group up through every ancestor, matching by name only.
            // For example, a thread in group worker, under main, under system, answers true for
            // main. The answer, true or false, is then cached for that thread and name.
            do {
                if (group.getName().equals(groupId)) {
                    res = true;
                }
            } while ((group = group.getParent()) != null);
            map.put(groupId, res);
        }
        return res;
    }
    
    public static final int NUM_PROCESSORS = Runtime.getRuntime().availableProcessors();
    public static final int MIN_THREADPOOL_SIZE = NUM_PROCESSORS;
    /**
     * With 8 processors the pool keeps 8 core threads and can grow to (int)(8 * 1.5) + 1 = 13;
     * with 1 processor it can grow to 2.
     */
    public static final int MAX_THREAD_POOL_SIZE = (int) (NUM_PROCESSORS * 1.5) + 1;
    public static final int KEEP_ALIVE_MSECS = 1000;
    public static final int MAX_EXECUTOR_BUFF_SIZE = 4096;
    /**
     * Under ThreadPoolExecutor rules, threads beyond the core count start only when the queue
     * refuses a task, and idle extra threads end after KEEP_ALIVE_MSECS.
     */
    private static ExecutorService _threadPool = ThreadUtil.createThreadPoolService(MIN_THREADPOOL_SIZE, MAX_THREAD_POOL_SIZE, KEEP_ALIVE_MSECS);
    
    
    public static ThreadPoolExecutor createThreadPoolService(int min, int max) {
        return createThreadPoolService(min, max, KEEP_ALIVE_MSECS);
    }
    
    public static ThreadPoolExecutor createThreadPoolService(int min, int max, int keepAlive) {
        return createThreadPoolService(min, max, keepAlive, TimeUnit.MILLISECONDS);
    }
    
    public static ThreadPoolExecutor createThreadPoolService(int min, int max, int keepAlive, TimeUnit unit) {
        return createThreadPoolService(min, max, keepAlive, unit, new BlockingBuffer(MAX_EXECUTOR_BUFF_SIZE));
    }
    
    public static ThreadPoolExecutor createThreadPoolService(int min, int max, int keepAlive, TimeUnit unit, BlockingQueue queue) {
        // Pool threads are daemons, so they do not keep the JVM running. They are built through
        // create with no loader, so they inherit the context loader of the thread whose submit
        // creates them.
        return createThreadPoolService(min, max, keepAlive, unit, queue, new ThreadFactory() {
            public Thread newThread(Runnable r) {
                BasicThread t = ThreadUtil.create(r);
                t.setDaemon(true);
                return t;
            }
        });
    }
    
    public static ThreadPoolExecutor createThreadPoolService(int min, int max, int keepAlive, TimeUnit unit, BlockingQueue queue, ThreadFactory factory) {
        return new ThreadPoolExecutor(min, max, keepAlive, unit, queue, factory);
    }
    
    
    /**
     * Submits in the collection's iteration order and returns the futures in that same order.
     */
    public static List<Future<?>> submit(Collection<Runnable> runnables) {
        return CollectionUtil.wrap(runnables).transform(new Func<Runnable, Future<?>>() {
            public Future<?> map(Runnable runnable) {
                return submit(runnable);
            }
        });
    }
    
    public static Future<?> submit(Runnable runnable) {
        return _threadPool.submit(runnable);
    }

    public static <T> Future<T> submit(Runnable runnable, T result) {
        return _threadPool.submit(runnable, result);
    }

    
    public static <T> List<Future<T>> submitCallables(Collection<Callable<T>> callables) {
        return CollectionUtil.wrap(callables).transform(new Func<Callable<T>, Future<T>>() {
            public Future<T> map(Callable<T> callable) {
                return ThreadUtil.submit(callable);
            }
        });
    }
    
    public static <T> Future<T> submit(Callable<T> callable) {
        return _threadPool.submit(callable);
    }
    
    public static <T, U> List<U> transform(List<T> list, final Func<T, U> xform) {
        List<Callable<U>> callables = CollectionUtil.wrap(list).transform(new Func<T, Callable<U>>() {
           public Callable<U> map(final T t) {
               return new Callable<U>() {
                   public U call() throws Exception {
                       return xform.map(t);
                   }
               };
           }
        });
        // Every task is submitted before any get, so the elements are mapped in parallel. Results
        // are then read in list order: for example, [1, 2, 3] with doubling yields [2, 4, 6]
        // whatever order the tasks finish in.
        List<Future<U>> futures = submitCallables(callables);
        List<U> result = new ArrayList<U>();
        try {
            for (Future<U> future : futures) {
                result.add(future.get());
            }
            return result;
        } catch (Exception ex) {
            // The first failing get is raised through BasicException; this is an
            // ExecutionException wrapping xform's exception, or an interrupt. Tasks not yet read
            // keep running.
            throw BasicException.raise(ex);
        }

    }
    
    
    /**
     * Stops the single shared pool for the whole process; after this, the executor's default abort
     * policy rejects later submit calls.
     */
    public static void shutdown() {
        _threadPool.shutdown();
    }
    
    public static List<Runnable> shutdownNow() {
        return _threadPool.shutdownNow();
    }

    /**
     * Blocks on each future in iteration order and collects the results in that order; futures
     * made from Runnables yield null.
     */
    public static Collection<Object> join(Collection<Future<?>> futures) {
        try {
        List<Object> results = new ArrayList<Object>();
        for (Future<?> future : futures) {
            results.add(future.get());
        }
        return results;
        } catch (Exception ex) {
            throw BasicException.raise(ex);
        }
    }
   
    
    
    /**
     * The caller must already hold obj's monitor, as spawn does, or Object.wait throws
     * IllegalMonitorStateException, which is raised through BasicException.
     */
    public static void wait(Object obj) {
        try {
            obj.wait();
        } catch (Exception ex) {
            throw BasicException.raise(ex);
        }
    }
    
    /**
     * A Future completed by hand: one thread calls set or cancel, and either call wakes every
     * thread blocked in get.
     */
    public static class SettableFuture<T> implements Future<T> {

        private T _value;
        private boolean _canceled;
        private boolean _valueSet;
        
        /**
         * May be called more than once; the last value wins.
         */
        public synchronized void set(T value) {
            _value = value;
            _valueSet = true;
            this.notifyAll();
        }

        /**
         * Always returns true; waiters wake, and get returns the current value, which is null if
         * set was never called.
         */
        public synchronized boolean cancel(boolean mayInterruptIfRunning) {
            _canceled = true;
            this.notifyAll();
            return _canceled;
        }

        public synchronized boolean isCancelled() {
            return _canceled;
        }

        /**
         * Only set makes this true; cancel alone leaves it false.
         */
        public synchronized boolean isDone() {
            return _valueSet;
        }

        /**
         * Waits at most 30 minutes; a TimeoutException or an interrupt is raised through
         * BasicException.
         */
        public synchronized T get() throws InterruptedException, ExecutionException {
            try {
              return get(30, TimeUnit.MINUTES);
            } catch (Exception ex) {
                throw BasicException.raise(ex);
            }
        }

        public synchronized T get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
            // The deadline is fixed once, so each pass of the loop waits only for the time left.
            // For example, 1,500,000 ns remaining becomes wait(1 ms, 500000 ns).
            Timeout to = Timeout.milliseconds(unit.toMillis(timeout));
            // The loop absorbs spurious wakeups: it exits on set or cancel, or throws
            // TimeoutException once no time remains.
            while(!_canceled && !_valueSet) {
                // remaining time is in nanoseconds
                long remaining = to.getRemaining();
                if (remaining <= 0L) {
                    throw new TimeoutException();
                }
                wait(remaining / 1000000L, (int) (remaining % 1000000L));
            }
            return _value;
        }
        
    }
    
}
