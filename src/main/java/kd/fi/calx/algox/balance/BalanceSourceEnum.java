/*
 * Names the sources of balance updates; CAL_OUTCOST is the only constant.
 */
package kd.fi.calx.algox.balance;

/**
 * 余额更新来源
 */
public enum BalanceSourceEnum {
    CAL_OUTCOST
}
