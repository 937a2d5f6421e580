package org.talend.ipaas.rt.flow.container.log;

import java.io.Serializable;

import com.google.gson.Gson;

/**
 * A management log message: the JSON form of a log representation or of an event context.
 */
public class JsonMessage {

    /**
     * Gson instances are thread-safe, so one is shared by all messages.
     */
    private static final Gson GSON = new Gson();

    private final Serializable content;

    public JsonMessage(Serializable content) {
        this.content = content;
    }

    /**
     * The content is serialized again on every call.
     */
    public String getFormattedMessage() {
        return GSON.toJson(content);
    }
}
