/*
 * Operations on the engine container: install, start, stop and shut down the engine, restart the
 * MQ feature, and report a version.
 */
package org.talend.ipaas.rt.pairing.agent;

import java.io.IOException;

public interface FlowContainerManager {

	void installEngine() throws IOException;

	void startEngine() throws IOException;

	boolean stopEngine() throws IOException;

	boolean shutdownEngine() throws IOException;

    void restartMQFeature();

    String getVersion();

}
