/*
 * Looks up accounting periods in bd_period. One method finds a cost account's current period
 * through its entry in cal_sysctrlentity. The other reads a period's begin and end dates. Both
 * load only the fields named in PERIOD_FIELDS.
 */
package kd.fi.calx.algox.helper;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 会计期间工具
 */
public class PeriodHelper {
    /**
     * Field list passed to every loadSingle here; begindate and enddate must stay in it for
     * getPeriodStartAndEndTime.
     */
    private static final String PERIOD_FIELDS = "id,periodyear,periodnumber,begindate,enddate";

    /**
     * 核算账簿的当前期间（bd_period），无则返回 null
     */
    public static DynamicObject getCurrentPeriod(Long costAccountId) {
        DynamicObject row = QueryServiceHelper.queryOne("cal_sysctrlentity", "entry.currentperiod period",
                new QFilter[]{new QFilter("entry.costaccount", "=", costAccountId)});
        // A missing control row and a row whose current period is empty both give null, so callers
        // cannot tell the two apart.
        if (row == null || row.get("period") == null) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(row.get("period"), "bd_period", PERIOD_FIELDS);
    }

    /**
     * 期间的开始、结束日期，期间不存在返回 null
     */
    public static Date[] getPeriodStartAndEndTime(Long periodId) {
        DynamicObject period = BusinessDataServiceHelper.loadSingle(periodId, "bd_period", PERIOD_FIELDS);
        // Index 0 holds the begin date and index 1 the end date.
        return period == null ? null : new Date[]{period.getDate("begindate"), period.getDate("enddate")};
    }
}
