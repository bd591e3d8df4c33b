/*
 * Drives a dialog that starts a background GAAP difference calculation for chosen orgs and a kjnd
 * year. Org choices, both the default and the F7 picker, are limited to orgs the user may view
 * that also sit on an enabled itp_gaap_accountset whose group and local subject pair has an
 * enabled itp_gaap_subject record. On the "sure" operation it refuses if any chosen org already
 * has an itp_gaap_difference for that year. Otherwise it narrows the org list through a shared
 * distributed cache and the task monitor, then dispatches GaapDifferenceTask with the orgs that
 * remain. The cache is per account and keyed by year, so concurrent submissions for the same year
 * see each other's orgs for 30 seconds.
 */
package kd.taxc.itp.formplugin.baseinfo.gaap;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.util.OperatorDialogUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.itp.business.taxorg.ItpTaxOrgCommonBusiness;
import kd.taxc.itp.common.constant.GaapConstant;
import kd.taxc.itp.common.util.DealMessageUtils;
import kd.taxc.itp.common.util.JobUtils;

import org.apache.commons.lang3.ObjectUtils;

public class GaapDifferenceCalculatePlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

    private static final Log LOGGER = LogFactory.getLog(GaapDifferenceCalculatePlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit org = getControl("org");
        // Registering this plugin as the F7 listener of org is what makes beforeF7Select run when
        // the org picker opens.
        org.addBeforeF7SelectListener(this);
    }

    /**
     * 当前组织有权限且存在有效的账套方案时，默认带出为申报组织
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        long orgId = RequestContext.get().getOrgId();
        List<Long> validOrgIds = ItpTaxOrgCommonBusiness.queryOrgIdByViewWithPerm("10");
        if (validOrgIds.contains(orgId)) {
            if (getValidAccountsetPlan(orgId)) {
                //设置申报主体默认值
                Long[] orgIdArr = {orgId};
                this.getModel().setValue("org", orgIdArr);
                // Clearing the changed flag keeps the preset org from being treated as a user
                // change to the model.
                this.getModel().setDataChanged(false);
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String key = evt.getProperty().getName();
        // These custom params are written before the key check, so every F7 field routed here gets
        // them, not only org.
        evt.getFormShowParameter().getCustomParams().put("orgFuncId","10");
        evt.getFormShowParameter().getCustomParams().put("orgViewSchemeNumber","10");

        if ("org".equals(key)) {
            // 组织基础资料过滤
            List<Long> oids = ItpTaxOrgCommonBusiness.queryOrgIdByViewWithPerm("10");
            if(ObjectUtils.isNotEmpty(oids)){
                LOGGER.info("ItpTaxOrgCommonBusiness.queryOrgIdByViewWithPerm size" + oids.size());
            }
            List<Long> validAccountsetPlanOrgIds = getValidAccountsetPlanOrgIds();
            if(ObjectUtils.isNotEmpty(validAccountsetPlanOrgIds)){
                LOGGER.info("validAccountsetPlanOrgIds size" + validAccountsetPlanOrgIds.size());
            }
            // The result keeps only permitted orgs that also have a valid plan; e.g. permitted
            // [1,2,3] and plan orgs [2,3,4,3] leave [2,3]. An empty result makes the in-filter
            // match no org.
            oids.retainAll(validAccountsetPlanOrgIds);
            LOGGER.info("result size" + oids.size());
            ListShowParameter ls = (ListShowParameter) evt.getFormShowParameter();
            // The same id filter goes on both the list and its tree, so neither side offers an org
            // outside the intersection.
            ls.getListFilterParameter().setFilter(new QFilter("id", "in", oids));
            ls.getTreeFilterParameter().getQFilters().add(new QFilter("id", "in", oids));
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (args.getSource() instanceof Donothing) {
            if ("sure".equals(((Donothing) args.getSource()).getOperateKey())) {
                DynamicObject dataEntity = this.getModel().getDataEntity();
                // org is a multi-select basedata field; the long at property index 2 of each row
                // is collected as the org id used in every later filter and in the job parameters.
                MulBasedataDynamicObjectCollection colls = (MulBasedataDynamicObjectCollection) dataEntity.get("org");
                List<Long> oids = colls.stream().map(collRow -> {
                    return collRow.getLong(2);
                }).collect(Collectors.toList());
                // kjnd is formatted once so the same text serves as the cache key prefix and the
                // kjqj job parameter, and it is parsed back to a Date for the query filters.
                String kjnd = DateUtils.format((Date) this.getModel().getValue("kjnd"));
                QFilter orgQfilter = new QFilter("org", "in", oids);
                QFilter dateQfilter = new QFilter("kjnd", "=", DateUtils.stringToDate(kjnd));
                // Any existing itp_gaap_difference for a chosen org and the same kjnd blocks the
                // whole submission; each hit adds one message carrying its billno.
                DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("itp_gaap_difference", "id,billno,org,kjnd", new QFilter[]{orgQfilter, dateQfilter});
                StringBuilder failMessage = new StringBuilder();
                String operateName = ResManager.loadKDString("计算","GaapDifferenceCalculatePlugin_2","taxc-itp");
                String operateDescription = ResManager.loadKDString("计算失败。","GaapDifferenceCalculatePlugin_3","taxc-itp");
                //校验数据
                if (dynamicObjects != null && dynamicObjects.length > 0) {
                    for (DynamicObject dynamicObject : dynamicObjects) {
                        failMessage.append(String.format(ResManager.loadKDString("已存在计算完成的GAAP差异，编号：%s，请重新选择计算范围。","GaapDifferenceCalculatePlugin_0","taxc-itp", new Object[0]),
                                dynamicObject.getString("billno"))).append(GaapConstant.SEPARATOR);
                    }
                }
                if (failMessage.length() > 0) {
                    DealMessageUtils.dealMessage(this.getView(), failMessage);
                    OperatorDialogUtils.operateDialog("sdsjt", "itp_gaap_difference", operateName, operateDescription);
                    // Cancelling ends the operation after the messages, so nothing is written to
                    // the cache and no job is dispatched.
                    args.setCancel(true);
                } else {
                    //分布式缓存 key:会计年度_gaap value:已提交计算的组织
                    DistributeSessionlessCache cache = getCache();
                    // The key is "<kjnd>_gaap". Later submissions within 30 seconds drop the
                    // cached orgs and add their own.
                    StringBuilder mapkey = new StringBuilder(kjnd).append("_").append("gaap");
                    // After this branch oids holds only orgs not already cached for this year,
                    // while the cache holds the union; e.g. cached [1,2] and selected [2,3] give a
                    // cache of [1,2,3] and oids of [3]. Each put restarts the 30-second expiry.
                    if (cache.get(mapkey.toString()) != null) {
                        List<Long> orgids = SerializationUtils.fromJsonStringToList(cache.get(mapkey.toString()), Long.class);
                        for (Long id : orgids) {
                            oids.remove(id);
                        }
                        orgids.addAll(oids);
                        cache.put(mapkey.toString(), JSONObject.toJSONString(orgids), 30, TimeUnit.SECONDS);
                    } else {
                        cache.put(mapkey.toString(), JSONObject.toJSONString(oids), 30, TimeUnit.SECONDS);
                    }
                    Map<String, Object> params = new HashMap<>(2);
                    List<String> statusList=new ArrayList<>(2);
                    statusList.add("SCHEDULED");
                    statusList.add("BEGIN");
                    // Only monitor rows in SCHEDULED or BEGIN status count as queued or running.
                    QFilter statusQfliter = new QFilter("status", "in", statusList);

                    //排除任务监控中已排队或执行中的组织
                    DynamicObject[] monitorDetails = BusinessDataServiceHelper.load("tctb_task_monitor_detail", "id,taxorg", new QFilter[]{new QFilter("taxorg", "in", oids).and("skssqq", "=", DateUtils.stringToDate(kjnd)).and("taskappid","=","itp").and("taskdefine","=","2XQ+1WYTB9YN"),statusQfliter});
                    LOGGER.info("GaapDifferenceTask  query tctb_task_monitor_detail start");
                    if (monitorDetails != null && monitorDetails.length > 0) {
                        LOGGER.info(String.valueOf(monitorDetails.length));
                        for (DynamicObject monitorDetail : monitorDetails) {
                            // The long argument cannot narrow to the index overload of remove, so
                            // it is boxed and removed by value; an id not in oids is ignored.
                            oids.remove(monitorDetail.getLong("taxorg.id"));
                        }
                        LOGGER.info(String.valueOf(monitorDetails.length));
                    }
                    LOGGER.info("GaapDifferenceTask  query tctb_task_monitor_detail end");

                    // When every org has been filtered out nothing is dispatched, but the success
                    // dialog and notification below still run.
                    if (oids.size() > 0) {
                        params.put("orgIds", oids);
                        params.put("kjqj", kjnd);
                        // The job receives the remaining org ids and kjnd as kjqj, and is
                        // dispatched under the current user's id.
                        JobUtils.dispatch("itp", "GaapDifferenceTask", "kd.taxc.itp.business.task.GaapDifferenceTask", params, RequestContext.get().getCurrUserId());
                    }
                    String successDescription = ResManager.loadKDString("计算成功。", "GaapDifferenceCalculatePlugin_4", "taxc-itp");
                    OperatorDialogUtils.operateDialog("sdsjt", "itp_gaap_difference", operateName, successDescription);
                    this.getView().getParentView().showSuccessNotification(ResManager.loadKDString("操作成功，已触发后台计算任务。","GaapDifferenceCalculatePlugin_1","taxc-itp"));
                }
            }
        }
    }

    /**
     * Collects org ids from every enabled itp_gaap_accountset whose groupsubjects_localsubjects
     * key also belongs to an enabled itp_gaap_subject. For example, plan key 5_7 is kept only if
     * some enabled subject record has groupsubjects 5 and localsubjects 7. An org listed under
     * several plans appears more than once, and the list is empty when no plan is enabled.
     */
    private List<Long> getValidAccountsetPlanOrgIds() {
        List<Long> ids = new ArrayList<>();
        DynamicObject[] enables = BusinessDataServiceHelper.load("itp_gaap_accountset", "id,groupaccount,localaccount,groupsubjects,localsubjects,entryentity,entryentity.org",
                new QFilter[]{new QFilter("enable", "=", Boolean.TRUE)});
        if (enables != null && enables.length > 0) {
            DynamicObject[] subjectMaps = BusinessDataServiceHelper.load("itp_gaap_subject", "id,groupsubjects,localsubjects",
                    new QFilter[]{new QFilter("enable", "=", Boolean.TRUE)});
            // The map serves as a set of enabled subject keys, so each plan is matched with a
            // single lookup.
            Map<String, String> map = new HashMap<>(12);
            for (DynamicObject subjectMap : subjectMaps) {
                String subjectKey = String.format("%s_%s", subjectMap.getString("groupsubjects"), subjectMap.getString("localsubjects"));
                map.put(subjectKey, subjectKey);
            }
            for (DynamicObject dynamicObject : enables) {
                String subjectKey = String.format("%s_%s", dynamicObject.getString("groupsubjects"), dynamicObject.getString("localsubjects"));
                if (map.containsKey(subjectKey)) {
                    DynamicObjectCollection collection = dynamicObject.getDynamicObjectCollection("entryentity");
                    ids.addAll(collection.stream().map(entry -> {
                        return entry.getLong("org.id");
                    }).collect(Collectors.toList()));
                }
            }
        }
        return ids;
    }

    /**
     * Tells whether orgId sits on an enabled plan whose subject pair has an enabled
     * itp_gaap_subject. Only the first loaded plan's pair is tested, so other plans for the same
     * org are not considered.
     */
    private boolean getValidAccountsetPlan(Long orgId) {
        DynamicObject[] enables = BusinessDataServiceHelper.load("itp_gaap_accountset", "id,groupaccount,localaccount,groupsubjects,localsubjects,entryentity",
                new QFilter[]{new QFilter("enable", "=", Boolean.TRUE).and("entryentity.org", "in", orgId)});
        if (enables != null && enables.length > 0) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("itp_gaap_subject", "id",
                    new QFilter[]{new QFilter("enable", "=", Boolean.TRUE).and("groupsubjects", "in", enables[0].getString("groupsubjects")).
                            and("localsubjects", "=", enables[0].getString("localsubjects"))});
            if (dynamicObject == null) {
                return false;
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * The cache region name is prefixed with the account id, so submissions in different accounts
     * never share org lists.
     */
    public DistributeSessionlessCache getCache() {
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(RequestContext.get().getAccountId() + "itpGaapDifferenceCalculatePlugin", new DistributeCacheHAPolicy(true, true));
    }
}
