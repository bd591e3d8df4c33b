// Stand-in for the host platform's list view, written from this project's calls; implemented by
// standin.FormView.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

public interface IListView extends IFormView {

    ListSelectedRowCollection getSelectedRows();

    Object getFocusRowPkId();

    ControlFilters getControlFilters();
}
