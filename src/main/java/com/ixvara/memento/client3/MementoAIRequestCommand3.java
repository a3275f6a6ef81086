/*
 * Sends an AI chat conversation to the server as a POST "ai_request" command and reads back the
 * answer and the remaining request count. The command has no URL parameters. The message list goes
 * into the request body as Gson JSON. The nested result parses the JSON reply only after the base
 * result has checked it for an error.
 */
package com.ixvara.memento.client3;

import com.google.gson.Gson;
import com.ixvara.ai.AiChatMessage;
import com.ixvara.ai.AiChatRequest;
import com.ixvara.memento.client.commands.MementoCommandWithAuthorizeBase;

import java.io.StringWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MementoAIRequestCommand3 extends
        MementoCommandWithAuthorizeBase<MementoAIRequestCommand3.MementoAIRequestResult> {

    private final List<AiChatMessage> messages;

    public MementoAIRequestCommand3(String authorization, List<AiChatMessage> messages) {
        super(authorization);
        this.messages = messages;
    }

    @Override
    public String getCommandName() {
        return "ai_request";
    }

    @Override
    public String getRequestMethod() {
        return "POST";
    }

    @Override
    public Map<String, String> getCommandParams() {
        return new HashMap<>();
    }

    @Override
    protected MementoAIRequestResult createResultInstance() {
        return new MementoAIRequestResult();
    }

    @Override
    protected boolean isHaveRequestBody() {
        return true;
    }

    @Override
    protected void writeOutput(StringWriter stringWriter) throws JSONException {
        // The request object gets an empty string as its first argument, the stored messages, and
        // 0.0f as its third argument, and the body is that object's Gson JSON.
        stringWriter.append(new Gson().toJson(new AiChatRequest("", messages, 0.0f)));
    }

    public static class MementoAIRequestResult extends MementoResultBase3 {
        private String answer;
        private int limit;

        @Override
        public void setBody(JSONObject body) throws JSONException {
            super.setBody(body);

            // On an error reply the answer stays null and the limit stays 0.
            if (isHaveError()) {
                return;
            }

            answer = body.getString("answer");
            // When the reply has no remaining-requests field, limit becomes -1, so a caller can
            // tell an absent count from a real count of 0.
            limit = body.optInt("memento_ai_requests_remaining", -1);
        }

        public int getLimit() {
            return limit;
        }

        public String getAnswer() {
            return answer;
        }
    }
}
