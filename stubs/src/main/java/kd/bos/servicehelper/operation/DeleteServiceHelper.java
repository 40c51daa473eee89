// Stand-in for the host platform's delete service: removes the matching objects from the
// in-memory store.
package kd.bos.servicehelper.operation;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

public final class DeleteServiceHelper {
    private DeleteServiceHelper() {
    }

    public static int delete(String entity, QFilter[] filters) {
        List<DynamicObject> found = MemoryStore.find(entity, filters);
        MemoryStore.rows(entity).removeAll(found);
        return found.size();
    }
}
