// Stand-in for the host platform's lookup listener, written from this project's calls.
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {

    void beforeF7Select(BeforeF7SelectEvent evt);
}
