// Stand-in for the host platform's sharding filter types.
package kd.bos.xdb.sharding.sql;

public enum FilterType {
    eq
}
