/*
 * Backs a tax-losses configuration form whose org and taxation-system lookups are narrowed and
 * whose kssxnx field becomes mandatory for one taxation system. The org lookup needs a taxation
 * system first and offers only that system's valid orgs that are not already in the org grid.
 * Changing the application scope empties the org grid. Changing the taxation system recomputes the
 * mandatory flag, which is also set after data binding.
 */
package kd.taxc.itp.formplugin.baseinfo.taxlosses;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.taxc.itp.business.taxationsys.ItpTaxationsysCommonBusiness;
import kd.taxc.itp.business.taxorg.ItpTaxOrgCommonBusiness;

public class TaxLossesConfigPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    private String ID = "id";
    private String ORG = "org";
    private String ORG_ID = "org.id";
    private String TAXATIONSYS = "taxationsys";
    private String TAXATIONSYS_ID = "taxationsys.id";
    private String ORGENTRYENTITY = "orgentryentity";
    private String APPLICATIONSCOPE = "applicationscope";
    private String KSSXNX = "kssxnx";

    @Override
    public void registerListener(EventObject e) {
        BasedataEdit org = this.getControl(ORG);
        org.addBeforeF7SelectListener(this);
        BasedataEdit taxationsys = this.getControl(TAXATIONSYS);
        taxationsys.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {

        String key = evt.getProperty().getName();
        if (ORG.equals(key)) {
            //只显示该税收制度下的有效组织，并排除已选组织
            DynamicObject taxationsys = (DynamicObject) this.getModel().getValue(TAXATIONSYS);
            if (taxationsys != null) {
                List<Long> validTaxOrgs = ItpTaxOrgCommonBusiness.queryValidTaxOrg(taxationsys.getLong(ID));
                DynamicObjectCollection orgentryentityCollection = this.getModel().getEntryEntity(ORGENTRYENTITY);
                // Rows whose org id is 0 have no org set and are skipped; a null grid gives an
                // empty exclusion list.
                List<Long> orgIds=orgentryentityCollection==null?new ArrayList<>():orgentryentityCollection.stream().filter(m -> m.getLong(ORG_ID) != 0).map(m -> m.getLong(ORG_ID)).collect(Collectors.toList());
                // Allowed ids minus those already chosen; for example, valid orgs [5,6,7] with 6
                // in the grid leave 5 and 7.
                QFilter qFilter = new QFilter(ID, "in", validTaxOrgs).and(ID, "not in", orgIds);
                evt.addCustomQFilter(qFilter);
            } else {
                this.getView().showErrorNotification(ResManager.loadKDString("请先填写税收制度。", "TaxLossesConfigPlugin_1", "taxc-itp", new Object[]{}));
                // Without a taxation system the valid orgs cannot be found, so the lookup is
                // cancelled after the error.
                evt.setCancel(true);
            }
        } else if (TAXATIONSYS.equals(key)) {
            //只显示有效的税收制度
            List<Long> ids = ItpTaxationsysCommonBusiness.queryValidTaxationsys();
            QFilter qFilter = new QFilter(ID, "in", ids);
            evt.addCustomQFilter(qFilter);
        }

    }
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        setMustInput();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        if (APPLICATIONSCOPE.equals(name)) {
            // Org rows picked under the previous scope are dropped whenever the scope changes.
            this.getModel().deleteEntryData(ORGENTRYENTITY);
        }else if (TAXATIONSYS.equals(name)) {
            setMustInput();
        }
    }

    private void setMustInput() {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        FieldEdit control = this.getControl(KSSXNX);
        // The field is mandatory only when a taxation system is set and its id is 1; the null
        // check runs first, so an empty field leaves it optional.
        control.setMustInput(dataEntity.get(TAXATIONSYS)!=null && dataEntity.getLong(TAXATIONSYS_ID)==1);
    }
}
