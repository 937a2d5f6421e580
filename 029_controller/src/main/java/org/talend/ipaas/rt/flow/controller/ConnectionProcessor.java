/*
 * Maps one string-to-string property map to another through one method.
 */
package org.talend.ipaas.rt.flow.controller;

import java.util.Map;

public interface ConnectionProcessor {
    Map<String, String> process(Map<String, String> props);
}
