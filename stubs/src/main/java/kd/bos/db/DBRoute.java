// Stand-in for the host platform's database route: every route goes to the one in-memory database.
package kd.bos.db;

public class DBRoute {
    public DBRoute(String routeKey) {
    }
}
