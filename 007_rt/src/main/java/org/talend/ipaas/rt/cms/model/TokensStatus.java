/*
 * Swagger-annotated pair of token counts, total and consumed, stored as boxed Integers that stay
 * null until set.
 */
package org.talend.ipaas.rt.cms.model;

import com.wordnik.swagger.annotations.ApiModel;
import com.wordnik.swagger.annotations.ApiModelProperty;

@ApiModel("org.talend.ipaas.rt.cms.model.TokensStatus")
public class TokensStatus {
    private Integer totalTokensCount;
    /**
     * No check ties it to the total; e.g. total 10 and consumed 4 leave 6, and that remainder has
     * to be computed outside this class.
     */
    private Integer consumedTokensCount;

    @ApiModelProperty(value = "totalTokensCount", required = true)
    public Integer getTotalTokensCount() {
        return totalTokensCount;
    }

    public void setTotalTokensCount(Integer totalTokensCount) {
        this.totalTokensCount = totalTokensCount;
    }

    @ApiModelProperty(value = "consumedTokensCount", required = true)
    public Integer getConsumedTokensCount() {
        return consumedTokensCount;
    }

    public void setConsumedTokensCount(Integer consumedTokensCount) {
        this.consumedTokensCount = consumedTokensCount;
    }
}
