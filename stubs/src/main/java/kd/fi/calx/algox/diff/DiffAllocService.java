// Stand-in for the module's difference-allocation engine, which would outgrow all its callers.
// Per entry it writes one allocation-made cal_stdcostdiffbill (create type G, booked at the
// period end) per dimension-value map of the entry.
package kd.fi.calx.algox.diff;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class DiffAllocService {
    public void alloc(DiffAllocParamter param) {
        for (DiffAllocParamterEntry entry : param.getEntityEntry().values()) {
            if (entry.getEndDate() == null) {
                throw new KDBizException("No current period for cost account " + entry.getCostAccountId());
            }
            for (Map<String, Object> dimVals : entry.getAllocDimValsList()) {
                DynamicObject bill = new DynamicObject("cal_stdcostdiffbill");
                dimVals.forEach(bill::set);
                bill.set("createtype", "G");
                bill.set("bookdate", entry.getEndDate());
                bill.set("createtime", new Date());
                bill.set("calorg", entry.getCalOrgId());
                bill.set("costaccount", entry.getCostAccountId());
                SaveServiceHelper.save(new DynamicObject[] {bill});
            }
        }
    }
}
