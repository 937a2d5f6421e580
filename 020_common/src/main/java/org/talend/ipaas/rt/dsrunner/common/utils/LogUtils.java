/*
 * Builds log message strings that end with a JSON rendering of a context object. Each msg overload
 * fills SLF4J-style {} placeholders in the caller's message, then puts that text and the object's
 * JSON into the pattern "{} / object: {}". The JSON comes from one shared ObjectMapper, held by a
 * static singleton, with a mix-in registered for FlowDeployInfo.
 */
package org.talend.ipaas.rt.dsrunner.common.utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;

import org.slf4j.helpers.MessageFormatter;
import org.talend.ipaas.engine.FlowDeployInfo;
import org.talend.ipaas.rt.dsrunner.common.ESBArtifactMixin;

/**
 * Logging helper methods.
 */
public class LogUtils {

    /** The log topic to pause the delivery. */
    public static final String LOGGING_TOPIC_PAUSE = "org/talend/ipaas/rt/log_collector/pause";

    /** The log topic to resume the delivery. */
    public static final String LOGGING_TOPIC_RESUME = "org/talend/ipaas/rt/log_collector/resume";

    /**
     * Holds the shared mapper that the static msgFooter method reaches through this instance.
     */
    private static final LogUtils INSTANCE = new LogUtils();

    /**
     * When FlowDeployInfo is serialized, Jackson applies the annotations declared on
     * ESBArtifactMixin.
     */
    private final SimpleModule module = new SimpleModule()
            .setMixInAnnotation(FlowDeployInfo.class, ESBArtifactMixin.class);

    private final ObjectMapper om = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .registerModule(module);

    private static final String FORMAT = "{} / object: {}";

    public static String msg(Object object, String msg) {
        // The message is passed as an argument, not as the pattern, so any braces in it stay
        // literal.
        return MessageFormatter.format(FORMAT, msg, msgFooter(object)).getMessage();
    }

    public static String msg(Object object, String msg, Object arg) {
        // For example, msg(o, "id {}", 7) gives "id 7 / object: " followed by o's JSON.
        return MessageFormatter.format(FORMAT, MessageFormatter.format(msg, arg).getMessage(), msgFooter(object)).getMessage();
    }

    public static String msg(Object object, String msg, Object arg1, Object arg2) {
        return MessageFormatter.format(FORMAT, MessageFormatter.format(msg, arg1, arg2).getMessage(), msgFooter(object)).getMessage();
    }

    public static String msg(Object object, String msg, Object... arguments) {
        return MessageFormatter.format(FORMAT, MessageFormatter.arrayFormat(msg, arguments).getMessage(), msgFooter(object)).getMessage();
    }

    private static String msgFooter(Object object) {
        try {
            return INSTANCE.om.writeValueAsString(object);
        } catch (JsonProcessingException e) {
            // A serialization failure becomes "?" so that building a log message never throws from
            // here.
            return "?";
        }
    }

}
