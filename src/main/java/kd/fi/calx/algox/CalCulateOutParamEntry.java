/*
 * Holds one outbound-cost calculation entry: a cost account id, a calculation range id, the
 * material ids in scope and an end date. CalCulateOutParams keys these entries by
 * "costAccountId@calRangeId" and fills the materials through its addEntry methods.
 */
package kd.fi.calx.algox;

import java.util.Date;
import java.util.Set;

/**
 * 出库核算范围分录：核算账簿、核算范围及其物料
 */
public class CalCulateOutParamEntry {
    private Long costAccountId;
    private Long calRangeId;
    /**
     * Null until set; CalCulateOutParams.addEntry creates an empty set on first use.
     */
    private Set<Object> materialIds;
    private Date endDate;

    public Long getCostAccountId() {
        return costAccountId;
    }

    public void setCostAccountId(Long costAccountId) {
        this.costAccountId = costAccountId;
    }

    public Long getCalRangeId() {
        return calRangeId;
    }

    public void setCalRangeId(Long calRangeId) {
        this.calRangeId = calRangeId;
    }

    public Set<Object> getMaterialIds() {
        return materialIds;
    }

    public void setMaterialIds(Set<Object> materialIds) {
        this.materialIds = materialIds;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }
}
