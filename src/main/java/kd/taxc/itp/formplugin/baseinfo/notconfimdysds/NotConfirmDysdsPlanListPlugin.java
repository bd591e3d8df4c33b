/*
 * When a new bill is opened from this list, carries over the list's taxation-system filter. The
 * first filtered id that is among the valid taxation systems is passed to the bill form as the
 * custom parameters "taxationsys" and "billStatus", which NotConfirmDysdsPlanPlugin reads to
 * preset its field.
 */
package kd.taxc.itp.formplugin.baseinfo.notconfimdysds;

import java.util.List;

import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.taxc.itp.business.taxationsys.ItpTaxationsysCommonBusiness;

import org.apache.commons.lang3.ObjectUtils;

public class NotConfirmDysdsPlanListPlugin extends AbstractListPlugin {

    private static final String ADDNEW = "ADDNEW";

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        if (ADDNEW.equalsIgnoreCase(e.getParameter().getBillStatus().toString())) {
            List<Object> taxationsys = getControlFilters().getFilter("taxationsys.id");
            if (ObjectUtils.isNotEmpty(taxationsys)) {
                List<Long> validTaxationsys = ItpTaxationsysCommonBusiness.queryValidTaxationsys();
                for (Object taxation : taxationsys) {
                    if (ObjectUtils.isEmpty(taxation)) {
                        continue;
                    }
                    // A filter value may arrive as a string or a number; toString then parseLong
                    // turns either "123" or 123L into 123, and a non-numeric value throws
                    // NumberFormatException.
                    long taxationsysId = Long.parseLong(taxation.toString());
                    if (validTaxationsys.contains(taxationsysId)) {
                        e.getParameter().setCustomParam("taxationsys", taxationsysId);
                        // The bill side sets its field only when this flag matches "addNew",
                        // ignoring case, and the id is present.
                        e.getParameter().setCustomParam("billStatus", "addNew");
                        break;
                    }
                }
            }

        }
    }
}
