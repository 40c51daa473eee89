/*
 * Runs cost-difference allocation for the cost system and provides the helper services around it.
 * The entry points diffAlloc and diffAllocForCal read on/off switches from
 * CalDbParamServiceHelper. For each business range they build a DiffAllocParamter through
 * buildDiffAllocParam and setCalcMatId, then pass it to doAlloc. doAlloc either runs
 * DiffAllocService inline or, for parallel runs, starts partition tasks while holding a
 * distributed lock per cost account. A combination of dimension values is identified by a SHA-256
 * Base64 key built from the sorted, merged dimension list. getAllocDimKeyCols, setCalcMatId,
 * repairStdCostForCalBal and diffReCalculateDelBill each build these keys, and the keys must agree
 * across all four. The remaining methods check whether a failed recalculation may resume, delete
 * difference bills, and report how many bills still wait on balance updates.
 */
package kd.fi.calx.mservice;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.mq.support.partition.PartitionStrategy;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.calx.algox.constant.CalDbParamConstant;
import kd.fi.calx.algox.diff.DiffAllocParamter;
import kd.fi.calx.algox.diff.DiffAllocParamterEntry;
import kd.fi.calx.algox.diff.DiffAllocService;
import kd.fi.calx.algox.diff.DiffAllocServiceNew;
import kd.fi.calx.algox.diff.PartitionTaskService;
import kd.fi.calx.algox.diff.helper.DiffAllocDeleteHelper;
import kd.fi.calx.algox.diff.helper.DiffAllocHelper;
import kd.fi.calx.algox.helper.CalBalanceModelHelper;
import kd.fi.calx.algox.helper.CalDbParamServiceHelper;
import kd.fi.calx.algox.helper.CalLogHelper;
import kd.fi.calx.algox.helper.ParamsHelper;
import kd.fi.calx.algox.helper.PeriodHelper;
import kd.fi.calx.algox.util.CommonUtils;
import kd.fi.calx.mservice.api.IDiffAlloc;

/**
 * @description 差异分摊
 */
public class DiffAllocServiceImpl implements IDiffAlloc {
    /**
     * Prefix of the distributed lock name. diffAllocByTask appends a cost account id to it, so two
     * parallel runs on the same account exclude each other, while runs on different accounts can
     * proceed together.
     */
    private final static String DLOCK_KEY = "calx_diffalloc#";
    private static final Log logger = LogFactory.getLog(DiffAllocServiceImpl.class);
    /**
     * Fields whose values go into a dimension key. calorg and costaccount are in the set, but
     * every key loop handles them first and appends the ids passed in, never a row value. Any
     * field in the merged dimension string that is missing from this set adds nothing to the key.
     */
    private static final Set<String> CALSYS_DIFFALLOC_DIMS = new HashSet<String>(16) {
        private static final long serialVersionUID = 1L;

        {
            add("configuredcode");
            add("assist");
            add("tracknumber");
            add("project");
            add("lot");
            add("costaccount");
            add("material");
            add("calorg");
        }
    };

    /**
     * sch_task statuses that doCircleAlloc counts as finished while polling. Failed, timed-out and
     * aborted tasks also count, so the wait ends whatever the outcome is, and failures are checked
     * in a separate query afterwards.
     */
    private static final Set<String> completedTaskStatus = new HashSet<String>(16) {
        private static final long serialVersionUID = 1L;

        {
            add("COMPLETED");
            add("FAILED");
            add("TIMEOUT");
            add("ABORTED");
            add("SKIP");
        }
    };

    /**
     * Allocation started from outbound bills. The method returns at once only when
     * ISDO_DIFFALLOC_BY_OUTBILL is exactly the string "false"; any other value, including an
     * absent one, lets it go on. It then sleeps DIFFALLOC_WAITTIME milliseconds before doing any
     * work.
     */
    public void diffAlloc(Map<String, Object> commonParam, List<Map<String, Object>> bizRangeParam) {
        if ("false".equals(CalDbParamServiceHelper.getString(CalDbParamConstant.ISDO_DIFFALLOC_BY_OUTBILL, null))) {
            return;
        }

        try {
            Long waitTime = CalDbParamServiceHelper.getLong(CalDbParamConstant.DIFFALLOC_WAITTIME);
            // An interrupted sleep is only logged, and the allocation still runs.
            Thread.sleep(waitTime);
        } catch (InterruptedException e) {
            logger.error("DiffAllocServiceImpl.sleep_fail:" + commonParam);
        }
        CalLogHelper.alwaysPrintLog(this.getClass().getName() + "_" + "diffAlloc_commonParam", commonParam.toString());
        CalLogHelper.alwaysPrintLog(this.getClass().getName() + "_" + "diffAlloc_bizRangeParam", bizRangeParam.toString());

        // "A" makes buildDiffAllocParam run in non-reverse mode, so only the combinations passed
        // in each range are allocated. The value is written into the caller's map and is shared by
        // every range and by doCircleAlloc.
        commonParam.put("matconditiontype", "A");
        for (Map<String, Object> bizRange : bizRangeParam) {
            // This list may be null. In non-reverse mode setCalcMatId then returns without adding
            // an entry.
            List<Map<String, Object>> allocDimValsList = (List<Map<String, Object>>) bizRange.get("materials");
            DiffAllocParamter param = buildDiffAllocParam(commonParam, bizRange, Boolean.FALSE, allocDimValsList);

            // This is a return, not a continue, so when the condition holds, every remaining range
            // is skipped as well.
            if (!CalDbParamServiceHelper.getBoolean(CalDbParamConstant.ISDO_NOMFMAT_DIFFALLOC) && "B".equals(param.getMatConditionType())) {
                return;
            }

            // The steps run in a fixed order: the ordinary synchronous allocation, then circular
            // groups, then the standard-cost adjustment, then the last-layer negative-price
            // adjustment. Exceptions from the first three steps end the whole call, while the last
            // step's errors are caught and logged.
            doAlloc(param, Boolean.TRUE);
            doCircleAlloc(commonParam, bizRange);

            //标准成本差异调差
            DiffAllocServiceNew diffAllocServiceNew = new DiffAllocServiceNew();
            diffAllocServiceNew.standCostDiffAdjust(param);
            try {
                //末层负单价兜底调差
                diffAllocServiceNew.negativeUnitPriceAdjustForLastLayer(param);
            } catch (Throwable e) {
                logger.error("负单价兜底调差异常", e);
            }
        }
    }

