/*
 * Container event with a shutdown hint and two boxed Boolean flags, RE and graceful shutdown, each
 * of which may be null.
 */
package org.talend.ipaas.rt.common.event;

import org.talend.ipaas.rt.common.event.data.ShutdownHint;

public interface ContainerShutdownEvent extends ContainerEvent {

    ShutdownHint getHint();

    void setHint(ShutdownHint hint);

    Boolean getIsRE();

    void setIsRE(Boolean isRE);

    Boolean getIsGracefulShutdown();

    void setIsGracefulShutdown(Boolean isGracefulShutdown);
}
