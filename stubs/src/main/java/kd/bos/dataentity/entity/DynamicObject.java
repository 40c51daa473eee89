// Stand-in for the host platform's data object: a named map of property values.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

public class DynamicObject {
    private final String entityName;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }

    public Object get(String prop) {
        return values.get(prop);
    }

    public void set(String prop, Object value) {
        values.put(prop, value);
    }

    private Number number(String prop) {
        Object v = values.get(prop);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).get("id");
        }
        return v == null ? 0 : v instanceof Number ? (Number) v : new BigDecimal(v.toString());
    }

    public long getLong(String prop) {
        return number(prop).longValue();
    }

    public int getInt(String prop) {
        return number(prop).intValue();
    }

    public BigDecimal getBigDecimal(String prop) {
        return new BigDecimal(number(prop).toString());
    }

    public boolean getBoolean(String prop) {
        Object v = values.get(prop);
        return v instanceof Boolean ? (Boolean) v : v != null && Boolean.parseBoolean(v.toString());
    }

    public String getString(String prop) {
        Object v = values.get(prop);
        return v == null ? null : v.toString();
    }

    public Date getDate(String prop) {
        return (Date) values.get(prop);
    }

    public DynamicObject getDynamicObject(String prop) {
        return (DynamicObject) values.get(prop);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String prop) {
        return (DynamicObjectCollection) values.get(prop);
    }

    @Override
    public String toString() {
        return entityName + values;
    }
}
