/*
 * Reads one cal_appparam value by org id and parameter name through a single queryOne, returning
 * null when no row matches; the value comes back as an untyped Object.
 */
package kd.fi.calx.algox.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 应用参数（cal_appparam）工具
 */
public class ParamsHelper {

    /**
     * 组织的应用参数值，无则返回 null
     */
    public static Object getAppParam(Long orgId, String name) {
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and("name", "=", name);
        DynamicObject row = QueryServiceHelper.queryOne("cal_appparam", "value", filter.toArray());
        return row == null ? null : row.get("value");
    }
}
