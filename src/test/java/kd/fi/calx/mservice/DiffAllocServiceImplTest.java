/*
 * Tests the difference-allocation service against the data file loaded by the base class.
 * Allocation results are counted as cal_stdcostdiffbill rows with createtype G; rows of other
 * types stay as background. Other effects are read from several places: scheduler rows (sch_task,
 * calx_diffallocrc), the recorded dispatch calls, the balance async tables and the messages
 * published to bal_queue, and the status and msg entries of the check and delete result maps.
 */
package kd.fi.calx.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.mq.MQFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.calx.algox.constant.CalDbParamConstant;
import kd.fi.calx.mservice.api.IDiffAlloc;

class DiffAllocServiceImplTest extends ServiceTestBase {
    private final IDiffAlloc service = new DiffAllocServiceImpl();

    /**
     * Uses a HashMap because a null lot must be allowed, which Map.of rejects.
     */
    private static Map<String, Object> dims(long material, String lot) {
        Map<String, Object> dims = new HashMap<>();
        dims.put("material", material);
        dims.put("lot", lot);
        return dims;
    }

    /**
     * Copies the materials into a modifiable list.
     */
    private static Map<String, Object> allocRange(long costAccount, List<Map<String, Object>> materials) {
        return map("costaccount", costAccount, "calrange", 201L, "materials", new ArrayList<>(materials));
    }

    /**
     * Only bills of createtype G count as allocation results.
     */
    private static List<DynamicObject> allocBillRows() {
        return rows("cal_stdcostdiffbill").stream().filter(b -> "G".equals(b.get("createtype"))).collect(Collectors.toList());
    }

    private static long allocBills() {
        return allocBillRows().size();
    }

    private static Set<Object> allocMaterials() {
        return allocBillRows().stream().map(b -> b.get("material")).collect(Collectors.toSet());
    }

    @Test
    void diffAllocAllocatesTheRangeThenReworkAndCircleGroups() {
        Map<String, Object> range = allocRange(101L, List.of(dims(501L, "L1")));
        // Three circle groups: 502 alone, 503 with 501, and an empty one. With the range's own
        // 501, the expected result is four bills over three materials, one scheduler task, and two
        // calx_diffallocrc rows, as many as the non-empty groups.
        range.put("circlemats", List.of(List.of(dims(502L, "L2")), List.of(dims(503L, "L3"), dims(501L, "L1")), List.of()));
        service.diffAlloc(map("isParallel", true), List.of(range));
        assertEquals(4, allocBills());
        assertEquals(Set.of(501L, 502L, 503L), allocMaterials());
        assertEquals(Set.of("COMPLETED"), values("sch_task", "status"));
        assertEquals(1, rows("sch_task").size());
        assertEquals(2, rows("calx_diffallocrc").size());
    }

    @Test
    void diffAllocIsSkippedByTheSwitch() {
        // With ISDO_DIFFALLOC_BY_OUTBILL set to false, no allocation bill is made.
        dbParam(CalDbParamConstant.ISDO_DIFFALLOC_BY_OUTBILL, "false");
        service.diffAlloc(map(), List.of(allocRange(101L, List.of(dims(501L, "L1")))));
        assertEquals(0, allocBills());
    }

    @Test
    void diffAllocFailsWhenACircleTaskFailed() {
        // Account 102 has a calorg and a cost policy and nothing else. Its circle group's task is
        // expected to end as FAILED, and the thrown message ends with the failure text key.
        save("cal_bd_costaccount", "id", 102L, "name", "No period", "calorg", ref(11), "calpolicy", ref(31));
        Map<String, Object> range = allocRange(102L, List.of());
        range.put("circlemats", List.of(List.of(dims(503L, "L3"), dims(501L, "L1"))));
        KDBizException e = assertThrows(KDBizException.class, () -> service.diffAlloc(map("isParallel", true), List.of(range)));
        assertTrue(e.getMessage().endsWith("DiffAllocServiceImpl_task_execute_failed。"), e.getMessage());
        assertEquals(Set.of("FAILED"), values("sch_task", "status"));
    }

