// Stand-in for the host platform's drop-down item, written from this project's calls (the project
// only hands lists of them on).
package kd.bos.form.field;

public class ComboItem {
}
