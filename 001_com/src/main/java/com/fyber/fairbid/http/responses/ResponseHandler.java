/*
 * Receives the outcome of one HttpConnection call: process turns the response stream into the
 * content value, then onSuccess or onError is called with the status code, the response headers
 * and that content. Declared in Java so that implementers may take the headers as a read-only or a
 * mutable map.
 */
package com.fyber.fairbid.http.responses;

import com.fyber.fairbid.ParsingException;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * @param <V> the type of the value the response body is turned into.
 */
public interface ResponseHandler<V> {

    /**
     * Reads the response body; called on the connection's thread before the connection closes.
     */
    V process(int statusCode, String responseMessage, InputStream inputStream)
            throws IOException, ParsingException;

    void onSuccess(int statusCode, Map<String, List<String>> headers, V response);

    void onError(int statusCode, Map<String, List<String>> headers, V response, String errorMessage);
}
