/*
 * Stand-in for the maker's com.evrovio.utils library, which can't be had here: only the member
 * that torus2 calls, written from its callers.
 */
package com.evrovio.utils;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.MDC;

/**
 * A thread pool that runs each task with the log4j MDC of the thread that handed it in.
 */
public class MDCThreadPoolExecutor extends ThreadPoolExecutor {

    private MDCThreadPoolExecutor() {
        super(0, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS, new SynchronousQueue<Runnable>());
    }

    /**
     * Grows and idles like Executors.newCachedThreadPool(): a new thread when none is free,
     * idle threads end after 60 seconds.
     */
    public static ExecutorService newCachedThreadPool() {
        return new MDCThreadPoolExecutor();
    }

    @Override
    public void execute(final Runnable task) {
        Hashtable<?, ?> current = MDC.getContext();
        final Map<?, ?> context = current == null ? null : new HashMap<Object, Object>(current);
        super.execute(new Runnable() {
            @Override
            public void run() {
                MDC.clear();
                if (context != null) {
                    for (Map.Entry<?, ?> e : context.entrySet()) {
                        MDC.put((String) e.getKey(), e.getValue());
                    }
                }
                try {
                    task.run();
                } finally {
                    MDC.clear();
                }
            }
        });
    }
}
