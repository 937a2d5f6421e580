/*
 * Appends a JSON rendering of an object to a log message, giving the message followed by " /
 * object: " and the object's JSON. Each msg overload first fills the caller's {} placeholders with
 * SLF4J's MessageFormatter, then wraps the result with the shared template. Serialization goes
 * through one static ObjectMapper whose mix-in hides FlowDeployInfo's context map.
 */
package org.talend.ipaas.rt.deployment.agent.common.utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;

import org.slf4j.helpers.MessageFormatter;
import org.talend.ipaas.engine.FlowDeployInfo;

/**
 * Log utils to add the information of the current object to the log message
 *
 */
public class LogUtils {

    private static final LogUtils INSTANCE = new LogUtils();

    private static final String FORMAT = "{} / object: {}";

    /**
     * Attaches FlowDeployInfoMixin to FlowDeployInfo so that the context map is left out of the
     * JSON.
     */
    private final SimpleModule module = new SimpleModule().setMixInAnnotation(FlowDeployInfo.class, FlowDeployInfoMixin.class);

    private final ObjectMapper om = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .registerModule(module);

    public static String msg(final Object object, final String msg) {
        return MessageFormatter.format(FORMAT, msg, msgFooter(object))
                .getMessage();
    }

    public static String msg(final Object object, final String msg, final Object arg) {
        return MessageFormatter.format(FORMAT, MessageFormatter.format(msg, arg)
                .getMessage(), msgFooter(object))
                .getMessage();
    }

    public static String msg(final Object object, final String msg, final Object arg1, final Object arg2) {
        return MessageFormatter.format(FORMAT, MessageFormatter.format(msg, arg1, arg2)
                .getMessage(), msgFooter(object))
                .getMessage();
    }

    /**
     * Uses arrayFormat so that any number of arguments fill the placeholders in order; for
     * example, "Step {} of {} in {}" with 1, 3 and plan gives "Step 1 of 3 in plan".
     */
    public static String msg(final Object object, final String msg, final Object... arguments) {
        return MessageFormatter.format(FORMAT, MessageFormatter.arrayFormat(msg, arguments)
                .getMessage(), msgFooter(object))
                .getMessage();
    }

    /**
     * A JsonProcessingException yields "?" instead of propagating, so the log line is still
     * produced.
     */
    private static String msgFooter(final Object object) {
        try {
            return INSTANCE.om.writeValueAsString(object);
        } catch (JsonProcessingException e) {
            return "?";
        }
    }
}
