/*
 * Holds one cost account's share of a difference-allocation run. It stores the account id, name
 * and accounting org, the current period id with its start and end dates, and the material ids,
 * dimension column names and dimension value maps to allocate. DiffAllocParamter.addEntry fills
 * it, and DiffAllocHelper.deleteAllocResultByNewBal reads the account, the dates and the material
 * ids to build its delete filter.
 */
package kd.fi.calx.algox.diff;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 差异分摊分录：账簿、期间及本次分摊的物料与维度
 */
public class DiffAllocParamterEntry {
    private Long costAccountId;
    private String costAccountName;
    private Long calOrgId;
    private Long periodId;
    private Date startDate;
    private Date endDate;
    private Set<Object> matIdSet;
    private Set<String> allocDimKeyCols;
    /**
     * Unlike the two sets, this is a list, so repeated dimension maps are kept in insertion order.
     */
    private List<Map<String, Object>> allocDimValsList;

    public Long getCostAccountId() {
        return costAccountId;
    }

    public void setCostAccountId(Long costAccountId) {
        this.costAccountId = costAccountId;
    }

    public String getCostAccountName() {
        return costAccountName;
    }

    public void setCostAccountName(String costAccountName) {
        this.costAccountName = costAccountName;
    }

    public Long getCalOrgId() {
        return calOrgId;
    }

    public void setCalOrgId(Long calOrgId) {
        this.calOrgId = calOrgId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public Set<Object> getMatIdSet() {
        return matIdSet;
    }

    @SuppressWarnings("unchecked")
    public void setMatIdSet(Set matIdSet) {
        this.matIdSet = matIdSet;
    }

    public Set<String> getAllocDimKeyCols() {
        return allocDimKeyCols;
    }

    public void setAllocDimKeyCols(Set<String> allocDimKeyCols) {
        this.allocDimKeyCols = allocDimKeyCols;
    }

    public List<Map<String, Object>> getAllocDimValsList() {
        return allocDimValsList;
    }

    public void setAllocDimValsList(List<Map<String, Object>> allocDimValsList) {
        this.allocDimValsList = allocDimValsList;
    }
}
