package com.sap.wcms.fiji.es.core.utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.request.RequestParameter;
import org.apache.sling.api.scripting.SlingBindings;
import org.apache.sling.api.scripting.SlingScriptHelper;
import org.apache.sling.commons.json.JSONObject;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>The {@link ServletUtil} class holds the utilities used by the servlets
 *
 */
public class ServletUtil {

    private static final Logger LOGGER = LoggerFactory.getLogger(ServletUtil.class);

    /**
     * A UTF-8 encoding key
     */
    public static final String UTF8_CHARSET = "UTF-8";

    /**
     * A Cache-control key
     */
    public static final String CACHE_CONTROL = "Cache-control";

    /**
     * A charset param key
     */
    public static final String CHARSET_PARAM = ";charset=";

    /**
     * A Json content-type key
     */
    public static final String JSON_CONTENT_TYPE = "application/json";

    /**
     * A Html content-type key
     */
    public static final String HTML_CONTENT_TYPE = "text/html";

    /**
     * A new line symbol
     */
    public static final String NEW_LINE = "\n";

    /**
     * A response code key
     */
    public static final String RESPONSE_CODE_KEY = "responseCode";

    /**
     * A response json response key
     */
    public static final String RESPONSE_JSON_KEY = "responseJson";

    /**
     * Declaring private constructor
     */
    private ServletUtil() {};

    /**
     * <p>Sets the given status and content type, then adds a userMessage to the response
     * output stream
     * 
     * @param response
     *        the {@link SlingHttpServletResponse}
     * @param userMessage
     *        the message to print
     * @param contentType
     *        the content type
     * @param status
     *        the {@link HttpServletResponse.SC_*} response value
     */
    public static void sendMessage(SlingHttpServletResponse response, String userMessage, String contentType, int status) {
        // Status and content type are set first because they cannot change once the body is
        // committed.
        response.setContentType(contentType);
        response.setStatus(status);
        printMessageToResponse(response, userMessage);
    }

    /**
     * <p>Prints a message to the stream of the response
     * 
     * @param response
     *        the {@link SlingHttpServletResponse}
     * @param userMessage
     *        the message to print
     */
    public static void printMessageToResponse(SlingHttpServletResponse response, String userMessage) {
        // The writer is closed after printing, so this must be the last output to the response.
        // Write errors are only logged and the caller is not told.
        PrintWriter writer = null;
        try {
            writer = response.getWriter();
            writer.print(userMessage);
        } catch (IOException e) {
            LOGGER.error("Could not write to response stream, userMessage = {}", userMessage, e);
        } finally {
            if (writer != null) {
                writer.close();
            }
        }
    }

    /**
     * <p>Return the value of the <tt>requestParameter</tt> as a String. If the value of <tt>requestParameter</tt> is <code>null</code>,
     * this method returns the <tt>defaultValue</tt> parameter.
     * 
     * @param requestParameter
     *        the request parameter value
     * @param defaultValue
     *        the default value
     * @return the <tt>requestParameter</tt> value or <tt>defaultValue</tt> if the <tt>requestParameter</tt> is <code>null</code>
     */
    public static String getRequestParameterOrDefault(RequestParameter requestParameter, String defaultValue) {
        String result;
        // Only an absent parameter falls back to the default; a present empty value returns an
        // empty string.
        if (null == requestParameter) {
            result = defaultValue;
        } else {
            result = requestParameter.getString();
        }
        return result;
    }

    /**
     * <p>Return the boolean value of the <tt>requestParameter</tt>. If the value of <tt>requestParameter</tt> is <code>null</code>,
     * this method returns the <tt>defaultValue</tt> parameter.
     * 
     * @param requestParameter
     *        the request parameter value
     * @param defaultValue
     *        the default value
     * @return the <tt>requestParameter</tt> value or <tt>defaultValue</tt> if the <tt>requestParameter</tt> is <code>null</code>
     */
    public static Boolean getRequestParameterOrDefault(RequestParameter requestParameter, Boolean defaultValue) {
        Boolean result;
        if (null == requestParameter) {
            result = defaultValue;
        } else {
            // Boolean.valueOf is true only for "true" in any case, so "yes" or "1" give false
            // rather than the default.
            result = Boolean.valueOf(requestParameter.getString());
        }
        return result;
    }

