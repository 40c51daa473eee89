/*
 * Turns outbound-costing requests from other modules into CalCulateOutParams and runs
 * CalculateOutService. The requests are a map of common settings plus a list of ranges, each with
 * costaccount, calrange, calscheme and materials. buildParam sets the run flags and then calls
 * addCostCallParam, which adds one entry per range. When the first range's scheme has a form
 * object, settings come from CalculateParamHelper instead, and only addCostCallParam is layered
 * on. Work runs either in-process or as a dispatched partition job that calculateOutByTask polls
 * in cal_task. calculateOutForResult then reads the cal_calculateoutrpt rows written between its
 * start and end times to report the status and the warning and failed materials.
 */
package kd.fi.calx.mservice;

import java.io.IOException;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.exception.KDBizException;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;
import kd.fi.calx.algox.CalCulateOutParamEntry;
import kd.fi.calx.algox.CalCulateOutParams;
import kd.fi.calx.algox.CalculateOutService;
import kd.fi.calx.algox.accounttype.AccountTypeEnum;
import kd.fi.calx.algox.constant.CalDbParamConstant;
import kd.fi.calx.algox.helper.AccountingSysHelper;
import kd.fi.calx.algox.helper.CalBalanceModelHelper;
import kd.fi.calx.algox.helper.CalDbParamServiceHelper;
import kd.fi.calx.algox.helper.CalculateParamHelper;
import kd.fi.calx.algox.helper.PeriodHelper;
import kd.fi.calx.algox.helper.QuerySchemeHelper;
import kd.fi.calx.formplugin.calculate.out.CalculateOutCostTaskDispatcher;
import kd.fi.calx.mservice.api.ICalculateOut;

/**
 *
 * 其他业务调用出库核算
 *
 *
 */
public class CalculateOutServiceImpl implements ICalculateOut {
    /**
     * The polling loop in calculateOutByTask treats main-task statuses B and C as still running;
     * any other status ends the wait.
     */
    private static final Set<String> taskStatus = new HashSet<String>(16) {
        private static final long serialVersionUID = 1L;
        {
            add("B");
            add("C");
        }
    };

    @Override
    public void calculateOut(Map<String, Object> commonParam, List<Map<String, Object>> bizRangeParam) throws KDBizException {
        // Passes false for isConcurrency, so each range is added through addEntry rather than
        // addEntryNoHandle.
        CalCulateOutParams param = buildParam(commonParam, bizRangeParam, false);
        new CalculateOutService().calCulateOut(param);
    }

    /**
     * 构建核算入参
     *
     * @param commonParam
     * @param bizRangeParam
     * @param isConcurrency
     * @return
     */
    private CalCulateOutParams buildParam(Map<String, Object> commonParam, List<Map<String, Object>> bizRangeParam, boolean isConcurrency) {
        // When commonParam is null, none of the run flags below are set and setFiFoPeriodRunModel
        // is skipped; only the range entries from addCostCallParam are filled in.
        CalCulateOutParams param = new CalCulateOutParams();
        if (commonParam != null) {
            // 核算参数
            Boolean writeErrRpt = (Boolean) commonParam.get("writeErrRpt");
            // An absent calInTime or calFifo counts as false. When either is true, the
            // moving-average or FIFO running mode is set to 1; otherwise that mode keeps the value
            // CalCulateOutParams already holds.
            Boolean isCalMove = commonParam.get("calInTime") == null ? Boolean.FALSE : (Boolean) commonParam.get("calInTime");
            Boolean isCalFifo = commonParam.get("calFifo") == null ? Boolean.FALSE : (Boolean) commonParam.get("calFifo");
            Boolean costEndDateEnable = commonParam.get("costEndDateEnable") == null ? Boolean.FALSE
                    : (Boolean) commonParam.get("costEndDateEnable");
            Date costEndDate = (Date) commonParam.get("costEndDate");

            // A missing writeErrRpt becomes false, so unboxing never meets a null.
            param.setWriteErrRpt(writeErrRpt == null ? false : writeErrRpt);
            // 集团核算
            Boolean calGroupAcct = commonParam.get("calGroupAcct") == null ? Boolean.FALSE
                    : (Boolean) commonParam.get("calGroupAcct");
            param.setCalGroupAcct(calGroupAcct);

            // 并行度
            param.setConcurrency(2000);
            if (isCalMove) {
                param.setMovedavgRunningMode(1);
            }
            if (isCalFifo) {
                param.setFifoRunningMode(1);
            }
            // Runs only when commonParam is present, and only after the FIFO mode above is set.
            setFiFoPeriodRunModel(bizRangeParam, param);
            param.setCostatenddateenable(costEndDateEnable);
            param.setCostatenddate(costEndDate);
        }
        // 范围信息
        param = addCostCallParam(param, commonParam, bizRangeParam, isConcurrency);
        return param;
    }

