/*
 * Builds the tab list of a working paper for the request's template type. It reads itp_draft_tab
 * rows in seq order and turns each shown tab into a sheetname/category map.
 */
package kd.taxc.itp.business.papers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.itp.common.constant.DraftConstant;

/**
 * 底稿页签
 */
public class ItpDeclareReportTabBussiness {

    /**
     * 底稿的页签树：该模板类型的页签(itp_draft_tab)按序号排列；设置了显示参数(showparam)的页签，在该业务参数为1或true时才显示
     * @return 页签(sheetname, category)
     */
    public static List<Map<String, String>> buildDraftLightTree(DeclareRequestModel requestModel, Map<String, String> bizParam) {
        List<Map<String, String>> treeNodeList = new ArrayList<>(16);
        for (DynamicObject tab : QueryServiceHelper.query(DraftConstant.ITP_DRAFT_TAB, "sheetname,category,showparam,seq",
                new QFilter[]{new QFilter("templatetype", "=", requestModel.getTemplateType())}, "seq")) {
            String showParam = tab.getString("showparam");
            // A tab with a showparam is shown only when that business parameter is exactly "1" or
            // "true". Any other value, or a missing one, hides it, while tabs without showparam
            // are always kept.
            if (showParam != null && !showParam.isEmpty() && !"1".equals(bizParam.get(showParam)) && !"true".equals(bizParam.get(showParam))) {
                continue;
            }
            Map<String, String> node = new HashMap<>(2);
            node.put(DraftConstant.PARAM_SHEETNAME, tab.getString("sheetname"));
            node.put(DraftConstant.PARAM_CATEGORY, tab.getString("category"));
            treeNodeList.add(node);
        }
        return treeNodeList;
    }
}
