/*
 * Tests the REST client's static calls against a local HttpServer whose reply status, body and
 * delay each test sets, and whose handler records the last request. Each test changes those
 * fields, makes one or more calls, then checks the returned string or the ResponseException's code
 * and message, and the request the server saw. The client's URL, retry count, session header and
 * debug level are static, so startServer sets them again before every test.
 */
package com.garmeza.sdk.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.garmeza.sdk.utils.GarmezaGlobals;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Runs the client against an HttpServer on 127.0.0.1 that stands in for the game's server.
 */
@RunWith(RobolectricTestRunner.class)
public class ApacheRestClientTest {

    /**
     * These fields are volatile because the server's handler thread writes them and the test
     * thread reads them after the call returns.
     */
    private HttpServer server;
    private String baseUrl;
    private volatile int status = 200;
    private volatile String responseBody = "";
    private volatile String method;
    private volatile String path;
    private volatile Headers requestHeaders;
    private volatile String requestBody;
    private volatile int requests;
    private volatile long delayMillis;

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests++;
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getPath();
            requestHeaders = exchange.getRequestHeaders();
            // The request body is read in full before replying, so requestBody holds everything
            // the client sent.
            requestBody = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] body = responseBody.getBytes(StandardCharsets.UTF_8);
            try {
                // The delay comes after the request is read and before any reply, which lets a
                // test make the client's read time out.
                Thread.sleep(delayMillis);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            // A length of -1 tells HttpServer that no body follows, since 204 and 205 answers
            // carry none; any other status is sent with the exact length.
            exchange.sendResponseHeaders(status, status == 204 || status == 205 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // The base includes /api, so a call to /users reaches the server as /api/users.
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/api";
        ApacheRestClient.setApiIntegrationUrl(baseUrl);
        ApacheRestClient.setMaxRetries(5);
        ApacheRestClient.addHeader("X-Garmeza-User-Session-Token", "t1");
        // The retry test raises this to 1 so that each try shows up as a log line.
        GarmezaGlobals.debugLevel = 0;
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * Runs the call and returns the ResponseException it throws; fail always throws, so the
     * trailing return null only satisfies the compiler.
     */
    private static ResponseException failing(Call call) {
        try {
            call.run();
        } catch (ResponseException e) {
            return e;
        }
        fail("no ResponseException");
        return null;
    }

    /**
     * Lets the lambdas throw the checked ResponseException, which Runnable would not allow.
     */
    private interface Call {
        void run() throws ResponseException;
    }

    // 1
    @Test
    public void postSendsJsonWithHeadersAndReturnsTheBody() throws Exception {
        responseBody = "{\"id\":7}";
        Map<String, Object> params = new HashMap<>();
        // A non-ASCII value checks that the JSON body goes out and comes back intact in UTF-8.
        params.put("name", "Анна");
        params.put("tags", Arrays.asList("a", "b"));

        assertEquals("{\"id\":7}", ApacheRestClient.doPost("/users", params));

        assertEquals("POST", method);
        assertEquals("/api/users", path);
        JSONObject sent = new JSONObject(requestBody);
        assertEquals("Анна", sent.getString("name"));
        assertEquals("b", sent.getJSONArray("tags").getString(1));
        assertEquals("application/json", requestHeaders.getFirst("Accept"));
        assertEquals("application/json", requestHeaders.getFirst("Content-type"));
        assertTrue(requestHeaders.getFirst("User-Agent").endsWith("Garmeza"));
        assertEquals("t1", requestHeaders.getFirst("X-Garmeza-User-Session-Token"));
    }

    @Test
    public void aStoredHeaderReplacesTheDefault() throws Exception {
        // addHeader is static and outlives this test, so the finally block puts the default back;
        // the server must see exactly one Content-type value, the stored one.
        ApacheRestClient.addHeader("Content-type", "application/vnd.game+json");
        try {
            ApacheRestClient.doPost("/users", null);
            assertEquals(Arrays.asList("application/vnd.game+json"), requestHeaders.get("Content-type"));
        } finally {
            ApacheRestClient.addHeader("Content-type", "application/json");
        }
    }

    // 2
    @Test
    public void postGivesEmptyFor204AndThrowsForAnyOtherStatusThan200() {
        status = 204;
        try {
            assertEquals("", ApacheRestClient.doPost("/users", null));
        } catch (ResponseException e) {
            fail(e.toString());
        }

        // 201 is thrown as an error although it is a 2xx status. The message is the body with its
        // line breaks dropped: created, two newlines, in full becomes createdin full.
        status = 201;
        responseBody = "created\n\nin full";
        ResponseException created = failing(() -> ApacheRestClient.doPost("/users", null));
        assertEquals(201, created.code);
        assertEquals("createdin full", created.getMessage());

        status = 500;
        responseBody = "boom";
        assertEquals(500, failing(() -> ApacheRestClient.doPost("/users", null)).code);
    }

    // 3
    @Test
    public void getReturnsTheBodyAndThrowsForAnErrorStatus() throws Exception {
        // Line breaks are dropped from a success body too, so the two newlines vanish from the
        // returned JSON.
        responseBody = "{\"id\":9,\n\n\"name\":\"ann\"}";

        assertEquals("{\"id\":9,\"name\":\"ann\"}", ApacheRestClient.doGet("/users/9"));
        assertEquals("GET", method);
        assertEquals("/api/users/9", path);

        status = 404;
        responseBody = "not found";
        ResponseException notFound = failing(() -> ApacheRestClient.doGet("/users/9"));
        assertEquals(404, notFound.code);
        assertEquals("not found", notFound.getMessage());
    }

    @Test
    public void deleteGivesEmptyWithoutABodyAndTheBodyOtherwise() throws Exception {
        status = 204;
        assertEquals("", ApacheRestClient.doDelete("/users/9"));
        assertEquals("DELETE", method);

        status = 205;
        assertEquals("", ApacheRestClient.doDelete("/users/9"));

        status = 200;
        responseBody = "gone\nfor good";
        assertEquals("gonefor good", ApacheRestClient.doDelete("/users/9"));

        status = 500;
        assertEquals(500, failing(() -> ApacheRestClient.doDelete("/users/9")).code);
    }

    // 4
    @Test
    public void withNothingListeningEachCallTriesMaxRetriesTimes() throws Exception {
        int port;
        // Binding a socket and then closing it leaves a port with nothing listening, so every try
        // fails to connect.
        try (ServerSocket free = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            port = free.getLocalPort();
        }
        ApacheRestClient.setApiIntegrationUrl("http://127.0.0.1:" + port + "/api");
        // Three calls with three tries each give the nine HTTP request # log lines counted below;
        // the code -1 is what a call with no HTTP answer throws.
        ApacheRestClient.setMaxRetries(3);
        GarmezaGlobals.debugLevel = 1;

        assertEquals(-1, failing(() -> ApacheRestClient.doGet("/users")).code);
        assertEquals(-1, failing(() -> ApacheRestClient.doPost("/users", null)).code);
        assertEquals(-1, failing(() -> ApacheRestClient.doDelete("/users/1")).code);

        long tries = ShadowLog.getLogsForTag(ApacheRestClient.class.getName()).stream()
                .filter(log -> log.msg.startsWith("HTTP request #")).count();
        assertEquals(9, tries);
    }

    @Test
    public void aPostWhoseAnswerTimesOutIsNotSentAgain() {
        // The client's read timeout fires first; requests staying at 1, although five tries are
        // allowed, shows that the POST is not sent again.
        delayMillis = 5500; // past the client's 5 s read timeout

        assertEquals(-1, failing(() -> ApacheRestClient.doPost("/users", null)).code);
        assertEquals(1, requests);
    }

    // 5
    @Test
    public void clearedTokenAndRejectedUrlsKeepTheRestAsItWas() throws Exception {
        // Removes the header that startServer added; getHeader(null) answers null rather than
        // throwing.
        ApacheRestClient.clearSessionToken();
        assertNull(ApacheRestClient.getHeader("X-Garmeza-User-Session-Token"));
        assertNull(ApacheRestClient.getHeader(null));

        // Both URLs are ignored, so the call still reaches the local server at /api/users, now
        // without the token.
        ApacheRestClient.setApiIntegrationUrl("");
        ApacheRestClient.setApiIntegrationUrl(null);
        ApacheRestClient.doGet("/users");

        assertEquals("/api/users", path);
        assertNull(requestHeaders.getFirst("X-Garmeza-User-Session-Token"));
    }
}
