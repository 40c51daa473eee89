// Stand-in for the host platform's data set: rows with case-insensitive field names.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class DataSet implements Iterable<Row>, AutoCloseable {
    private final String[] fieldNames;
    private final List<Row> rows = new ArrayList<>();

    public DataSet(String[] fieldNames, List<? extends Map<String, Object>> values) {
        this.fieldNames = fieldNames;
        for (Map<String, Object> v : values) {
            Map<String, Object> row = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            row.putAll(v);
            rows.add(new Row(row));
        }
    }

    private List<Map<String, Object>> values() {
        List<Map<String, Object>> values = new ArrayList<>();
        rows.forEach(r -> values.add(r.values()));
        return values;
    }

    @Override
    public Iterator<Row> iterator() {
        // Each call returns a new iterator over the same rows, so this stub can be read any number
        // of times. The platform's data set can be read only once, so a second pass there needs
        // copy() first.
        return rows.iterator();
    }

    /** Releases the rows; a closed data set reads as empty. */
    @Override
    public void close() {
        rows.clear();
    }

    public RowMeta getRowMeta() {
        return new RowMeta(fieldNames);
    }

    public boolean isEmpty() {
        return rows.isEmpty();
    }

    public DataSet copy() {
        return new DataSet(fieldNames, values());
    }

    public DataSet union(DataSet other) {
        List<Map<String, Object>> values = values();
        values.addAll(other.values());
        return new DataSet(fieldNames, values);
    }

    /** Counts the rows with a value in the field, each value once when distinct. */
    public int count(String field, boolean distinct) {
        Set<Object> seen = new HashSet<>();
        int count = 0;
        for (Row row : rows) {
            Object v = row.get(field);
            if (v != null && (!distinct || seen.add(v))) {
                count++;
            }
        }
        return count;
    }

    public JoinDataSet join(DataSet right) {
        return new JoinDataSet(this, right);
    }

    /** An inner join, built by on(...).select(...).finish(). */
    public static class JoinDataSet {
        private final DataSet left;
        private final DataSet right;
        private String leftField;
        private String rightField;
        private String[] leftFields;
        private String[] rightFields;

        JoinDataSet(DataSet left, DataSet right) {
            this.left = left;
            this.right = right;
        }

        public JoinDataSet on(String leftField, String rightField) {
            this.leftField = leftField;
            this.rightField = rightField;
            return this;
        }

        public JoinDataSet select(String[] leftFields, String[] rightFields) {
            this.leftFields = leftFields;
            this.rightFields = rightFields;
            return this;
        }

        public DataSet finish() {
            List<Map<String, Object>> values = new ArrayList<>();
            List<String> names = new ArrayList<>(List.of(leftFields));
            names.addAll(List.of(rightFields));
            for (Row l : left) {
                Object lv = l.get(leftField);
                for (Row r : right) {
                    Object rv = r.get(rightField);
                    if (lv != null && rv != null && lv.toString().equals(rv.toString())) {
                        Map<String, Object> v = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
                        for (String f : leftFields) {
                            v.put(f, l.get(f));
                        }
                        for (String f : rightFields) {
                            v.put(f, r.get(f));
                        }
                        values.add(v);
                    }
                }
            }
            return new DataSet(names.toArray(new String[0]), values);
        }
    }
}
