/*
 * Handles JSON log events whose MDC entries travel as top-level fields prefixed "--mdc--".
 * handleLogEvent converts the text through the inherited convert, drops the event if that yields
 * null, then parses the same text again with Jackson to collect the prefixed fields, with the
 * prefix removed, as extra MDC. These are merged through updateMdcForLogEvent and the result goes
 * to the processor if one is given. The metadata provider is never consulted here, and null is
 * passed as the metadata argument.
 */
package org.talend.ipaas.rt.dsrunner.pax.logging.enhancer.handlers;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.logging.log4j.core.LogEvent;
import org.talend.ipaas.rt.dsrunner.pax.logging.enhancer.LogsMetadataProvider;
import org.talend.ipaas.rt.dsrunner.pax.logging.enhancer.processors.Processor;

public abstract class MsJsonLogEventHandler<T> extends AbstractJsonLogEventHandler<T> {
    private static final String MDC_PREFIX = "--mdc--";

    private static final int MDC_PREFIX_LENGTH = MDC_PREFIX.length();

    @Override
    protected Map<String, String> getExtraLogEventProperties(
            String logEventString, T logsMetadata)
    {
        // Null, blank or unparsable input gives an empty map, so the caller still processes the
        // event without extra MDC.
        Map<String, String> props = new HashMap<String, String>();

        if (logEventString == null || logEventString.trim().isEmpty()) {
            return props;
        }

        JsonNode json;
        try {
            json = new ObjectMapper().readTree(logEventString);
        } catch (IOException e) {
            return props;
        }

        // Only top-level fields are scanned; for example "--mdc--flowId":"42" yields the entry
        // flowId mapped to "42", and fields without the prefix are ignored.
        for (Iterator<String> i = json.fieldNames(); i.hasNext(); ) {
            String fieldName = i.next();
            if (fieldName.startsWith(MDC_PREFIX)) {
                String mdcPropertyName = fieldName.substring(MDC_PREFIX_LENGTH);
                String mdcPropertyValue = getJsonProperty(json, fieldName);
                // Values come from asText with a null default, and fields whose value resolves to
                // null are skipped.
                if (mdcPropertyValue != null) {
                    props.put(mdcPropertyName, mdcPropertyValue);
                }
            }
        }

        return props;
    }

    private String getJsonProperty(JsonNode json, String propertyName,
            String defaultValue)
    {
        if (json.get(propertyName) != null) {
            return json.get(propertyName).asText(defaultValue);
        } else {
            return defaultValue;
        }
    }

    private String getJsonProperty(JsonNode json, String propertyName) {
        return getJsonProperty(json, propertyName, null);
    }

    @Override
    protected void handleLogEvent(String textLogEvent, Processor processor, LogsMetadataProvider<T> logsMetadata)
            throws Exception {
        LogEvent logEvent = convert(textLogEvent);

        if (logEvent == null) {
            return;
        } else {
            logEvent = updateMdcForLogEvent(logEvent, getExtraLogEventProperties(textLogEvent, null));
        }
        // With no processor the event is still parsed but then dropped.
        if (processor != null) {
            processor.processLogEvent(logEvent);
        }
    }
}
