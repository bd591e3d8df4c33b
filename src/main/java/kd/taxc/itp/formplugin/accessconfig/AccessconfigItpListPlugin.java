/*
 * Drives the list of itp_accessconfig rules: it presets the taxation system filter, passes an
 * organization and a rule type to the bill form opened by the share, private-use and copy buttons,
 * checks the selection before rules are enabled or given a sharing plan, and writes chosen rules
 * into sharing plan entries. beforeItemClick records the pressed button in the page cache under
 * "newtype", and for copy it also stores the source row's org under "tblcopy". beforeShowBill then
 * reads and clears that key, so the click has to come before the form opens. Sharing plan
 * assignment runs in two steps: afterDoOperation opens the plan list with a callback id, and
 * closedCallBack matches that id, adds rule entries and saves the plans.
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
import kd.bos.orm.query.QCP;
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

public class AccessconfigItpListPlugin extends AbstractListPlugin {
    /**
     * The three button keys double as page cache keys: beforeShowBill stores "1" under the share
     * or private-use key, and the copy key holds the org id of the row being copied.
     */
    private static final String TBL_SHARE = "tblshare";
    private static final String TBL_PRIUSE = "tblpriuse";
    private static final String TBL_COPY = "tblcopy";
    private static final String SPECIFIEDSHARING = "specifiedsharing";
    private static final String TBLENABLE = "tblenable";
    private static final String SPECIFIED_SHARING = "specified_sharing";
    private static final String ITP_INCOME_SHARDINGPLAN = "itp_income_shardingplan";
    private static final String PUBLIC = "public";
    private static final String NEW_TYPE = "newtype";
    private static final String ONE = "1";

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        // Only the common filter columns are scanned; the taxation system column gets as its
        // default the id of the system whose number is the CHN mapping's number.
        List<FilterColumn> filterColumnList = args.getCommonFilterColumns();
        for (FilterColumn column : filterColumnList) {
            if ("taxationsys.name".equals(column.getFieldName())) {
                DynamicObject dynamicObject = ItpTaxationsysCommonBusiness.querySingleTaxAtionsysByNum(TaxationsysMappingEnum.CHN.getNumber());
                // If that system is missing or has an empty name, no default is set and the filter
                // stays open.
                if (!ObjectUtils.isEmpty(dynamicObject) && StringUtils.isNotEmpty(dynamicObject.getString("name"))) {
                    column.setDefaultValues(new Object[]{dynamicObject.getString("id")});
                }

            }
        }

    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        //判断申报组织是否为空
        String newtype = this.getPageCache().get("newtype");
        String oid = null;
        // newtype is non-null only when one of the share, private-use or copy buttons was clicked
        // just before; otherwise the org block is skipped and only the rule type is set.
        if (newtype != null) {
            // Share and private-use take the org from the list's org filter, copy takes the org
            // cached for the single selected row, and any other key leaves oid null.
            if (!"tblshare".equalsIgnoreCase(newtype) && !"tblpriuse".equalsIgnoreCase(newtype)) {
                if ("tblcopy".equalsIgnoreCase(newtype)) {
                    oid = this.getPageCache().get("tblcopy");
                }
            } else {
                this.getPageCache().put(newtype, "1");
                List<Object> orgid = this.getControlFilters().getFilter("org.id");
                // Only a filter with exactly one non-empty value yields an org, e.g. [1001] gives
                // "1001", while [1001, 1002] or an empty filter gives null.
                oid = orgid != null && orgid.size() == 1 && !"".equalsIgnoreCase(orgid.get(0).toString()) ? String.valueOf(orgid.get(0)) : null;
            }

            if (oid != null) {
                // If the current user has no tax-org permission for the org, the org is dropped
                // and the form gets setnull, so it opens without that org.
                List<Long> taxOrgList = ItpTaxOrgCommonBusiness.queryTaxOrgWithPerm(RequestContext.get().getCurrUserId());
                if (!taxOrgList.contains(Long.parseLong(oid))) {
                    oid = null;
                    e.getParameter().setCustomParam("setnull", true);
                }
            }

            // orgid is passed even when null; clearing newtype afterwards means a later open
            // without a button click goes through the else branch below.
            e.getParameter().setCustomParam("orgid", oid);
            this.getPageCache().put("newtype", null);
        }

        if (newtype != null) {
            // Share forms are fixed to the public rule type, while copy and plain opens inherit
            // the focused row's type; private-use sets no rule type here.
            if (TBL_SHARE.equalsIgnoreCase(newtype)) {
                e.getParameter().getCustomParams().put("ruletype", PUBLIC);
            } else if (TBL_COPY.equalsIgnoreCase(newtype)) {
                this.setRuleType(e);
            }
        } else {
            this.setRuleType(e);
        }
    }

    private void setRuleType(BeforeShowBillFormEvent e) {
        // Loads every selected row in full and copies the ruletype of the row whose id equals the
        // focused row's key; with no selection nothing is set.
        DynamicObject[] selectRowsDetails = this.getSelectRowsDetail();
        if (!ObjectUtils.isEmpty(selectRowsDetails)) {
            Long focusRowPkId = (Long) getFocusRowPkId();
            for (DynamicObject selectRowsDetail : selectRowsDetails) {
                // getLong returns a primitive, so the Long key is unboxed and the two are compared
                // by value.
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
        // There are three paths: the new and copy buttons only record state, specifiedsharing and
        // tblenable check the selection and may cancel the click, and any other key passes
        // untouched.
        if (!StringUtils.equalsIgnoreCase(itemKey, TBL_SHARE) && !StringUtils.equalsIgnoreCase(itemKey, TBL_PRIUSE) && !StringUtils.equalsIgnoreCase(itemKey, TBL_COPY)) {
            if (StringUtils.equalsIgnoreCase(itemKey, SPECIFIEDSHARING)) {
                if (this.getSelectedRows().isEmpty()) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "AccessconfigItpListPlugin_0",  "taxc-itp", new Object[0]));
                    evt.setCancel(true);
                    return;
                }

                DynamicObject[] dynamicObjects = this.getSelectRowsDetail();
                Arrays.stream(dynamicObjects).forEach(row -> {
                    // Each selected row must be enabled and public; a failing row cancels the
                    // click, but this return ends only that row's checks, so later rows are still
                    // examined and their tip may replace this one.
                    if (!StringUtils.equalsIgnoreCase(row.getString("enable"), "1")) {
                        this.getView().showTipNotification(ResManager.loadKDString("只有可用的数据才能指定共享方案，请重新选择。", "AccessconfigItpListPlugin_1",  "taxc-itp", new Object[0]));
                        evt.setCancel(true);

                        return;
                    }

                    if (!StringUtils.equalsIgnoreCase(row.getString("ruletype"), "public")) {
                        this.getView().showTipNotification(ResManager.loadKDString("只有可分配规则才能指定共享方案，请重新选择。", "AccessconfigItpListPlugin_2",  "taxc-itp", new Object[0]));
                        evt.setCancel(true);
                    }
                });
            } else if (StringUtil.equalsIgnoreCase(itemKey, TBLENABLE)) {
                // The enable check runs only when at least one selected rule is private; a batch
                // of only public rules is not queried.
                DynamicObject[] selectedRows = this.getSelectRowsDetail();
                Set<Long> privateSet = new HashSet<>();
                Set<Long> orgSet = new HashSet<>();
                Set<Long> accessprojectSet = new HashSet<>();
                Set<Long> taxsystemSet = new HashSet<>();
                for (DynamicObject o : selectedRows) {
                    if (StringUtil.equalsIgnoreCase(o.getString("ruletype"), "private")){
                        privateSet.add(o.getLong("id"));
                        orgSet.add(o.getLong("org.id"));
                        accessprojectSet.add(o.getLong("accessproject.id"));
                        taxsystemSet.add(o.getLong("taxationsys.id"));
                    }
                }
                if (!privateSet.isEmpty()) {
                    // When a private rule is present, the ids, orgs and access projects of every
                    // selected row are added too, while the taxation systems stay those of the
                    // private rows.
                    Arrays.stream(selectedRows).forEach(o -> {
                        privateSet.add(o.getLong("id"));
                        orgSet.add(o.getLong("org.id"));
                        accessprojectSet.add(o.getLong("accessproject.id"));
                    });

                    QFilter status = new QFilter("enable", QCP.equals, Boolean.TRUE);
                    QFilter ruletype = new QFilter("ruletype", QCP.equals, "private");
                    QFilter noInid = new QFilter("id", QCP.not_in, privateSet.toArray());
                    QFilter org = new QFilter("org", QCP.in, orgSet.toArray());
                    QFilter accessproject = new QFilter("accessproject", QCP.in, accessprojectSet.toArray());
                    QFilter taxsystem = new QFilter("taxationsys", QCP.in, taxsystemSet);
                    QFilter inIdQ = new QFilter("id", QCP.in, privateSet.toArray());
                    // Within the selection, private rules are grouped by org, access project and
                    // taxation system; any group of two or more, e.g. two private rules for org 1,
                    // project 10 and system 5, cancels the click.
                    try(DataSet dataSet = QueryServiceHelper.queryDataSet("accessconfigList", "itp_accessconfig",
                            "org.id org,accessproject.id accessproject,taxationsys.id taxationsys",
                            new QFilter[]{inIdQ,ruletype},null);
                        DataSet smartGroupByDataSet = dataSet.groupBy(new String[]{"org", "accessproject","taxationsys"})
                                .count("total").finish()) {
                        while (smartGroupByDataSet.hasNext()) {
                            Row row = smartGroupByDataSet.next();
                            if (row.getInteger("total") > 1){
                                this.getView().showErrorNotification(ResManager.loadKDString("创建组织和取数项目相同时，自用规则不允许同时启用多条，请重新选择。", "AccessconfigItpListPlugin_8",  "taxc-itp", new Object[0]));
                                evt.setCancel(true);
                                return;
                            }
                        }
                    }
                    // Next, an already enabled private rule outside the selection that matches the
                    // sets also cancels; each field is matched against its own set, so an org from
                    // one row together with a project from another row also counts.
                    if (QueryServiceHelper.exists("itp_accessconfig"
                            , new QFilter[]{status, ruletype, noInid, org, accessproject, taxsystem})) {
                        this.getView().showErrorNotification(ResManager.loadKDString("创建组织和取数项目相同时，自用规则不允许同时启用多条，请重新选择。", "AccessconfigItpListPlugin_8",  "taxc-itp", new Object[0]));
                        evt.setCancel(true);
                    }

                }
            }
        } else {
            this.getPageCache().put("newtype", itemKey);
            // Copy caches the selected row's org only when exactly one row is selected; otherwise
            // the cached org is cleared, so beforeShowBill finds none.
            if (StringUtils.equalsIgnoreCase(itemKey, TBL_COPY) && this.getSelectRowsDetail() != null && this.getSelectRowsDetail().length == 1) {
                this.getPageCache().put("tblcopy", String.valueOf(this.getSelectRowsDetail()[0].get("org.id")));
            } else if (StringUtils.equalsIgnoreCase(itemKey, TBL_COPY)) {
                this.getPageCache().put("tblcopy", null);
            }
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        // The plan list opens only after the specified_sharing operation succeeds.
        if (SPECIFIED_SHARING.equalsIgnoreCase(evt.getOperateKey())) {
            if (evt.getOperationResult().isSuccess()){
                ListShowParameter listShowParameter = ShowFormHelper.createShowListForm(ITP_INCOME_SHARDINGPLAN, true);

                //查询所选择规则生成的税收制度
                ListSelectedRowCollection accessConfigRows = this.getSelectedRows();
                // The selected keys are cast to Long, and the taxation system of each rule is read
                // back from the database.
                List<Long> ids = new ArrayList<>();
                for (ListSelectedRow accessConfigRow : accessConfigRows) {
                    ids.add((Long) accessConfigRow.getPrimaryKeyValue());
                }
                DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("itp_accessconfig", "id,taxationsys.id", new QFilter[]{new QFilter("id", "in", ids)});
                //每次只能判断一个税收制度
                Set<Long> taxationsysIds = dynamicObjects.stream().map(m -> m.getLong("taxationsys.id")).collect(Collectors.toSet());
                // The selected rules must share one taxation system: rules of systems 5 and 6 give
                // a set of size 2 and stop here, and an empty set stops too.
                if (taxationsysIds.size() != 1) {
                    this.getView().showErrorNotification(ResManager.loadKDString("税收制度只能选择一个。", "AccessconfigItpListPlugin_9",  "taxc-itp", new Object[0]));
                    return;
                }

                // The plan list is filtered to that system, so only plans of the same taxation
                // system can be picked.
                QFilter filter = new QFilter("taxationsys", QCP.equals, dynamicObjects.get(0).getLong("taxationsys.id"));
                listShowParameter.getListFilterParameter().setFilter(filter);
                //添加回调函数
                CloseCallBack listCloseCallBack = new CloseCallBack(this, "specifiedsharing");
                listShowParameter.setCloseCallBack(listCloseCallBack);
                this.getView().showForm(listShowParameter);
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        //保存共享方案配置中的取数方案分录
        super.closedCallBack(closedCallBackEvent);
        if (StringUtils.equalsIgnoreCase(closedCallBackEvent.getActionId(), "specifiedsharing")) {
            Object returnData = closedCallBackEvent.getReturnData();
            // Only a returned row collection is handled; any other return value leaves the plans
            // unchanged.
            if (returnData instanceof ListSelectedRowCollection) {
                StringBuilder message = new StringBuilder();
                ListSelectedRowCollection returnDataRows = (ListSelectedRowCollection) returnData;
                //所选择的规则
                ListSelectedRowCollection accessConfigRows = this.getSelectedRows();
                // Each chosen plan is loaded in full so that its rule entries can be edited and
                // saved.
                DynamicObject[] objects = BusinessDataServiceHelper.load(returnDataRows.stream().map(ListSelectedRow::getPrimaryKeyValue).toArray(), EntityMetadataCache.getDataEntityType(ITP_INCOME_SHARDINGPLAN));
                Arrays.stream(objects).forEach(planObject -> {
                    //该共享方案已经配置的规则
                    DynamicObjectCollection ruleCollection = planObject.getDynamicObjectCollection("ruleentity");
                    // Ids and access project names are read from the plan's entries before any
                    // rows are added in this pass; each selected rule's name then joins the names.
                    List<Long> rules = ruleCollection.stream().map(o -> o.getLong("rule.id")).collect(Collectors.toList());
                    List<String> ruleNames = ruleCollection.stream().map(o -> o.getString("rule.accessproject.name")).collect(Collectors.toList());
                    // existsRules, the rules that are both selected and already in this plan, are
                    // never added again and are only reported below.
                    List<Long> seletRules = accessConfigRows.stream().map(o -> (Long) o.getPrimaryKeyValue()).collect(Collectors.toList());
                    //选择的规则中已经配置该分录的规则
                    List<Long> existsRules = (List<Long>) CollectionUtils.intersection(rules, seletRules);
                    //所选择的规则
                    DynamicObject[] selRules = BusinessDataServiceHelper.load(seletRules.toArray(), EntityMetadataCache.getDataEntityType("itp_accessconfig"));
                    // Maps each selected rule's id to its access project name, which is then used
                    // for the duplicate-project check.
                    Map<Long, String> map = new HashMap<>(8);
                    Arrays.stream(selRules).forEach(o -> {
                        map.put(o.getLong("id"), o.getString("accessproject.name"));
                    });
                    //支持多个规则同时关联同一个方案，相同取数项目不允许重复配置
                    accessConfigRows.forEach(o -> {
                        Long id = (Long) o.getPrimaryKeyValue();
                        // A rule is added only when neither its id nor its project name is in the
                        // plan; because each name is appended afterwards, of two selected rules
                        // sharing project P only the first is added and the second is reported.
                        if (!(rules.contains(id) || ruleNames.contains(map.get(id)))) {
                            DynamicObject dynamicObject = ruleCollection.addNew();
                            dynamicObject.set("rule", o.getPrimaryKeyValue());
                        }
                        // A rule that is new to the plan but whose project is already used adds a
                        // message line naming the plan and the project.
                        if (!rules.contains(id) && ruleNames.contains(map.get(id))) {
                            message.append(String.format(ResManager.loadKDString("共享方案：“%1$s”，存在相同的取数项目：%2$s。", "AccessconfigItpListPlugin_4", "taxc-itp", new Object[0]),planObject.getString("name"),map.get(id)));
                            message.append("\r\n");
                        }
                        ruleNames.add(map.get(id));
                    });
                    if (!existsRules.isEmpty()) {
                        List<String> messages = new ArrayList<>();
                        // Collects the numbers of rules that were already configured; new entries
                        // carry other ids, so they are not listed.
                        ruleCollection.forEach(o -> {
                            if (existsRules.contains(o.getLong("rule.id"))) {
                                messages.add(o.getString("rule.number"));
                            }
                        });
                        message.append(String.format(ResManager.loadKDString("共享方案:“%1$s”,已配置规则:%2$s。", "AccessconfigItpListPlugin_5", "taxc-itp", new Object[0]), planObject.getString("name"), String.join(", ", messages)));
                        message.append("\r\n");
                    }

                });
                // All loaded plans are saved in one call after the loop, whether or not entries
                // were added to them.
                SaveServiceHelper.save(objects);
                // Any collected message is shown as a tip listing the skipped rules; the success
                // notice appears only when the message is blank.
                if (StringUtils.isNotBlank(message)) {
                    this.getView().showTipNotification(message.toString());
                }else {
                    this.getView().showSuccessNotification(ResManager.loadKDString("指定共享方案成功。", "AccessconfigItpListPlugin_7", "taxc-itp", new Object[0]));
                }

            }
        }
    }

    /**
     * Loads the full itp_accessconfig objects for the selected primary keys; every call queries
     * again, so a caller that uses it several times loads the rows several times.
     */
    private DynamicObject[] getSelectRowsDetail() {
        return BusinessDataServiceHelper.load(this.getSelectedRows().stream().map(ListSelectedRow::getPrimaryKeyValue).toArray(), EntityMetadataCache.getDataEntityType("itp_accessconfig"));
    }
}
