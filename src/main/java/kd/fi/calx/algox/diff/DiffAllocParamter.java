/*
 * Gathers the options and per-account entries for one difference-allocation run. Entries are kept
 * in a map keyed by a string whose part before the first "@" is the cost account id. addEntry
 * builds a missing entry from a cost-account query and the account's current period. For new and
 * existing keys alike, it then merges material ids, dimension column names and dimension value
 * maps into the entry. The remaining fields are plain holders that addEntry neither reads nor
 * changes.
 */
package kd.fi.calx.algox.diff;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.calx.algox.helper.PeriodHelper;

/**
 * 差异分摊参数，分录以“核算账簿id@核算范围id”为键
 */
public class DiffAllocParamter {
    /**
     * The flags below default to false, the ints to 0, and the ids and strings to null until set;
     * nothing in this class checks or links them.
     */
    private Date startTime;
    private Long alloctor;
    private boolean onlyAdjustDiff;
    private Long reportId;
    private String allocModel;
    private String carryRule;
    private boolean writerpt;
    private boolean writeErrRpt;
    private boolean runJob;
    private boolean parallel;
    private boolean lastLevel;
    private boolean allocByCostSys;
    private boolean lastLayer;
    private String nestPreDiffDsCache;
    private String nestMatUseQtyDsCache;
    private String allocDims;
    private String equationSetDims;
    private boolean circle;
    private int precision;
    private String matConditionType;
    private boolean rework;
    private Long allocRecordId;
    /**
     * setEntityEntry replaces this map as a whole, and addEntry then looks up and adds to
     * whichever map is current.
     */
    private Map<String, DiffAllocParamterEntry> entityEntry = new HashMap<>(16);

    /**
     * 并入同键分录；新分录取账簿名称、核算组织及当前期间
     */
    public void addEntry(String key, Set<Object> matIds, Set<String> dimKeys, List<Map<String, Object>> dimValsList) {
        DiffAllocParamterEntry entry = entityEntry.get(key);
        if (entry == null) {
            // The key must start with a numeric account id before "@", so "101@201" gives 101; any
            // other prefix throws NumberFormatException.
            Long costAccountId = Long.valueOf(key.split("@")[0]);
            // The account row must exist, since its name and calorg are read from it directly.
            DynamicObject costAccount = QueryServiceHelper.queryOne("cal_bd_costaccount", "id,name,calorg",
                    new QFilter[]{new QFilter("id", "=", costAccountId)});
            // With no current period, the entry keeps a null period id and null start and end
            // dates. DiffAllocHelper.deleteAllocResultByNewBal uses those dates as its bookdate
            // bounds.
            DynamicObject period = PeriodHelper.getCurrentPeriod(costAccountId);
            entry = new DiffAllocParamterEntry();
            entry.setCostAccountId(costAccountId);
            entry.setCostAccountName(costAccount.getString("name"));
            entry.setCalOrgId(costAccount.getLong("calorg"));
            if (period != null) {
                entry.setPeriodId(period.getLong("id"));
                entry.setStartDate(period.getDate("begindate"));
                entry.setEndDate(period.getDate("enddate"));
            }
            // The collections are created only for a new key, so a second call with the same key
            // reuses them rather than replacing them.
            entry.setMatIdSet(new HashSet<>(16));
            entry.setAllocDimKeyCols(new HashSet<>(16));
            entry.setAllocDimValsList(new ArrayList<>(16));
            entityEntry.put(key, entry);
        }
        // Each argument must be non-null, because addAll rejects null. The two sets drop
        // duplicates but the value list keeps them: adding material 501 with dims {material=501,
        // lot=L1} twice leaves one id and one copy of each key column, but two equal maps in the
        // list.
        entry.getMatIdSet().addAll(matIds);
        entry.getAllocDimKeyCols().addAll(dimKeys);
        entry.getAllocDimValsList().addAll(dimValsList);
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Long getAlloctor() {
        return alloctor;
    }

    public void setAlloctor(Long alloctor) {
        this.alloctor = alloctor;
    }

    public boolean isOnlyAdjustDiff() {
        return onlyAdjustDiff;
    }

    public void setOnlyAdjustDiff(boolean onlyAdjustDiff) {
        this.onlyAdjustDiff = onlyAdjustDiff;
    }

    public Long getReportId() {
        return reportId;
    }

    public void setReportId(Long reportId) {
        this.reportId = reportId;
    }

    public String getAllocModel() {
        return allocModel;
    }

    public void setAllocModel(String allocModel) {
        this.allocModel = allocModel;
    }

    public String getCarryRule() {
        return carryRule;
    }

    public void setCarryRule(String carryRule) {
        this.carryRule = carryRule;
    }

    public boolean isWriterpt() {
        return writerpt;
    }

    public void setWriterpt(boolean writerpt) {
        this.writerpt = writerpt;
    }

    public boolean isWriteErrRpt() {
        return writeErrRpt;
    }

    public void setWriteErrRpt(boolean writeErrRpt) {
        this.writeErrRpt = writeErrRpt;
    }

    public boolean isRunJob() {
        return runJob;
    }

    public void setRunJob(boolean runJob) {
        this.runJob = runJob;
    }

    public boolean isParallel() {
        return parallel;
    }

    public void setParallel(boolean parallel) {
        this.parallel = parallel;
    }

    public boolean isLastLevel() {
        return lastLevel;
    }

    public void setLastLevel(boolean lastLevel) {
        this.lastLevel = lastLevel;
    }

    public boolean isAllocByCostSys() {
        return allocByCostSys;
    }

    public void setAllocByCostSys(boolean allocByCostSys) {
        this.allocByCostSys = allocByCostSys;
    }

    public boolean isLastLayer() {
        return lastLayer;
    }

    public void setLastLayer(boolean lastLayer) {
        this.lastLayer = lastLayer;
    }

    public String getNestPreDiffDsCache() {
        return nestPreDiffDsCache;
    }

    public void setNestPreDiffDsCache(String nestPreDiffDsCache) {
        this.nestPreDiffDsCache = nestPreDiffDsCache;
    }

    public String getNestMatUseQtyDsCache() {
        return nestMatUseQtyDsCache;
    }

    public void setNestMatUseQtyDsCache(String nestMatUseQtyDsCache) {
        this.nestMatUseQtyDsCache = nestMatUseQtyDsCache;
    }

    public String getAllocDims() {
        return allocDims;
    }

    public void setAllocDims(String allocDims) {
        this.allocDims = allocDims;
    }

    public String getEquationSetDims() {
        return equationSetDims;
    }

    public void setEquationSetDims(String equationSetDims) {
        this.equationSetDims = equationSetDims;
    }

    public boolean isCircle() {
        return circle;
    }

    public void setCircle(boolean circle) {
        this.circle = circle;
    }

    public int getPrecision() {
        return precision;
    }

    public void setPrecision(int precision) {
        this.precision = precision;
    }

    public String getMatConditionType() {
        return matConditionType;
    }

    public void setMatConditionType(String matConditionType) {
        this.matConditionType = matConditionType;
    }

    public boolean isRework() {
        return rework;
    }

    public void setRework(boolean rework) {
        this.rework = rework;
    }

    public Long getAllocRecordId() {
        return allocRecordId;
    }

    public void setAllocRecordId(Long allocRecordId) {
        this.allocRecordId = allocRecordId;
    }

    public Map<String, DiffAllocParamterEntry> getEntityEntry() {
        return entityEntry;
    }

    public void setEntityEntry(Map<String, DiffAllocParamterEntry> entityEntry) {
        this.entityEntry = entityEntry;
    }
}