    /**
     * <p>Returns the response values from a POST request towards the provided <tt>urlString</tt> using the <tt>json</tt> as request body and
     * <tt>username</tt> and <tt>password</tt> for authentication.
     * 
     * @param urlString
     *        the url string
     * @param username
     *        user name for authentication
     * @param password
     *        password for authentication
     * @param json
     *        the request body
     * @param successfulResponseCode
     *        the success response code
     * @return the response values from a POST request towards the provided <tt>urlString</tt> using the <tt>json</tt> as request body and
     *         <tt>username</tt> and <tt>password</tt> for authentication. The returned map holds the following keys:
     *         <ul>
     *         <li><tt>responseCode</tt>: the response code</li>
     *         <li><tt>responseJson</tt>: the response message body or error</li>
     *         </ul>
     */
    public static Map<String, Object> getStringFromURLWithAuth(String urlString, String username, String password, JSONObject json, int successfulResponseCode) {
        BufferedWriter writer = null;
        Map<String, Object> response = new HashMap<String, Object>();
        try {
            URL url = new URL(urlString);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            // setDoOutput must be set before getOutputStream, or the request body cannot be
            // written.
            connection.setDoOutput(true);
            connection.setRequestProperty("Accept", "application/json");
            // Basic credentials are the UTF-8 bytes of "username:password" in Base64; for example
            // "a:b" becomes "YTpi".
            connection.setRequestProperty("Authorization", "Basic " + new String(Base64.encodeBase64((username + ":" + password).getBytes(UTF8_CHARSET)), UTF8_CHARSET));
            connection.setRequestProperty("Content-Type", JSON_CONTENT_TYPE);
            writer = new BufferedWriter(new OutputStreamWriter(connection.getOutputStream(), UTF8_CHARSET));
            writer.write(json.toString());
            // Flushing pushes the buffered body onto the connection before getResponseCode sends
            // the request and waits for the reply.
            writer.flush();

            int connectionResponse = connection.getResponseCode();
            // responseCode is always present in the returned map; responseJson is present only
            // when a reply was read.
            response.put(RESPONSE_CODE_KEY, connectionResponse);
            // Only an exact match counts as success. With 200 expected, a 201 is logged as an API
            // error; a reply with no error stream, such as that 201 or an error with no body,
            // gives an empty response.
            if (connectionResponse == successfulResponseCode) {
                response.put(RESPONSE_JSON_KEY, read(connection.getInputStream()));
            } else {
                InputStream errorStream = connection.getErrorStream();
                String errorResponse = errorStream != null ? read(errorStream) : StringUtils.EMPTY;
                LOGGER.error("API error: response code = " + connectionResponse + ", request = " + json + ", response = " + errorResponse);
                response.put(RESPONSE_JSON_KEY, errorResponse);
            }

        } catch (MalformedURLException e) {
            // The exception branches store a locally chosen status instead of a remote one: 400
            // for a malformed URL, 500 for an unsupported charset, 503 for other I/O failures.
            LOGGER.error("Incorrect URL: " + urlString, e);
            response.put(RESPONSE_CODE_KEY, HttpServletResponse.SC_BAD_REQUEST);
        } catch (UnsupportedEncodingException e) {
            LOGGER.error("UTF-8 charset is not supported", e);
            response.put(RESPONSE_CODE_KEY, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        } catch (IOException e) {
            LOGGER.error("Could not read from the URL provided: " + urlString, e);
            response.put(RESPONSE_CODE_KEY, HttpServletResponse.SC_SERVICE_UNAVAILABLE);
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    LOGGER.error("Could not close the output stream", e);
                }
            }
        }
        return response;
    }

    /**
     * <p>Retrieves the response stream and returns it as a String; appends the new line symbol at the end
     * of each row.
     * 
     * @param stream
     *        the {@link InputStream}
     * @return a {@link String} that represents the response
     */
    public static String read(InputStream stream) {
        BufferedReader reader = null;
        StringBuilder stringBuilder = new StringBuilder();
        try {
            // Lines are decoded as UTF-8, whatever charset the response declares.
            reader = new BufferedReader(new InputStreamReader(stream, UTF8_CHARSET));
            String inputLine;
            while ((inputLine = reader.readLine()) != null) {
                // readLine strips \n, \r or \r\n, so every line ending becomes \n; for example
                // "a\r\nb" is returned as "a\nb".
                stringBuilder.append(inputLine).append(NEW_LINE);
            }
        } catch (UnsupportedEncodingException e) {
            // On a read failure the text gathered so far is returned, possibly empty, rather than
            // an error.
            LOGGER.error("UTF-8 charset is not supported", e);
        } catch (IOException e) {
            LOGGER.error("Could not read response", e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    LOGGER.error("Could not close the input stream", e);
                }
            }
        }
        String response = stringBuilder.toString();
        // Removes just the newline appended after the last line, so a body ending in a blank line
        // keeps one \n.
        if (response.endsWith(NEW_LINE)) {
            return StringUtils.removeEnd(response, NEW_LINE);
        }
        return response;
    }

    /**
     * <p>Loads a sling service reference for the provided <tt>serviceClass</tt>. If a service reference is already loaded into the <tt>request</tt>
     * attributes, then that reference is used.
     * 
     * @param serviceClass
     *        the class for which a service reference wil be loaded
     * @param request
     *        the {@link SlingHttpServletRequest}. It could be <code>null</code>, case in which the service reference is obtained from the
     *        {@link BundleContext} associated with the <tt>serviceClass</tt>.
     * @return a sling service reference for the provided <tt>serviceClass</tt>
     */
    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> serviceClass, SlingHttpServletRequest request) {

        T serviceRef = null;
        // SlingBindings are found in the request attributes when a script set them. When they are
        // absent, or the request is null, the service is looked up through the bundle that loaded
        // serviceClass.
        SlingBindings bindings = (request != null) ? (SlingBindings) request.getAttribute(SlingBindings.class.getName()) : null;
        if (bindings == null) {
            BundleContext bundleContext = FrameworkUtil.getBundle(serviceClass).getBundleContext();
            ServiceReference serviceReference = bundleContext.getServiceReference(serviceClass.getName());
            if (serviceReference != null) {
                serviceRef = (T) bundleContext.getService(serviceReference);
            }
        } else {
            SlingScriptHelper slingHelper = bindings.getSling();
            // Returns null when the bindings carry no SlingScriptHelper.
            if (slingHelper != null) {
                serviceRef = slingHelper.getService(serviceClass);
            }
        }
        return serviceRef;
    }

}
