/*
 * Finds the outbound-costing form saved for a query scheme. A light query takes the form's id by
 * its queryscheme field. The whole form is then loaded with its report flags, end-date settings,
 * and cost account and range entries.
 */
package kd.fi.calx.algox.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 核算方案工具
 */
public class QuerySchemeHelper {

    /**
     * 核算方案保存的出库核算表单（cal_calculateout），无则返回 null
     */
    public static DynamicObject getFormDycBySchemeId(Object schemeId) {
        if (schemeId == null) {
            return null;
        }
        DynamicObject row = QueryServiceHelper.queryOne("cal_calculateout", "id",
                new QFilter[]{new QFilter("queryscheme", "=", schemeId)});
        // A scheme with no saved form also gives null.
        return row == null ? null : BusinessDataServiceHelper.loadSingle(row.get("id"), "cal_calculateout",
                "queryscheme,writerpt,writeerrrpt,calgroupacct,costatenddateenable,costatenddate,entryentity.costaccount,entryentity.calrange");
    }
}
