package org.talend.ipaas.rt.flow.container.log.representation;

import java.io.Serializable;

/**
 * Marker interface for JSON logging objects.
 */
public interface LogRepresentation extends Serializable {
}
