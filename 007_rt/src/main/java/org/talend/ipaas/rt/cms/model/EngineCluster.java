/*
 * Plain bean for an engine cluster holding its id, its name and the id of the account that owns
 * it. Each is a String with a getter and a setter and no checks.
 */
package org.talend.ipaas.rt.cms.model;

import com.wordnik.swagger.annotations.ApiModel;
import com.wordnik.swagger.annotations.ApiModelProperty;

/**
 * A cluster of remote engines that belongs to an account.
 */
@ApiModel("org.talend.ipaas.rt.cms.model.EngineCluster")
public class EngineCluster {

    private String id;
    private String name;
    private String accountId;

    /**
     * The required flag only documents the Swagger model. The setters accept null, and nothing in
     * this class validates the values.
     */
    @ApiModelProperty(value = "id", required = true)
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @ApiModelProperty(value = "name", required = true)
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @ApiModelProperty(value = "accountId", required = true)
    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }
}
