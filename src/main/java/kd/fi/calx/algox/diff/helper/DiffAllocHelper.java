/*
 * Provides shared pieces for difference allocation: merging comma-separated dimension lists, and
 * the filter that picks bills created by allocation for an account, a date range and materials.
 * deleteAllocResultByNewBal and DiffAllocDeleteHelper.deleteStdBill both build their delete
 * queries on that filter.
 */
package kd.fi.calx.algox.diff.helper;

import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.calx.algox.diff.DiffAllocParamter;
import kd.fi.calx.algox.diff.DiffAllocParamterEntry;

/**
 * 差异分摊工具
 */
public class DiffAllocHelper {
    /**
     * 分摊生成的差异单类型
     */
    static final String[] ALLOC_CREATE_TYPES = {"G", "C1", "Z", "Y", "W"};

    /**
     * 合并两组逗号分隔维度：按首次出现顺序，去重去空
     */
    public static String mergDiffAllocDims(String dims, String otherDims) {
        // Insertion order is kept and blanks are dropped: "calorg, material" with "material,lot,"
        // gives "calorg,material,lot", and two nulls give an empty string.
        Set<String> merged = new LinkedHashSet<>(16);
        for (String str : new String[]{dims, otherDims}) {
            if (str != null) {
                for (String dim : str.split(",")) {
                    if (!dim.trim().isEmpty()) {
                        merged.add(dim.trim());
                    }
                }
            }
        }
        return String.join(",", merged);
    }

    /**
     * 删除分录账簿、期间内这些物料由分摊生成的差异单
     */
    public static void deleteAllocResultByNewBal(DiffAllocParamter param, DiffAllocParamterEntry entry) {
        QFilter filter = allocBillFilter(entry.getCostAccountId(), entry.getStartDate(), entry.getEndDate(), entry.getMatIdSet());
        DeleteServiceHelper.delete("cal_stdcostdiffbill", filter.toArray());
    }

    /**
     * 账簿在日期范围内这些物料由分摊生成的差异单
     */
    static QFilter allocBillFilter(Long costAccountId, Date startDate, Date endDate, Collection<?> materials) {
        QFilter filter = new QFilter("costaccount", "=", costAccountId);
        // Both date bounds are inclusive.
        filter.and("bookdate", ">=", startDate);
        filter.and("bookdate", "<=", endDate);
        // Only bills whose createtype is one of ALLOC_CREATE_TYPES match, so other difference
        // bills are never deleted through this filter.
        filter.and("createtype", "in", ALLOC_CREATE_TYPES);
        filter.and("material", "in", materials);
        return filter;
    }
}
