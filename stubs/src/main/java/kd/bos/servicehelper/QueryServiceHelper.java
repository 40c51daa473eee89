// Stand-in for the host platform's query service, over the in-memory store.
package kd.bos.servicehelper;

import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

public final class QueryServiceHelper {
    private QueryServiceHelper() {
    }

    /**
     * orderBys is ignored here, so rows come back in store order, unlike the platform's query
     * service, which sorts them by it.
     */
    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBys) {
        String[] names = java.util.Arrays.stream(selectFields.split(",")).map(MemoryStore::alias).toArray(String[]::new);
        return new DataSet(names, MemoryStore.select(entity, selectFields, filters));
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectCollection result = new DynamicObjectCollection();
        for (Map<String, Object> row : MemoryStore.select(entity, selectFields, filters)) {
            DynamicObject obj = new DynamicObject(entity);
            row.forEach(obj::set);
            result.add(obj);
        }
        return result;
    }

    public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        List<DynamicObject> rows = query(entity, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !MemoryStore.find(entity, filters).isEmpty();
    }
}
