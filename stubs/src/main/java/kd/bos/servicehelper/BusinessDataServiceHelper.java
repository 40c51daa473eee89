// Stand-in for the host platform's business data service, over the in-memory store.
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

public final class BusinessDataServiceHelper {
    private BusinessDataServiceHelper() {
    }

    /** The stored object with that id, with all its properties, or null. */
    public static DynamicObject loadSingle(Object pk, String entity, String selectProperties) {
        List<DynamicObject> found = MemoryStore.find(entity, new QFilter("id", "=", pk).toArray());
        return found.isEmpty() ? null : found.get(0);
    }

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(entity);
    }
}
