/*
 * Tests three things: balance recalculation requested by another system, generation of
 * cost-adjustment review rows per material, and the consumer that writes outbound-costing logs to
 * the t_cal_caloutrpt tables. Balance updates are observed through
 * BalanceInvokeHelper.getUpdates(), a static list of id sets, one set per update call. Report
 * writing is checked by SQL on the cal route and by the message ids the consumer passes to the
 * acked::add callback.
 */
package kd.fi.calx.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.fi.calx.algox.constant.CalDbParamConstant;
import kd.fi.calx.algox.helper.BalanceInvokeHelper;
import kd.fi.calx.algox.report.CalOutRptHolder;
import kd.fi.calx.mservice.api.IGPAPrevCostOutAdjustService;
import kd.fi.calx.mservice.api.IReCalcBalanceService;
import kd.fi.calx.mservice.mq.CalReportConsumer;

class BalanceAdjustAndReportTest extends ServiceTestBase {
    private final IReCalcBalanceService reCalc = new ReCalcBalanceServiceImpl();
    private final List<String> acked = new ArrayList<>();

    @Test
    void reCalBalByOtherSysUpdatesThePeriodsCostRecordsInOneWait() {
        // The expected result is one update call holding both cost records 7001 and 7002 of
        // account 101 in period 1001.
        reCalc.reCalBalByOtherSys(map("costaccount", 101L, "periodId", 1001L));
        assertEquals(List.of(Set.of(7001L, 7002L)), BalanceInvokeHelper.getUpdates());
    }

    @Test
    void reCalBalByOtherSysSplitsBatchesAndFiltersMaterials() {
        // Adds a third cost record to the two used above: booked today, and neither an initial
        // bill nor a split-created one.
        save("cal_costrecord_subentity", "id", 7004L, "costaccount", ref(101), "bookdate", new Date(), "isinitbill", false,
                "issplitcreate", false);
        // Batch size 1 with two update threads. The three records are expected as update calls of
        // sizes 2 then 1, so the size per call is not simply the batch size.
        dbParam(CalDbParamConstant.BALUPDATE_BATCHSIZE, "1");
        dbParam(CalDbParamConstant.CALX_UPDATE_BAL_THREAD_COUNT, "2");
        reCalc.reCalBalByOtherSys(map("costaccount", 101L, "periodId", 1001L));
        assertEquals(List.of(2, 1), BalanceInvokeHelper.getUpdates().stream().map(Set::size).collect(java.util.stream.Collectors.toList()));

        // The update list is shared static state, so it is cleared before each call to read that
        // call's updates alone.
        BalanceInvokeHelper.getUpdates().clear();
        // A matIds filter of material 502 is expected to leave only record 7002.
        reCalc.reCalBalByOtherSys(map("costaccount", 101L, "periodId", 1001L, "matIds", Set.of(502L)));
        assertEquals(List.of(Set.of(7002L)), BalanceInvokeHelper.getUpdates());

        BalanceInvokeHelper.getUpdates().clear();
        // Without periodId no update is made.
        reCalc.reCalBalByOtherSys(map("costaccount", 101L));
        assertTrue(BalanceInvokeHelper.getUpdates().isEmpty());
    }

    @Test
    void genPrevCostOutAdjustWritesOneReviewPerMaterial() {
        IGPAPrevCostOutAdjustService adjust = new GPAPrevCostOutAdjustServiceImpl();
        // Arguments follow the interface: period, materials, cost account, range, organization,
        // cost adjustment. One review row per material is expected, each carrying range 201 and
        // adjustment 3001.
        adjust.genPrevCostOutAdjust(1001L, Set.of(501L, 502L), 101L, 201L, 11L, 3001L);
        assertEquals(Set.of(501L, 502L), values("cal_costadjust_review", "material"));
        assertEquals(Set.of(3001L), values("cal_costadjust_review", "costadjust"));
        assertEquals(Set.of(201L), values("cal_costadjust_review", "calrange"));
    }

    /**
     * Builds a log holder. It has header id at position 0, log text "abcde" at position 14 (the
     * holder's log index), two entry rows of entryColumns columns and one 26-column detail row.
     * The passing test uses 15 entry columns and the failing one uses 14.
     */
    private static CalOutRptHolder holder(long id, boolean matrix, int entryColumns) {
        CalOutRptHolder holder = new CalOutRptHolder();
        Object[] head = new Object[27];
        head[0] = id;
        head[14] = "abcde";
        holder.setRptHead(head);
        List<Object[]> entries = new ArrayList<>();
        entries.add(new Object[entryColumns]);
        entries.add(new Object[entryColumns]);
        holder.setEntrys(entries);
        List<Object[]> dtls = new ArrayList<>();
        dtls.add(new Object[26]);
        holder.setMatrixDtls(dtls);
        holder.setMatrix(matrix);
        return holder;
    }

    /**
     * Collects every row of a SQL query on the cal route into a list.
     */
    private static List<Row> query(String sql) {
        List<Row> rows = new ArrayList<>();
        DB.queryDataSet("test", new DBRoute("cal"), new SqlBuilder().append(sql)).forEach(rows::add);
        return rows;
    }

    @Test
    void reportConsumerWritesTheReportAndAcks() {
        // Only the head table is emptied, which is why the entry and detail counts below are
        // checked as minimums.
        DB.execute(new DBRoute("cal"), "delete from t_cal_caloutrpt");
        // Both messages are expected to be acknowledged, in the order sent.
        new CalReportConsumer().onMessage(holder(1L, false, 15), "m1", false, acked::add);
        new CalReportConsumer().onMessage(holder(2L, true, 15), "m2", false, acked::add);
        assertEquals(List.of("m1", "m2"), acked);
        List<Row> heads = query("select fid, fnextseq, flog from t_cal_caloutrpt order by fid");
        // The non-matrix log comes back cut to "abcd" with next sequence 3, while the matrix log
        // keeps all five characters.
        assertEquals("abcd", heads.get(0).getString("flog"));
        assertEquals(3, heads.get(0).getInteger("fnextseq"));
        assertEquals("abcde", heads.get(1).getString("flog"));
        // Two entry rows and one detail row per message give at least 4 and 2.
        assertTrue(query("select count(*) c from t_cal_caloutrptentry").get(0).getLong("c") >= 4);
        assertTrue(query("select count(*) c from t_cal_caloutrpt_dtl").get(0).getLong("c") >= 2);
    }

    @Test
    void reportConsumerLeavesAFailedMessageUnacked() {
        // With 14 entry columns the write is expected to fail. The message is not acknowledged,
        // and no head row for fid 3 remains, so the head insert does not survive the failure.
        new CalReportConsumer().onMessage(holder(3L, false, 14), "m3", false, acked::add);
        assertTrue(acked.isEmpty());
        assertTrue(query("select fid from t_cal_caloutrpt where fid = 3").isEmpty());
    }
}
