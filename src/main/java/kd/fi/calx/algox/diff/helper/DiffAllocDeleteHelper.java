/*
 * Deletes allocation-generated difference bills whose dimension key appears in a given set of
 * hashed keys. deleteStdBill narrows the bills by account, the period's start and end, allocation
 * create types, materials and, optionally, creation time. It then rebuilds each bill's key from
 * the merged dimension list and keeps the ids whose SHA-256 Base64 digest is in keys. All matching
 * bills are removed in a single delete.
 */
package kd.fi.calx.algox.diff.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.calx.algox.helper.PeriodHelper;
import kd.fi.calx.algox.util.CommonUtils;

/**
 * 差异分摊结果删除
 */
public class DiffAllocDeleteHelper {
    /**
     * 取差异单值拼维度key的维度；calorg、costaccount 取自参数
     */
    private static final List<String> BILL_DIMS = Arrays.asList("configuredcode", "assist", "tracknumber", "project", "lot", "material");

    /**
     * 删除账簿期间内这些物料由分摊生成、维度key在 keys 内（且不早于 startDate 创建）的差异单
     */
    public static void deleteStdBill(Long costAccountId, Long periodId, Set<Long> materials, Set<String> keys,
            String equationDims, String allocDims, Object startDate) {
        Date[] dates = PeriodHelper.getPeriodStartAndEndTime(periodId);
        QFilter filter = DiffAllocHelper.allocBillFilter(costAccountId, dates[0], dates[1], materials);
        if (startDate != null) {
            filter.and("createtime", ">=", startDate);
        }
        long calOrgId = QueryServiceHelper.queryOne("cal_bd_costaccount", "calorg",
                new QFilter[]{new QFilter("id", "=", costAccountId)}).getLong("calorg");
        // Sorting makes the key order alphabetical whatever order the two dimension strings use,
        // so "material,calorg" and "calorg,material" build the same key.
        List<String> dims = Arrays.asList(DiffAllocHelper.mergDiffAllocDims(equationDims, allocDims).split(","));
        Collections.sort(dims);
        // Only dimensions in BILL_DIMS are queried; calorg and costaccount come from the
        // parameters instead.
        StringBuilder fields = new StringBuilder("id");
        for (String dim : dims) {
            if (BILL_DIMS.contains(dim)) {
                fields.append(',').append(dim);
            }
        }
        List<Object> ids = new ArrayList<>(16);
        for (DynamicObject bill : QueryServiceHelper.query("cal_stdcostdiffbill", fields.toString(), filter.toArray())) {
            // 与 diffReCalculateDelBill 相同：缺失的批号记空格，其他缺失维度记0
            StringBuilder costDomainStr = new StringBuilder();
            for (String dim : dims) {
                if ("calorg".equals(dim)) {
                    costDomainStr.append(calOrgId);
                } else if ("costaccount".equals(dim)) {
                    costDomainStr.append(costAccountId);
                } else if (BILL_DIMS.contains(dim)) {
                    Object value = bill.get(dim);
                    // For example, dims calorg, costaccount, lot and material with org 11, account
                    // 101, no lot and material 501 build "11101 501" before hashing. Any other
                    // dimension outside BILL_DIMS adds nothing.
                    costDomainStr.append(value != null ? value : "lot".equals(dim) ? " " : "0");
                }
            }
            if (keys.contains(CommonUtils.getSHA256Base64Str(costDomainStr.toString()))) {
                ids.add(bill.get("id"));
            }
        }
        // With no match the delete is skipped, so an empty in-list is never sent.
        if (!ids.isEmpty()) {
            DeleteServiceHelper.delete("cal_stdcostdiffbill", new QFilter[]{new QFilter("id", "in", ids)});
        }
    }
}
