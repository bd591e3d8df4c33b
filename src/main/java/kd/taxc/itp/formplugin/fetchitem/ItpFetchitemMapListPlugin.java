/*
 * Tree list plugin for fetch-item mappings. At startup it hides the new, edit and delete buttons
 * and the "iscontainlower" control. After the "cxqsxmlb" operation it checks the user's
 * permission. If the user has it, the itp_fetchitem_type list opens in a new main tab with
 * "needHide" set. Otherwise an error notification is shown.
 */
package kd.taxc.itp.formplugin.fetchitem;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.permission.api.HasPermOrgResult;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.bdtaxr.common.utils.ObjectUtils;

public class ItpFetchitemMapListPlugin extends AbstractTreeListPlugin {

    @Override
    public void initialize() {
        super.initialize();
        this.getView().setVisible(Boolean.FALSE, "btnnew");
        this.getView().setVisible(Boolean.FALSE, "btnedit");
        this.getView().setVisible(Boolean.FALSE, "btndel");
        this.getView().setVisible(Boolean.FALSE, "iscontainlower");
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        String operateKey = evt.getOperateKey();
        if ("cxqsxmlb".equals(operateKey)) {
            long userId = RequestContext.get().getCurrUserId();
            long orgId = RequestContext.get().getOrgId();
            // The user passes if they have all-org permission, or if the request's current org is
            // in the permitted org list. An empty or null list fails the check unless all-org
            // permission is held.
            HasPermOrgResult perm = PermissionUtils.getAllPermOrgsByUserId("itp", "itp_fetchitem_map", "47150e89000000ac", userId);
            if (perm.hasAllOrgPerm() || (!ObjectUtils.isEmpty(perm.getHasPermOrgs()) && perm.getHasPermOrgs().contains(orgId))) {
                ListShowParameter listShowParameter = new ListShowParameter();
                listShowParameter.setBillFormId("itp_fetchitem_type");
                listShowParameter.setFormId("bos_list");
                listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                Map<String, Object> map = new HashMap<>(16);
                // The value "1" does not matter: ItpFetchItemTypeListPlugin only checks that the
                // key exists, and then hides its new and delete buttons.
                map.put("needHide", "1");
                listShowParameter.getShowParameter().getCustomParams().putAll(map);
                this.getView().showForm(listShowParameter);
            } else {
                this.getView().showErrorNotification(ResManager.loadKDString("无“取数项目类别”的“查询”权限。", "ItpFetchitemMapListPlugin_0", "taxc-itp", new Object[0]));
            }
        }
    }
}
