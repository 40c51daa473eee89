/*
 * Carries one outbound-costing log as rows ready for insertion. The header is an Object array
 * whose positions follow the insert's column order. Entry rows and equation-system detail rows are
 * kept in two lists. getLog and setNewLog read and replace the log text at position 14 of the
 * header. The class is Serializable, and the tests hand it to a report consumer's onMessage.
 */
package kd.fi.calx.algox.report;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 出库核算日志：表头行（按插入列顺序，第14列为 flog）、分录行、方程组明细行
 */
public class CalOutRptHolder implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Position of the flog column in rptHead; it must match the header insert's column order.
     */
    private static final int LOG_INDEX = 14;

    /**
     * Holds 27 header columns by default. setRptHead replaces the array, and getLog then needs the
     * new array to have at least 15 positions.
     */
    private Object[] rptHead = new Object[27];
    private List<Object[]> entrys = new ArrayList<>(16);
    private List<Object[]> matrixDtls = new ArrayList<>(16);
    /**
     * A Boolean, so it stays null until setMatrix is called.
     */
    private Boolean matrix;

    public String getLog() {
        return (String) rptHead[LOG_INDEX];
    }

    public void setNewLog(String newLog) {
        rptHead[LOG_INDEX] = newLog;
    }

    public Object[] getRptHead() {
        return rptHead;
    }

    public void setRptHead(Object[] rptHead) {
        this.rptHead = rptHead;
    }

    public List<Object[]> getEntrys() {
        return entrys;
    }

    public void setEntrys(List<Object[]> entrys) {
        this.entrys = entrys;
    }

    public List<Object[]> getMatrixDtls() {
        return matrixDtls;
    }

    public void setMatrixDtls(List<Object[]> matrixDtls) {
        this.matrixDtls = matrixDtls;
    }

    public Boolean getMatrix() {
        return matrix;
    }

    public void setMatrix(Boolean matrix) {
        this.matrix = matrix;
    }
}