    /**
     * Allocation started by the cost calculation. Unlike diffAlloc, it logs its input before
     * checking the switches. It does nothing unless the outbound-bill switch is not "false" and
     * ISDO_NOMFMAT_DIFFALLOC is true. It uses reverse mode "B", which allocates every
     * standard-cost balance combination that is not in the passed list, and then levels standard
     * cost for each range.
     */
    public void diffAllocForCal(Map<String, Object> commonParam, List<Map<String, Object>> bizRangeParam) {

        CalLogHelper.alwaysPrintLog(this.getClass().getName() + "_" + "diffAllocForCal_commonParam", commonParam.toString());
        CalLogHelper.alwaysPrintLog(this.getClass().getName() + "_" + "diffAllocForCal_bizRangeParam", bizRangeParam.toString());

        if ("false".equals(CalDbParamServiceHelper.getString(CalDbParamConstant.ISDO_DIFFALLOC_BY_OUTBILL, null))) {
            return;
        }

        if (!CalDbParamServiceHelper.getBoolean(CalDbParamConstant.ISDO_NOMFMAT_DIFFALLOC)) {
            return;
        }

        commonParam.put("matconditiontype", "B");
        for (Map<String, Object> bizRange : bizRangeParam) {
            List<Map<String, Object>> allocDimValsList = (List<Map<String, Object>>) bizRange.get("materials");
            // 未传分摊维度值时按空集合处理，反向取全部组合
            allocDimValsList = allocDimValsList == null ? new ArrayList<>() : allocDimValsList;
            DiffAllocParamter param = buildDiffAllocParam(commonParam, bizRange, Boolean.FALSE, allocDimValsList);

            // Synchronous call. In parallel mode doAlloc returns task ids, which are not used
            // here.
            doAlloc(param, Boolean.TRUE);

            //调平标准成本
            repairStdCostForCalBal(bizRange, allocDimValsList, param);
        }
    }

    /**
     * Finds balance rows that still need their standard cost levelled and sends them to
     * RepairStandardCostService to generate difference bills. A row qualifies when it is in the
     * current period and the fixed cost sub-element, and its material has standard cost info
     * taking effect within the period. Its key must also appear neither in the passed combinations
     * nor in those just allocated. The method returns early when there is no current period, no
     * valid cost type, or no such material.
     */
    private void repairStdCostForCalBal(Map<String, Object> bizRange, List<Map<String, Object>> allocDimValsList, DiffAllocParamter param) {
        Long costAccountId = (Long) bizRange.get("costaccount");
        DynamicObject costAccount = QueryServiceHelper.queryOne("cal_bd_costaccount", "id,calorg,calpolicy.id",
                new QFilter[]{new QFilter("id", "=", costAccountId)});
        Long calOrgId = costAccount.getLong("calorg");

        //会计期间
        String allDims = DiffAllocHelper.mergDiffAllocDims(param.getEquationSetDims(), param.getAllocDims());
        DynamicObject period = PeriodHelper.getCurrentPeriod(costAccountId);
        if (period == null) {
            return;
        }
        Long periodId = period.getLong("id");
        Date begindate = period.getDate("begindate");
        Date enddate = period.getDate("enddate");

        // 当前期间有效的成本类型
        QFilter costtypeFilter = new QFilter("costaccount", "=", costAccountId);
        costtypeFilter.and("effectdate", "<=", enddate);
        costtypeFilter.and("invaliddate", ">", enddate);
        costtypeFilter.and("bizstatus", "=", "1");
        DataSet costTypeDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_bd_costtypeorg", "costtype",
                costtypeFilter.toArray(), null);

        Set<Long> costTypeIds = new HashSet<>(16);
        for (Row row : costTypeDataSet) {
            costTypeIds.add(row.getLong("costtype"));
        }

