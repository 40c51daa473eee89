/*
 * Holds the number keys looked up in cal_dbparam. CalDbParamServiceHelper supplies defaults for
 * most of them, but ISDO_DIFFALLOC_BY_OUTBILL, CALX_ROW_SIZE and CALX_MAT_SIZE have none there.
 * With no stored row they therefore read as null, or as false through getBoolean.
 */
package kd.fi.calx.algox.constant;

/**
 * 数据库参数（cal_dbparam.number）键
 */
public class CalDbParamConstant {
    public static final String ISDO_DIFFALLOC_BY_OUTBILL = "isdo_diffalloc_by_outbill";
    public static final String DIFFALLOC_WAITTIME = "diffalloc_waittime";
    public static final String ISDO_NOMFMAT_DIFFALLOC = "isdo_nomfmat_diffalloc";
    public static final String EQUATION_DIMS = "equation_dims";
    public static final String IS_WRITERPT_BY_CALSYS = "is_writerpt_by_calsys";
    public static final String DIFFALLOC_MAT_BATCHSIZE = "diffalloc_mat_batchsize";
    public static final String DIFF_ALLOC_DIMS_ISMAT = "diff_alloc_dims_ismat";
    public static final String STAY_CONNECTED = "stay_connected";
    public static final String DIFFALLOC_IS_DEBUG = "diffalloc_is_debug";
    public static final String BALUPDATE_BATCHSIZE = "balupdate_batchsize";
    public static final String CALX_UPDATE_BAL_THREAD_COUNT = "calx_update_bal_thread_count";
    public static final String CALX_ROW_SIZE = "calx_row_size";
    public static final String CALX_MAT_SIZE = "calx_mat_size";
    public static final String IS_NEW_BALANCE = "is_new_balance";
}
