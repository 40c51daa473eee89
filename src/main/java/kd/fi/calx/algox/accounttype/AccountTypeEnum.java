/*
 * Lists cost-account accounting types; FIN_FOUT_PERIOD is the one constant, stored as the code "C"
 * that getValue returns.
 */
package kd.fi.calx.algox.accounttype;

/**
 * 核算账簿核算类型
 */
public enum AccountTypeEnum {
    FIN_FOUT_PERIOD("C");

    private final String value;

    AccountTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
