/*
 * Servlet and HTTP client helpers: deriving the scheme-and-host base URL of a request, fetching a
 * URL's status and body with a GET, and writing a status, content type and text body to a servlet
 * response.
 */
package com.rennero.upgrader.utils;

import static com.rennero.upgrader.utils.TagUtils.LOG_TAG;

import com.rennero.upgrader.models.Response;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class HttpUtils {

    public static String getBaseUrl(HttpServletRequest request) {
        return request.getScheme() + "://" + request.getRequestURL().toString().split("/")[2];
    }

    public static Response httpGet(String urlString) {
        try (DefaultHttpClient httpClient = new DefaultHttpClient()) {
            final HttpResponse response = httpClient.execute( new HttpGet(urlString));
            final BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
            String content;
            StringBuilder bodyBuilder = new StringBuilder();
            while ((content = reader.readLine()) != null) {
                // readLine strips line terminators, so a multi-line body comes back joined with no
                // separators.
                bodyBuilder.append(content);
            }
            reader.close();
            // Any status code is returned as-is. Only transport or read errors throw.
            return new Response(response.getStatusLine().getStatusCode(), bodyBuilder.toString());
        } catch (Exception e) {
            throw new RuntimeException(String.format("%s : Encountered error while getting the response from url : %s", LOG_TAG, urlString), e);
        }
    }

    public static void writeResponse(HttpServletResponse response, String message, int status, String contentType) {
        // Status and content type are set before getWriter, and the try closes the writer, which
        // ends the response body.
        response.setStatus(status);
        response.setContentType(contentType);
        try (PrintWriter out = response.getWriter()) {
            out.write(message);
        } catch (IOException e) {
            throw new RuntimeException(String.format("%s : Encountered exception while writing response ", LOG_TAG), e);
        }
    }

}