        //在有效期内的账簿标准成本信息
        if (costTypeIds.isEmpty()) {
            return;
        }
        // Only cost info whose effect date falls inside the period, with both ends included, marks
        // a material for levelling.
        QFilter matFilter = new QFilter("costtype", "in", costTypeIds);
        matFilter.and("effectdate", ">=", begindate);
        matFilter.and("effectdate", "<=", enddate);
        DataSet matCostInfoDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cad_matcostinfo", "material.id as material",
                matFilter.toArray(), null);
        Set<Object> effectMatIds = new HashSet<>(16);
        for (Row row : matCostInfoDataSet) {
            effectMatIds.add(row.get("material"));
        }

        if (effectMatIds.isEmpty()) {
            return;
        }

        //本次分摊的维度key
        Set<String> prodAllocDimKeyCols = getAllocDimKeyCols(allocDimValsList, param, costAccountId, calOrgId);

        //已处理的分摊维度key
        Set<String> processedAllocDimKeyCols = new HashSet<>(16);
        // These are the keys setCalcMatId stored on the entries. In reverse mode they are the
        // balance combinations that doAlloc has just processed, and they are excluded from the
        // repair below.
        if (param != null && !param.getEntityEntry().isEmpty()) {
            for (Map.Entry<String, DiffAllocParamterEntry> entry : param.getEntityEntry().entrySet()) {
                DiffAllocParamterEntry entryVal = entry.getValue();
                if (entryVal.getAllocDimKeyCols() != null) {
                    processedAllocDimKeyCols.addAll(entryVal.getAllocDimKeyCols());
                }
            }

        }

        // The period number is year times 100 plus the period, so year y with period 7 gives
        // y*100+7. Values stay in calendar order while period numbers stay below 100. The next two
        // filters keep balance rows whose period range covers the current period.
        int periodNum = period.getInt("periodyear") * 100 + period.getInt("periodnumber");
        QFilter calBalFilter = new QFilter("costaccount.id", "=", costAccountId);
        calBalFilter.and(new QFilter("period", "<=", periodNum));
        calBalFilter.and(new QFilter("endperiod", ">=", periodNum));
        // Restricts the query to one cost sub-element by its fixed id. setCalcMatId reads the same
        // id, so both work on the same slice of balances.
        calBalFilter.and("costsubelement.id", "=", 773175233367685120L);
        calBalFilter.and("material", "in", effectMatIds);
        DataSet calBalDataSet = QueryServiceHelper.queryDataSet("kd.fi.calx.mservice.DiffAllocServiceImpl.repairCalBal",
                "cal_bal", allDims, calBalFilter.toArray(), null);

        Set<Object> repairMatIdSet = new HashSet<>(16);
        Set<String> repairAllocDimKeyCols = new HashSet<>(16);
        for (Row row : calBalDataSet) {
            Object materialId = row.get("material");
            //计算正在计算或差异分摊的维度列的key
            StringBuilder costDomainStr = new StringBuilder();
            // The dimensions are re-split and sorted for each row, so the key does not depend on
            // the order of fields in the merged string. Arrays.asList is backed by the array,
            // which allows the in-place sort. Example: with "material,calorg,lot", calOrgId 10,
            // lot L1 and material 55, the sorted order gives the text "10L155" before hashing.
            String[] dims = allDims.split(",");
            List<String> dimsKeys = Arrays.asList(dims);
            Collections.sort(dimsKeys);

            for (String field : dimsKeys) {
                if ("calorg".equals(field)) {
                    costDomainStr.append(calOrgId);
                    continue;
                }
                if ("costaccount".equals(field)) {
                    costDomainStr.append(costAccountId);
                    continue;
                }
                //分摊维度属性
                if (CALSYS_DIFFALLOC_DIMS.contains(field)) {
                    // StringBuilder appends a null value as the text "null".
                    // diffReCalculateDelBill substitutes a blank or 0 for nulls instead.
                    costDomainStr.append(row.get(field));
                }
            }
            String keyCol = CommonUtils.getSHA256Base64Str(costDomainStr.toString());

            //非正在计算、差异分摊的维度列的material
            if (prodAllocDimKeyCols.contains(keyCol) || processedAllocDimKeyCols.contains(keyCol)) {
                continue;
            }
            repairMatIdSet.add(materialId);
            repairAllocDimKeyCols.add(keyCol);
        }

        //调用标准成本调平服务生成差异单
        if (!repairMatIdSet.isEmpty()) {
            // The arguments are org, account, period, a null fourth argument, materials, keys and
            // the merged dimensions. Failures are logged and not thrown, so diffAllocForCal
            // continues with the next range.
            try {
                logger.info("repairStdCostForCalBal materials==>{},allocDimkeys==>{}", repairMatIdSet, repairAllocDimKeyCols);
                DispatchServiceHelper.invokeBizService("fi", "cal", "RepairStandardCostService", "repairStandardCostCreateDiffBill",
                        new Object[]{calOrgId, costAccountId, periodId, null, repairMatIdSet, repairAllocDimKeyCols, allDims});
            } catch (Exception e) {
                logger.error("diffAllocForCal_repairStdCost_fail", e);
            }
        }
    }

    /**
     * Deletes allocation results for the given materials in the cost account's current period. It
     * builds a minimal parameter flagged as started by the cost system, with a single entry, and
     * delegates to DiffAllocHelper.deleteAllocResultByNewBal. The "materials" value is passed on
     * as a raw Set.
     */
    @Override
    public void deleteDiffBill(Map<String, Object> params) {
        DiffAllocParamter param = new DiffAllocParamter();
        param.setAllocByCostSys(Boolean.TRUE);
        Long costAccountId = (Long) params.get("costaccount");
        // 会计期间
        DynamicObject period = PeriodHelper.getCurrentPeriod(costAccountId);
        DiffAllocParamterEntry paramEntry = new DiffAllocParamterEntry();
        paramEntry.setPeriodId(period.getLong("id"));
        paramEntry.setEndDate(period.getDate("enddate"));
        paramEntry.setStartDate(period.getDate("begindate"));
        paramEntry.setCostAccountId(costAccountId);
        paramEntry.setMatIdSet((Set) params.get("materials"));
        DiffAllocHelper.deleteAllocResultByNewBal(param, paramEntry);
    }

    /**
     * Returns how many current-period difference bills, of the types in getCreateTypes, still
     * appear in the balance async tables t_bal_async_info or t_cal_bal_tp. If the count is below
     * 1000, it clears recent publish times and sends a notify message so the balance consumer
     * handles the pending rows again. It returns 0 when the account has no system-control row or
     * both tables are empty.
     */
    @Override
    public Integer getBalIsUpdating(Map<String, Object> params) {
        logger.info("kd.fi.calx.mservice.DiffAllocServiceImpl.getBalIsUpdating start params==>{}", params);
        long start = System.currentTimeMillis();
        int asyncCount = 0;
        Long costAccountId = (Long) params.get("costaccount");

        // 获取当前期间
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("cal_sysctrlentity",
                "entry.currentperiod period,entry.currentperiod.begindate begindate,entry.currentperiod.enddate enddate",
                new QFilter[]{new QFilter("entry.costaccount.id", "=", costAccountId)});
        // An account with no current period in cal_sysctrlentity reports nothing pending.
        if (dynamicObject == null) {
            return asyncCount;
        }

        //待刷新余额的差异单数据
        QFilter filter = new QFilter("costaccount", "=", costAccountId);
        filter.and("bookdate", ">=", dynamicObject.getDate("begindate"));
        filter.and("bookdate", "<=", dynamicObject.getDate("enddate"));
        filter.and("createtype", "in", getCreateTypes());
        DataSet dataSet = QueryServiceHelper.queryDataSet("DiffAllocServiceImpl.getBalIsUpdating", "cal_stdcostdiffbill", "id", new QFilter[]{filter}, null);

        SqlBuilder balSql = new SqlBuilder();
        balSql.append("select fbillid from t_bal_async_info");
        DataSet asyncDs = DB.queryDataSet(this.getClass().getName(), new DBRoute("cal"), balSql);

        SqlBuilder balTpSql = new SqlBuilder();
        balTpSql.append("select fbillid from t_cal_bal_tp");
        DataSet balTpDs = DB.queryDataSet(this.getClass().getName(), new DBRoute("cal"), balTpSql);

        // The two tables are combined so a bill counts as pending if it is in either of them. When
        // both are empty, both open data sets are closed before returning 0.
        DataSet balDataset = asyncDs.union(balTpDs);
        if (balDataset.isEmpty()) {
            dataSet.close();
            balDataset.close();
            return asyncCount;
        }
        // 关联差异单与余额异步数据
        DataSet result = dataSet.join(balDataset).on("id", "fbillid")
                .select(dataSet.getRowMeta().getFieldNames(), balDataset.getRowMeta().getFieldNames()).finish();

        // 更新余额中未完成的余额数据，fpublishtime赋空值
        asyncCount = result.copy().count("id", false);
        // The count is taken on a copy so that result can still be iterated below. At 1000 or more
        // pending bills nothing is reset or published, and only the count is returned.
        if (asyncCount < 1000) {
            List<Long> ids = new ArrayList<>(500);
            for (Row row : result) {
                ids.add(row.getLong("fbillid"));
            }
            if (ids.size() > 0) {
                SqlBuilder sqlBuilder = new SqlBuilder();
                sqlBuilder.append("select fid as id,fpublishtime from t_bal_async_info where fpublishtime is not null and ");
                sqlBuilder.appendIn("fbillid", ids.toArray());
                DataSet asyncInfoDs = DB.queryDataSet(this.getClass().getName(), new DBRoute("cal"), sqlBuilder);
                List<Long> updateIds = new ArrayList<>(100);
                Date nowDate = new Date();
                for (Row asyncInfoD : asyncInfoDs) {
                    Date publishTime = asyncInfoD.getDate("fpublishtime");
                    // Only rows with a non-null publish time are selected, so publishTime is
                    // present here. The integer division truncates: 299 seconds gives 4 minutes
                    // and the row is reset, while 300 seconds gives 5 and it is left alone.
                    long diffInMinutes = (nowDate.getTime() - publishTime.getTime()) / (1000 * 60);
                    // 发布时间不足5分钟的重置发布时间
                    if (diffInMinutes < 5) {
                        updateIds.add(asyncInfoD.getLong("id"));
                    }
                }
                if (!updateIds.isEmpty()) {
                    logger.info("getBalIsUpdating updateIds ==>{}", updateIds);
                    // Clearing fpublishtime on these rows puts them back in line for the consumer
                    // triggered below.
                    DB.execute(new DBRoute("cal"), this.getSql(updateIds));
                }
                // 通知余额消费者处理
                MessagePublisher pub = null;
                // The message goes to bal_queue, partitioned by app id, and is sent whenever
                // pending bills were found, even if no row was reset. A send failure is logged at
                // info level, and the publisher is always closed.
                try {
                    pub = MQFactory.get().createPartitionPublisher("bal_queue", "bal.tx_notify", PartitionStrategy.APP_ID);
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("dbKey", "cal");
                    jsonObject.put("appId", "cal");
                    jsonObject.put("bal", "cal_bal");
                    jsonObject.put("partAsyncMsg", true);
                    String message = jsonObject.toJSONString();
                    pub.publish(message, "cal");
                } catch (Exception e) {
                    logger.info("getBalIsUpdating发生消息异常=={}",e);
                } finally {
                    if (pub != null) {
                        pub.close();
                    }
                }
            }
        }
        result.close();
        logger.info("kd.fi.calx.mservice.DiffAllocServiceImpl.getBalIsUpdating,time consuming==>{} 毫秒,return result==>{}", System.currentTimeMillis() - start, asyncCount);
        return asyncCount;
    }

    /**
     * Joins the ids as "(1,2,3)" and appends them straight after "in", giving "fid in(1,2,3)".
     * Each element is a Long, so the text holds only digits and minus signs. The only caller
     * passes a non-empty list, so "()" is never produced.
     */
    private String getSql(List<Long> updateIds){
        StringJoiner sqlJoiner=new StringJoiner(",", "(", ")");
        for (Long updateId : updateIds) {
            sqlJoiner.add(updateId.toString());
        }
        return "update t_bal_async_info set fpublishtime = null where fid in" +sqlJoiner.toString();
    }

    /**
     * Decides whether a failed recalculation may continue by running three checks in order; the
     * first that fails returns status 500 with a message. Blocking cases: the org was un-closed
     * after checkDate, new difference bills other than the G, Y, Z, C1 and W types were created in
     * the period after checkDate, or a task of this report still has status A. If all pass, it
     * returns 200.
     */
    @Override
    public Map<String, String> diffReCalculateCheck(Map<String, Object> checkParam) {
        logger.info("kd.fi.calx.mservice.DiffAllocServiceImpl.diffReCalculateCheck param==》{}", checkParam);
        Long org = (Long) checkParam.get("org");
        Long costAccount = (Long) checkParam.get("costAccount");
        Long periodId = (Long) checkParam.get("periodId");
        Date checkDate = (Date) checkParam.get("checkDate");
        Long reportId = (Long) checkParam.get("reportId");

        //判断是否发生过反关账
        QFilter filter = new QFilter("org", "=", org);
        // closetype B with an operation time after the failed run marks an un-close done since
        // then.
        filter.and("closetype", "=", "B");
        filter.and("operationtime", ">", checkDate);
        Map<String, String> resultMap = new HashMap<>(16);
        boolean exists = QueryServiceHelper.exists("cal_closeaccountlog", new QFilter[]{filter});
        if (exists) {
            resultMap.put("status", "500");
            resultMap.put("msg", ResManager.loadKDString("当前账簿在上次计算失败后进行了反关账，不支持继续计算。",
                    "DiffAllocServiceImpl_1", "fi-calx-mservice", new Object[0]));
            return resultMap;
        }

        //判断当前会计期间内，上次失败后是否有新的差异单生成
        Date[] periodStartAndEndTime = PeriodHelper.getPeriodStartAndEndTime(periodId);
        // If the period's dates cannot be found, the new-bill check is skipped rather than treated
        // as a failure.
        if (periodStartAndEndTime != null) {
            QFilter stdFilter = new QFilter("calorg", "=", org);
            stdFilter.and("costaccount", "=", costAccount);
            stdFilter.and("bookdate", ">=", periodStartAndEndTime[0]);
            stdFilter.and("bookdate", "<=", periodStartAndEndTime[1]);
            stdFilter.and("createtime", ">", checkDate);
            // These are the same five creation types listed in getCreateTypes, so bills created
            // for balance refresh do not block a resume.
            stdFilter.and("createtype", "not in", new String[]{"G", "Y", "Z", "C1", "W"});
            boolean stdExist = QueryServiceHelper.exists("cal_stdcostdiffbill", new QFilter[]{stdFilter});
            if (stdExist) {
                resultMap.put("status", "500");
                resultMap.put("msg", ResManager.loadKDString("当前账簿在上次计算失败后有差异单生成，不支持继续计算。",
                        "DiffAllocServiceImpl_2", "fi-calx-mservice", new Object[0]));
                return resultMap;
            }
        }

        //判断当前上次计算差异分摊任务是否已经全部执行成功
        QFilter taskFilter = new QFilter("taskgroupno", "=", reportId.toString());
        taskFilter.and("status", "=", "A");
        boolean taskExist = QueryServiceHelper.exists("cal_taskparam", new QFilter[]{taskFilter});
        if (taskExist) {
            resultMap.put("status", "500");
            resultMap.put("msg", ResManager.loadKDString("当前差异分摊任务还未全部执行成功，不支持继续计算。",
                    "DiffAllocServiceImpl_4", "fi-calx-mservice", new Object[0]));
            return resultMap;
        }

        resultMap.put("status", "200");
        resultMap.put("msg", ResManager.loadKDString("校验通过。", "DiffAllocServiceImpl_3", "fi-calx-mservice", new Object[0]));
        return resultMap;
    }

    /**
     * In parallel mode the work is split into partition tasks and their ids are returned.
     * Otherwise DiffAllocService runs in this thread and an empty set is returned. isSynchronous
     * only matters on the parallel path.
     */
    private Set<String> doAlloc(DiffAllocParamter param, Boolean isSynchronous) {
        DiffAllocService service = new DiffAllocService();
        if (param.isParallel()) {
            // 并行分摊
            return diffAllocByTask(param, isSynchronous);
        }
        service.alloc(param);
        return new HashSet<>(1);
    }

    /**
     * Deletes the standard-cost difference bills for the given combinations in one period. It
     * rebuilds the dimension keys the same way as the allocation does, then calls
     * DiffAllocDeleteHelper.deleteStdBill. With a null or empty list nothing is deleted, but
     * status 200 is still returned.
     */
    @Override
    public Map<String, String> diffReCalculateDelBill(Map<String, Object> bizRange) {
        logger.info("kd.fi.calx.mservice.DiffAllocServiceImpl.diffReCalculateDelBill param==》{}", bizRange);
        Map<String, String> resultMap = new HashMap<>(16);
        Long costAccountId = (Long) bizRange.get("costAccount");
        Long periodId = (Long) bizRange.get("periodId");

        //分摊维度值
        List<Map<String, Object>> allocDimValList = (List<Map<String, Object>>) bizRange.get("materials");
        if (allocDimValList != null && !allocDimValList.isEmpty()) {
            DynamicObject costAccount = QueryServiceHelper.queryOne("cal_bd_costaccount", "calorg",
                    new QFilter[]{new QFilter("id", "=", costAccountId)});
            long calOrgId = costAccount.getLong("calorg");
            // 未配置分摊维度时与 buildDiffAllocParam 一致，只按算平维度
            Object allocDimsParam = ParamsHelper.getAppParam(calOrgId, "diffalloccols");
            String diffAllocDims = allocDimsParam == null ? "" : allocDimsParam.toString();
            String equationSetDims = CalDbParamServiceHelper.getString(CalDbParamConstant.EQUATION_DIMS, Long.toString(calOrgId));
            String allDims = DiffAllocHelper.mergDiffAllocDims(equationSetDims, diffAllocDims);
            Set<String> allocDimKeyCols = new HashSet<>(16);
            Set<Long> materials = new HashSet<>(16);
            for (Map<String, Object> allocDims : allocDimValList) {
                StringBuilder costDomainStr = new StringBuilder();
                String[] dims = allDims.split(",");
                List<String> dimsKeys = Arrays.asList(dims);
                Collections.sort(dimsKeys);
                for (String field : dimsKeys) {
                    if ("calorg".equals(field)) {
                        costDomainStr.append(calOrgId);
                        continue;
                    }
                    if ("costaccount".equals(field)) {
                        costDomainStr.append(costAccountId);
                        continue;
                    }
                    if (CALSYS_DIFFALLOC_DIMS.contains(field)) {
                        // Missing values are written as a blank for lot and 0 for the other
                        // fields. Example: dimensions calorg,lot,material with org 10 and
                        // {material 55, lot null} give "10 55".
                        if (allocDims.get(field) == null) {
                            if ("lot".equals(field)) {
                                costDomainStr.append(" ");
                            } else {
                                costDomainStr.append(0L);
                            }
                        } else {
                            costDomainStr.append(allocDims.get(field));
                        }
                    }
                }
                // Each map must carry its material as a Long; the materials collected here limit
                // the deletion together with the keys.
                materials.add((Long) allocDims.get("material"));
                allocDimKeyCols.add(CommonUtils.getSHA256Base64Str(costDomainStr.toString()));
            }

            // startDate is passed on as received, without conversion.
            DiffAllocDeleteHelper.deleteStdBill(costAccountId, periodId, materials, allocDimKeyCols, equationSetDims, diffAllocDims, bizRange.get("startDate"));
        }

        resultMap.put("status", "200");
        resultMap.put("msg", ResManager.loadKDString("删除成功。", "DiffAllocServiceImpl_5", "fi-calx-mservice", new Object[0]));
        return resultMap;
    }

    /**
     * Builds the allocation parameter for one business range. Defaults are used when a value is
     * absent: allocmodel "A", carryrule "A", runjob true, parallel false, lastLevel false and
     * reportId 0. It returns null only for circular groups, either when the list is empty or when
     * no entry was produced.
     */
    private DiffAllocParamter buildDiffAllocParam(Map<String, Object> commonParam, Map<String, Object> bizRange, Boolean isCircleMats, List<Map<String, Object>> allocDimValsList) {
        DiffAllocParamter param = new DiffAllocParamter();
        //差异分摊启动时间
        param.setStartTime(new Date());
        //差异分摊操作人
        param.setAlloctor(RequestContext.get().getCurrUserId());
        //是否只调整差异
        Object onlyAdjustDiff = commonParam.get("onlyAdjustDiff");
        if (onlyAdjustDiff != null) {
            param.setOnlyAdjustDiff((Boolean) onlyAdjustDiff);
        } else {
            param.setOnlyAdjustDiff(false);
        }
        //差异分摊报告ID
        long reportId = commonParam.get("reportId") == null ? 0L : (Long) commonParam.get("reportId");
        param.setReportId(reportId);

        commonParam = commonParam == null ? new HashMap<>(16) : commonParam;
        //差异分摊模型
        String allocmodel = (String) commonParam.get("allocmodel");
        param.setAllocModel(allocmodel == null ? "A" : allocmodel);

        //结转规则
        String carryrule = (String) commonParam.get("carryrule");
        param.setCarryRule(carryrule == null ? "A" : carryrule);

        // 差异分摊是否生成报告
        String iswriterpt = CalDbParamServiceHelper.getString(CalDbParamConstant.IS_WRITERPT_BY_CALSYS, null);
        // A report is written only when the database parameter is exactly "true", while the error
        // report is always on.
        param.setWriterpt("true".equals(iswriterpt));
        param.setWriteErrRpt(true);
        //是否运行作业
        Boolean runjob = (Boolean) commonParam.get("runjob");
        param.setRunJob(runjob == null ? true : runjob);
        //是否并行分摊
        Boolean isParallel = (Boolean) commonParam.get("isParallel");
        param.setParallel(isParallel == null ? false : isParallel);

        //是否末级
        Boolean isLastLevel = (Boolean) commonParam.get("isLastLevel");
        param.setLastLevel(isLastLevel == null ? false : isLastLevel);
        //是否由成本系统发起分摊
        param.setAllocByCostSys(true);

        Long costAccountId = (Long) bizRange.get("costaccount");
        Long calRangeId = (Long) bizRange.get("calrange");
        calRangeId = calRangeId == null ? 0L : calRangeId;
        //是否最后一层
        String isLastLayer = (String) commonParam.get("isLastLayer");
        // Only the string "1" turns last-layer mode on; any other value leaves the parameter's
        // default.
        if ("1".equals(isLastLayer)) {
            param.setLastLayer(true);
        }

        // An empty circular group stops here, before any database lookup.
        if (isCircleMats && (allocDimValsList == null || allocDimValsList.isEmpty())) {
            return null;
        }

        //嵌套前置差异数据集缓存
        String nestPreDiffDsCacheId = (String) bizRange.get("nestPreDiffDsCache");
        param.setNestPreDiffDsCache(nestPreDiffDsCacheId == null ? "" : nestPreDiffDsCacheId);

        //嵌套物料耗用数量数据集缓存
        String nestMatUseQtyDsCacheId = (String) bizRange.get("nestMatUseQtyDsCache");
        param.setNestMatUseQtyDsCache(nestMatUseQtyDsCacheId == null ? "" : nestMatUseQtyDsCacheId);

        DynamicObject costAccount = QueryServiceHelper.queryOne("cal_bd_costaccount", "id,calorg,calpolicy.id",
                new QFilter[]{new QFilter("id", "=", costAccountId)});
        Long calOrgId = costAccount.getLong("calorg");
        //差异分摊维度
        Object diffAllocDims = ParamsHelper.getAppParam(calOrgId, "diffalloccols");
        // The allocation dimensions are set only when the org's app parameter is non-empty;
        // otherwise the parameter keeps its own default.
        if (diffAllocDims != null && !diffAllocDims.toString().isEmpty()) {
            param.setAllocDims(diffAllocDims.toString());
        }

        //算平维度
        param.setEquationSetDims(CalDbParamServiceHelper.getString(CalDbParamConstant.EQUATION_DIMS, calOrgId.toString()));

        // The circle flag requires a non-empty list and isCircleMats; doCircleAlloc relies on it
        // to decide whether to run a group.
        if (allocDimValsList != null && !allocDimValsList.isEmpty() && isCircleMats) {
            param.setCircle(Boolean.TRUE);
        }

        // 计价政策
        Long calpolicyId = costAccount.getLong("calpolicy.id");
        //金额精度
        DynamicObject currencyDyc = QueryServiceHelper.queryOne("cal_bd_calpolicy", "currency.amtprecision",
                new QFilter("id", "=", calpolicyId).toArray());
        // Amounts are rounded to the amount precision of the currency in the account's valuation
        // policy.
        param.setPrecision(currencyDyc.getInt("currency.amtprecision"));

        String matConditionType = (String) commonParam.get("matconditiontype");
        param.setMatConditionType(matConditionType);
        // Only "A" or no value gives non-reverse mode; "B" or any other value makes setCalcMatId
        // pick the balance combinations outside the list.
        Boolean isReverse = Boolean.TRUE;
        if ("A".equals(matConditionType) || matConditionType == null) {
            isReverse = Boolean.FALSE;
        }

        setCalcMatId(allocDimValsList, costAccountId, calRangeId, calOrgId, param, isReverse);

        // For circular groups a parameter without entries is dropped, so the caller skips it.
        return (isCircleMats && param.getEntityEntry().isEmpty()) ? null : param;
    }

    /**
     * Adds one entry to the parameter, keyed costAccountId@calRangeId, for example "100@0" when no
     * calculation range is given. In non-reverse mode the entry holds exactly the passed
     * combinations, their materials and keys. In reverse mode it reads the current-period
     * standard-cost balance and keeps each row whose key is not among the passed ones. The early
     * return happens only in non-reverse mode with no values.
     */
    private void setCalcMatId(List<Map<String, Object>> allocDimsList, Long costAccountId, Long calRangeId, Long calOrgId, DiffAllocParamter param, Boolean isReverse) {
        if (allocDimsList == null || allocDimsList.isEmpty()) {
            if (!isReverse) {
                return;
            }
        }
        Set<String> allocDimKeyCols = getAllocDimKeyCols(allocDimsList, param, costAccountId, calOrgId);
        //正在进行的差异分摊任务维度值
        Set<String> allocDimKeyColsParam = new HashSet<>();
        List<Map<String, Object>> allocDimsListParam = new ArrayList<>();
        Set<Object> matIds = new HashSet<>(16);
        for (Map<String, Object> allocDims : allocDimsList) {
            matIds.add(allocDims.get("material"));
        }
        Set<Object> matIdsParam = new HashSet<>();

        if (isReverse) {
            // 取标准成本余额中不在本次分摊维度内的组合
            DynamicObject period = PeriodHelper.getCurrentPeriod(costAccountId);
            int periodNum = period.getInt("periodyear") * 100 + period.getInt("periodnumber");
            QFilter filter = new QFilter("period", "<=", periodNum);
            filter.and(new QFilter("endperiod", ">=", periodNum));
            filter.and("costaccount.id", "=", costAccountId);
            filter.and("costsubelement.id", "=", 773175233367685120L);

            //读取标准成本余额
            boolean isNewBalance = CalBalanceModelHelper.isNewBalance();
            // The balance model decides which entity holds standard-cost balances; both are
            // filtered the same way.
            String entityName = "cal_purpricediff";
            if (isNewBalance) {
                entityName = "cal_standcost_bal";
            }
            // The fields are merged here as allocation then equation dimensions, but the key below
            // merges them the other way round. Because the list is sorted before the key is built,
            // both orders produce the same key.
            DataSet stdCostBalanceData = QueryServiceHelper.queryDataSet("kd.fi.calx.mservice.DiffAllocServiceImpl",
                    entityName, DiffAllocHelper.mergDiffAllocDims(param.getAllocDims(), param.getEquationSetDims()),
                    filter.toArray(), null);
            for (Row row : stdCostBalanceData) {
                StringBuilder costDomainStr = new StringBuilder();
                Map<String, Object> dimVals = new HashMap<>();
                String allDims = DiffAllocHelper.mergDiffAllocDims(param.getEquationSetDims(), param.getAllocDims());
                String[] dims = allDims.split(",");
                List<String> dimsKeys = Arrays.asList(dims);
                Collections.sort(dimsKeys);
                for (String field : dimsKeys) {
                    if ("calorg".equals(field)) {
                        costDomainStr.append(calOrgId);
                        continue;
                    }
                    if ("costaccount".equals(field)) {
                        costDomainStr.append(costAccountId);
                        continue;
                    }
                    if (CALSYS_DIFFALLOC_DIMS.contains(field)) {
                        // dimVals receives only key fields, so calorg and costaccount are never
                        // put into it.
                        dimVals.put(field, row.get(field));
                        costDomainStr.append(row.get(field));
                    }
                }
                String keyCol = CommonUtils.getSHA256Base64Str(costDomainStr.toString());
                // Keys are kept in a set, but dimVals and materials are added once per balance
                // row. Several rows with the same key therefore add repeated maps to the list.
                if (!allocDimKeyCols.contains(keyCol)) {
                    allocDimKeyColsParam.add(keyCol);
                    allocDimsListParam.add(dimVals);
                    matIdsParam.add(row.get("material"));
                }
            }
        } else {
            allocDimKeyColsParam = allocDimKeyCols;
            allocDimsListParam = allocDimsList;
            matIdsParam = matIds;
        }

        param.addEntry(costAccountId + "@" + calRangeId, matIdsParam, allocDimKeyColsParam, allocDimsListParam);
    }

    /**
     * Produces one key per map in the list. Identical combinations collapse into one key. Fields
     * outside CALSYS_DIFFALLOC_DIMS, other than calorg and costaccount, add nothing to the key.
     */
    private Set<String> getAllocDimKeyCols(List<Map<String, Object>> allocDimsList, DiffAllocParamter param, Long costAccountId, Long calOrgId) {
        //正在进行的差异分摊任务维度值
        Set<String> allocDimKeyCols = new HashSet<>(16);
        // Each map yields one key built like the other key loops. A field missing from a map is
        // appended as "null", without the blank or 0 substitution used in diffReCalculateDelBill.
        for (Map<String, Object> allocDims : allocDimsList) {
            //计算正在计算或差异分摊的维度列的key
            StringBuilder costDomainStr = new StringBuilder();
            String allDims = DiffAllocHelper.mergDiffAllocDims(param.getEquationSetDims(), param.getAllocDims());
            String[] dims = allDims.split(",");
            List<String> dimsKeys = Arrays.asList(dims);
            Collections.sort(dimsKeys);
            logger.info("DiffAllocServiceImpl.getAllocDimKeyCols——dimsKeys:" + dimsKeys + " \n");
            for (String field : dimsKeys) {
                if ("calorg".equals(field)) {
                    costDomainStr.append(calOrgId);
                    continue;
                }
                if ("costaccount".equals(field)) {
                    costDomainStr.append(costAccountId);
                    continue;
                }
                if (CALSYS_DIFFALLOC_DIMS.contains(field)) {
                    costDomainStr.append(allocDims.get(field));
                }
            }
            logger.info("DiffAllocServiceImpl.getAllocDimKeyCols:" + costDomainStr + " \n");
            allocDimKeyCols.add(CommonUtils.getSHA256Base64Str(costDomainStr.toString()));
        }

        return allocDimKeyCols;
    }

    /**
     * Saves an allocation record with status A and the serialized parameter, then stores the new
     * record id back on the parameter. It must run after the parameter is final and before
     * doAlloc, so the saved state matches what runs and the record id travels with the tasks.
     */
    private void genAllocRecord(DiffAllocParamter param) {
        DynamicObject allocRecord = BusinessDataServiceHelper.newDynamicObject("calx_diffallocrc");
        allocRecord.set("user", RequestContext.get().getCurrUserId());
        allocRecord.set("starttime", new Date());
        allocRecord.set("status", "A");
        allocRecord.set("allocmodel", param.getAllocModel());
        allocRecord.set("param_tag", SerializationUtils.toJsonString(param));
        Object[] result = SaveServiceHelper.save(new DynamicObject[]{allocRecord});
        param.setAllocRecordId(((DynamicObject) result[0]).getLong("id"));
    }

    /**
     * Starts one partition task batch per entry, each under a lock for its cost account. If the
     * lock is already held, for example by a run on another node, it throws KDBizException naming
     * the account. Every lock taken so far is closed in the finally block, whether dispatch
     * succeeds or fails. The ids of all started tasks are returned.
     */
    private Set<String> diffAllocByTask(DiffAllocParamter param, Boolean isSynchronous) {
        PartitionTaskService taskService = new PartitionTaskService();
        List<DLock> lockList = new ArrayList<>(param.getEntityEntry().size());
        Set<String> taskIds = new HashSet<>(16);
        int batchSize = CalDbParamServiceHelper.getInteger(CalDbParamConstant.DIFFALLOC_MAT_BATCHSIZE);
        try {
            Map<String, DiffAllocParamterEntry> entrys = param.getEntityEntry();
            Set<Long> costAccountIDs = new HashSet<>(entrys.size());
            for (Map.Entry<String, DiffAllocParamterEntry> entry : entrys.entrySet()) {
                costAccountIDs.add(entry.getValue().getCostAccountId());
            }
            for (Map.Entry<String, DiffAllocParamterEntry> entry : param.getEntityEntry().entrySet()) {
                DLock lock = DLock.create(DLOCK_KEY + entry.getValue().getCostAccountId());
                lockList.add(lock);
                //加锁失败，任务仍有运行中(在其他节点上)，不触发新任务
                if (!lock.tryLock()) {
                    String msg = String.format(ResManager.loadKDString("成本账簿“%1$s”下存在正在运行中的差异分摊任务，请稍后再试。",
                            "DiffAllocService_5",
                            "fi-calx-algox", new Object[]{}), entry.getValue().getCostAccountName());
                    throw new KDBizException(msg);
                }
                Map<String, Object> paramMap = new HashMap<>(16);
                paramMap.put("fixedParam", param);
                // The org-level switch decides whether the work is partitioned by material ids or
                // by dimension keys.
                if (CalDbParamServiceHelper.getBoolean(CalDbParamConstant.DIFF_ALLOC_DIMS_ISMAT, entry.getValue().getCalOrgId().toString())) {
                    paramMap.put("partialDm", entry.getValue().getMatIdSet());
                } else {
                    paramMap.put("partialDm", entry.getValue().getAllocDimKeyCols());
                }
                //清空matIdSet
                entry.getValue().setMatIdSet(new HashSet<>(16));
                paramMap.put("batchSize", batchSize);
                paramMap.put("isSynchronous", isSynchronous);
                //指定任务名称
                String taskName = ResManager.loadKDString("差异分摊计算", "ReCalcBalanceServiceImpl_1",
                        "fi-calx-algox", new Object[]{});
                paramMap.put("taskName", taskName);
                // Fixed task definition id used by the scheduler for this task class.
                paramMap.put("taskdefineid", "2TEFWWEURC0=");
                paramMap.put("appId", "calx");
                paramMap.put("taskClass", "kd.fi.calx.algox.diff.DiffAllocNewTask");
                taskIds.addAll(taskService.execute(paramMap));
            }
        } finally {
            for (DLock lock : lockList) {
                if (lock != null) {
                    lock.close();
                }
            }
        }
        return taskIds;
    }

    /**
     * Handles circular materials from "circlemats", which is a list of groups. Groups with one
     * member are merged and allocated synchronously as a rework run. Each larger group is
     * allocated asynchronously as its own circle run. The method then polls sch_task every five
     * seconds until the finished count is one less than the number of tasks, throws if any of them
     * failed, and removes the cached datasets. Groups with no members are ignored.
     */
    private void doCircleAlloc(Map<String, Object> commonParam, Map<String, Object> bizRange) {
        List<List<Map<String, Object>>> allocCircleDimValsList = (List<List<Map<String, Object>>>) bizRange.get("circlemats");
        if (allocCircleDimValsList == null || allocCircleDimValsList.isEmpty()) {
            return;
        }

        List<Map<String, Object>> singleDimValsList = new ArrayList<>(16);
        List<List<Map<String, Object>>> multDimValsList = new ArrayList<>(16);
        logger.info("DiffAllocServiceImpl.doCircleAlloc.diffalloc_params_allocCircleDimValsList:" + allocCircleDimValsList);
        for (List<Map<String, Object>> allocCircleDimVals : allocCircleDimValsList) {
            if (allocCircleDimVals.size() == 1) {
                singleDimValsList.add(allocCircleDimVals.get(0));
                continue;
            }
            if (allocCircleDimVals.size() > 1) {
                multDimValsList.add(allocCircleDimVals);
            }
        }
        logger.info("DiffAllocServiceImpl.doCircleAlloc.singleDimValsList.size:" + singleDimValsList.size());
        // Built with isCircleMats false, so the single members are treated as ordinary
        // combinations. The list is empty when no group has exactly one member.
        DiffAllocParamter singleDimParam = buildDiffAllocParam(commonParam, bizRange, Boolean.FALSE, singleDimValsList);
        if (singleDimParam != null) {
            singleDimParam.setRework(Boolean.TRUE);
            // Material is put first in the allocation dimensions so these combinations are split
            // per material.
            singleDimParam.setAllocDims("material," + singleDimParam.getAllocDims());
            genAllocRecord(singleDimParam);
            doAlloc(singleDimParam, Boolean.TRUE);
        }
        logger.info("DiffAllocServiceImpl.multDimValsList.size:" + multDimValsList.size());
        Set<String> taskIds = new HashSet<>(16);
        for (List<Map<String, Object>> allocCircleDimVals : multDimValsList) {
            DiffAllocParamter circleParam = buildDiffAllocParam(commonParam, bizRange, Boolean.TRUE, allocCircleDimVals);
            if (circleParam != null && circleParam.isCircle()) {
                // replaceAll takes a regular expression, so the dot matches any character before
                // "material". "calorg,material,lot" becomes "calorg,lot", while a leading
                // "material" with nothing before it is not removed.
                circleParam.setEquationSetDims(circleParam.getEquationSetDims().replaceAll(".material", ""));
                circleParam.setAllocDims("material," + circleParam.getAllocDims());
                genAllocRecord(circleParam);
                taskIds.addAll(doAlloc(circleParam, Boolean.FALSE));
            }
        }
        // No waiting is done when no task started, or when the only id returned is this fixed
        // value.
        if ((taskIds.contains("12321412") && taskIds.size() == 1) || taskIds.isEmpty()) {
            return;
        }

        // The time one hour before now is the lower bound on task run time in the failure check
        // below.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, calendar.get(Calendar.HOUR_OF_DAY) - 1);
        Boolean stayConnected = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.STAY_CONNECTED);
        while (true) {
            QFilter completedFilter = new QFilter("id", "in", taskIds);
            completedFilter.and("status", "in", completedTaskStatus);
            DynamicObjectCollection runningTasks = QueryServiceHelper.query("sch_task", "id", completedFilter.toArray());
            // Example: with four task ids the loop ends once three of them are in a finished
            // status. There is no other exit and no time limit.
            if (runningTasks.size() == taskIds.size() - 1) {
                //已结束的任务数 = 总任务数 - 1
                break;
            } else {
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    logger.info("DiffAllocServiceImpl_doCircleAlloc", e);
                }
                // When STAY_CONNECTED is on, a trivial query each round keeps the database
                // connection active during long waits.
                if (stayConnected) {
                    //保持数据库连接
                    QFilter keepAliveFilter = new QFilter("id", "=", 0L);
                    QueryServiceHelper.queryOne("cal_dbparam", "id", new QFilter[]{keepAliveFilter});
                }
            }
        }
        // 检查是否有失败的任务
        QFilter failTaskFilter = new QFilter("id", "in", taskIds);
        failTaskFilter.and("status", "=", "FAILED");
        // Only failures that ran from one hour before the start onward count as failures of this
        // run.
        failTaskFilter.and("runtime", ">=", calendar.getTime());
        DynamicObjectCollection failTasks = QueryServiceHelper.query("sch_task", "id", failTaskFilter.toArray());
        if (failTasks != null && failTasks.size() > 0) {
            // The caches are released before the exception is thrown, so they are freed on the
            // failure path too.
            closeDataSetCache(bizRange);
            String taskName = ResManager.loadKDString("差异分摊计算", "ReCalcBalanceServiceImpl_1",
                    "fi-calx-algox", new Object[]{});
            throw new KDBizException(taskName + "task，DiffAllocServiceImpl_task_execute_failed。");
        }

        closeDataSetCache(bizRange);
    }

    /**
     * Removes the two cached nested datasets named in the business range. In debug mode they are
     * kept for inspection. A removal error is logged and rethrown, so a failure on the first cache
     * leaves the second in place.
     */
    private void closeDataSetCache(Map<String, Object> bizRange) {
        if (CalDbParamServiceHelper.getBoolean(CalDbParamConstant.DIFFALLOC_IS_DEBUG)) {
            return;
        }

        String nestPreDiffDsCacheId = (String) bizRange.get("nestPreDiffDsCache");
        String nestMatUseQtyDsCacheId = (String) bizRange.get("nestMatUseQtyDsCache");

        if (nestPreDiffDsCacheId != null && !nestPreDiffDsCacheId.isEmpty()) {
            try {
                Algo.removeCacheDataSet(nestPreDiffDsCacheId);
            } catch (Exception e) {
                logger.error(e);
                throw e;
            }
        }
        if (nestMatUseQtyDsCacheId != null && !nestMatUseQtyDsCacheId.isEmpty()) {
            try {
                Algo.removeCacheDataSet(nestMatUseQtyDsCacheId);
            } catch (Exception e) {
                logger.error(e);
                throw e;
            }
        }
    }

    /**
     * 待刷新余额的差异单生成类型
     */
    private List<String> getCreateTypes(){
        // A new list is built on each call. diffReCalculateCheck excludes the same five types by
        // hand, so the two lists must be changed together.
        List<String> createTypes = new ArrayList<>(16);
        createTypes.add("G");
        createTypes.add("C1");
        createTypes.add("Z");
        createTypes.add("Y");
        createTypes.add("W");
        return createTypes;
    }
}
