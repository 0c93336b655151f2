/*
 * Deploys src/main/webapp in embedded Jetty on the loopback address, so that web.xml starts
 * StartupListener as the container would. While the app is deployed, the test checks that the
 * servlet context holds a startup Date and a running ExecutorService. After the server stops, it
 * checks that the same executor has terminated.
 */
package com.evrovio.torus2;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Date;
import java.util.concurrent.ExecutorService;

import javax.servlet.ServletContext;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.Test;

/**
 * The listener as the container starts it from web.xml.
 */
public class StartupListenerTest {

    @Test
    public void sharesExecutorWhileDeployedAndShutsItDown() throws Exception {
        Server server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        // Port 0 lets the system pick a free port, so the test does not clash with other servers.
        connector.setPort(0);
        server.addConnector(connector);
        WebAppContext webapp = new WebAppContext("src/main/webapp", "/");
        // With parent-first loading, StartupListener and ExecutorService resolve to the test's own
        // classes, so the attribute can be cast here.
        webapp.setParentLoaderPriority(true);
        server.setHandler(webapp);

        server.start();
        ServletContext context = webapp.getServletContext();
        // Declared outside the try so that the executor can still be checked after server.stop.
        ExecutorService es;
        try {
            assertTrue(context.getAttribute(StartupListener.STARTUP_DATE_ATTR) instanceof Date);
            es = (ExecutorService) context.getAttribute(StartupListener.EXECUTOR_SERVICE_ATTR);
            assertFalse(es.isShutdown());
        } finally {
            server.stop();
        }
        // isTerminated is stricter than isShutdown. It also requires every task in the pool to
        // have finished by the time stop returns.
        assertTrue(es.isTerminated());
    }
}
