package org.talend.ipaas.rt.common.event.impl;

import java.util.Date;

import org.talend.ipaas.rt.common.event.Event;

/**
 * Fields common to every event. Gson writes the field names as they stand here, so they are part of
 * the message format.
 */
public abstract class AbstractEvent implements Event {

    /**
     * The Date is stored and returned as the same mutable instance, so a caller that changes it
     * changes the event.
     */
    private Date creationTime;

    private String accountId;

    /**
     * A Boolean, so null (never set) is distinct from false.
     */
    private Boolean expired;

    @Override
    public Date getCreationTime() {
        return creationTime;
    }

    @Override
    public void setCreationTime(Date creationTime) {
        this.creationTime = creationTime;
    }

    @Override
    public String getAccountId() {
        return accountId;
    }

    @Override
    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    @Override
    public Boolean getExpired() {
        return expired;
    }

    @Override
    public void setExpired(Boolean expired) {
        this.expired = expired;
    }
}
