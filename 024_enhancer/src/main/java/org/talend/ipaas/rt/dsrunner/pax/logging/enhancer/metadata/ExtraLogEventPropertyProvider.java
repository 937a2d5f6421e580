/*
 * Maps a bundle name and its info to extra log event properties.
 */
package org.talend.ipaas.rt.dsrunner.pax.logging.enhancer.metadata;

import java.util.Map;

public interface ExtraLogEventPropertyProvider<T> {

    Map<String, String> getExtraLogEventProperties(String bundleFullName, T bundleInfo);

}