    /**
     * 设置标准准则下的异常报告记录模式
     * @param bizRangeParam
     * @param param
     */
    private void setFiFoPeriodRunModel(List<Map<String, Object>> bizRangeParam, CalCulateOutParams param){
        // Duplicate cost account ids across ranges collapse here, so the account-type lookup sees
        // each account once.
        Set<Long> acctIds = new HashSet<>(16);

        for (Map<String, Object> bizParam : bizRangeParam) {
            Long costAccountId = (Long) bizParam.get("costaccount");
            acctIds.add(costAccountId);
        }
        // A single lookup covers all accounts. If none has type FIN_FOUT_PERIOD, the FIFO-period
        // mode is forced to 0; otherwise the mode is left as it was.
        boolean isHasStdAcct = AccountingSysHelper.isHasAcctType(acctIds, Collections.singleton(AccountTypeEnum.FIN_FOUT_PERIOD.getValue()));
        if( !isHasStdAcct){
            //  如果不存在标准准则 则不记录异常报告
            param.setFifoPeriodRunningMode(0);
        }
    }

    /**
     * 将其他业务传递的入参转换成控制台格式，以达到重用算法模块代码
     *
     * @param param
     * @param commonParam
     * @param bizRangeParam
     * @param isConcurrency
     * @return
     */
    private CalCulateOutParams addCostCallParam(CalCulateOutParams param, Map<String, Object> commonParam,
                                                List<Map<String, Object>> bizRangeParam, boolean isConcurrency) {
        // "A" is the default even when commonParam is null. It means each range's own materials
        // set is used as given; any other value switches to getMatIds, which returns the
        // current-period balance materials outside that set.
        String matConditionType = "A";
        if (commonParam != null) {
            // 核算参数
            matConditionType = commonParam.get("matConditionType") == null ? "A" : (String) commonParam.get("matConditionType");
            Boolean writeRpt = (Boolean) commonParam.get("writeRpt");
            param.setWriteRpt(writeRpt == null ? false : writeRpt);
            // The rework cost-price flag is turned off only when commonParam is supplied.
            param.setInvockCostprice4Rework(false);
        }

        // 范围信息
        for (Map<String, Object> bizParam : bizRangeParam) {
            Long costAccountId = (Long) bizParam.get("costaccount");
            Long calRangeId = (Long) bizParam.get("calrange");
            Set<Object> materialIds = "A".equals(matConditionType) ? (Set<Object>) bizParam.get("materials") : getMatIds(bizParam);
            // The concurrent path, used for the distributed job's params, adds entries through
            // addEntryNoHandle; the in-process and oldparams paths use addEntry.
            if(!isConcurrency){
                param.addEntry(costAccountId, calRangeId, materialIds);
            } else {
                param.addEntryNoHandle(costAccountId, calRangeId, materialIds);
            }
        }

        // 将截止日期设置到每个分录
        if (param.isCostatenddateenable() && param.getCostatenddate() != null) {
            for (CalCulateOutParamEntry paramEntry : param.getEntrys().values()) {
                paramEntry.setEndDate(param.getCostatenddate());
            }
        }
        return param;
    }

