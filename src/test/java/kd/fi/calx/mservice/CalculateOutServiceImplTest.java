/*
 * Tests the outbound-costing service through its interface, and through its private buildParam,
 * which is called by reflection to inspect the CalCulateOutParams it builds. Results are read from
 * cal_calculateoutrpt rows, which are written when writeRpt is true. They are also read from
 * calculateOutForResult's map, with keys calStatus, failMatInfos, warrMatInfos, startTime and
 * endTime. Account 101, range 201, materials 501 to 503, form 8001 and scheme 9001 come from the
 * data file that the base class loads.
 */
package kd.fi.calx.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.calx.algox.CalCulateOutParamEntry;
import kd.fi.calx.algox.CalCulateOutParams;
import kd.fi.calx.mservice.api.ICalculateOut;

class CalculateOutServiceImplTest extends ServiceTestBase {
    private final ICalculateOut service = new CalculateOutServiceImpl();

    /**
     * One range map: the given cost account on range 201 with the caller's materials.
     */
    private static List<Map<String, Object>> range(long costAccount, Set<?> materials) {
        return List.of(map("costaccount", costAccount, "calrange", 201L, "materials", materials));
    }

    /**
     * Casts a result entry to the per-material info map, keyed by material id.
     */
    @SuppressWarnings("unchecked")
    private static Map<Long, Object> infos(Map<Object, Object> result, String key) {
        return (Map<Long, Object>) result.get(key);
    }

    /**
     * buildParam is private with parameters (Map, List, boolean); the flag is passed as false.
     */
    private static CalCulateOutParams buildParam(Map<String, Object> common, List<Map<String, Object>> ranges) throws Exception {
        Method build = CalculateOutServiceImpl.class.getDeclaredMethod("buildParam", Map.class, List.class, boolean.class);
        build.setAccessible(true);
        return (CalCulateOutParams) build.invoke(new CalculateOutServiceImpl(), common, ranges, false);
    }

    @Test
    void calculateOutWritesTheReportOfTheCallersMaterials() {
        // The report should hold exactly the two given materials, with statuses A and B between
        // them.
        service.calculateOut(map("writeRpt", true), range(101L, Set.of(501L, 502L)));
        assertEquals(Set.of(501L, 502L), values("cal_calculateoutrpt", "material"));
        assertEquals(Set.of("A", "B"), values("cal_calculateoutrpt", "calstatus"));
    }

    @Test
    void buildParamSetsModesEndDateAndFifoPeriodMode() throws Exception {
        Date end = new Date();
        // calInTime sets moving-average mode 1 and calFifo sets fifo mode 1. With account 101's
        // type as loaded, the fifo period mode stays 0.
        CalCulateOutParams param = buildParam(map("calInTime", true, "calFifo", true, "costEndDateEnable", true, "costEndDate", end),
                range(101L, Set.of(501L)));
        assertEquals(1, param.getMovedavgRunningMode());
        assertEquals(1, param.getFifoRunningMode());
        assertEquals(0, param.getFifoPeriodRunningMode());
        // Entries are keyed "costaccount@calrange", here 101@201. The entry carries the range's
        // materials and, because costEndDateEnable is true, the given end date.
        CalCulateOutParamEntry entry = param.getEntrys().get("101@201");
        assertEquals(Set.of(501L), entry.getMaterialIds());
        assertEquals(end, entry.getEndDate());

        // Changes the loaded account's accounttype to C, and the next buildParam is expected to
        // see it. With no flags, this gives moving-average mode 0 and fifo period mode 1.
        BusinessDataServiceHelper.loadSingle(101L, "cal_bd_costaccount", null).set("accounttype", "C");
        param = buildParam(map(), range(101L, Set.of(501L)));
        assertEquals(0, param.getMovedavgRunningMode());
        assertEquals(1, param.getFifoPeriodRunningMode());
    }

    @Test
    void otherMaterialConditionTypeTakesTheBalanceMaterialsOutsideTheCallersSet() throws Exception {
        // Condition type B swaps the set: it takes the account's balance materials other than the
        // caller's 501, here 502 and 503.
        CalCulateOutParams param = buildParam(map("matConditionType", "B"), range(101L, Set.of(501L)));
        assertEquals(Set.of(502L, 503L), param.getEntrys().get("101@201").getMaterialIds());
    }

