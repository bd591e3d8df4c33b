// Stand-in for the host platform's confirm kinds, written from this project's calls.
package kd.bos.form;

public enum ConfirmTypes {
    Save
}
