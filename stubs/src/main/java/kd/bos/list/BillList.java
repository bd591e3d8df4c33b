// Stand-in for the host platform's embedded bill list, written from this project's calls; the
// host (standin.FormView) loads it after binding and on refresh.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.events.SetFilterListener;
import kd.bos.orm.query.QFilter;

public class BillList extends Control {

    private QFilter filter;
    private final List<SetFilterListener> setFilterListeners = new ArrayList<>();

    public QFilter getFilter() {
        return filter;
    }

    public void setFilter(QFilter filter) {
        this.filter = filter;
    }

    public void addSetFilterListener(SetFilterListener listener) {
        setFilterListeners.add(listener);
    }

    public List<SetFilterListener> getSetFilterListeners() {
        return setFilterListeners;
    }
}
