/*
 * Form plugin for one fetch-item mapping record. After binding, it copies the group name into
 * "fetchitemname". It limits the entry rows' fetchitem picker to leaf items that are neither
 * mapped by another record nor already chosen in this record's rows.
 */
package kd.taxc.itp.formplugin.fetchitem;

import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.taxc.itp.business.fetchitem.ItpFetchItemMapBussiness;

public class ItpFetchitemMapPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        BasedataEdit fetchitem = this.getControl("fetchitem");
        fetchitem.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.getModel().setValue("fetchitemname", this.getModel().getDataEntity().getString("group.name"));
        // The name copy is for display only, so the changed flag is reset and the form does not
        // count as modified after loading.
        this.getModel().setDataChanged(false);
    }

    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String eventkey = evt.getProperty().getName();

        if ("fetchitem".equals(eventkey)) {

            // 1、获取当前关联的取数项目
            DynamicObjectCollection entryRows = this.getModel().getEntryEntity("entryentity");
            List<Long> selectIds = entryRows.stream().map(o -> o.getLong("fetchitem.id")).collect(Collectors.toList());

            // 2、所有已关联的取数项目 - getAllFetchItemMapOrgsNotIncloundCurrent排除自身
            List<Long> allFetchItemMapOrgs = ItpFetchItemMapBussiness.getAllFetchItemMapOrgsNotIncloundCurrent(this.getModel().getDataEntity().getLong("id"));
            // This adds to the list returned by the business call; a duplicate id does no harm in
            // a "not in" filter.
            allFetchItemMapOrgs.addAll(selectIds);

            // 所有已关联与被关联的取数项目
            QFilter filter = new QFilter("id", "not in", allFetchItemMapOrgs);
            // 只能选择末级
            filter.and("isleaf", "=", "1");
            ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
            formShowParameter.getListFilterParameter().getQFilters().add(filter);
            // The tree pane gets the same filter, so excluded items cannot be picked from either
            // pane.
            formShowParameter.getTreeFilterParameter().getQFilters().add(filter);
        }
    }
}
