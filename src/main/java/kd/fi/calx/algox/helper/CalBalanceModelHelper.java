/*
 * Chooses the balance entity from the is_new_balance database parameter. Its default is true, so
 * with no stored value cal_bal is returned, and a stored value that does not parse as true gives
 * cal_balance.
 */
package kd.fi.calx.algox.helper;

import kd.fi.calx.algox.constant.CalDbParamConstant;

/**
 * 结存模型：新结存（cal_bal）或旧结存（cal_balance）
 */
public class CalBalanceModelHelper {

    public static boolean isNewBalance() {
        return CalDbParamServiceHelper.getBoolean(CalDbParamConstant.IS_NEW_BALANCE);
    }

    /**
     * 结存实体名；调用方只传 false
     */
    public static String getBalanceEntityName(boolean flag) {
        return isNewBalance() ? "cal_bal" : "cal_balance";
    }
}
