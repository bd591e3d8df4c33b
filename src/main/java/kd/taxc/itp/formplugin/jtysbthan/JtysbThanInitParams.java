/*
 * Builds the string parameter map used to initialise an accrual comparison declaration sheet from
 * a declare request. It locates year-end and period-13 declaration ids for the matching template
 * and, for final-settlement comparisons, the current year's income-tax comparison id. It also sets
 * fixed-row fetch flags and per-adjustment flags. On refresh it merges fetch-config and previous
 * data into the request's business map, and for a "regetdata" event it turns on the adjustment
 * flags that checkIsAdjust finds.
 */
package kd.taxc.itp.formplugin.jtysbthan;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.business.rulefetch.RuleFetchServiceImpl;
import kd.taxc.bdtaxr.common.declare.initparam.InitParams;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.json.JsonUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.itp.business.fetchdata.ItpJtThanFetchDataBussiness;
import kd.taxc.itp.business.papers.ItpDraftBussiness;
import kd.taxc.itp.business.systemParameter.ItpSystemParameterBussiness;

import org.apache.commons.lang3.ObjectUtils;

public class JtysbThanInitParams implements InitParams {
    private static final Log logger = LogFactory.getLog(JtysbThanInitParams.class);

    /**
     * Parameter key for the declaration id found up to the year end of the period; "-1" when none
     * is found.
     */
    public static final String PRE_YEAR_END_SBBID = "preyearendsbbid";
    public static final String INITDATA_SDSDYJTS = "sdsdyjts";

    // 汇缴比对时，当年所得税比对底稿的申报表id参数
    public static final String CUR_YEAR_SDBD_SBBID = "curyearsdbdsbbid";

    private static final String JTZT = "jtzt";
    private static final String HJBD = "hjbd";
    private static final String COMPARISONTYPE = "comparisontype";
    private static final String REGETADJUSTLIST = "regetAdjustList";