    @Test
    void calculateOutForResultReportsFailuresAndWarningsOfThisCallOnly() {
        // An older report row for 501 with status B, dated at the epoch. It must not count as a
        // failure of the new call.
        save("cal_calculateoutrpt", "costaccount", 101L, "material", BusinessDataServiceHelper.loadSingle(501L, "bd_material", null),
                "calstatus", "B", "caltime", new Date(0));
        // Expected: overall B, 502 failed, 503 warned, each with its material number, plus start
        // and end times.
        Map<Object, Object> result = service.calculateOutForResult(map("writeRpt", true), range(101L, Set.of(501L, 502L, 503L)));
        assertEquals("B", result.get("calStatus"));
        assertEquals(Map.of(502L, Map.of("number", "MAT-502")), infos(result, "failMatInfos"));
        assertEquals(Map.of(503L, Map.of("number", "MAT-503")), infos(result, "warrMatInfos"));
        assertNotNull(result.get("startTime"));
        assertNotNull(result.get("endTime"));

        // Without 502 the call is expected to end as C with no failures, even though 503 still
        // warns.
        result = service.calculateOutForResult(map("writeRpt", true), range(101L, Set.of(501L, 503L)));
        assertEquals("C", result.get("calStatus"));
        assertTrue(infos(result, "failMatInfos").isEmpty());
    }

    @Test
    void calculateOutForResultWithoutReportReturnsAAndCheckFailureThrows() {
        // With writeRpt false, even 502 gives status A, no failures or times are returned, and no
        // report row is written. An empty common map behaves the same.
        Map<Object, Object> result = service.calculateOutForResult(map("writeRpt", false), range(101L, Set.of(502L)));
        assertEquals("A", result.get("calStatus"));
        assertTrue(infos(result, "failMatInfos").isEmpty());
        assertFalse(result.containsKey("startTime"));
        assertTrue(rows("cal_calculateoutrpt").isEmpty());
        assertEquals("A", service.calculateOutForResult(map(), range(101L, Set.of(502L))).get("calStatus"));

        // A bare account 102 with only a name and organization; a report-writing call on it is
        // expected to throw KDBizException.
        save("cal_bd_costaccount", "id", 102L, "name", "No period", "calorg", ref(11));
        assertThrows(KDBizException.class, () -> service.calculateOutForResult(map("writeRpt", true), range(102L, Set.of(502L))));
    }

    @Test
    void calculateOutForResultTakesTheSavedFormOfTheScheme() {
        // The range's calscheme 9001 makes the service use the form saved for that scheme instead
        // of range 202 and material 501.
        List<Map<String, Object>> ranges = List.of(map("costaccount", 101L, "calrange", 202L, "calscheme", 9001L, "materials", Set.of(501L)));
        Map<Object, Object> result = service.calculateOutForResult(map("writeRpt", true), ranges);
        assertEquals("A", result.get("calStatus"));
        // the form's own range 101@201 names no materials, so all its balance materials are calculated
        assertEquals(Set.of(501L, 502L, 503L), values("cal_calculateoutrpt", "material"));
    }

    @Test
    void concurrentCalculationRunsThroughTheScheduler() {
        // isConcurrency runs the work through cal_task rows. Expected: B, with only 502 failed,
        // and every task ending in status A.
        Map<Object, Object> result = service.calculateOutForResult(map("writeRpt", true, "isConcurrency", true),
                range(101L, Set.of(501L, 502L)));
        assertEquals("B", result.get("calStatus"));
        assertEquals(Set.of(502L), infos(result, "failMatInfos").keySet());
        assertEquals(Set.of("A"), values("cal_task", "status"));
    }

    @Test
    void concurrentCalculationFailsOnStatusDAndOnAPostedError() {
        // On the bare account 102 the concurrent run is expected to fail. Its message names the
        // current user, tester (set by the base class), and ends with 任务执行失败。.
        save("cal_bd_costaccount", "id", 102L, "name", "No period", "calorg", ref(11));
        KDBizException failed = assertThrows(KDBizException.class,
                () -> service.calculateOutForResult(map("writeRpt", true, "isConcurrency", true), range(102L, Set.of(501L))));
        assertTrue(failed.getMessage().contains("tester") && failed.getMessage().endsWith("任务执行失败。"), failed.getMessage());

        // Puts a non-numeric string into the first balance row's qty. The error it raises inside
        // the task must reach the caller as the message of the thrown exception, which starts with
        // "Character n".
        rows("cal_bal").get(0).set("qty", "not a number");
        KDBizException posted = assertThrows(KDBizException.class,
                () -> service.calculateOutForResult(map("writeRpt", true, "isConcurrency", true), range(101L, Set.of(501L))));
        assertTrue(posted.getMessage().startsWith("Character n"), posted.getMessage());
    }

    @Test
    void calculateOutDycCalculatesTheFormsRanges() {
        // Form 8001 with querySchemeId 9001 as a custom parameter; all three materials are
        // expected in the report.
        DynamicObject form = BusinessDataServiceHelper.loadSingle(8001L, "cal_calculateout", null);
        service.calculateOutDyc(form, map("querySchemeId", 9001L));
        assertEquals(Set.of(501L, 502L, 503L), values("cal_calculateoutrpt", "material"));
    }
}
