/*
 * Reports whether any of the given cost accounts has an accounting type in the given set, using
 * one exists query on cal_bd_costaccount that combines an id filter with an accounttype filter.
 */
package kd.fi.calx.algox.helper;

import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 核算账簿核算体系工具
 */
public class AccountingSysHelper {

    /**
     * 账簿中是否有核算类型在 types 内的
     */
    public static boolean isHasAcctType(Set<Long> accountIds, Set<String> types) {
        QFilter filter = new QFilter("id", "in", accountIds);
        filter.and("accounttype", "in", types);
        return QueryServiceHelper.exists("cal_bd_costaccount", filter.toArray());
    }
}
