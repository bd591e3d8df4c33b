/*
 * Runs before the enable status operation on the list. It checks the selected account-set plans
 * against each other and against plans already enabled, and cancels the whole operation if any
 * check fails. Two rules are kept: a group account and local account pair may belong to only one
 * enabled plan, and an accounting org may appear in only one enabled plan. Enabled plans are
 * loaded once into an org-id map and a pair-key map, then the selected plans are checked in load
 * order, adding each failure to one message buffer.
 */
package kd.taxc.itp.formplugin.baseinfo.gaap;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.StatusConvert;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.itp.common.constant.GaapConstant;
import kd.taxc.itp.common.util.DealMessageUtils;

/**
 * @desc 账簿方案列表插件：启用时校验账簿组合与核算组织的唯一性
 */
public class AccountSetListPlugin extends AbstractListPlugin {
    private String ENABLE = "enable";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        // Only status-convert operations with the key enable are checked, and all others pass
        // through unchanged.
        if (args.getSource() instanceof StatusConvert) {
            if (ENABLE.equalsIgnoreCase(((StatusConvert) args.getSource()).getOperateKey())) {
                ListSelectedRowCollection listSelectedData = args.getListSelectedData();
                Object[] primaryKeyValues = listSelectedData.getPrimaryKeyValues();
                DynamicObject[] enableplans = BusinessDataServiceHelper.load("itp_gaap_accountset", "id,groupaccount,localaccount,entryentity.org", new QFilter[]{
                        new QFilter("enable", "=", Boolean.TRUE)
                });
                //存在的
                Map<String, String> isExistByenableIdsMap = new HashMap<>(12);
                // Maps each org id on an enabled plan to its org number, which the failure message
                // quotes.
                for (DynamicObject enableplan : enableplans) {
                    DynamicObjectCollection orgColls = (DynamicObjectCollection) enableplan.get("entryentity");
                    for (DynamicObject orgColl : orgColls) {
                        isExistByenableIdsMap.put(orgColl.getString("org.id"), orgColl.getString("org.number"));
                    }
                }
                Map<String, String> enableplansMap = new HashMap<>(12);
                for (DynamicObject enableplan : enableplans) {
                    // The pair key is the string of groupaccount, an underscore, and the string of
                    // localaccount, for example G1_L1.
                    StringBuilder pairKey = new StringBuilder(enableplan.getString("groupaccount")).append("_").append(enableplan.getString("localaccount"));
                    enableplansMap.put(pairKey.toString(), pairKey.toString());
                }
                // Only the selected rows that are still disabled are loaded, so selected plans
                // that are already enabled take no part in the checks.
                DynamicObject[] unenableplans = BusinessDataServiceHelper.load("itp_gaap_accountset", "id,number,groupaccount,localaccount,entryentity.org", new QFilter[]{
                        new QFilter("id", "in", primaryKeyValues).and(
                                new QFilter("enable", "=", Boolean.FALSE))
                });
                StringBuilder failMessage = new StringBuilder();
                //本次待启用的
                Map<String, String> unableplansMap = new HashMap<>(12);

                Map<String, String> unableplansOrgIdMap = new HashMap<>(12);

                for (DynamicObject unenableplan : unenableplans) {
                    StringBuilder pairKey = new StringBuilder(unenableplan.getString("groupaccount")).append("_").append(unenableplan.getString("localaccount"));
                    // A plan whose pair was already claimed by an earlier plan in this batch
                    // fails, and its orgs are not checked. For example, if selected plans A and B
                    // both have pair G1_L1, A is recorded and B gets the pair message.
                    if (unableplansMap.containsKey(pairKey.toString())) {
                        failMessage.append(String.format(ResManager.loadKDString("编号%1$s启用失败,集团账簿、本地账簿的组合只能存在一个可用的方案。", "AccountSetListPlugin_2", "taxc-itp", new Object[0]), unenableplan.getString("number")))
                                .append(GaapConstant.SEPARATOR);
                    } else {
                        unableplansMap.put(pairKey.toString(), pairKey.toString());
                        DynamicObjectCollection orgColls = (DynamicObjectCollection) unenableplan.get("entryentity");
                        for (DynamicObject orgColl : orgColls) {

                            String orgKey = orgColl.getString("org.id");
                            // An org already claimed by an earlier selected plan, or by an earlier
                            // row of the same plan, fails with the number stored for it. Otherwise
                            // it is claimed, and it still fails if an enabled plan already has it.
                            if (unableplansOrgIdMap.containsKey(orgKey)) {
                                failMessage.append(String.format(ResManager.loadKDString("编号%1$s启用失败，核算组织%2$s已存在一个可用的方案。", "AccountSetListPlugin_3", "taxc-itp", new Object[0]), unenableplan.getString("number"), unableplansOrgIdMap.get(orgKey)))
                                        .append(GaapConstant.SEPARATOR);
                            } else {
                                unableplansOrgIdMap.put(orgKey, orgColl.getString("org.number"));
                                if (isExistByenableIdsMap.containsKey(orgKey)) {
                                    failMessage.append(String.format(ResManager.loadKDString("编号%1$s启用失败，核算组织%2$s已存在一个可用的方案。", "AccountSetListPlugin_3", "taxc-itp", new Object[0]),
                                                    unenableplan.getString("number"), isExistByenableIdsMap.get(orgKey)))
                                            .append(GaapConstant.SEPARATOR);
                                }
                            }

                        }

                        // The pair check against enabled plans runs after the org checks, so one
                        // plan can add several messages. Its pair and orgs stay recorded even when
                        // it fails, so later selected plans can still fail against it.
                        if (enableplansMap.containsKey(pairKey.toString())) {
                            failMessage.append(String.format(ResManager.loadKDString("编号%1$s启用失败,集团账簿、本地账簿的组合只能存在一个可用的方案。", "AccountSetListPlugin_2", "taxc-itp", new Object[0]), unenableplan.getString("number")))
                                    .append(GaapConstant.SEPARATOR);
                        }

                    }
                }
                // Any message cancels the whole enable, including plans that passed. The messages
                // are separated by GaapConstant.SEPARATOR.
                if (failMessage.length() > 0) {
                    args.setCancel(true);
                    DealMessageUtils.dealMessage(this.getView(), failMessage);

                }
            }
        }
    }
}
