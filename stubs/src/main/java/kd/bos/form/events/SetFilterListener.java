// Stand-in for the host platform's list filter listener, written from this project's calls.
package kd.bos.form.events;

public interface SetFilterListener {

    void setFilter(SetFilterEvent e);
}
