/*
 * Adds the signed-in user's session to a command's HTTP connection. When the subclass reports a
 * body, it also sends the text that writeOutput produces as UTF-8 JSON; customizeConnection ties
 * isHaveRequestBody and writeOutput together.
 */
package com.ixvara.memento.client.commands;

import com.ixvara.memento.client.results.MementoResultBase;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;

/**
 * A command sent on behalf of a signed-in user: the session id goes in the "authorization" header,
 * and commands with a request body write it as UTF-8 JSON.
 */
public abstract class MementoCommandWithAuthorizeBase<R extends MementoResultBase> extends MementoCommandBase<R> {

    public static final String AUTHORIZATION_HEADER = "authorization";

    private String sessionId;

    public MementoCommandWithAuthorizeBase(String sessionId) {
        this.sessionId = sessionId;
    }

    protected abstract boolean isHaveRequestBody();

    /**
     * Writes nothing by default, so a subclass that reports a body without overriding this sends
     * an empty body of length 0.
     */
    protected void writeOutput(StringWriter stringWriter) throws JSONException {
    }

    @Override
    protected void customizeConnection(HttpURLConnection connection) throws IOException, JSONException {
        if (sessionId != null) {
            connection.setRequestProperty(AUTHORIZATION_HEADER, sessionId);
        }
        if (isHaveRequestBody()) {
            StringWriter stringWriter = new StringWriter();
            writeOutput(stringWriter);
            // The length is taken from the encoded bytes, not the characters: "é" is one char but
            // two UTF-8 bytes.
            byte[] body = stringWriter.toString().getBytes(StandardCharsets.UTF_8);

            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // The exact byte count must be set before getOutputStream connects, because
            // HttpURLConnection rejects request properties and streaming mode once connected.
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
        }
    }
}
