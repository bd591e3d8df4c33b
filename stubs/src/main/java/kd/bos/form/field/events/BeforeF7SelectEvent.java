// Stand-in for the host platform's before-lookup event, written from this project's calls.
package kd.bos.form.field.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class BeforeF7SelectEvent extends EventObject {

    private final IDataEntityProperty property;
    private final int row;
    private final FormShowParameter formShowParameter;
    private boolean cancel;

    public BeforeF7SelectEvent(Object source, IDataEntityProperty property, int row, FormShowParameter formShowParameter) {
        super(source);
        this.property = property;
        this.row = row;
        this.formShowParameter = formShowParameter;
    }

    public IDataEntityProperty getProperty() {
        return property;
    }

    public int getRow() {
        return row;
    }

    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    /** The filters on the rows the lookup offers (ANDed with the list filters); add to narrow it. */
    public List<QFilter> getCustomQFilters() {
        return ((ListShowParameter) formShowParameter).getListFilterParameter().getQFilters();
    }

    /** A filter on the rows the lookup offers (ANDed with the list filters). */
    public void addCustomQFilter(QFilter filter) {
        ((ListShowParameter) formShowParameter).getListFilterParameter().getQFilters().add(filter);
    }
}