    @Test
    void parallelDiffAllocStopsWhileTheAccountIsLocked() {
        // Holding the lock named calx_diffalloc#101 blocks a parallel run on account 101. The run
        // throws a message naming the main cost account and makes no bill; try-with-resources
        // releases the lock afterwards.
        try (DLock lock = DLock.create("calx_diffalloc#101")) {
            lock.tryLock();
            KDBizException e = assertThrows(KDBizException.class,
                    () -> service.diffAlloc(map("isParallel", true), List.of(allocRange(101L, List.of(dims(501L, "L1"))))));
            assertTrue(e.getMessage().contains("Main cost account"), e.getMessage());
        }
        assertEquals(0, allocBills());
    }

    @Test
    void diffAllocForCalAllocatesTheRestAndRepairsTheStandardCost() {
        // In the costing variant the range's 501 is left out, and balance material 502 gets the
        // only bill.
        service.diffAllocForCal(map(), List.of(allocRange(101L, List.of(dims(501L, "L1")))));
        assertEquals(Set.of(502L), allocMaterials());
        assertEquals(1, allocBills());
        List<Object[]> calls = DispatchServiceHelper.getCalls();
        assertEquals(1, calls.size());
        // Each recorded dispatch call keeps its argument array at index 4. Within that array,
        // index 4 is expected to hold {503} and index 5 a one-element set.
        Object[] args = (Object[]) calls.get(0)[4];
        assertEquals(Set.of(503L), args[4]);
        assertEquals(1, ((Set<?>) args[5]).size());

        // A range without materials leaves bills for 501 and 502.
        service.diffAllocForCal(map(), List.of(map("costaccount", 101L, "calrange", 201L)));
        assertEquals(Set.of(501L, 502L), allocMaterials());
    }

    @Test
    void deleteDiffBillDeletesTheAllocationBillsOfTheMaterials() {
        // Makes bills for 501 and 502. Deleting for 501 leaves 502's, and the createtype A rows
        // from the data file are kept.
        service.diffAlloc(map(), List.of(allocRange(101L, List.of(dims(501L, "L1"), dims(502L, "L2")))));
        assertEquals(2, allocBills());
        service.deleteDiffBill(map("costaccount", 101L, "materials", Set.of(501L)));
        assertEquals(Set.of(502L), allocMaterials());
        assertEquals(Set.of("A", "G"), values("cal_stdcostdiffbill", "createtype"));
    }

    @Test
    void getBalIsUpdatingCountsPendingBillsAndResetsRecentPublishTimes() {
        // Empties both pending tables so that the first count is 0.
        DB.execute(new DBRoute("cal"), "delete from t_bal_async_info");
        DB.execute(new DBRoute("cal"), "delete from t_cal_bal_tp");
        assertEquals(0, service.getBalIsUpdating(map("costaccount", 101L)));
        DynamicObject recent = save("cal_stdcostdiffbill", "costaccount", 101L, "createtype", "G", "bookdate", new Date());
        DynamicObject old = save("cal_stdcostdiffbill", "costaccount", 101L, "createtype", "W", "bookdate", new Date());
        // Three bills of account 101. The first is listed with a publish time 4 minutes old, the
        // second with one 5 minutes old, and the third only in t_cal_bal_tp.
        DynamicObject viaTp = save("cal_stdcostdiffbill", "costaccount", 101L, "createtype", "Z", "bookdate", new Date());
        long now = System.currentTimeMillis();
        String insert = "insert into t_bal_async_info(fid, fbillid, fpublishtime) values(?, ?, ?)";
        DB.execute(new DBRoute("cal"), insert, 1L, recent.getLong("id"), new Timestamp(now - 240_000));
        DB.execute(new DBRoute("cal"), insert, 2L, old.getLong("id"), new Timestamp(now - 300_000));
        DB.execute(new DBRoute("cal"), "insert into t_cal_bal_tp(fbillid) values(?)", viaTp.getLong("id"));
        // Clears bal_queue so that only messages sent by this call are counted.
        MQFactory.get().getPublished("bal_queue").clear();

        // All three bills are pending. The 240 000 ms entry has its publish time reset to null and
        // one message is published, while the 300 000 ms entry keeps its time.
        assertEquals(3, service.getBalIsUpdating(map("costaccount", 101L)));
        Map<Long, Object> publishTimes = new HashMap<>();
        for (Row row : DB.queryDataSet("test", new DBRoute("cal"), new SqlBuilder().append("select fid, fpublishtime from t_bal_async_info"))) {
            publishTimes.put(row.getLong("fid"), row.get("fpublishtime"));
        }
        assertNull(publishTimes.get(1L));
        assertEquals(new Timestamp(now - 300_000), publishTimes.get(2L));
        assertEquals(1, MQFactory.get().getPublished("bal_queue").size());
        // Account 102 has no pending bill.
        assertEquals(0, service.getBalIsUpdating(map("costaccount", 102L)));
    }

