package com.ixvara.ai;

import com.google.gson.annotations.SerializedName;

/**
 * One message of an AI chat, as Gson sends it: who wrote it and its text.
 */
public class AiChatMessage {

    @SerializedName("role")
    private String role;
    @SerializedName("content")
    private String content;

    /**
     * Gson leaves a null role or content out of the JSON by default.
     */
    public AiChatMessage(String role, String content) {
        this.role = role;
        this.content = content;
    }
}
