// Stand-in for the host platform's message box buttons, written from this project's calls.
package kd.bos.form;

public enum MessageBoxOptions {
    OK, OKCancel, YesNo, YesNoCancel
}
