// Stand-in for the host platform's logger: writes to stderr, filling "{}" placeholders.
package kd.bos.logging;

public class Log {
    private final String name;

    Log(String name) {
        this.name = name;
    }

    private void write(String level, String text, Throwable t) {
        System.err.println(level + " " + name + " - " + text);
        if (t != null) {
            t.printStackTrace();
        }
    }

    public void info(String format, Object... args) {
        StringBuilder text = new StringBuilder();
        int from = 0;
        for (Object arg : args) {
            int at = format.indexOf("{}", from);
            if (at < 0) {
                break;
            }
            text.append(format, from, at).append(arg);
            from = at + 2;
        }
        write("INFO", text.append(format.substring(from)).toString(), null);
    }

    public void error(String text) {
        write("ERROR", text, null);
    }

    public void error(String text, Throwable t) {
        write("ERROR", text, t);
    }

    public void error(Throwable t) {
        write("ERROR", String.valueOf(t), t);
    }
}
