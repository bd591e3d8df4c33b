// Stand-in for the host platform's field control, written from this project's calls.
package kd.bos.form.field;

import kd.bos.form.control.Control;
import standin.Journal;

public class FieldEdit extends Control {

    public void setMustInput(boolean mustInput) {
        Journal.add((mustInput ? "must input " : "optional ") + getKey());
    }
}
