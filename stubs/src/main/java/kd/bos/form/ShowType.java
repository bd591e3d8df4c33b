// Stand-in for the host platform's show types, written from this project's calls.
package kd.bos.form;

public enum ShowType {
    MainNewTabPage, Modal, NonModal, InCurrentForm, InContainer
}
