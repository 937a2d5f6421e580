/*
 * Asks for shutdown preparation and gives the caller a boolean outcome.
 */
package org.talend.ipaas.rt.flow.container;

public interface ShutdownAgent {

    boolean prepareShutdown();
}