    /**
     * 返回核算结果
     *
     * @param commonParam
     *            核算设置参数
     *            writeRpt 出库核算是否实时写报告
     *            calInTime 是否跨期核算，控制台的跨期参数传递
     *            calGroupAcct 是否集团核算
     *            costEndDateEnable 控制台的期间+日参数传递
     *            costEndDate 控制台的期间+日参数传递
     *            writeErrRpt 异常报告处理参数
     *            isConcurrency 是否并行处理
     *            isupdatebal 是否新增或更新结存
     *            matConditionType 物料条件类型，A取指定物料范围，其他取结存中不在指定范围内的物料
     *
     * @param bizRangeParam
     *            范围信息
     *            {costaccount：核算账簿id；calrange：核算范围id；calscheme：核算方案id；materials:物料id集合}
     *
     * @return calStatus：核算状态；warrMatInfos：警告物料；failMatInfos：失败物料；startTime：操作开始时间；endTime：操作结束时间
     */
    @Override
    public Map<Object, Object> calculateOutForResult(Map<String, Object> commonParam, List<Map<String, Object>> bizRangeParam) {
        // The status starts at A, can be raised to C by warning rows, and is raised to B by
        // failure rows in the report loop below.
        String calStatus = "A";
        Map<Long, Map<String, Object>> warrMatInfos = new HashMap<>(16);
        Map<Long, Map<String, Object>> failMatInfos = new HashMap<>(16);

        Map<Object, Object> resultMap = new HashMap<>(3);
        resultMap.put("calStatus", calStatus);
        resultMap.put("warrMatInfos", warrMatInfos);
        resultMap.put("failMatInfos", failMatInfos);

        // 参数校验
        Boolean calGroupAcct = commonParam.get("calGroupAcct") == null ? Boolean.FALSE : (Boolean) commonParam.get("calGroupAcct");
        // Without writeRpt (absent counts as false) and without group accounting, no report is
        // read. The result then keeps status A and empty maps, with no startTime or endTime.
        if (!Boolean.TRUE.equals(commonParam.get("writeRpt")) && !calGroupAcct) {
            // Returns early.
            return resultMap;
        }

        // 开始计算时刻
        Date startTime = new Date();
        // 取第一个范围信息的核算方案
        Object schemeId = bizRangeParam.get(0).get("calscheme");
        DynamicObject calOutDyc = QuerySchemeHelper.getFormDycBySchemeId(schemeId);
        Boolean isConcurrency = (Boolean) commonParam.get("isConcurrency");// 是否分布式核算
        // The distributed path blocks in calculateOutByTask until the main task finishes and then
        // falls through to the same report query.
        if (isConcurrency != null && isConcurrency) {//走分布式
            calculateOutByTask(calOutDyc, commonParam, bizRangeParam);
        } else {
            CalCulateOutParams param = null;
            // With a scheme form object, buildParam is not used. The caller's calInTime, calFifo,
            // calGroupAcct, writeErrRpt and end-date values are therefore not applied; only the
            // ranges and writeRpt are added.
            if (calOutDyc != null) {
                // 从核算结果实体初始化参数
                param = CalculateParamHelper.buildDistributedParam(true, false, calOutDyc, (Long) schemeId);
                // 添加其它系统传参
                param = addCostCallParam(param, commonParam, bizRangeParam, false);
            } else {
                // 构建入参
                param = buildParam(commonParam, bizRangeParam, false);
            }

            // 是否添加或修改结存
            Boolean isUpdateBalAtEnd = commonParam.get("isupdatebal") == null ? Boolean.TRUE : (Boolean) commonParam.get("isupdatebal");
            param.setUpdateBalAtEnd(isUpdateBalAtEnd);

            // 调用核算算法
            CalculateOutService calService = new CalculateOutService();
            calService.calCulateOut(param);
            // Check status B means the pre-check failed. The exception replaces the result map,
            // and this check exists only on the in-process path.
            String checkStatus = calService.getCheckStatus();
            if ("B".equals(checkStatus)) {
                String errorMsg = ResManager.loadKDString("出库核算前检查失败，详情请查看检查结果。", "CalculateOutServiceImpl_2", "fi-calx-algox", new Object[0]);
                throw new KDBizException(errorMsg);
            }
        }

        // 生成核算结果返回
        // 计算结束时刻
        Date endTime = new Date();

        // 物料和核算账簿id
        Set<Object> materialIds = new HashSet<>(16);
        Set<Object> costAccountIds = new HashSet<>(16);
        // Gathers cost accounts and materials from all ranges for the report filter; a range
        // without materials adds none.
        for (Map<String, Object> bizParam : bizRangeParam) {
            costAccountIds.add(bizParam.get("costaccount"));
            Set<Object> materials = (Set<Object>) bizParam.get("materials");
            materials = materials == null ? new HashSet<>(16) : materials;
            materialIds.addAll(materials);
        }

        QFilter filter = new QFilter("costaccount", "in", costAccountIds);
        filter.and("material", "in", materialIds);
        // Only warning (C) and failure (B) report rows are read; other statuses cannot change the
        // result.
        filter.and("calstatus", "in", new String[] { "B", "C" });
        filter.and("caltime", ">=", startTime);
        filter.and("caltime", "<=", endTime);
        try (DataSet calcRptData = QueryServiceHelper.queryDataSet("kd.fi.calx.mservice.CalculateOutServiceImpl.calculateOutForReturn",
                "cal_calculateoutrpt", "calstatus,material.id as matid,material.number as matnumber", filter.toArray(), null)) {

            // Failure outranks warning whatever the row order. Rows C for material 1 then B for
            // material 2 give A→C→B. Rows B then C keep B, because the C step only upgrades from
            // A. Each material appears at most once in each map.
            for (Row row : calcRptData) {
                if ("C".equals(row.getString("calstatus"))
                        && "A".equals(calStatus)) {
                    calStatus = "C";
                }
                if ("C".equals(row.getString("calstatus"))
                        && !warrMatInfos.containsKey(row.getLong("matid"))) {
                    Map<String, Object> matInfo = new HashMap<>(1);
                    matInfo.put("number", row.getString("matnumber"));
                    warrMatInfos.put(row.getLong("matid"), matInfo);
                }
                if ("B".equals(row.getString("calstatus"))) {
                    calStatus = "B";
                    if (!failMatInfos.containsKey(row.getLong("matid"))) {
                        Map<String, Object> matInfo = new HashMap<>(1);
                        matInfo.put("number", row.getString("matnumber"));
                        failMatInfos.put(row.getLong("matid"), matInfo);
                    }
                }
            }
        }
        // startTime and endTime are added only on this path, after the report has been read.
        resultMap.put("calStatus", calStatus);
        resultMap.put("startTime", startTime);
        resultMap.put("endTime", endTime);
        return resultMap;
    }

