/*
 * Base of the service tests. Before each test it empties the in-memory store, clears the recorded
 * dispatch calls and balance updates, reloads example/data.json, and sets the current user to id 1
 * named tester. Static helpers build rows, references, database parameters and maps from
 * name/value pairs, and read stored rows and field values.
 */
package kd.fi.calx.mservice;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.calx.algox.helper.BalanceInvokeHelper;

/** Loads the example data file into a fresh store before each test. */
abstract class ServiceTestBase {
    @BeforeEach
    void loadData() throws Exception {
        // Clearing first keeps rows saved by one test out of the next; the static call and update
        // lists are cleared for the same reason.
        MemoryStore.clear();
        DispatchServiceHelper.getCalls().clear();
        BalanceInvokeHelper.getUpdates().clear();
        // The path is relative, so tests must run from the project root.
        try (InputStream in = new FileInputStream("example/data.json")) {
            MemoryStore.load(in);
        }
        // Error-message checks in the tests rely on the user name tester.
        RequestContext.get().setCurrUserId(1L);
        RequestContext.get().setUserName("tester");
    }

    /** Saves a row built from name/value pairs; a Long value under a reference name becomes {id}. */
    static DynamicObject save(String entity, Object... pairs) {
        DynamicObject obj = new DynamicObject(entity);
        for (int i = 0; i < pairs.length; i += 2) {
            obj.set((String) pairs[i], pairs[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return obj;
    }

    /**
     * An object holding only an id, for reference fields.
     */
    static DynamicObject ref(long id) {
        DynamicObject obj = new DynamicObject("ref");
        obj.set("id", id);
        return obj;
    }

    /**
     * Saves a cal_dbparam row with its number and string value.
     */
    static void dbParam(String number, String value) {
        save("cal_dbparam", "number", number, "value", value);
    }

    /**
     * Pairs are read two at a time. An odd count throws ArrayIndexOutOfBoundsException, and a
     * repeated name keeps the later value.
     */
    static Map<String, Object> map(Object... pairs) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    static List<DynamicObject> rows(String entity) {
        return MemoryStore.rows(entity);
    }

    /**
     * Reference values are reduced to their id, so Set.of(501L) matches material references;
     * repeated values collapse in the set.
     */
    static Set<Object> values(String entity, String field) {
        return rows(entity).stream().map(o -> o.get(field)).map(v -> v instanceof DynamicObject ? ((DynamicObject) v).get("id") : v)
                .collect(Collectors.toSet());
    }
}
