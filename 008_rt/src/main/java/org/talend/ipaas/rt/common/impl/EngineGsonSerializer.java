/*
 * Concrete serializer whose only job is to supply an EngineEventFactory for event types and
 * implementors.
 */
package org.talend.ipaas.rt.common.impl;

import org.talend.ipaas.rt.common.TipaasJsonSerializer;
import org.talend.ipaas.rt.common.event.impl.EngineEventFactory;

public class EngineGsonSerializer extends AbstractGsonSerializer implements TipaasJsonSerializer {

    public EngineGsonSerializer() {
        super(new EngineEventFactory());
    }
}
