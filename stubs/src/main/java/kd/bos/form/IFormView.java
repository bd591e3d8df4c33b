// Stand-in for the host platform's form view, written from this project's calls; implemented by
// standin.FormView.
package kd.bos.form;

import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;

public interface IFormView {

    IDataModel getModel();

    String getEntityId();

    String getFormId();

    String getPageId();

    FormShowParameter getFormShowParameter();

    IPageCache getPageCache();

    IFormView getParentView();

    <T> T getControl(String key);

    void setEnable(Boolean enable, String... keys);

    void setVisible(Boolean visible, String... keys);

    void showErrorNotification(String message);

    void showTipNotification(String message);

    void showSuccessNotification(String message);

    void showMessage(String message);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type,
            ConfirmCallBackListener listener, Map<Integer, String> buttonNames);

    void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener);

    void showForm(FormShowParameter parameter);

    /** A page shown inside this one (e.g. an embedded report), by its page id; null when there is none. */
    IFormView getView(String pageId);

    /** A service of the view; the host offers its FormViewPluginProxy. */
    <T> T getService(Class<T> type);

    void invokeOperation(String operationKey);

    void updateControlMetadata(String key, Map<String, Object> metadata);

    void updateView(String key);

    void updateView();

    void close();
}
