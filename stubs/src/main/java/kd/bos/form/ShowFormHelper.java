// Stand-in for the host platform's show-form helper, written from this project's calls.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {

    /** A lookup list of the entity, multi-select or not. */
    public static ListShowParameter createShowListForm(String entity, boolean multiSelect) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(entity);
        parameter.setLookUp(true);
        parameter.setMultiSelect(multiSelect);
        return parameter;
    }
}
