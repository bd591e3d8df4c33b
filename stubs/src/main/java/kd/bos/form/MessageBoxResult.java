// Stand-in for the host platform's message box answer, written from this project's calls. OK on a
// confirm arrives as Yes.
package kd.bos.form;

public enum MessageBoxResult {
    Yes, No, Cancel;

    public int getValue() {
        return ordinal();
    }
}