    /**
     * 获得核算账簿当前期间结存中、不在指定物料范围内的物料id
     *
     * @param bizParam
     * @return
     */
    private Set<Object> getMatIds(Map<String, Object> bizParam) {
        // The current period is reloaded from bd_period to read periodyear and periodnumber.
        Long costAccountId = (Long) bizParam.get("costaccount");
        // 指定物料范围
        Set<Object> materialIds = (Set<Object>) bizParam.get("materials");
        DynamicObject currPeriod = PeriodHelper.getCurrentPeriod(costAccountId);
        currPeriod = getPeriodObj(currPeriod.getLong("id"));
        // Builds the balance period key as year times 100 plus number; periodyear 10 with
        // periodnumber 3 gives 1003.
        Integer period = currPeriod.getInt("periodyear") * 100 + currPeriod.getInt("periodnumber");
        QFilter filter = new QFilter("costaccount.id", "=", costAccountId);
        filter.and("period", "=", period);
        Set<Object> matIds = new HashSet<>();
        try (DataSet balanceData = QueryServiceHelper.queryDataSet("kd.fi.calx.mservice.CalculateOutServiceImpl.getMatIds",
                CalBalanceModelHelper.getBalanceEntityName(false), "material.id as matid", filter.toArray(), null)) {
            for (Row row : balanceData) {
                // Keeps only balance materials of this account and period that are not in the
                // caller's set; repeated rows collapse in the set.
                if (!materialIds.contains(row.get("matid"))) {
                    matIds.add(row.get("matid"));
                }
            }
        }
        return matIds;
    }

    /**
     * Loads only the periodyear and periodnumber fields of a bd_period record, which is all
     * getMatIds reads.
     */
    public DynamicObject getPeriodObj(Long periodId) {
        return BusinessDataServiceHelper.loadSingle(periodId, "bd_period", "periodyear,periodnumber");
    }

    @Override
    public void calculateOutDyc(DynamicObject calOutDyc, Map<String, Object> cusParamMap) {
        // Delegates the whole run to the dispatcher, using the querySchemeId taken from
        // cusParamMap.
        CalculateOutCostTaskDispatcher dispatcher = new CalculateOutCostTaskDispatcher(calOutDyc);
        Long querySchemeId = (Long) cusParamMap.get("querySchemeId");
        dispatcher.setQuerySchemeId(querySchemeId);
        dispatcher.dispatch();
    }

