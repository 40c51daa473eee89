/*
 * Resolves cal_dbparam values by number, falls back to a built-in default map, and converts the
 * result to Long, Integer or boolean. getString reads every row with that number. An org-specific
 * row matching orgId wins at once; otherwise the last global row seen overrides the default.
 */
package kd.fi.calx.algox.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.calx.algox.constant.CalDbParamConstant;

/**
 * 读取数据库参数 cal_dbparam：组织参数优先于全局参数，皆无取默认值
 */
public class CalDbParamServiceHelper {
    private static final Map<String, String> DEFAULTS = new HashMap<>(16);

    static {
        DEFAULTS.put(CalDbParamConstant.DIFFALLOC_WAITTIME, "0");
        DEFAULTS.put(CalDbParamConstant.ISDO_NOMFMAT_DIFFALLOC, "true");
        DEFAULTS.put(CalDbParamConstant.EQUATION_DIMS, "calorg,costaccount,material");
        DEFAULTS.put(CalDbParamConstant.IS_WRITERPT_BY_CALSYS, "false");
        DEFAULTS.put(CalDbParamConstant.DIFFALLOC_MAT_BATCHSIZE, "1000");
        DEFAULTS.put(CalDbParamConstant.DIFF_ALLOC_DIMS_ISMAT, "false");
        DEFAULTS.put(CalDbParamConstant.STAY_CONNECTED, "false");
        DEFAULTS.put(CalDbParamConstant.DIFFALLOC_IS_DEBUG, "false");
        DEFAULTS.put(CalDbParamConstant.BALUPDATE_BATCHSIZE, "500");
        DEFAULTS.put(CalDbParamConstant.CALX_UPDATE_BAL_THREAD_COUNT, "4");
        DEFAULTS.put(CalDbParamConstant.IS_NEW_BALANCE, "true");
    }

    public static String getString(String key, String orgId) {
        // For example, a default of "500", a global row "800" and a row for org 11 with "300" give
        // "300" for orgId "11" and "800" for "12". They also give "800" for null, since a null
        // orgId never matches an org row.
        String global = DEFAULTS.get(key);
        for (DynamicObject row : QueryServiceHelper.query("cal_dbparam", "org,value",
                new QFilter[]{new QFilter("number", "=", key)})) {
            Object org = row.get("org");
            // An org of null or "0" marks a global row.
            if (org == null || "0".equals(org.toString())) {
                global = row.getString("value");
            } else if (org.toString().equals(orgId)) {
                return row.getString("value");
            }
        }
        return global;
    }

    public static Long getLong(String key) {
        String value = getString(key, null);
        // Returns null when neither a default nor a row exists; a non-numeric value throws
        // NumberFormatException after trimming.
        return value == null ? null : Long.valueOf(value.trim());
    }

    public static Integer getInteger(String key) {
        String value = getString(key, null);
        return value == null ? null : Integer.valueOf(value.trim());
    }

    public static boolean getBoolean(String key) {
        return getBoolean(key, null);
    }

    public static boolean getBoolean(String key, String orgId) {
        // parseBoolean gives false for null and for anything other than "true" in any letter case.
        return Boolean.parseBoolean(getString(key, orgId));
    }
}
