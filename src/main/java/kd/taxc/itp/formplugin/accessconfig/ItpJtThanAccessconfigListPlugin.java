/*
 * Drives the list of access configuration records: it presets the taxation system filter, prepares
 * the parameters of the bill form opened from the list, and checks selections before the sharing
 * and enabling actions. beforeItemClick records the pressed toolbar button in the page cache under
 * NEW_TYPE, and for copy it also caches the org id of the single selected row. beforeShowBill
 * reads those entries, passes an org id and a rule type to the form, and then clears NEW_TYPE.
 * Specified sharing runs in three steps: beforeItemClick checks the selected rows,
 * afterDoOperation opens a sharing plan list limited to one taxation system, and closedCallBack
 * adds the selected rules to the chosen plans and saves them.
 */
package kd.taxc.itp.formplugin.accessconfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.enums.TaxationsysMappingEnum;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.itp.business.taxationsys.ItpTaxationsysCommonBusiness;
import kd.taxc.itp.business.taxorg.ItpTaxOrgCommonBusiness;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 取数配置列表插件
 */
public class ItpJtThanAccessconfigListPlugin extends AbstractListPlugin {
    /**
     * TBL_SHARE, TBL_PRIUSE and TBL_COPY are toolbar item keys. The same strings are the values
     * stored under NEW_TYPE, and TBL_COPY is also the cache key holding the org id of the row
     * being copied.
     */
    private static final String TBL_SHARE = "tblshare";//全局通用
    private static final String TBL_PRIUSE = "tblpriuse";//自用规则
    private static final String TBL_COPY = "tblcopy";//复制
    /**
     * SPECIFIEDSHARING is both the toolbar item key and the close callback action id, while
     * SPECIFIED_SHARING is the operation key tested in afterDoOperation.
     */
    private static final String SPECIFIEDSHARING = "specifiedsharing";
    private static final String TBLENABLE = "tblenable";
    private static final String SPECIFIED_SHARING = "specified_sharing";
    private static final String PUBLIC = "public";//分配规则
    /**
     * Page cache key written by beforeItemClick and read, then reset to null, by beforeShowBill.
     */
    private static final String NEW_TYPE = "newtype";
    private static final String ONE = "1";
    private static final String ITP_JTTHAN_ACCESSCONFIG = "itp_jtthan_accessconfig";

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        List<FilterColumn> filterColumnList = args.getCommonFilterColumns();
        for (FilterColumn column : filterColumnList) {
            if ("taxationsys.name".equals(column.getFieldName())) {
                DynamicObject dynamicObject = ItpTaxationsysCommonBusiness.querySingleTaxAtionsysByNum(TaxationsysMappingEnum.CHN.getNumber());
                if(!ObjectUtils.isEmpty(dynamicObject)&& StringUtils.isNotEmpty(dynamicObject.getString("name"))){
                    column.setDefaultValues(new Object[]{dynamicObject.getString("id")});
                }
            }
        }
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {

        // A null value means the form was not opened through the share, private or copy button,
        // for example when an existing row is opened.
        String newtype = this.getPageCache().get(NEW_TYPE);
        String oid = null;
        if(newtype!=null) {
            if (TBL_SHARE.equalsIgnoreCase(newtype) || TBL_PRIUSE.equalsIgnoreCase(newtype)) {//全局通用和自用
                // Stores "1" under the button key so the page cache records that this kind of
                // creation happened.
                this.getPageCache().put(newtype, ONE);
                List<Object> orgid = this.getControlFilters().getFilter("org.id");//组织
                // The org comes from the list's control filter only when it holds exactly one
                // non-empty value. With two orgs, or an empty one, oid stays null.
                oid = orgid != null && orgid.size() == 1 && !"".equalsIgnoreCase(orgid.get(0).toString()) ? String.valueOf(orgid.get(0)) : null;
            } else if (TBL_COPY.equalsIgnoreCase(newtype)) {//复制
                // Copy uses the org id cached in beforeItemClick, which is null when zero or
                // several rows were selected.
                oid = this.getPageCache().get(TBL_COPY);
            }
            if(oid!=null) {
                // The org is kept only if it is among the tax orgs the current user has permission
                // for. Otherwise orgid is sent as null and the setnull flag is raised so the form
                // can tell this case apart.
                List<Long> taxOrgList =ItpTaxOrgCommonBusiness.queryTaxOrgWithPerm(RequestContext.get().getCurrUserId());
                if(!taxOrgList.contains(Long.parseLong(oid))){
                    oid = null;
                    e.getParameter().setCustomParam("setnull",true);
                }
            }
            e.getParameter().setCustomParam("orgid", oid);
            // Clearing NEW_TYPE makes the next form opening without a button click take the plain
            // branch below.
            this.getPageCache().put(NEW_TYPE, null);
        }
        // Rule type selection: share forces "public", copy and plain openings take the focused
        // row's rule type, and the private button sets no rule type.
        if (newtype != null) {
            if (TBL_SHARE.equalsIgnoreCase(newtype)) {
                e.getParameter().getCustomParams().put("ruletype", "public");
            } else if (TBL_COPY.equalsIgnoreCase(newtype)){
                setRuleType(e);
            }
        } else {
            setRuleType(e);
        }
    }

