/*
 * A response handler whose body is a JSON object. An empty body gives null; a body that is not a
 * JSON object raises a ParsingException, which the connection reports through onError.
 */
package com.fyber.fairbid.http.responses;

import com.fyber.fairbid.ParsingException;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public interface JsonObjectResponseHandler extends ResponseHandler<JSONObject> {

    @Override
    default JSONObject process(int statusCode, String responseMessage, InputStream inputStream)
            throws IOException, ParsingException {
        if (inputStream == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = inputStream.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        String body = out.toString("UTF-8");
        if (body.trim().isEmpty()) {
            return null;
        }
        try {
            return new JSONObject(body);
        } catch (JSONException e) {
            throw new ParsingException("The response is not a JSON object: " + e.getMessage(), e);
        }
    }
}
