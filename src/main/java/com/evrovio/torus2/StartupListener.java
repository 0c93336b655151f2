/*
 * Stores the deployment start date and a cached thread pool in the servlet context under public
 * attribute names, for other code to read. When the context is destroyed, it removes the date and
 * stops the pool.
 */
package com.evrovio.torus2;

import com.evrovio.utils.MDCThreadPoolExecutor;

import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.log4j.Logger;

/**
 * Does the following:
 * - records deployment start date
 * - provides a shared executor service, shut down when the context is destroyed
 *
 */
public class StartupListener implements ServletContextListener {
    private static final Logger logger = Logger.getLogger("com.evrovio.torus2");
    public static final String STARTUP_DATE_ATTR = "startupDate";
    public static final String EXECUTOR_SERVICE_ATTR = "executorService";
    
    @Override
    public void contextInitialized(ServletContextEvent sce) {
        sce.getServletContext().setAttribute(STARTUP_DATE_ATTR, new Date());
        // The pool comes from MDCThreadPoolExecutor and stays in the context until
        // contextDestroyed.
        sce.getServletContext().setAttribute(EXECUTOR_SERVICE_ATTR, MDCThreadPoolExecutor.newCachedThreadPool());
    }
    
    @Override
    public void contextDestroyed(ServletContextEvent sce) {
        sce.getServletContext().removeAttribute(STARTUP_DATE_ATTR);
        ExecutorService es = (ExecutorService)sce.getServletContext().getAttribute(EXECUTOR_SERVICE_ATTR);
        if (es != null && !es.isTerminated()) {
            logger.info("Found non-terminated executor service in context, shutting down...");
            // shutdownNow interrupts running tasks. A RealmClient caller sleeping in its wait loop
            // would end with a RealmClientException.
            es.shutdownNow();
            try {
                // Waits at most 10 seconds. The return value is ignored, and the isTerminated
                // check below reports the outcome even after an interrupt.
                es.awaitTermination(10L, TimeUnit.SECONDS);
            } catch (InterruptedException ie) {
                logger.warn("Executor service shutdown attempt terminated, giving up.");
            }
            if (!es.isTerminated()) { 
                logger.warn("Executor service shutdown attempt timed out, giving up.");
            }
            else {
                logger.info("Executor service has shutdown.");
            }
        }
    }

}
