// Stand-in for the host platform's save service: stores new objects in the in-memory store,
// giving a missing id, and keeps stored ones as they are.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;

public final class SaveServiceHelper {
    private SaveServiceHelper() {
    }

    public static Object[] save(DynamicObject[] objects) {
        for (DynamicObject obj : objects) {
            if (obj.get("id") == null) {
                obj.set("id", MemoryStore.nextId());
            }
            if (!MemoryStore.rows(obj.getEntityName()).contains(obj)) {
                MemoryStore.rows(obj.getEntityName()).add(obj);
            }
        }
        return objects;
    }
}
