/*
 * Starts one Axis2 HTTP server per configuration name, each on its own file-system repository
 * under target, and invokes BudgetService operations on it through blocking RPC clients. get
 * creates a server the first time a name is asked for and caches it, so every test class that asks
 * for the same name shares that server and its configuration context. Each call builds a fresh
 * client on that shared context and cleans it up afterwards, and terminate shuts the context down.
 */
package ru.lanrivex.service;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.context.ConfigurationContextFactory;
import org.apache.axis2.rpc.client.RPCServiceClient;
import org.apache.axis2.transport.http.SimpleHTTPServer;

/**
 * BudgetService deployed into Axis2 as the host does: a repository whose service folder holds
 * services.xml; the lifecycle reads the test resource named after the service group.
 */
class BudgetServer {
    /**
     * Namespace of the operation QNames built in call.
     */
    static final String NS = "http://service.lanrivex.ru";
    /**
     * Keyed by configuration name; only read and written inside the synchronized get.
     */
    private static final Map<String, BudgetServer> servers = new HashMap<String, BudgetServer>();

    final String url;
    private final ConfigurationContext context;

    private BudgetServer(String group) throws Exception {
        // The service folder carries the group name, so Axis2 deploys the copied services.xml as a
        // service group of that name.
        File meta = new File("target/axis2-" + group + "/services/" + group + "/META-INF");
        meta.mkdirs();
        // REPLACE_EXISTING lets a rerun over a target folder left by an earlier build overwrite
        // the copy instead of failing because the file already exists.
        Files.copy(new File("target/classes/META-INF/services.xml").toPath(), new File(meta, "services.xml").toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        // No axis2.xml path is given, so Axis2 uses its default configuration with this
        // repository.
        context = ConfigurationContextFactory.createConfigurationContextFromFileSystem("target/axis2-" + group, null);
        int port;
        // Port 0 makes the OS pick a free port, and closing the socket releases it for
        // SimpleHTTPServer to bind.
        ServerSocket socket = new ServerSocket(0);
        try {
            port = socket.getLocalPort();
        } finally {
            socket.close();
        }
        new SimpleHTTPServer(context, port).start();
        // The service name in the URL is the same for every group; the WSDL test appends ?wsdl to
        // it.
        url = "http://localhost:" + port + "/axis2/services/BudgetService";
    }

    /**
     * The server of the given configuration (test resource "group.xml"), started once.
     */
    static synchronized BudgetServer get(String group) throws Exception {
        // A constructor that throws puts nothing in the map, so the next get for that name tries
        // again.
        if (!servers.containsKey(group)) {
            servers.put(group, new BudgetServer(group));
        }
        return servers.get(group);
    }

    /**
     * Shuts Axis2 down, which destroys the service.
     */
    void terminate() throws Exception {
        context.terminate();
    }

    /**
     * invokeBlocking maps the response to returnTypes in order and gives one element per type; a
     * fault reply surfaces as an AxisFault.
     */
    Object[] call(String operation, Object[] args, Class<?>... returnTypes) throws Exception {
        // A null service gives a client on an anonymous service within the shared context.
        RPCServiceClient client = new RPCServiceClient(context, null);
        try {
            client.getOptions().setTo(new EndpointReference(url));
            client.getOptions().setTimeOutInMilliSeconds(60000);
            return client.invokeBlocking(new QName(NS, operation), args, returnTypes);
        } finally {
            // Both cleanups run even when invokeBlocking throws, so a faulting call still releases
            // its HTTP connection.
            client.cleanupTransport();
            client.cleanup();
        }
    }

    /**
     * Shorthand for one return value, e.g. call("getPayment", String.class, 2026, 1, "RID-1")
     * becomes call("getPayment", {2026, 1, "RID-1"}, String.class)[0].
     */
    Object call(String operation, Class<?> returnType, Object... args) throws Exception {
        return call(operation, args, returnType)[0];
    }
}
