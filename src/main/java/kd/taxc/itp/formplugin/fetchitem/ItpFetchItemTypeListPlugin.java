/*
 * Hides the new and delete buttons when the list is opened with a "needHide" custom parameter.
 * Only the key's presence is checked, not its value.
 */
package kd.taxc.itp.formplugin.fetchitem;

import java.util.Map;

import kd.bos.list.plugin.AbstractListPlugin;
import kd.taxc.bdtaxr.common.utils.ObjectUtils;

public class ItpFetchItemTypeListPlugin extends AbstractListPlugin {

    @Override
    public void initialize() {
        super.initialize();
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if (ObjectUtils.isNotEmpty(customParams)
                && customParams.containsKey("needHide")) {
            //隐藏新增
            this.getView().setVisible(false, "tblnew");
            //隐藏删除
            this.getView().setVisible(false, "tbldel");
        }
    }
}
