/*
 * Consumes a CalOutRptHolder message and saves one cost-calculation outbound log. It writes the
 * header row, then the entry rows, then the equation-system detail rows, all in one new
 * transaction on the "cal" route. The header's next-sequence slot is filled from the entry count
 * before it is saved. The header's cost account and period drive a sharding hint for the entry
 * insert.
 */
package kd.fi.calx.mservice.mq;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.fi.calx.algox.report.CalOutRptHolder;

// 消费成本计算出库日志消息并写入数据库
public class CalReportConsumer implements MessageConsumer {
    private static final Log logger = LogFactory.getLog(CalReportConsumer.class);
    // 日志表头
    private static final String INSERT_RPTHEAD_SQL = "insert into t_cal_caloutrpt(fid,fcostaccountid,fmaterialid,fdividebasisid,fcaldimensionid,fdividebasisvalue,fcaldimensionvalue,faccounttype,fperiodid,fcaltime,fcalstatus," +
        "fnextseq,fcalorgid,fcalrangeid,flog,foperationuserid,fmatrix,fcostatenddateenable,fcostatenddate,fassistid,fconfiguredcodeid,fprojectid,ftracknumberid,fcalnumber,fstoragetype,fdatafileid,fcostdomainkey)"
        + "values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

    // 日志分录
    private static final String INSERT_RPTENTRY_SQL =
        "insert into t_cal_caloutrptentry(fid,fentryid,fseq,fbizbillid,fbizbillentryid,fbilltypenum,fbilltype,fbillnumber,finstr,foutstr,fbalancestr,fparententryid,fbizdate,fauditdate,fdescribe)"
            + "values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

    // 成本明细（方程组）
    private static final String INSERT_MATRIX_DTL_SQL = "insert into t_cal_caloutrpt_dtl "
        + "(fid,frptid,fmatrixtype,fbillno,fbookdate,fauditdate,fcostsubelementid,fbaseunitid,fcurrencyid,finqty,finunitcost,fincost,foutqty,foutunitcost,"
        + "foutcost,fcostdomainkey,fperiodid,fcostaccountid,fcaltime,fentryid,fsortlistid,fentity,"
        + "fremark,fcostpricesource,fmaterialid,fbilltypename)"
        + "values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
    /**
     * All three inserts use this route inside the transaction opened in onMessage.
     */
    private static final DBRoute route = new DBRoute("cal");

    /**
     * The ack is sent only after the header, entries and matrix details are all inserted and
     * committed. Any Throwable rolls the inserts back, is logged, and leaves the message unacked.
     */
    public void onMessage(Object message, String messageId, boolean redelivered, MessageAcker acker) {
        long start = System.currentTimeMillis();
        logger.info("CalReportConsumer-开始消费消息");
        // 消费消息
        try {
            // requiresNew opens a separate transaction, so these inserts commit or roll back
            // independently of any caller transaction.
            try (TXHandle tx = TX.requiresNew()) {
                try {
                    // A message of another type fails this cast and takes the rollback path below.
                    CalOutRptHolder reportInfo = (CalOutRptHolder)message;
                    Boolean matrix = reportInfo.getMatrix();
                    String log = reportInfo.getLog();
                    if (!"".equals(log) && !log.isEmpty()) {
                        if (!matrix) {  // 如果是非方程组日志，去除最后一个字符
                            // For example "a,b," becomes "a,b". The trimmed copy is stored through
                            // setNewLog, and getLog keeps the untrimmed text.
                            String newLog = log.substring(0, log.length() - 1);
                            reportInfo.setNewLog(newLog);
                        }
                    }

                    // 设置表头的下一分录序号
                    reportInfo.getRptHead()[11] = reportInfo.getEntrys().size() + 1;
                    // Array positions follow the column order of INSERT_RPTHEAD_SQL. Index 11, set
                    // just above, is fnextseq, so three entries give 4. Index 1 is fcostaccountid
                    // and index 8 is fperiodid.
                    Object[] header = reportInfo.getRptHead();
                    // The header is saved before the entries. It is still undone if any later step
                    // fails, because all steps share the transaction.
                    saveHeadToDB(reportInfo.getRptHead());
                    // The hint names the header table with the header's cost account and period.
                    // It is in force only while the entries are inserted, not for the header or
                    // the matrix details.
                    try (ShardingHintContext ctx = ShardingHintContext.create(
                        "t_cal_caloutrpt",
                        new ShardingHintContext.ShardingHintCondition[] {
                        new ShardingHintContext.ShardingHintCondition("fcostaccountid", FilterType.eq, header[1]),
                        new ShardingHintContext.ShardingHintCondition("fperiodid", FilterType.eq, header[8])
                    })) {
                        // The hint stays active until the try-with-resources block closes the
                        // context.
                        ctx.set();
                        saveEntryToDB(reportInfo.getEntrys());
                    }
                    saveMatrixDtls(reportInfo.getMatrixDtls());
                } catch (Throwable ex) {
                    // 写入失败时回滚，已写入的表头不保留
                    tx.markRollback();
                    // Rethrowing makes the outer catch skip acker.ack, so a failed message is
                    // never acknowledged.
                    throw ex;
                }
            }
            // 事务提交后确认消息已消费
            acker.ack(messageId);
        } catch (Throwable ex) {
            // The error is logged and swallowed, so onMessage returns normally without
            // acknowledging the message.
            logger.error("CalReportConsumer-消费失败", ex);
            logger.info("CalReportConsumer-消费失败");
        }
        logger.info("CalReportConsumer-结束消费消息");
        // Integer division truncates, so 1999 ms is logged as 1 second.
        long time = (System.currentTimeMillis() - start) / 1000;
        logger.info("CalReportConsumer-消费消息耗时(秒)：" + time);
    }

    // 方程组明细插入数据库
    private void saveMatrixDtls(List<Object[]> matrixDtls) {
        // A null or empty list inserts nothing and writes no log line.
        if (matrixDtls != null && matrixDtls.size() > 0) {
            logger.info("CalOutRptHolder-matrixdtl:方程组明细插入数据库开始");
            DB.executeBatch(route, INSERT_MATRIX_DTL_SQL, matrixDtls);
            logger.info("CalOutRptHolder-matrixdtl:方程组明细插入数据库结束");
        }
    }

    /**
     * Every entry array is one row for INSERT_RPTENTRY_SQL in column order.
     */
    private void saveEntryToDB(List<Object[]> entrys) {
        if (entrys != null && !entrys.isEmpty()) {
            logger.info("CalReportConsumer:开始日志分录插入");
            DB.executeBatch(route, INSERT_RPTENTRY_SQL, entrys);
            logger.info("CalReportConsumer:结束日志分录插入");
        } else {
            logger.info("CalReportConsumer:日志分录为空");
        }
    }

    private void saveHeadToDB(Object[] head) {
        // A null or zero-length header skips the insert and only logs.
        if (head != null && head.length >= 1) {
            logger.info("CalReportConsumer:开始日志表头插入");
            List<Object[]> params = new ArrayList<>(16);
            params.add(head);
            // The header goes through the batch API as a one-row batch.
            DB.executeBatch(route, INSERT_RPTHEAD_SQL, params);
            logger.info("CalReportConsumer:结束日志表头插入");
        } else {
            logger.info("CalReportConsumer:日志表头为空");
        }
    }
}