    @Test
    void diffReCalculateCheckReportsTheFirstFailingCheck() {
        // Check date one minute ago, with report id 77; with no blocking data the status is 200.
        Date checkDate = new Date(System.currentTimeMillis() - 60_000);
        Map<String, Object> check = map("org", 11L, "costAccount", 101L, "periodId", 1001L, "checkDate", checkDate, "reportId", 77L);
        assertEquals("200", service.diffReCalculateCheck(check).get("status"));

        // A status-A task-param row in group 77, the report id, gives the unfinished-task message.
        save("cal_taskparam", "taskgroupno", "77", "status", "A");
        assertEquals("当前差异分摊任务还未全部执行成功，不支持继续计算。", service.diffReCalculateCheck(check).get("msg"));
        // A later G bill leaves the message unchanged.
        save("cal_stdcostdiffbill", "calorg", 11L, "costaccount", 101L, "createtype", "G", "bookdate", new Date(), "createtime", new Date());
        assertEquals("当前差异分摊任务还未全部执行成功，不支持继续计算。", service.diffReCalculateCheck(check).get("msg"));
        // A non-G bill created after the check date replaces the message, so it is checked before
        // the tasks.
        save("cal_stdcostdiffbill", "calorg", 11L, "costaccount", 101L, "createtype", "A", "bookdate", new Date(), "createtime", new Date());
        assertEquals("当前账簿在上次计算失败后有差异单生成，不支持继续计算。", service.diffReCalculateCheck(check).get("msg"));
        // A close log of type B is checked before both, and its failure sets status 500.
        save("cal_closeaccountlog", "org", 11L, "closetype", "B", "operationtime", new Date());
        Map<String, String> result = service.diffReCalculateCheck(check);
        assertEquals("500", result.get("status"));
        assertEquals("当前账簿在上次计算失败后进行了反关账，不支持继续计算。", result.get("msg"));
    }

    @Test
    void diffReCalculateDelBillDeletesTheBillsOfTheGivenKeys() {
        // Two G bills of 502, one without a lot and one with lot L2.
        save("cal_stdcostdiffbill", "calorg", 11L, "costaccount", 101L, "material", 502L, "createtype", "G", "bookdate", new Date());
        save("cal_stdcostdiffbill", "calorg", 11L, "costaccount", 101L, "material", 502L, "lot", "L2", "createtype", "G", "bookdate", new Date());
        // An empty materials list deletes nothing.
        Map<String, Object> delete = map("costAccount", 101L, "periodId", 1001L, "materials", List.of());
        assertEquals("200", service.diffReCalculateDelBill(delete).get("status"));
        assertEquals(2, allocBills());

        // 502 with a null lot removes only the bill without a lot, so the lot takes part in
        // matching.
        delete.put("materials", List.of(dims(502L, null)));
        assertEquals("200", service.diffReCalculateDelBill(delete).get("status"));
        assertEquals(1, allocBills());
        assertEquals("L2", allocBillRows().get(0).get("lot"));

        // Without the diffalloccols parameter, the same request also removes the L2 bill, so that
        // parameter decides which dimensions are matched.
        DeleteServiceHelper.delete("cal_appparam", new QFilter[] {new QFilter("name", "=", "diffalloccols")});
        assertEquals("200", service.diffReCalculateDelBill(delete).get("status"));
        assertEquals(0, allocBills());
    }
}
