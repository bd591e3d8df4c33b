/*
 * Guards the enable operation on the itp_gaap_subject list so that no two enabled mappings share
 * the same group subject table and local subject table. Two checks run on the selected rows, both
 * keyed by groupsubjects_localsubjects: first duplicates within the selection, then clashes with
 * records already enabled outside it. Any clash cancels the whole operation, and all collected
 * messages are shown together at the end.
 */
package kd.taxc.itp.formplugin.baseinfo.gaap;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.StatusConvert;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.itp.common.constant.GaapConstant;
import kd.taxc.itp.common.util.DealMessageUtils;

public class SubjectMapListPlugin extends AbstractListPlugin {

    private final static String ENABLE = "enable";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (args.getSource() instanceof StatusConvert) {
            // Only StatusConvert operations whose key is enable, in any letter case, are checked;
            // other status changes pass through unchanged.
            if (ENABLE.equalsIgnoreCase(((StatusConvert) args.getSource()).getOperateKey())) {
                ListSelectedRowCollection listSelectedData = args.getListSelectedData();
                Object[] primaryKeyValues = listSelectedData.getPrimaryKeyValues();
                DynamicObject[] selectRows = BusinessDataServiceHelper.load("itp_gaap_subject", "id,number,groupsubjects,localsubjects",
                        new QFilter[]{new QFilter("id", "in", primaryKeyValues)});
                Map<String, String> checkGroupandLocalMap = new HashMap<>(12);
                StringBuilder failMessage = new StringBuilder();
                // The first selected row with a given key is accepted and each later one is
                // reported; e.g. rows A and B both keyed 3_8 leave A in the map and report B.
                for (DynamicObject selectRow : selectRows) {
                    StringBuilder mapKey = new StringBuilder(selectRow.getString("groupsubjects")).append("_").append(selectRow.getString("localsubjects"));
                    if (checkGroupandLocalMap.containsKey(mapKey.toString())) {
                        args.setCancel(true);
                        //提示信息：%s启用失败，已存在相同的集团科目表和本地科目表映射记录。
                        failMessage.append(String.format(ResManager.loadKDString("%s启用失败，已存在相同的集团科目表和本地科目表映射记录。", "SubjectMapListPlugin_1", "taxc-itp", new Object[0]),
                                selectRow.getString("number"))).append(GaapConstant.SEPARATOR);
                    } else {
                        checkGroupandLocalMap.put(mapKey.toString(), mapKey.toString());
                    }
                }

                Map<String, String> enabledGroupAndLocalMap = new HashMap<>(12);
                // Only groupsubjects narrows the database query; the full pair is matched in
                // memory below.
                List<String> groupsubjects = Arrays.stream(selectRows).map(subject -> {
                    return subject.getString("groupsubjects");
                }).collect(Collectors.toList());
                if (groupsubjects != null && groupsubjects.size() > 0) {
                    // Excluding the selected ids keeps a row from clashing with itself, and enable
                    // = "1" limits the comparison to mappings that are already enabled.
                    DynamicObject[] enableSubjects = BusinessDataServiceHelper.load("itp_gaap_subject", "id,number,groupsubjects,localsubjects",
                            new QFilter[]{new QFilter("id", "not in", primaryKeyValues).and("groupsubjects", "in", groupsubjects).and("enable", "=", "1")});
                    for (DynamicObject enableSubject : enableSubjects) {
                        StringBuilder mapKey = new StringBuilder(enableSubject.getString("groupsubjects")).append("_").append(enableSubject.getString("localsubjects"));
                        enabledGroupAndLocalMap.put(mapKey.toString(), mapKey.toString());
                    }
                    if (enabledGroupAndLocalMap.size() > 0) {
                        for (DynamicObject selectRow : selectRows) {
                            StringBuilder mapKey = new StringBuilder(selectRow.getString("groupsubjects")).append("_").append(selectRow.getString("localsubjects"));
                            // A row already reported as a duplicate within the selection is
                            // reported again here if its pair is also enabled elsewhere.
                            if (enabledGroupAndLocalMap.containsKey(mapKey.toString())) {
                                args.setCancel(true);
                                //提示信息：%s启用失败，已存在相同的集团科目表和本地科目表映射记录。
                                failMessage.append(String.format(ResManager.loadKDString("%s启用失败，已存在相同的集团科目表和本地科目表映射记录。", "SubjectMapListPlugin_1", "taxc-itp", new Object[0]),
                                        selectRow.getString("number"))).append(GaapConstant.SEPARATOR);
                            }
                        }
                    }
                }
                // Cancellation was already set whenever a message was added, so this step only
                // displays the collected messages.
                if (failMessage.length() > 0) {
                    DealMessageUtils.dealMessage(this.getView(), failMessage);
                }
            }
        }
    }
}
