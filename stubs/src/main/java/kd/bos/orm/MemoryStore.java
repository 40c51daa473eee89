// Stand-in for the host platform's ORM storage: an in-memory store of data objects per entity
// name, filled from a JSON data file or by SaveServiceHelper, and queried with QFilters.
package kd.bos.orm;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public final class MemoryStore {
    private static final Map<String, List<DynamicObject>> ENTITIES = new ConcurrentHashMap<>();
    private static final AtomicLong IDS = new AtomicLong(900000000L);

    private MemoryStore() {
    }

    public static List<DynamicObject> rows(String entity) {
        return ENTITIES.computeIfAbsent(entity, k -> new CopyOnWriteArrayList<>());
    }

    public static long nextId() {
        return IDS.incrementAndGet();
    }

    public static void clear() {
        ENTITIES.clear();
    }

    /** Loads {"entity": [ {row}, ... ], ...}: nested objects become data objects, dates "yyyy-MM-dd[ HH:mm:ss]" become Dates. */
    public static void load(InputStream in) throws IOException {
        JSONObject data = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        for (String entity : data.keySet()) {
            for (Object row : data.getJSONArray(entity)) {
                rows(entity).add(toObject(entity, (JSONObject) row));
            }
        }
    }

    private static DynamicObject toObject(String entity, JSONObject json) {
        DynamicObject obj = new DynamicObject(entity);
        json.forEach((k, v) -> obj.set(k, toValue(k, v)));
        return obj;
    }

    private static Object toValue(String name, Object v) {
        if (v instanceof JSONObject) {
            return toObject(name, (JSONObject) v);
        }
        if (v instanceof JSONArray) {
            JSONArray array = (JSONArray) v;
            if (!array.isEmpty() && !(array.get(0) instanceof JSONObject)) {
                return new LinkedHashSet<>(array);
            }
            DynamicObjectCollection coll = new DynamicObjectCollection();
            array.forEach(o -> coll.add(toObject(name, (JSONObject) o)));
            return coll;
        }
        if (v instanceof Integer || v instanceof Long) {
            return ((Number) v).longValue();
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof String && ((String) v).matches("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}:\\d{2})?")) {
            String s = (String) v;
            try {
                return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
            } catch (ParseException e) {
                throw new IllegalArgumentException(e);
            }
        }
        return v;
    }

    /** The stored objects of an entity that pass all filters, with the objects' own properties. */
    public static List<DynamicObject> find(String entity, QFilter[] filters) {
        // The store's own objects are returned, not copies, so a change a caller makes to one
        // shows in later finds and selects without any save. Objects loaded from the platform's
        // database are new each time and change nothing until saved.
        Map<String, String> fields = new LinkedHashMap<>();
        Set<String> heads = heads(fields, filters);
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject obj : rows(entity)) {
            if (!expand(obj, filters, fields, heads).isEmpty()) {
                found.add(obj);
            }
        }
        return found;
    }

    /**
     * Flat rows keyed by the select aliases ("a.b as x", "a.b x" or plain "a.b"): a path through a
     * collection yields one row per element, and a selected reference gives its id.
     */
    public static List<Map<String, Object>> select(String entity, String selectFields, QFilter[] filters) {
        Map<String, String> fields = new LinkedHashMap<>();
        for (String item : selectFields.split(",")) {
            fields.put(alias(item), item.trim().split("\\s+")[0]);
        }
        Set<String> heads = heads(fields, filters);
        List<Map<String, Object>> result = new ArrayList<>();
        for (DynamicObject obj : rows(entity)) {
            result.addAll(expand(obj, filters, fields, heads));
        }
        return result;
    }

    /** The first segments of the selected and filtered paths. */
    private static Set<String> heads(Map<String, String> fields, QFilter[] filters) {
        Set<String> paths = new LinkedHashSet<>(fields.values());
        if (filters != null) {
            for (QFilter f : filters) {
                f.collectPaths(paths);
            }
        }
        Set<String> heads = new LinkedHashSet<>();
        paths.forEach(p -> heads.add(p.split("\\.")[0]));
        return heads;
    }

    private static List<Map<String, Object>> expand(DynamicObject obj, QFilter[] filters, Map<String, String> fields, Set<String> heads) {
        List<Map<String, Object>> bindings = new ArrayList<>();
        bindings.add(new LinkedHashMap<>());
        for (String head : heads) {
            if (obj.get(head) instanceof DynamicObjectCollection) {
                List<Map<String, Object>> next = new ArrayList<>();
                for (Map<String, Object> b : bindings) {
                    for (DynamicObject element : obj.getDynamicObjectCollection(head)) {
                        Map<String, Object> nb = new LinkedHashMap<>(b);
                        nb.put(head, element);
                        next.add(nb);
                    }
                }
                bindings = next;
            }
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> b : bindings) {
            boolean pass = true;
            if (filters != null) {
                for (QFilter f : filters) {
                    pass &= f != null && f.test(path -> resolve(obj, b, path));
                }
            }
            if (pass) {
                Map<String, Object> row = new LinkedHashMap<>();
                fields.forEach((alias, path) -> {
                    Object v = resolve(obj, b, path);
                    row.put(alias, v instanceof DynamicObject ? ((DynamicObject) v).get("id") : v);
                });
                rows.add(row);
            }
        }
        return rows;
    }

    /** The key of a select item: x for "a.b as x" and "a.b x", a.b for plain "a.b". */
    public static String alias(String item) {
        String[] parts = item.trim().split("\\s+");
        return parts[parts.length - 1];
    }

    private static Object resolve(DynamicObject obj, Map<String, Object> binding, String path) {
        String[] segs = path.split("\\.");
        Object cur = binding.containsKey(segs[0]) ? binding.get(segs[0]) : obj.get(segs[0]);
        for (int i = 1; i < segs.length && cur != null; i++) {
            cur = cur instanceof DynamicObject ? ((DynamicObject) cur).get(segs[i]) : null;
        }
        return cur;
    }
}
