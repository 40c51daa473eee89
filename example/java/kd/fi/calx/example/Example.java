/*
 * Runs a demo host that drives each calculation service once against an in-memory store loaded
 * from a JSON file, which is the first argument or example/data.json by default. The store is
 * loaded, and the current user (id 1, name demo) is set, before any service runs. Calls go in a
 * fixed order: outbound cost calculation, then difference allocation with its checks and deletes,
 * balance recalculation, previous cost-out adjustment, and finally one report message through the
 * consumer. Every call shares the same store tables, so each printed count includes what earlier
 * steps wrote or deleted.
 */
package kd.fi.calx.example;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.calx.algox.helper.BalanceInvokeHelper;
import kd.fi.calx.algox.report.CalOutRptHolder;
import kd.fi.calx.mservice.CalculateOutServiceImpl;
import kd.fi.calx.mservice.DiffAllocServiceImpl;
import kd.fi.calx.mservice.GPAPrevCostOutAdjustServiceImpl;
import kd.fi.calx.mservice.ReCalcBalanceServiceImpl;
import kd.fi.calx.mservice.api.ICalculateOut;
import kd.fi.calx.mservice.api.IDiffAlloc;
import kd.fi.calx.mservice.api.IGPAPrevCostOutAdjustService;
import kd.fi.calx.mservice.api.IReCalcBalanceService;
import kd.fi.calx.mservice.mq.CalReportConsumer;

