// Stand-in for the module's cost-out calculation engine, which would outgrow all its callers. It
// checks that each entry's account has a current period, and when a report is asked for writes
// one cal_calculateoutrpt row per entry material from the material's current-period balance.
package kd.fi.calx.algox;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.calx.algox.helper.CalBalanceModelHelper;
import kd.fi.calx.algox.helper.PeriodHelper;

public class CalculateOutService {
    private String checkStatus;

    public void calCulateOut(CalCulateOutParams param) {
        checkStatus = "A";
        Map<Long, DynamicObject> periods = new HashMap<>();
        for (CalCulateOutParamEntry entry : param.getEntrys().values()) {
            DynamicObject period = PeriodHelper.getCurrentPeriod(entry.getCostAccountId());
            if (period == null) {
                checkStatus = "B";
                return;
            }
            periods.put(entry.getCostAccountId(), period);
        }
        if (!param.isWriteRpt() && !param.isCalGroupAcct()) {
            return;
        }
        for (CalCulateOutParamEntry entry : param.getEntrys().values()) {
            DynamicObject period = periods.get(entry.getCostAccountId());
            QFilter filter = new QFilter("costaccount.id", "=", entry.getCostAccountId());
            filter.and("period", "=", period.getInt("periodyear") * 100 + period.getInt("periodnumber"));
            Collection<Object> materials = entry.getMaterialIds();
            if (materials == null || materials.isEmpty()) {
                // No materials named: the range's current-period balance materials are calculated.
                materials = new HashSet<>();
                for (Row row : QueryServiceHelper.queryDataSet(getClass().getName(), CalBalanceModelHelper.getBalanceEntityName(false),
                        "material.id as matid", filter.toArray(), null)) {
                    materials.add(row.get("matid"));
                }
            }
            for (Object material : materials) {
                BigDecimal qty = null;
                QFilter matFilter = new QFilter("material.id", "=", material).and(filter);
                for (Row row : QueryServiceHelper.queryDataSet(getClass().getName(), CalBalanceModelHelper.getBalanceEntityName(false),
                        "qty", matFilter.toArray(), null)) {
                    qty = (qty == null ? BigDecimal.ZERO : qty).add(new BigDecimal(row.getString("qty")));
                }
                DynamicObject rpt = new DynamicObject("cal_calculateoutrpt");
                rpt.set("costaccount", entry.getCostAccountId());
                rpt.set("material", BusinessDataServiceHelper.loadSingle(material, "bd_material", "id,number"));
                rpt.set("calstatus", qty == null || qty.signum() == 0 ? "C" : qty.signum() < 0 ? "B" : "A");
                rpt.set("caltime", new Date());
                SaveServiceHelper.save(new DynamicObject[] {rpt});
            }
        }
    }

    public String getCheckStatus() {
        return checkStatus;
    }
}