    /**
     * Loads the selected rows and copies the ruletype of the one whose id equals the focused row's
     * primary key. If no selected row matches, no ruletype parameter is added.
     */
    private void setRuleType(BeforeShowBillFormEvent e){
        DynamicObject[] selectRowsDetails = getSelectRowsDetail();
        if (!ObjectUtils.isEmpty(selectRowsDetails)) {
            Long focusRowPkId = (Long) this.getFocusRowPkId();
            for (DynamicObject selectRowsDetail : selectRowsDetails) {
                if (selectRowsDetail.getLong("id") == focusRowPkId) {
                    String ruletype = selectRowsDetail.getString("ruletype");
                    e.getParameter().getCustomParams().put("ruletype", ruletype);
                }
            }
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        if (StringUtils.equalsIgnoreCase(itemKey, TBL_SHARE) || StringUtils.equalsIgnoreCase(itemKey, TBL_PRIUSE) || StringUtils.equalsIgnoreCase(itemKey, TBL_COPY)) {
            this.getPageCache().put(NEW_TYPE, itemKey);
            // Each getSelectRowsDetail call loads the selected records again, so this condition
            // can run up to three loads.
            if (StringUtils.equalsIgnoreCase(itemKey, TBL_COPY) && this.getSelectRowsDetail() != null && this.getSelectRowsDetail().length == 1) {
                this.getPageCache().put(TBL_COPY, String.valueOf(this.getSelectRowsDetail()[0].get("org.id")));
            } else if (StringUtils.equalsIgnoreCase(itemKey, TBL_COPY)) {
                this.getPageCache().put(TBL_COPY, null);
            }
        } else if (StringUtils.equalsIgnoreCase(itemKey, SPECIFIEDSHARING)) {
            // With nothing selected the operation is cancelled before any record is loaded.
            if (this.getSelectedRows().isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "ItpJtThanAccessconfigListPlugin_0", "taxc-itp", new Object[0]));
                evt.setCancel(true);
                return;
            }

            DynamicObject[] dynamicObjects = getSelectRowsDetail();
            // Each selected row is checked and any failing row cancels the operation. Enable
            // status is tested first, so a disabled row that is also not public reports only the
            // enable message.
            Arrays.stream(dynamicObjects).forEach((selectedRow) -> {
                if (!StringUtils.equalsIgnoreCase(selectedRow.getString("enable"), "1")) {
                    this.getView().showTipNotification(ResManager.loadKDString("只有可用的数据才能指定共享方案，请重新选择。", "ItpJtThanAccessconfigListPlugin_1", "taxc-itp", new Object[0]));
                    evt.setCancel(true);
                } else if (!StringUtils.equalsIgnoreCase(selectedRow.getString("ruletype"), "public")) {
                    this.getView().showTipNotification(ResManager.loadKDString("只有可分配规则才能指定共享方案，请重新选择。", "ItpJtThanAccessconfigListPlugin_2", "taxc-itp", new Object[0]));
                    evt.setCancel(true);
                }

            });
        } else if (StringUtil.equalsIgnoreCase(itemKey, TBLENABLE)) {
            DynamicObject[] selectedRows = getSelectRowsDetail();
            Set<Long> privateSet = new HashSet<>();
            Set<Long> orgSet = new HashSet<>();
            Set<Long> accessprojectSet = new HashSet<>();
            Set<Long> taxsystemSet = new HashSet<>();
            for (DynamicObject o : selectedRows) {
                // Only rows whose ruletype is "private" are collected. When none of the selected
                // rows is private, enabling runs with no uniqueness check.
                if (StringUtil.equalsIgnoreCase(o.getString("ruletype"), "private")) {
                    privateSet.add(o.getLong("id"));
                    orgSet.add(o.getLong("org.id"));
                    accessprojectSet.add(o.getLong("accessproject.id"));
                    taxsystemSet.add(o.getLong("taxationsys.id"));
                }
            }
            if (!privateSet.isEmpty()){
                // Once a private row is present, the id, org and access project of every selected
                // row join the sets. This way the "not in" filter leaves out the whole selection,
                // and the org and project filters cover all of it.
                Arrays.stream(selectedRows).forEach(selected -> {
                    privateSet.add(selected.getLong("id"));
                    orgSet.add(selected.getLong("org.id"));
                    accessprojectSet.add(selected.getLong("accessproject.id"));
                });
                QFilter status = new QFilter("enable", "=", true);
                QFilter ruletype = new QFilter("ruletype", "=", "private");
                QFilter noInid = new QFilter("id", "not in", privateSet.toArray());
                QFilter org = new QFilter("org", "in", orgSet.toArray());
                QFilter accessproject = new QFilter("accessproject", "in", accessprojectSet.toArray());
                QFilter taxsystem = new QFilter("taxationsys", "in", taxsystemSet);

                QFilter inIdQ = new QFilter("id", "in", privateSet.toArray());
                // Groups the selected private rules by org, access project and taxation system. A
                // count above one means two selected private rules share all three, for example
                // two private rules for org 100, project 5 and system 1 give total 2. Both
                // datasets are closed by try-with-resources, including on the early return.
                try (DataSet dataSet = QueryServiceHelper.queryDataSet("accessconfigList", "itp_jtthan_accessconfig",
                        "org.id org,accessproject.id accessproject,taxationsys.id taxationsys", new QFilter[]{inIdQ, ruletype}, null);
                     DataSet smartGroupByDataSet = dataSet.groupBy(new String[]{"org", "accessproject", "taxationsys"}).count("total").finish()) {
                    while (smartGroupByDataSet.hasNext()) {
                        Row row = smartGroupByDataSet.next();
                        if (row.getInteger("total") > 1) {
                            this.getView().showErrorNotification(ResManager.loadKDString("创建组织和取数项目相同时，自用规则不允许同时启用多条，请重新选择。", "ItpJtThanAccessconfigListPlugin_3", "taxc-itp", new Object[0]));
                            evt.setCancel(true);
                            return;
                        }
                    }
                }
                // Next it looks for other enabled private rules outside the selection whose org,
                // project and taxation system each fall in the collected sets. Any match cancels
                // enabling.
                if (QueryServiceHelper.exists(ITP_JTTHAN_ACCESSCONFIG, new QFilter[]{status, ruletype, noInid, org, accessproject, taxsystem})) {
                    this.getView().showErrorNotification(ResManager.loadKDString("创建组织和取数项目相同时，自用规则不允许同时启用多条，请重新选择。", "ItpJtThanAccessconfigListPlugin_3", "taxc-itp", new Object[0]));
                    evt.setCancel(true);
                }
            }

        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        // Runs only after the sharing operation itself reports success.
        if (SPECIFIED_SHARING.equalsIgnoreCase(evt.getOperateKey()) && evt.getOperationResult().isSuccess()) {
            ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("itp_jtthan_shardingplan", true);
            ListSelectedRowCollection accessConfigRows = getSelectedRows();
            List<Long> ids = new ArrayList<>();
            for (ListSelectedRow accessConfigRow : accessConfigRows) {
                ids.add((Long) accessConfigRow.getPrimaryKeyValue());
            }
            // Reads the taxation system of each selected rule. Anything other than exactly one
            // distinct system, including an empty selection that yields zero, shows an error and
            // opens no list.
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("itp_jtthan_accessconfig", "id,taxationsys.id", new QFilter[]{new QFilter("id", "in", ids)});
            Set<Long> taxationsysIds = dynamicObjects.stream().map(m -> m.getLong("taxationsys.id")).collect(Collectors.toSet());
            if (taxationsysIds.size() != 1) {
                this.getView().showErrorNotification(ResManager.loadKDString("税收制度只能选择一个。", "ItpJtThanAccessconfigListPlugin_4", "taxc-itp", new Object[0]));
            } else {
                // The plan list is limited to that taxation system. The close callback id routes
                // the user's choice back to closedCallBack.
                QFilter filter = new QFilter("taxationsys", "=", dynamicObjects.get(0).getLong("taxationsys.id"));
                listShowParameter.getListFilterParameter().setFilter(filter);
                listShowParameter.setCloseCallBack(new CloseCallBack(this, "specifiedsharing"));
                this.getView().showForm(listShowParameter);
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if (StringUtils.equalsIgnoreCase(closedCallBackEvent.getActionId(), SPECIFIEDSHARING)) {
            Object returnData = closedCallBackEvent.getReturnData();
            // Plans are processed only when the sharing plan list returned a row collection.
            if (returnData instanceof ListSelectedRowCollection) {
                StringBuilder message = new StringBuilder();
                ListSelectedRowCollection returnDataRows = (ListSelectedRowCollection) returnData;
                ListSelectedRowCollection accessConfigRows = getSelectedRows();
                // Full plan objects are loaded so their ruleentity entries can be edited and
                // saved.
                DynamicObject[] objects = BusinessDataServiceHelper.load(returnDataRows.stream().map(ListSelectedRow::getPrimaryKeyValue).toArray(), EntityMetadataCache.getDataEntityType("itp_jtthan_shardingplan"));
                Arrays.stream(objects).forEach(planObject -> {
                    DynamicObjectCollection ruleCollection = planObject.getDynamicObjectCollection("ruleentity");
                    // rules and ruleNames are taken before any entry is added; each selected
                    // rule's name then joins ruleNames, so a later rule with that name is reported.
                    List<Long> rules = ruleCollection.stream().map(o -> o.getLong("rule.id")).collect(Collectors.toList());
                    List<String> ruleNames = ruleCollection.stream().map(o -> o.getString("rule.accessproject.name")).collect(Collectors.toList());
                    List<Long> seletRules = accessConfigRows.stream().map(o -> (Long) o.getPrimaryKeyValue()).collect(Collectors.toList());
                    // existsRules holds the selected rules already configured in this plan; they
                    // are reported by number further down.
                    List<Long> existsRules = (List<Long>) CollectionUtils.intersection(rules, seletRules);

                    DynamicObject[] selRules = BusinessDataServiceHelper.load(seletRules.toArray(), EntityMetadataCache.getDataEntityType("itp_jtthan_accessconfig"));
                    Map<Long, String> map = new HashMap<>(8);
                    // Maps each selected rule id to its access project name. Names are compared
                    // instead of ids so that a plan never gets two rules for the same project.
                    Arrays.stream(selRules).forEach(o -> {
                        map.put(o.getLong("id"), o.getString("accessproject.name"));
                    });
                    accessConfigRows.forEach((o) -> {
                        Long id = (Long) o.getPrimaryKeyValue();
                        // A rule is added only when its id is absent from the plan and its project
                        // name is not yet present. For example, if the plan already has project
                        // "A", a selected rule for "A" is not added and a message is recorded
                        // instead.
                        if (!rules.contains(id) && !ruleNames.contains(map.get(id))) {
                            DynamicObject dynamicObject = ruleCollection.addNew();
                            dynamicObject.set("rule", o.getPrimaryKeyValue());
                        }
                        if (!rules.contains(id) && ruleNames.contains(map.get(id))) {
                            message.append(String.format(ResManager.loadKDString("共享方案:“%1$s”,存在相同的取数项目:%2$s。", "ItpJtThanAccessconfigListPlugin_5", "taxc-itp", new Object[0]), planObject.getString("name"), map.get(id)));
                            message.append("\r\n");
                        }
                        ruleNames.add(map.get(id));
                    });

                    // Collects the numbers of entries whose rule was already in the plan, joined
                    // with ", ", into one message per plan.
                    if (!existsRules.isEmpty()) {
                        List<String> messages = new ArrayList<>();
                        ruleCollection.forEach((o) -> {
                            if (existsRules.contains(o.getLong("rule.id"))) {
                                messages.add(o.getString("rule.number"));
                            }
                        });
                        message.append(String.format(ResManager.loadKDString("共享方案:“%1$s”,已配置规则:%2$s。", "ItpJtThanAccessconfigListPlugin_6", "taxc-itp", new Object[0]), planObject.getString("name"), String.join(", ", messages)));
                        message.append("\r\n");
                    }

                });

                // Every returned plan is saved, even one that received no new entry.
                SaveServiceHelper.save(objects);
                //show message
                if (StringUtils.isNotBlank(message)) {
                    this.getView().showTipNotification(message.toString());
                } else {
                    this.getView().showSuccessNotification(ResManager.loadKDString("指定共享方案成功。", "ItpJtThanAccessconfigListPlugin_8", "taxc-itp", new Object[0]));
                }

            }

        }

    }

    /**
     * Loads the full access configuration records for the selected primary keys, which gives
     * access to fields such as ruletype, enable and org.id that the list rows do not expose. A new
     * load runs on each call.
     */
    private DynamicObject[] getSelectRowsDetail() {
        return BusinessDataServiceHelper.load(this.getSelectedRows().stream().map(ListSelectedRow::getPrimaryKeyValue).toArray(), EntityMetadataCache.getDataEntityType(ITP_JTTHAN_ACCESSCONFIG));
    }

}
