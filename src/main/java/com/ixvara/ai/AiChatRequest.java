package com.ixvara.ai;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The body of an AI request, serialized by Gson: the model name, the chat so far and the sampling
 * temperature.
 */
public class AiChatRequest {

    @SerializedName("model")
    private String model;
    @SerializedName("messages")
    private List<AiChatMessage> messages;
    /**
     * A primitive, so Gson always writes it, 0 included; a null model or message list is left out
     * of the JSON.
     */
    @SerializedName("temperature")
    private float temperature;

    public AiChatRequest(String model, List<AiChatMessage> messages, float temperature) {
        this.model = model;
        this.messages = messages;
        this.temperature = temperature;
    }
}
