/*
 * Sets up the list of first full-confirmation plans in two ways. The common taxation-system filter
 * defaults to the taxation system with the CHN mapping number. When a new bill is opened from the
 * list, the first valid taxation system among the current filter values is passed to the bill
 * form. The bill plugin reads the custom params "taxationsys" and "billStatus" set here in
 * afterCreateNewData.
 */
package kd.taxc.itp.formplugin.baseinfo.firstFullconfimdysds;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.taxc.bdtaxr.common.enums.TaxationsysMappingEnum;
import kd.taxc.itp.business.taxationsys.ItpTaxationsysCommonBusiness;

import org.apache.commons.lang3.StringUtils;

public class ItpFirstFullConfirmDysdsPlanListPlugin extends AbstractListPlugin {
    private static final String ADDNEW = "ADDNEW";

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        List<FilterColumn> filterColumnList = args.getCommonFilterColumns();
        for (FilterColumn column : filterColumnList) {
            // Only the common filter columns are inspected. The default is applied only when the
            // lookup returns a record with a non-empty name, and the default value is that
            // record's id.
            if ("taxationsys.name".equals(column.getFieldName())) {
                DynamicObject dynamicObject = ItpTaxationsysCommonBusiness.querySingleTaxAtionsysByNum(TaxationsysMappingEnum.CHN.getNumber());
                if (!ObjectUtils.isEmpty(dynamicObject) && StringUtils.isNotEmpty(dynamicObject.getString("name"))) {
                    column.setDefaultValues(new Object[]{dynamicObject.getString("id")});
                }
            }
        }
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        // Only add-new opens are handled, and the comparison ignores case, so any casing of the
        // status string matches ADDNEW.
        if (ADDNEW.equalsIgnoreCase(e.getParameter().getBillStatus().toString())) {
            List<Object> taxationsys = this.getControlFilters().getFilter("taxationsys.id");
            if (org.apache.commons.lang3.ObjectUtils.isNotEmpty(taxationsys)) {
                List<Long> validTaxationsys = ItpTaxationsysCommonBusiness.queryValidTaxationsys();
                for (Object taxation : taxationsys) {
                    if (org.apache.commons.lang3.ObjectUtils.isEmpty(taxation)) {
                        continue;
                    }
                    // Filter values are parsed as long ids. The loop stops at the first one found
                    // in the valid list, so with filter values [5, 9] where both are valid, only 5
                    // is passed on. If none is valid, no custom params are set and the bill opens
                    // with an empty taxation system.
                    long taxationsysId = Long.parseLong(taxation.toString());
                    if (validTaxationsys.contains(taxationsysId)) {
                        e.getParameter().setCustomParam("taxationsys", taxationsysId);
                        e.getParameter().setCustomParam("billStatus", "addNew");
                        return;
                    }
                }
            }
        }
    }
}
