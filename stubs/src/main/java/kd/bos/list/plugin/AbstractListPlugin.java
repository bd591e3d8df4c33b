// Stand-in for the host platform's list plug-in base, written from this project's calls.
package kd.bos.list.plugin;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ControlFilters;
import kd.bos.list.IListView;
import kd.bos.list.events.BeforeShowBillFormEvent;

public abstract class AbstractListPlugin extends AbstractFormPlugin {

    public ListSelectedRowCollection getSelectedRows() {
        return ((IListView) getView()).getSelectedRows();
    }

    public Object getFocusRowPkId() {
        return ((IListView) getView()).getFocusRowPkId();
    }

    public ControlFilters getControlFilters() {
        return ((IListView) getView()).getControlFilters();
    }

    public void filterContainerInit(FilterContainerInitArgs args) {
    }

    public void beforeShowBill(BeforeShowBillFormEvent e) {
    }

    public void setFilter(SetFilterEvent e) {
    }
}
