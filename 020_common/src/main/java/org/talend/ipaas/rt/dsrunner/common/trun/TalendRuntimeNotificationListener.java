package org.talend.ipaas.rt.dsrunner.common.trun;

import javax.management.NotificationListener;

/**
 * A listener that is notified when a runtime sends an event.
 * 
 */
public interface TalendRuntimeNotificationListener extends NotificationListener {

    /**
     * @return Flag that indicates the listener is active or not
     */
    public boolean isListenerEnabled();

    /**
     * Enables/disables the listener.
     * 
     * @param isListenerActive true to enable the listener, false to disable it
     */
    public void setListenerEnabled(boolean isListenerActive);

}
