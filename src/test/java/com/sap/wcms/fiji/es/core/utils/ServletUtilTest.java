/*
 * Exercises ServletUtil: writing status, content type and body to a response, reading request
 * parameters with a typed default, posting JSON with basic authentication and reading back the
 * reply, and finding an OSGi service through the request bindings. The HTTP test starts a loopback
 * server with three contexts, records what /api receives, and stops the server before its last two
 * calls so a failed connection can be checked too.
 */
package com.sap.wcms.fiji.es.core.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.sap.wcms.fiji.es.core.jcr.JCRService;
import com.sap.wcms.fiji.es.core.jcr.impl.JCRServiceImpl;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.wcm.testing.mock.aem.junit.AemContext;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.sling.commons.json.JSONObject;
import org.apache.sling.testing.mock.sling.servlet.MockSlingHttpServletRequest;
import org.apache.sling.testing.mock.sling.servlet.MockSlingHttpServletResponse;
import org.junit.Rule;
import org.junit.Test;

public class ServletUtilTest {

    @Rule
    public final AemContext context = new AemContext();

    @Test
    public void sendMessageWritesStatusContentTypeAndBody() {
        MockSlingHttpServletResponse response = context.response();

        ServletUtil.sendMessage(response, "{\"saved\":true}", ServletUtil.JSON_CONTENT_TYPE, 201);

        assertEquals(201, response.getStatus());
        // Checked with startsWith because a charset may be appended to the content type.
        assertTrue(response.getContentType().startsWith(ServletUtil.JSON_CONTENT_TYPE));
        assertEquals("{\"saved\":true}", response.getOutputAsString());
    }

    @Test
    public void requestParameterFallsBackToTheDefaultOnlyWhenAbsent() {
        MockSlingHttpServletRequest request = context.request();
        request.setParameterMap(Map.<String, Object>of("empty", "", "upper", "TRUE", "yes", "yes"));

        // The default applies only when the parameter is absent; an empty value is returned as it
        // is.
        assertEquals("default", ServletUtil.getRequestParameterOrDefault(request.getRequestParameter("absent"), "default"));
        assertEquals("", ServletUtil.getRequestParameterOrDefault(request.getRequestParameter("empty"), "default"));
        assertEquals(Boolean.TRUE, ServletUtil.getRequestParameterOrDefault(request.getRequestParameter("absent"), Boolean.TRUE));
        // The expected results match Boolean.parseBoolean: "TRUE" is true in any case and "yes" is
        // false.
        assertEquals(Boolean.TRUE, ServletUtil.getRequestParameterOrDefault(request.getRequestParameter("upper"), Boolean.FALSE));
        assertEquals(Boolean.FALSE, ServletUtil.getRequestParameterOrDefault(request.getRequestParameter("yes"), Boolean.TRUE));
    }

    @Test
    public void postsJsonWithBasicAuthAndReadsTheReplyOrTheError() throws Exception {
        List<String> requests = new ArrayList<>();
        // Port 0 lets the system pick a free port, and a backlog of 0 uses the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api", exchange -> {
            // Method, Authorization, Content-Type and body are joined into one line so a single
            // assertion checks all four.
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Authorization") + " "
                    + exchange.getRequestHeaders().getFirst("Content-Type") + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // The reply uses CRLF line ends and a trailing blank line; the expected body has "\n"
            // after each line and drops the blank one.
            reply(exchange, 201, "{\"id\":1}\r\nsecond\r\n\r\n");
        });
        // The error body "failed\n" is expected back as "failed", with no line end.
        server.createContext("/broken", exchange -> reply(exchange, 500, "failed\n"));
        server.createContext("/empty", exchange -> {
            // A length of -1 sends headers with no body, so an empty string is expected.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        String base = "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
        JSONObject json = new JSONObject().put("name", "page");
        try {
            Map<String, Object> created = ServletUtil.getStringFromURLWithAuth(base + "/api", "a", "b", json, 201);
            // The Authorization value is the Basic header expected for the user "a" and password
            // "b" passed above.
            assertEquals("POST Basic YTpi application/json {\"name\":\"page\"}", requests.get(0));
            assertEquals(201, created.get(ServletUtil.RESPONSE_CODE_KEY));
            assertEquals("{\"id\":1}\nsecond\n", created.get(ServletUtil.RESPONSE_JSON_KEY));

            // A status other than the expected 201 still returns a map holding the code and the
            // error body.
            Map<String, Object> failed = ServletUtil.getStringFromURLWithAuth(base + "/broken", "a", "b", json, 201);
            assertEquals(500, failed.get(ServletUtil.RESPONSE_CODE_KEY));
            assertEquals("failed", failed.get(ServletUtil.RESPONSE_JSON_KEY));

            Map<String, Object> empty = ServletUtil.getStringFromURLWithAuth(base + "/empty", "a", "b", json, 201);
            assertEquals(404, empty.get(ServletUtil.RESPONSE_CODE_KEY));
            assertEquals("", empty.get(ServletUtil.RESPONSE_JSON_KEY));
        } finally {
            server.stop(0);
        }
        // A URL with an unknown scheme is expected to give 400.
        assertEquals(400, ServletUtil.getStringFromURLWithAuth("nowhere:/api", "a", "b", json, 201).get(ServletUtil.RESPONSE_CODE_KEY));
        // The server is stopped by now, so the connection fails and 503 is expected.
        assertEquals(503, ServletUtil.getStringFromURLWithAuth(base + "/api", "a", "b", json, 201).get(ServletUtil.RESPONSE_CODE_KEY));
    }

    @Test
    public void getServiceUsesTheScriptHelperOfTheRequestBindings() {
        // Registering the service in the context lets the script helper in the request bindings
        // find it.
        JCRService service = context.registerInjectActivateService(new JCRServiceImpl());

        assertSame(service, ServletUtil.getService(JCRService.class, context.request()));
    }

    /**
     * sendResponseHeaders must come before the body and takes its exact byte length; closing the
     * stream ends the exchange.
     */
    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
