// Stand-in for the host platform's query filter: and-chained conditions on dotted property paths.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter and(QFilter filter) {
        ands.add(filter);
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public void collectPaths(Set<String> paths) {
        paths.add(property);
        ands.forEach(f -> f.collectPaths(paths));
    }

    /** Evaluates the chain on one row, reading each path through the resolver. */
    public boolean test(Function<String, Object> resolver) {
        Object actual = resolver.apply(property);
        boolean pass;
        switch (cp) {
            case "=":
                pass = compare(actual, value) == 0;
                break;
            case "<":
                pass = actual != null && compare(actual, value) < 0;
                break;
            case "<=":
                pass = actual != null && compare(actual, value) <= 0;
                break;
            case ">":
                pass = actual != null && compare(actual, value) > 0;
                break;
            case ">=":
                pass = actual != null && compare(actual, value) >= 0;
                break;
            case "in":
                pass = in(actual);
                break;
            case "not in":
                pass = !in(actual);
                break;
            default:
                // Only the seven compare types above are handled here, so others such as "!=",
                // "like" or "is null" throw, though the platform's filter accepts them.
                throw new IllegalArgumentException("Unsupported compare type: " + cp);
        }
        return pass && ands.stream().allMatch(f -> f.test(resolver));
    }

    private boolean in(Object actual) {
        Collection<?> values = value instanceof Collection ? (Collection<?>) value
                : value instanceof Object[] ? Arrays.asList((Object[]) value) : List.of(value);
        return values.stream().anyMatch(v -> compare(actual, v) == 0);
    }

    /** Compares by value: references by their id, numbers whatever their boxed type. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        a = normalize(a);
        b = normalize(b);
        if (a == null || b == null) {
            return a == b ? 0 : a == null ? -1 : 1;
        }
        if (a.getClass() != b.getClass() || !(a instanceof Comparable)) {
            return plain(a).compareTo(plain(b));
        }
        return ((Comparable) a).compareTo(b);
    }

    private static String plain(Object v) {
        return v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : String.valueOf(v);
    }

    private static Object normalize(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).get("id");
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString()).stripTrailingZeros();
        }
        if (v instanceof java.util.Date) {
            return new java.util.Date(((java.util.Date) v).getTime());
        }
        return v;
    }

    @Override
    public String toString() {
        return property + " " + cp + " " + value + (ands.isEmpty() ? "" : " and " + ands);
    }
}
