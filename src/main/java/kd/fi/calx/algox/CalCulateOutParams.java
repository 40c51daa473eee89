/*
 * Collects the options and the per-range entries for one outbound cost calculation. Entries live
 * in a map keyed "costAccountId@calRangeId" and are created on first use by getOrNewEntry, so each
 * account/range pair has at most one entry. addEntry merges material ids into that entry's own
 * set, while addEntryNoHandle replaces the set with the caller's object. The flags and modes are
 * plain fields that default to false and 0, except fifoPeriodRunningMode, which starts at 1.
 */
package kd.fi.calx.algox;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 出库核算参数，分录以“核算账簿id@核算范围id”为键
 */
public class CalCulateOutParams {
    private boolean writeErrRpt;
    private boolean calGroupAcct;
    private int concurrency;
    private int movedavgRunningMode;
    private int fifoRunningMode;
    // 非0时记录异常报告，无标准准则账簿时置0
    private int fifoPeriodRunningMode = 1;
    private boolean costatenddateenable;
    private Date costatenddate;
    private boolean writeRpt;
    private boolean invockCostprice4Rework;
    private boolean updateBalAtEnd;
    /**
     * setEntrys replaces this map as a whole, and getOrNewEntry then works on whichever map is
     * current.
     */
    private Map<String, CalCulateOutParamEntry> entrys = new HashMap<>(16);

    /**
     * 物料并入同键分录（无则新建），null 物料视为无
     */
    public void addEntry(Long costAccountId, Long calRangeId, Set<Object> materialIds) {
        CalCulateOutParamEntry entry = getOrNewEntry(costAccountId, calRangeId);
        // The set is created on the first call for a key, so after addEntry returns the entry's
        // set is non-null even when materialIds is null. Later calls for the same key add to it:
        // {501} followed by {502, 501} leaves {501, 502}.
        if (entry.getMaterialIds() == null) {
            entry.setMaterialIds(new HashSet<>(16));
        }
        if (materialIds != null) {
            entry.getMaterialIds().addAll(materialIds);
        }
    }

    /**
     * 以给定物料集合替换同键分录的物料，不合并
     */
    public void addEntryNoHandle(Long costAccountId, Long calRangeId, Set<Object> materialIds) {
        // The caller's set object is stored as is. Later changes to it show in the entry, and a
        // null leaves the entry without materials. A following addEntry for the same key adds into
        // that same set, or starts a new one if it is null.
        getOrNewEntry(costAccountId, calRangeId).setMaterialIds(materialIds);
    }

    private CalCulateOutParamEntry getOrNewEntry(Long costAccountId, Long calRangeId) {
        // The key is plain string concatenation, so account 101 and range 201 give "101@201", and
        // a null id becomes "null". computeIfAbsent builds the entry only when the key is missing.
        return entrys.computeIfAbsent(costAccountId + "@" + calRangeId, k -> {
            CalCulateOutParamEntry entry = new CalCulateOutParamEntry();
            entry.setCostAccountId(costAccountId);
            entry.setCalRangeId(calRangeId);
            return entry;
        });
    }

    public boolean isWriteErrRpt() {
        return writeErrRpt;
    }

    public void setWriteErrRpt(boolean writeErrRpt) {
        this.writeErrRpt = writeErrRpt;
    }

    public boolean isCalGroupAcct() {
        return calGroupAcct;
    }

    public void setCalGroupAcct(boolean calGroupAcct) {
        this.calGroupAcct = calGroupAcct;
    }

    public int getConcurrency() {
        return concurrency;
    }

    public void setConcurrency(int concurrency) {
        this.concurrency = concurrency;
    }

    public int getMovedavgRunningMode() {
        return movedavgRunningMode;
    }

    public void setMovedavgRunningMode(int movedavgRunningMode) {
        this.movedavgRunningMode = movedavgRunningMode;
    }

    public int getFifoRunningMode() {
        return fifoRunningMode;
    }

    public void setFifoRunningMode(int fifoRunningMode) {
        this.fifoRunningMode = fifoRunningMode;
    }

    public int getFifoPeriodRunningMode() {
        return fifoPeriodRunningMode;
    }

    public void setFifoPeriodRunningMode(int fifoPeriodRunningMode) {
        this.fifoPeriodRunningMode = fifoPeriodRunningMode;
    }

    public boolean isCostatenddateenable() {
        return costatenddateenable;
    }

    public void setCostatenddateenable(boolean costatenddateenable) {
        this.costatenddateenable = costatenddateenable;
    }

    public Date getCostatenddate() {
        return costatenddate;
    }

    public void setCostatenddate(Date costatenddate) {
        this.costatenddate = costatenddate;
    }

    public boolean isWriteRpt() {
        return writeRpt;
    }

    public void setWriteRpt(boolean writeRpt) {
        this.writeRpt = writeRpt;
    }

    public boolean isInvockCostprice4Rework() {
        return invockCostprice4Rework;
    }

    public void setInvockCostprice4Rework(boolean invockCostprice4Rework) {
        this.invockCostprice4Rework = invockCostprice4Rework;
    }

    public boolean isUpdateBalAtEnd() {
        return updateBalAtEnd;
    }

    public void setUpdateBalAtEnd(boolean updateBalAtEnd) {
        this.updateBalAtEnd = updateBalAtEnd;
    }

    public Map<String, CalCulateOutParamEntry> getEntrys() {
        return entrys;
    }

    public void setEntrys(Map<String, CalCulateOutParamEntry> entrys) {
        this.entrys = entrys;
    }
}