/** Does the host's part: loads the data file, sets the user, and calls each job once. */
public class Example {
    public static void main(String[] args) throws Exception {
        // Try-with-resources closes the file even when loading fails, and a missing file ends main
        // with the exception.
        try (InputStream in = new FileInputStream(args.length > 0 ? args[0] : "example/data.json")) {
            MemoryStore.load(in);
        }
        RequestContext.get().setCurrUserId(1L);
        RequestContext.get().setUserName("demo");

        ICalculateOut calculateOut = new CalculateOutServiceImpl();
        Map<String, Object> common = new HashMap<>();
        // The same common map is reused below and later gains isConcurrency, so the third
        // calculation sees both writeRpt and isConcurrency set to true.
        common.put("writeRpt", true);
        calculateOut.calculateOut(common, List.of(range(101L, 201L, Set.of(501L, 502L, 503L))));
        // The count is read from the store table right after the call, so it shows the rows
        // present after the first run.
        print("calculateOut report rows", MemoryStore.rows("cal_calculateoutrpt").size());
        print("calculateOutForResult", calculateOut.calculateOutForResult(common, List.of(range(101L, 201L, Set.of(501L, 502L, 503L)))));
        common.put("isConcurrency", true);
        print("calculateOutForResult (concurrent)",
                calculateOut.calculateOutForResult(common, List.of(range(101L, 201L, Set.of(501L, 502L)))));
        // loadSingle reads record 8001 of cal_calculateout from the store, and the query scheme id
        // travels in the second map.
        calculateOut.calculateOutDyc(BusinessDataServiceHelper.loadSingle(8001L, "cal_calculateout", null), Map.of("querySchemeId", 9001L));
        print("calculateOutDyc report rows", MemoryStore.rows("cal_calculateoutrpt").size());

        IDiffAlloc diffAlloc = new DiffAllocServiceImpl();
        Date checkDate = new Date();
        Map<String, Object> allocRange = new HashMap<>();
        allocRange.put("costaccount", 101L);
        allocRange.put("calrange", 201L);
        // materials is a mutable ArrayList holding one material/lot map, while each element of
        // circlemats is an inner list forming one group; material 501 appears both as a plain
        // material and inside the second group.
        allocRange.put("materials", new ArrayList<>(List.of(dims(501L, "L1"))));
        allocRange.put("circlemats", List.of(List.of(dims(502L, "L2")), List.of(dims(503L, "L3"), dims(501L, "L1"))));
        Map<String, Object> allocCommon = new HashMap<>();
        allocCommon.put("isParallel", true);
        diffAlloc.diffAlloc(allocCommon, List.of(allocRange));
        print("diffAlloc difference bills", MemoryStore.rows("cal_stdcostdiffbill").size());
        // This is a shallow copy without circlemats, so diffAllocForCal gets the same account,
        // range and materials list object, while allocRange itself keeps its circle groups.
        Map<String, Object> forCalRange = new HashMap<>(allocRange);
        forCalRange.remove("circlemats");
        diffAlloc.diffAllocForCal(new HashMap<>(), List.of(forCalRange));
        print("diffAllocForCal difference bills", MemoryStore.rows("cal_stdcostdiffbill").size());
        print("diffAllocForCal repair calls", DispatchServiceHelper.getCalls().size());
        print("getBalIsUpdating", diffAlloc.getBalIsUpdating(Map.of("costaccount", 101L)));
        // Map.of rejects null values, so every entry here must hold a non-null value, including
        // reportId.
        print("diffReCalculateCheck", diffAlloc.diffReCalculateCheck(
                Map.of("org", 11L, "costAccount", 101L, "periodId", 1001L, "checkDate", checkDate, "reportId", 0L)));
        print("diffReCalculateDelBill", diffAlloc.diffReCalculateDelBill(
                Map.of("costAccount", 101L, "periodId", 1001L, "materials", List.of(dims(502L, "L2")))));
        print("difference bills left", MemoryStore.rows("cal_stdcostdiffbill").size());
        // Removes the difference bills of account 101 for all three materials, and the following
        // count shows what is left.
        diffAlloc.deleteDiffBill(Map.of("costaccount", 101L, "materials", Set.of(501L, 502L, 503L)));
        print("deleteDiffBill, difference bills left", MemoryStore.rows("cal_stdcostdiffbill").size());

        IReCalcBalanceService reCalc = new ReCalcBalanceServiceImpl();
        reCalc.reCalBalByOtherSys(Map.of("costaccount", 101L, "periodId", 1001L));
        print("reCalBalByOtherSys balance updates", BalanceInvokeHelper.getUpdates());

        IGPAPrevCostOutAdjustService adjust = new GPAPrevCostOutAdjustServiceImpl();
        adjust.genPrevCostOutAdjust(1001L, Set.of(501L, 502L), 101L, 201L, 11L, 3001L);
        print("genPrevCostOutAdjust review rows", MemoryStore.rows("cal_costadjust_review").size());

        CalOutRptHolder holder = new CalOutRptHolder();
        // The report head is a 27-slot array with only slots 0, 1, 8 and 14 filled; slots 1 and 8
        // reuse the account 101 and period 1001 passed to earlier calls, and the other slots stay
        // null.
        Object[] head = new Object[27];
        head[0] = 1L;
        head[1] = 101L;
        head[8] = 1001L;
        head[14] = "calculated;";
        holder.setRptHead(head);
        // One entry row of 15 values, held in a mutable ArrayList rather than the immutable list
        // that List.of returns.
        holder.setEntrys(new ArrayList<>(List.<Object[]>of(new Object[] {1L, 11L, 1, 0L, 0L, "im_saloutbill", "out", "OUT-1", "", "", "", 0L,
                new Date(), new Date(), "sold"})));
        holder.setMatrix(false);
        // The last argument is the acknowledgement callback, and here it only prints the id it
        // receives.
        new CalReportConsumer().onMessage(holder, "msg-1", false, id -> print("CalReportConsumer acked", id));
        // Reads the header table back through the cal route to show fid, fnextseq and flog after
        // the consumer has run.
        for (Row row : DB.queryDataSet("example", new DBRoute("cal"), new SqlBuilder().append("select fid, fnextseq, flog from t_cal_caloutrpt"))) {
            print("report header", row);
        }
    }

    /**
     * Builds one calculation range map with the keys costaccount, calrange and materials; a null
     * argument is stored as null, because HashMap allows it.
     */
    private static Map<String, Object> range(Long costAccount, Long calRange, Set<?> materials) {
        Map<String, Object> range = new HashMap<>();
        range.put("costaccount", costAccount);
        range.put("calrange", calRange);
        range.put("materials", materials);
        return range;
    }

    /**
     * Builds one dimension map from a material id and a lot.
     */
    private static Map<String, Object> dims(Long material, String lot) {
        Map<String, Object> dims = new HashMap<>();
        dims.put("material", material);
        dims.put("lot", lot);
        return dims;
    }

    private static void print(String job, Object result) {
        System.out.println(job + ": " + result);
    }
}