    @Override
    public Map<String, String> buildBizParam(DeclareRequestModel requestModel) {
        Map<String, String> param = InitParams.super.buildBizParam(requestModel);
        param.put("draftpurpose", "sbjtThan");
        param.put("curyearsdbdsbbid", "-1");

        Date endDate = DateUtils.stringToDate2(requestModel.getSkssqz());
        // 报表查询截止时间为所属期止所在年度的年末 yyyy-12-31 00:00:00
        String yearEndText = new SimpleDateFormat("yyyy").format(endDate.getTime()) + "-12-31 00:00:00";
        Date preEndData = DateUtils.stringToDate2(yearEndText, "yyyy-MM-dd HH:mm:ss");
        String accountsetType = requestModel.getBusinessMap().get("accountsettype");

        String templateType = "sdsjt_bd";
        // Group-level ledgers ("jtzt", in any case) use the group template; every other value,
        // including empty, uses "sdsjt_bd".
        if (StringUtil.isNotEmpty(accountsetType) && StringUtil.equalsIgnoreCase(accountsetType, JTZT)) {
            templateType = "sdsjt_jt";
        }
        String itpZcjtsqz = ItpSystemParameterBussiness.getItpZcjtsqz(requestModel.getOrgId());
        param.put("itpZcjtsqz", itpZcjtsqz);
        param.put("itpzcjtsqzcolumn", ItpSystemParameterBussiness.getItpZcjtFetchDataColumn(itpZcjtsqz));
        QFilter qFilter = null;
        boolean isadjustperiod = false;
        // With these two settings the year-end lookup itself is limited to adjustment period 13,
        // and isadjustperiod lets that result be reused below.
        if ("qmyeThirteen".equals(itpZcjtsqz) || "bnjtThirteen".equals(itpZcjtsqz)) {
            // 按第13期（adjustperiod:13）查询申报表
            qFilter = new QFilter("adjustperiod","=","13");
            isadjustperiod = true;
        }

        String preSbbid = ItpDraftBussiness.getPreSbbId(requestModel.getOrgId(), templateType,
            requestModel.getTaxationsys(), null, preEndData,isadjustperiod,qFilter);
        param.put(PRE_YEAR_END_SBBID, "-1");

        if (ObjectUtils.isNotEmpty(preSbbid)) {
            param.put(PRE_YEAR_END_SBBID, preSbbid);
        }
        param.put(INITDATA_SDSDYJTS, "0");
        String initdataParam = ItpSystemParameterBussiness.getItpInitdata(requestModel.getOrgId());
        param.put(INITDATA_SDSDYJTS, initdataParam);
        // 第13期报表id
        String thirteenSbbid = "-1";
        if (isadjustperiod){
            // 上面已按第13期查询，直接复用查询结果
            thirteenSbbid = preSbbid;
        }else {
            // 按第13期重新查询一次
            QFilter filter = new QFilter("adjustperiod","=","13");
            // Otherwise the same lookup runs again limited to period 13, so thirteenSbbid always
            // refers to a period-13 declaration.
            thirteenSbbid = ItpDraftBussiness.getPreSbbId(requestModel.getOrgId(), templateType,
                    requestModel.getTaxationsys(), null, preEndData,true,filter);
        }
        param.put("thirteenSbbid",thirteenSbbid);


        Map<String, String> businessMap = requestModel.getBusinessMap();
        if (HJBD.equals(businessMap.get(COMPARISONTYPE))) {
            // Matches the same organisation, period, ledger type, template and tax system, but
            // with comparison type sdbd. The taxsystem business value must be numeric, or
            // Long.parseLong throws NumberFormatException.
            QFilter filter = new QFilter("org", "=", requestModel.getOrgId()).and("skssqq", "=", DateUtils.stringToDate2(requestModel.getSkssqq())).and("skssqz", "=", DateUtils.stringToDate2(requestModel.getSkssqz())).and("accountsettype", "=", accountsetType).and("templatetype", "=", requestModel.getTemplateType()).and("taxsystem", "=", Long.parseLong(businessMap.get("taxsystem"))).and("comparisontype", "=", "sdbd");
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("tpo_declare_main_tsd", "id", new QFilter[]{filter});
            param.put(CUR_YEAR_SDBD_SBBID, dynamicObject == null ? "-1" : dynamicObject.getString("id"));
        }

        // 获取固定值与配置的映射关系，并添加是否添加的标识
        Map<String, String> fetchAccessconfigMap = ItpJtThanFetchDataBussiness.getFetchAccessconfigMap(requestModel, ItpJtThanFetchDataBussiness.getFixedRowFetchDataItemIds());

        // 获取固定行参数标识
        Map<String, String> fixrowFetchParamKeyMap = ItpJtThanFetchDataBussiness.getFixrowFetchParamKey();
        Set<Map.Entry<String, String>> fixrowFetchParamEntries = fixrowFetchParamKeyMap.entrySet();
        // Each fixed-row parameter is "1" only when its key appears in the access-config map. An
        // empty or null map sets every flag to "0".
        for (Map.Entry<String, String> fixrow : fixrowFetchParamEntries) {
            String fixrowKey = fixrow.getKey();
            String fixrowValue = fixrow.getValue();
            if (ObjectUtils.isNotEmpty(fetchAccessconfigMap)) {
                if (fetchAccessconfigMap.containsKey(fixrowKey)) {
                    param.put(fixrowValue, "1");
                } else {
                    param.put(fixrowValue, "0");
                }
            } else {
                param.put(fixrowValue, "0");
            }
        }

        // "1" marks a normal initialisation; the regetdata branch below changes it to "2".
        param.put("customevent", "1");

        // 动态加入所得税调整项
        List<String> adjustList = ItpJtThanFetchDataBussiness.getAdjustList();
        // Every adjustment item starts as "0" ("item_adjust"); checkIsAdjust can later set it to
        // "1".
        if (ObjectUtils.isNotEmpty(adjustList)) {
            for (String adjust : adjustList) {
                param.put(adjust + "_adjust", "0");
            }
        }

        if (requestModel.getRefresh()) {
            // 取数参数根据引用配置赋值
            Map<String, String> fetchConfigParams = ItpJtThanFetchDataBussiness.getFetchConfigParams(requestModel, ItpJtThanFetchDataBussiness.getFixedRowFetchDataItemIds());
            Map<String, String> preData = requestModel.getPreData();
            if (StringUtil.equals("regetdata", requestModel.getCustomEvent())) {
                param.put("customevent", "2");
                // Previous data goes into the business map first, so fetchConfigParams added at
                // the end override it for any shared key.
                requestModel.getBusinessMap().putAll(preData);
                if (ObjectUtils.isNotEmpty(requestModel.getExtendParams()) && requestModel.getExtendParams().containsKey(REGETADJUSTLIST) && ObjectUtils.isNotEmpty(requestModel.getExtendParams().get(REGETADJUSTLIST))) {
                    // The list is parsed from the JSON string form of the extend parameter; only
                    // adjustment names also in getAdjustList are flagged.
                    List<String> regetAdjustList = SerializationUtils.fromJsonString(requestModel.getExtendParams().get(REGETADJUSTLIST).toString(), List.class);
                    if (ObjectUtils.isNotEmpty(regetAdjustList)) {
                        checkIsAdjust(regetAdjustList, param);
                    }
                }
                // 查询临时规则取数的调整项
                RuleFetchServiceImpl ruleFetchService = new RuleFetchServiceImpl();
                List<String> list = ruleFetchService.queryTempRuleFetchAdjustData(new HashMap<>(16), requestModel);
                if (ObjectUtils.isNotEmpty(list)) {
                    checkIsAdjust(list, param);
                }
                // The temp-rule adjustment list is also passed on as JSON, whether or not it was
                // empty.
                param.put("tempRuleFetchAdjustData", SerializationUtils.toJsonString(list));
            }
            requestModel.getBusinessMap().putAll(fetchConfigParams);
        }

        logger.info("JtysbThanInitParams initParams : {}", JsonUtil.toJson(param));
        return param;

    }

    /**
     * Sets "1" only for configured adjustments that also appear in the given list. It never writes
     * "0", so flags already set stay set, and it does nothing when no adjustments are configured.
     */
    public void checkIsAdjust(List<String> regetAdjustList, Map<String, String> param) {
        List<String> adjustList = ItpJtThanFetchDataBussiness.getAdjustList();
        if (ObjectUtils.isEmpty(adjustList)) {
            return;
        }
        for (String adjust : adjustList) {
            if (regetAdjustList.contains(adjust)) {
                param.put(adjust + "_adjust", "1");
            }
        }
    }
}