    /**
     * Builds two parameter sets: params in concurrent mode and oldparams in non-concurrent mode,
     * both serialized to JSON for the job. The millisecond timestamp links the job's calnumber,
     * the cal_task main-task row and the error cache key.
     */
    private void calculateOutByTask(DynamicObject calOutDyc, Map<String, Object> commonParam, List<Map<String, Object>> bizRangeParam) {
        // 毫秒时间戳
        Long timestamp = TimeServiceHelper.now().getTime();
        CalCulateOutParams param = null;
        CalCulateOutParams oldParam = null;
        if (calOutDyc != null) {
            // 从核算结果实体初始化参数
            param = CalculateParamHelper.buildDistributedParam(true, true, calOutDyc, null);
            oldParam = CalculateParamHelper.buildDistributedParam(true, false, calOutDyc, null);
            // 添加其它系统传参
            param = addCostCallParam(param, commonParam, bizRangeParam, true);
            oldParam = addCostCallParam(oldParam, commonParam, bizRangeParam, false);
        } else {
            // 构建入参
            param = buildParam(commonParam, bizRangeParam, true);
            oldParam = buildParam(commonParam, bizRangeParam, false);
        }

        Map<String, Object> jobParams = new HashMap<>();
        // Batch sizes come from the database parameters with a null default and are passed to the
        // job as strings.
        String batchRowSize = CalDbParamServiceHelper.getString(CalDbParamConstant.CALX_ROW_SIZE, null);
        String batchMatSize = CalDbParamServiceHelper.getString(CalDbParamConstant.CALX_MAT_SIZE, null);
        // 是否新增更新结存
        Boolean isUpdateBalAtEnd = (commonParam == null || commonParam.get("isupdatebal") == null) ? Boolean.TRUE
                : (Boolean) commonParam.get("isupdatebal");
        // A JSON serialization IOException is rethrown as KDBizException, before any job is
        // dispatched.
        try {
            jobParams.put("params", JSONUtils.toString(param));
            jobParams.put("oldparams", JSONUtils.toString(oldParam));
            jobParams.put("concurrency", "2000");
            jobParams.put("batchmatsize", batchMatSize);
            jobParams.put("batchrowsize", batchRowSize);
            jobParams.put("timestamp", timestamp);
            jobParams.put("calnumber", timestamp.toString());
            jobParams.put("isUpdateBalAtEnd", isUpdateBalAtEnd);
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
        JobInfo job = new JobInfo();
        // The name is filled with the timestamp and the current user, and it is reused in the
        // failure message below.
        String opName = ResManager.loadKDString("出库核算主任务“%1$s”，操作人“%2$s”。",
                "CalculateOutCostPlugin_21", "fi-calx-algox", new Object[0]);
        opName = String.format(opName, timestamp.toString(), RequestContext.get().getUserName());
        job.setName(opName);
        job.setTaskDefineId("2TEFFDM0LS74");
        job.setJobType(CalculateParamHelper.getJobType());
        job.setParams(jobParams);
        job.setAppId("calx");
        job.setTaskClassname("kd.fi.calx.formplugin.calculate.out.CalculateOutPartitionTask");
        job.setRunByLang(Lang.get());
        JobClient.dispatch(job);

        // 任务执行状态查询
        QFilter filter = new QFilter("calnumber", "=", timestamp.toString());
        filter.and("ismaintask", "=", true);

        IAppCache appCache = AppCache.get("cal");

        // Polls every five seconds with no upper bound. While no main-task row exists yet, or its
        // status is B or C, the loop keeps waiting.
        while (true) {
            //计算启动过程中异常中断
            String errKey = "calOutMainTaskError-"+timestamp;
            // A startup error stored under this run's key is removed before it is thrown, so it is
            // raised once.
            String calOutMainTaskError = appCache.get(errKey, String.class);
            if(StringUtils.isNotEmpty(calOutMainTaskError)){
                appCache.remove(errKey);
                throw new KDBizException(calOutMainTaskError);
            }

            DynamicObjectCollection mainTasks = QueryServiceHelper.query("cal_task", "id,status", filter.toArray());
            // Status D throws; any other status outside B and C ends the wait normally.
            if (mainTasks.size() != 0 && !taskStatus.contains(mainTasks.get(0).getString("status"))) {
                // 分布式核算报错，状态为D，主任务直接抛出异常
                if ("D".equals(mainTasks.get(0).getString("status"))) {
                    String errorMsg = String.format(ResManager.loadKDString("%1$s,任务执行失败。", "CalculateOutServiceImpl_1", "fi-calx-algox", new Object[0]), opName);
                    throw new KDBizException(errorMsg);
                }
                break;
            }
            try {
                // An interrupt during the sleep ends the wait with a KDBizException.
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                throw new KDBizException(e.getMessage());
            }
        }
    }
}
