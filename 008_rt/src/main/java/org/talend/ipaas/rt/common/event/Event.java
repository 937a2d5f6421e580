/*
 * Base event contract: a creation time, an account id and a Boolean expiry flag that may be null.
 */
package org.talend.ipaas.rt.common.event;

import java.util.Date;

public interface Event {

    Date getCreationTime();

    void setCreationTime(Date creationTime);

    String getAccountId();

    void setAccountId(String accountId);

    Boolean getExpired();

    void setExpired(Boolean expired);
}
