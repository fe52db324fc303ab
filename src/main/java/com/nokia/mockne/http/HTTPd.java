package com.nokia.mockne.http;

import fi.iki.elonen.NanoHTTPD;

import java.io.IOException;

/**
 * General purpose HTTPd class - only for testing purposes so far!
 */
public class HTTPd extends NanoHTTPD {

    /**
     * We serve only single response ...
     */
    private Response response;

    /**
     * Server listening at the given port.
     */
    private HTTPd(int port) {
        super(port);
    }

    /**
     * Make HTTP server.
     * 
     * @param port HTTP port to listen at.
     * @return HTTPD instance.
     */
    public static HTTPd newServer(int port) {
        return new HTTPd(port);
    }

    /**
     * Make HTTPS server.
     * 
     * @param port HTTPS port to listen at.
     * @return HTTPD instance with secure socket.
     * @throws IOException
     */
    public static HTTPd newSecureServer(int port) throws IOException {
        HTTPd server = new HTTPd(port);
        try {
            // The keystore is read as a classpath resource, and a null protocol list keeps
            // NanoHTTPD's defaults; failures are printed, then rethrown.
            server.makeSecure(NanoHTTPD.makeSSLSocketFactory("/HTTPd_keystore.jks", "password".toCharArray()), null);
            return server;
        }
        catch (IOException e) {
            System.err.println(e.getMessage());
            throw e;
        }
    }

    /**
     * Start listening with a 5 second socket timeout, as a non-daemon thread.
     */
    public void start() throws IOException {
    	// A non-daemon listener keeps the JVM alive until the server is stopped.
    	super.start(5000, false);
        System.err.println("Started HTTPd on " + getHostname() + ":" + getListeningPort());
    }

    /**
     * Serve our single web object.
     */
    @Override
    public Response serve(IHTTPSession session) {
        // Every request, whatever its method or path, gets the same object passed to setResponse.
        System.err.println("HTTPd serve " + session.getMethod() + " " + session.getUri() + "?" + session.getQueryParameterString());
        System.err.println("HTTPd respond with " + response.getStatus());
        return response;
    }

    /**
     * Set response to serve.
     */
    public void setResponse(Response response) {
        this.response = response;
    }
}
