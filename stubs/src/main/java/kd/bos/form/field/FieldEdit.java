// Stand-in for the host platform's field control, written from this project's calls.
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class FieldEdit extends Control {
}
