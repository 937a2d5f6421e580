/*
 * Container event carrying a ShutdownHint and two boxed Boolean flags, each a plain field stored
 * and returned unchanged.
 */
package org.talend.ipaas.rt.common.event.impl;

import org.talend.ipaas.rt.common.event.ContainerShutdownEvent;
import org.talend.ipaas.rt.common.event.data.ShutdownHint;

class DefaultContainerShutdownEvent extends AbstractContainerEvent implements ContainerShutdownEvent {


    private ShutdownHint hint;

    /**
     * Boxed, so it reads null until set; unboxing it into a boolean before then throws
     * NullPointerException.
     */
    private Boolean isRE;

    /**
     * Same as isRE: null until its setter runs.
     */
    private Boolean isGracefulShutdown;


    @Override
    public ShutdownHint getHint() {
        return hint;
    }

    @Override
    public void setHint(ShutdownHint hint) {
        this.hint = hint;
    }

    @Override
    public Boolean getIsRE() {
        return isRE;
    }

    @Override
    public void setIsRE(Boolean isRE) {
        this.isRE = isRE;
    }

    @Override
    public Boolean getIsGracefulShutdown() {
        return isGracefulShutdown;
    }

    @Override
    public void setIsGracefulShutdown(Boolean isGracefulShutdown) {
        this.isGracefulShutdown = isGracefulShutdown;
    }
}
