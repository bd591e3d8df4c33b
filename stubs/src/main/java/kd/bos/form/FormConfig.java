// Stand-in for the host platform's form configuration, written from this project's calls: the app a
// form belongs to is its number's prefix ("itp_papers_edit" belongs to "itp").
package kd.bos.form;

public class FormConfig {

    private final String appId;

    public FormConfig(String formId) {
        this.appId = formId == null || !formId.contains("_") ? formId : formId.substring(0, formId.indexOf('_'));
    }

    public String getAppId() {
        return appId;
    }
}
