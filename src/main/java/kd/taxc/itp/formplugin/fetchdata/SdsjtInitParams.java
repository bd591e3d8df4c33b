/*
 * Assembles the string parameter map that a declaration request hands to the report draft for this
 * template, starting from the interface's default map and adding period flags, ids of earlier
 * declaration records, system-parameter switches, tax-plan confirmation flags and small-enterprise
 * quarter data. Dates come from the request's skssqq/skssqz strings. Private helpers query
 * declaration and draft records and return maps that buildBizParam merges in. Order matters:
 * buildDraftLightTree and the rule-fetch lookup receive bizParam as built so far, and later putAll
 * calls overwrite earlier keys. Several keys get a "-1" or "0" default first, which is replaced
 * only when the matching case applies.
 */
package kd.taxc.itp.formplugin.fetchdata;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.business.rulefetch.RuleFetchServiceHandler;
import kd.taxc.bdtaxr.business.rulefetch.RuleFetchServiceImpl;
import kd.taxc.bdtaxr.common.declare.initparam.InitParams;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.dto.rulefetch.QueryRuleFetchParam;
import kd.taxc.bdtaxr.common.dto.rulefetch.RuleFetchMainDto;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.json.JsonUtil;
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.itp.business.baseinfo.ItpFirstConfirmDysdsPlanBussiness;
import kd.taxc.itp.business.baseinfo.NotConfirmDysdsPlanBussiness;
import kd.taxc.itp.business.fetchdata.ItpFetchDataBussiness;
import kd.taxc.itp.business.papers.ItpDeclareReportTabBussiness;
import kd.taxc.itp.business.papers.ItpDraftEmployeeNumbersBussiness;
import kd.taxc.itp.business.papers.ItpMultiDataQueryBussiness;
import kd.taxc.itp.business.systemParameter.ItpSystemParameterBussiness;
import kd.taxc.itp.business.taxorg.ItpTaxOrgCommonBusiness;
import kd.taxc.itp.common.enums.ItpJtDeclareReportLockEnum;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;

/**
 * Implements the InitParams hook. The class holds no instance state, so every call builds its map
 * from the request alone.
 */
public class SdsjtInitParams implements InitParams {

    /**
     * 上年末申报表id
     */
    private static final String PRE_YEAR_END_SBBID = "preyearendsbbid";

    /**
     * 是否首期申报
     */
    private static final String IS_FIRST_PERIOD = "isfirstperiod";

    /**
     * 上期id
     */
    private static final String PRE_PERIOD_SBBID = "preperiodsbbid";

    /**
     * 取数项业务类型相关字段
     */
    private static final String IS_YJXCY_GYXJZ = "is_yjx_gyxjz";
    /**
     * Key that holds "true" or "false", depending on whether the second fetch item's biztype
     * number equals YWLB0002.
     */
    private static final String IS_YJXCY_ZGYJJF = "is_yjx_zgyjjf";
    /**
     * Ids of the two itp_fetchitem records queried in buildBizParam. Their biztype sets the two
     * is_yjx flags.
     */
    private static final Long GYXJZ_ID = 1544973716101142528L;
    private static final Long ZGYJJF_ID = 1544973716981946369L;
    /**
     * Flag strings used when writing values into bizParam.
     */
    private static final String ONE = "1";
    private static final String TRUE = "true";

    /**
     * Month numbers that querySeasonEndDraft compares with getMonthOfDate results. FIVE is instead
     * compared with the quarter number in buildBizParam.
     */
    private static final int THREE = 3;
    private static final int FIVE = 5;
    private static final int SIX = 6;
    private static final int NINE = 9;
    /**
     * Key read from the request's business map and written to bizParam. It defaults to "-1".
     */
    private static final String XWQYYH_ZCZE = "xwqyyh_zcze";

    @Override
    public Map<String, String> buildBizParam(DeclareRequestModel declareRequestModel) {
        // The default map from InitParams is extended in place and returned, so keys set there
        // survive unless overwritten below.
        Map<String, String> bizParam = InitParams.super.buildBizParam(declareRequestModel);

        // Both period dates are parsed once here. Later calls re-parse the same strings where they
        // need a Date.
        Date skssqq = DateUtils.stringToDate2(declareRequestModel.getSkssqq());
        Date skssqz = DateUtils.stringToDate2(declareRequestModel.getSkssqz());
        bizParam.put("taxationsys", "1");
        bizParam.put("templatetype", declareRequestModel.getTemplateType());
        bizParam.put("draftpurpose", "sjjt");
        // Gathers cells to lock. It stays empty unless the small-enterprise branch runs, and it is
        // serialized as JSON at the end, so the key is always present.
        List<String> lockCellList = new ArrayList<>(12);
        // The span between period start and end. The previous period is found by shifting both
        // dates back by this amount.
        int monthDiff = DateUtils.getMonthDiff(skssqq, skssqz);
        // Builds the last day of the year before skssqz's year: an end date in year Y gives "Y-1"
        // followed by -12-31 00:00:00. This is used to find the prior year-end declaration.
        String preYearEnd = new SimpleDateFormat("yyyy").format(DateUtils.addYear(skssqz, -1).getTime()) + "-12-31 00:00:00";
        Date preEndData = DateUtils.stringToDate2(preYearEnd, "yyyy-MM-dd HH:mm:ss");
        // Stored as the text of a Boolean ("true"/"false"). isfirstperiodnew repeats it as "1"/"0"
        // for consumers that expect digits.
        String isFirstPeriod = isFirstPeriod(declareRequestModel).toString();
        bizParam.put(IS_FIRST_PERIOD, isFirstPeriod);
        bizParam.put("isfirstperiodnew", TRUE.equalsIgnoreCase(isFirstPeriod) ? ONE : "0");

        //所属期起的年份
        bizParam.put("curyear#sedmyear", String.valueOf(DateUtils.getYearOfDate(skssqq)));

        //上期主键
        String preperiodsbbid = "-1";
        // A first period has no earlier period in the same year, so the previous-period id is the
        // "-1" sentinel.
        if (Boolean.TRUE.toString().equalsIgnoreCase(isFirstPeriod)) {
            bizParam.put(PRE_PERIOD_SBBID, "-1");
        } else {
            // A missing isadjustperiod extension counts as "0". Only the exact string "1" selects
            // the adjustment-period lookup.
            Object isadjustperiod = declareRequestModel.getExtendParams().containsKey("isadjustperiod") ? declareRequestModel.getExtendParams().get("isadjustperiod") : "0";
            if ("1".equals(isadjustperiod)) {
                // For an adjustment period, the lookup matches a non-adjustment record by end date
                // alone. A null skssqq makes getPreSbbId skip the start-date filter.
                preperiodsbbid = getPreSbbId(declareRequestModel.getOrgId(), declareRequestModel.getTemplateId(), declareRequestModel.getTaxationsys(), null, skssqz, false, null);
            } else {
                // The regular lookup shifts start and end back by monthDiff months. The end is
                // then moved to the last day of its month, so shorter months still match a stored
                // month-end date.
                preperiodsbbid = getPreSbbId(declareRequestModel.getOrgId(), declareRequestModel.getTemplateId(), declareRequestModel.getTaxationsys(), DateUtils.addMonth(skssqq, -monthDiff), DateUtils.getLastDateOfMonth2(DateUtils.addMonth(skssqz, -monthDiff)), false, null);
            }
            // When no record matches, getPreSbbId returns null, and the key falls back to "-1".
            if (ObjectUtils.isNotEmpty(preperiodsbbid)) {
                bizParam.put(PRE_PERIOD_SBBID, preperiodsbbid);
            } else {
                bizParam.put(PRE_PERIOD_SBBID, "-1");
            }
        }

        //上年末申报表id
        String itpNcyeDatasource = ItpSystemParameterBussiness.getItpNcyeDatasource(declareRequestModel.getOrgId());
        // Any datasource value other than "12" makes the query look for an adjustment record whose
        // adjustperiod equals that value. "12" queries the non-adjustment record ending on the
        // prior year-end.
        boolean isadjustperiod = !"12".equals(itpNcyeDatasource);
        String preSbbid = getPreSbbId(declareRequestModel.getOrgId(), declareRequestModel.getTemplateId(), declareRequestModel.getTaxationsys(), null, preEndData, isadjustperiod, isadjustperiod ? itpNcyeDatasource : null);
        if (ObjectUtils.isNotEmpty(preSbbid)) {
            bizParam.put(PRE_YEAR_END_SBBID, preSbbid);
        } else {
            bizParam.put(PRE_YEAR_END_SBBID, "-1");
        }

        //刷新的时候获取取数配置的内容放入businessMap中
        if (declareRequestModel.getRefresh()) {
            Map<String, String> fetchConfigParams = ItpFetchDataBussiness.getFetchConfigParams(declareRequestModel);
            Map<String, String> preData = declareRequestModel.getPreData();
            //重新取数时加载上期填报的数
            if (StringUtil.equals("regetdata", declareRequestModel.getCustomEvent())) {
                // Previous data is put into the business map before the fetch-config params, so
                // the config values win on any shared key.
                declareRequestModel.getBusinessMap().putAll(preData);
            }
            declareRequestModel.getBusinessMap().putAll(fetchConfigParams);
            //首期取上年末申报表，否则取上期申报表
            String queryId = Boolean.TRUE.toString().equalsIgnoreCase(isFirstPeriod) ? preSbbid : preperiodsbbid;
            Map<String, String> draftData = ItpFetchDataBussiness.queryDraftData(queryId, isFirstPeriod);
            bizParam.putAll(draftData);
        }

        //取数项是否为YWLB0002业务类型
        QFilter fetchItemsFilter = new QFilter("id", "in", Arrays.asList(GYXJZ_ID, ZGYJJF_ID));
        // Loads just the two fetch items by id, with biztype flattened to its number.
        DynamicObjectCollection fetchItems = QueryServiceHelper.query("itp_fetchitem",
                "id,name,taxationsys,biztype.number as biztype", new QFilter[]{fetchItemsFilter});
        // If an item is not returned, its flag stays null and null is stored under its key.
        String isYjxcyGyxjz = null, isYjxcyZgyjjf = null;
        for (DynamicObject fetchItem : fetchItems) {
            // The filter returns only the two ids, so any row that is not GYXJZ_ID is the
            // ZGYJJF_ID item.
            if (GYXJZ_ID == fetchItem.getLong("id")) {
                isYjxcyGyxjz = String.valueOf("YWLB0002".equalsIgnoreCase(fetchItem.getString("biztype")));
            } else {
                isYjxcyZgyjjf = String.valueOf("YWLB0002".equalsIgnoreCase(fetchItem.getString("biztype")));
            }
        }
        bizParam.put(IS_YJXCY_GYXJZ, isYjxcyGyxjz);
        bizParam.put(IS_YJXCY_ZGYJJF, isYjxcyZgyjjf);
        // Both keys are written. The parameter counts as on only when its string form is "true",
        // ignoring case.
        Object wqrIsShow = SystemParamUtil.getAppParameter("itp", "xsdysdswqrdg", declareRequestModel.getOrgId());
        bizParam.put("xsdysdswqrdg", "0");
        if (ObjectUtils.isNotEmpty(wqrIsShow) && TRUE.equalsIgnoreCase(wqrIsShow.toString())) {
            bizParam.put("isShowWqr", TRUE);
            bizParam.put("xsdysdswqrdg", "1");
        } else {
            bizParam.put("isShowWqr", "false");
        }
        // Defaults to "0" and is switched to "1" only when the system parameter returns true.
        boolean itpXssedmdg = ItpSystemParameterBussiness.getItpXssedmdg(declareRequestModel.getOrgId());
        bizParam.put("itpXssedmdg", "0");
        if (itpXssedmdg) {
            bizParam.put("itpXssedmdg", "1");
        }
        // 小微企业优惠
        boolean itpXsxwqyy = ItpSystemParameterBussiness.getItpXsxwqyyh(declareRequestModel.getOrgId());
        // The same boolean also gates the small-enterprise block further down, together with
        // taxationsys.
        bizParam.put("itpXsxwqyy", "0");
        if (itpXsxwqyy) {
            bizParam.put("itpXsxwqyy", "1");
        }
        //校验未确认的所得税计划
        verifyNotConfirmKmbksDysdsPlan(declareRequestModel.getOrgId(), declareRequestModel.getTaxationsys(), DateUtils.stringToDate2(declareRequestModel.getSkssqq()), DateUtils.stringToDate2(declareRequestModel.getSkssqz()), 1777705564327943168L, declareRequestModel.getTemplateType(), bizParam);
        //是否高新技术企业
        boolean isHighTechCompany = ItpTaxOrgCommonBusiness.checkTaxcMainIsHighTechCompany(declareRequestModel.getOrgId(), declareRequestModel.getTaxationsys(),
                DateUtils.stringToDate2(declareRequestModel.getSkssqq()), DateUtils.stringToDate2(declareRequestModel.getSkssqz()));
        // The high-tech result drives both this flag and the rate written on the next line.
        bizParam.put("isHighTechCompany", isHighTechCompany ? "1" : "0");
        //高新技术企业税率为15.00，否则为25.00
        bizParam.put("dysds_dysdsl#dysds_snqnjts", isHighTechCompany ? "15.00" : "25.00");

        // String.valueOf turns a null parameter into the text "null", which is stored as is.
        String dysdszcfzfkrzParamValue = String.valueOf(SystemParamUtil.getAppParameter("itp", "dysdszcfzfkrz", declareRequestModel.getOrgId().longValue()));
        bizParam.put("sjjs_dysdszcfzfkrz#sjjs_empty", dysdszcfzfkrzParamValue);
        //所属期年份
        int yearOfDate = DateUtils.getYearOfDate(skssqq);
        bizParam.put("taxlosscropyear", String.valueOf(yearOfDate));
        String taxlossIsmbsnzgsk = String.valueOf(SystemParamUtil.getAppParameter("itp", "taxlossismbsnzgsk", declareRequestModel.getOrgId().longValue()));
        // Only a value equal to "true", ignoring case, gives "1". An absent parameter, which
        // becomes "null", gives "0".
        bizParam.put("taxlosssmbsnzgsk", ObjectUtils.isNotEmpty(taxlossIsmbsnzgsk) && TRUE.equalsIgnoreCase(taxlossIsmbsnzgsk) ? "1" : "0");
        // Fixed to "0" on every call.
        bizParam.put("tax_loss_hj#tax_loss_lapseyear", "0");
        //首次确认的所得税计划
        Map<String, String> firstConfirmDysdsPlanMap = ItpFirstConfirmDysdsPlanBussiness.loadItpFirstConfirmDysdsPlanByOrgAndTaxationsysId(declareRequestModel.getOrgId(),
                declareRequestModel.getTaxationsys(), skssqq, skssqz);
        // Plan data is merged after the flags above, so it overwrites any key it shares with them.
        bizParam.putAll(firstConfirmDysdsPlanMap);
        //申报表树节点
        List<Map<String, String>> treeNodeList = ItpDeclareReportTabBussiness.buildDraftLightTree(declareRequestModel, bizParam);
        // Defaults to an empty string. It is replaced with JSON only when the tree has nodes.
        bizParam.put("treeNodeList", "");
        if (ObjectUtils.isNotEmpty(treeNodeList)) {
            bizParam.put("treeNodeList", JsonUtil.toJson(treeNodeList));
        }
        // Defaults for the small-enterprise keys, so consumers always find them. Only the branch
        // below replaces them.
        bizParam.put("restrictbanindustry", "0");
        bizParam.put("employeeNumbers", "-1");
        bizParam.put(XWQYYH_ZCZE, "-1");
        bizParam.put("quarter", "-1");
        bizParam.put("xwqyyh_zcze_value", "0");
        bizParam.put("thidDraftid", "-1");
        bizParam.put("sixDraftid", "-1");
        bizParam.put("nineDraftid", "-1");
        bizParam.put("xwqyyh_header#xwqyyh_gjxzhjzhy", "-1");
        bizParam.put("averageQuarter", "-1");
        // Runs only when taxationsys has the string form "1" and the small-enterprise parameter is
        // on.
        if ("1".equals(declareRequestModel.getTaxationsys().toString()) && itpXsxwqyy) {
            bizParam.put("xwqyyh_header#xwqyyh_gjxzhjzhy", "0");
            DynamicObject taxcMainOrg = ItpTaxOrgCommonBusiness.queryTaxcMainByOrgId(declareRequestModel.getOrgId());
            // The block needs the taxc main org record, so an absent one stops the build with a
            // business exception.
            if (ObjectUtils.isEmpty(taxcMainOrg)) {
                throw new KDBizException(ResManager.loadKDString("组织状态未启用或未审核。", "SdsjtInitParams_0", "taxc-itp"));
            }
            if (ObjectUtils.isNotEmpty(taxcMainOrg)) {
                boolean restrictbanindustry = taxcMainOrg.getBoolean("restrictbanindustry");
                if (restrictbanindustry) {
                    bizParam.put("xwqyyh_header#xwqyyh_gjxzhjzhy", "1");
                }
            }
            // Registration time feeds calculateCompanyQuarter. A result of -1 keeps averageQuarter
            // equal to the plain quarter number.
            Date registertime = taxcMainOrg.getDate("registertime");
            Integer companyQuarter = ItpFetchDataBussiness.calculateCompanyQuarter(skssqq, registertime);
            //缴纳的季度
            Integer quarterNumber = ItpFetchDataBussiness.calculateQuarter(declareRequestModel.getSkssqq(), declareRequestModel.getSkssqz());

            Integer employeeNumbers = 0;
            // Employee count and season-end draft ids are loaded only for a positive quarter
            // number other than FIVE. Otherwise employeeNumbers stays 0 and the draft ids stay
            // "-1".
            if (quarterNumber > 0 && quarterNumber != FIVE) {
                employeeNumbers = ItpDraftEmployeeNumbersBussiness.queryEmployeeNumbersByOrgAndDate(declareRequestModel.getOrgId(), DateUtils.stringToDate2(declareRequestModel.getSkssqz()));
                Map<String, String> seasonEndDraftMap = querySeasonEndDraft(declareRequestModel);
                bizParam.putAll(seasonEndDraftMap);
            }
            bizParam.put("quarter", quarterNumber.toString());
            // ObjectUtils treats the Integer 0 as not empty, so any non-null count, including 0,
            // replaces the "-1" default.
            if (ObjectUtils.isNotEmpty(employeeNumbers)) {
                bizParam.put("employeeNumbers", employeeNumbers.toString());
            }
            bizParam.put("averageQuarter", quarterNumber.toString());
            // Compared with the -1 sentinel that calculateCompanyQuarter can return. When it is
            // not -1, averageQuarter is recalculated from both quarters.
            if (-1 !=companyQuarter){
                Integer averageQuarter = ItpFetchDataBussiness.calculateAverageQuarter(companyQuarter, quarterNumber);
                bizParam.put("averageQuarter", averageQuarter.toString());
            }
            // When the business map already carries the flag, it is copied through. The value is
            // then taken from the cell that cellMap assigns to this quarter, or "0" when that cell
            // is absent.
            if (declareRequestModel.getBusinessMap().containsKey(XWQYYH_ZCZE)) {
                bizParam.put(XWQYYH_ZCZE, declareRequestModel.getBusinessMap().get(XWQYYH_ZCZE));
                String quartertemp = quarterNumber.toString();
                bizParam.put("xwqyyh_zcze_value", declareRequestModel.getBusinessMap().containsKey(ItpFetchDataBussiness.cellMap.get(quartertemp)) ? declareRequestModel.getBusinessMap().get(ItpFetchDataBussiness.cellMap.get(quartertemp)) : "0");
            } else {
                // Otherwise, the rule-fetch configuration decides: the flag becomes "1" only if a
                // fetch detail exists for this quarter's cell. Nothing is read from the values.
                RuleFetchServiceImpl ruleFetchService = new RuleFetchServiceImpl();
                Map<String, Object> requestparamMap = new HashMap<>(16);
                requestparamMap.put("isCal", declareRequestModel.getRefresh());
                requestparamMap.put("templateId", declareRequestModel.getTemplateId());
                requestparamMap.put("org", declareRequestModel.getOrgId());
                requestparamMap.put("skssqq", declareRequestModel.getSkssqq());
                requestparamMap.put("skssqz", declareRequestModel.getSkssqz());
                // Passes the partly built bizParam as the businessParams of the rule-fetch
                // request.
                requestparamMap.put("businessParams", bizParam);
                DynamicObject fetchDetail = ruleFetchService.getFetchDetail(new QueryRuleFetchParam(RuleFetchServiceHandler.getRuleFetchMainId(new RuleFetchMainDto(requestparamMap)), ItpFetchDataBussiness.cellMap.get(quarterNumber.toString())));
                if (ObjectUtils.isNotEmpty(fetchDetail)) {
                    bizParam.put(XWQYYH_ZCZE, "1");
                }
            }
            // Lock cells depend on the quarter number only, and they are added to the list that is
            // serialized at the end.
            List<String> xwqyyhLockCellList = ItpJtDeclareReportLockEnum.getXwqyyhLockCellList(quarterNumber.toString());
            lockCellList.addAll(xwqyyhLockCellList);
        }
        //锁定单元格
        bizParam.put("lockCellList", JsonUtil.toJson(lockCellList));
        return bizParam;
    }

    /**
     * Finds the non-adjustment drafts for this template and org that end 9, 6 and 3 months before
     * the year's last day, and maps their ids by end month. A period starting in month THREE or
     * earlier returns an empty map, so the "-1" defaults remain.
     */
    private Map<String, String> querySeasonEndDraft(DeclareRequestModel declareRequestModel) {
        Map<String, String> resultMap = new HashMap<>(12);
        //申报期起
        String skssqq = declareRequestModel.getSkssqq();
        int monthOfDate = DateUtils.getMonthOfDate(DateUtils.stringToDate2(skssqq));
        if (monthOfDate > THREE) {
            //所在年的最后一天
            Date lastDateOfYear = DateUtils.getLastDateOfYear(DateUtils.stringToDate2(skssqq));
            QFilter qFilter = new QFilter("skssqz", "in", Arrays.asList(DateUtils.addMonth(lastDateOfYear, -9), DateUtils.addMonth(lastDateOfYear, -6),
                    DateUtils.addMonth(lastDateOfYear, -3)));
            qFilter.and("isadjustperiod", "=", false);
            DynamicObject[] dynamicObjects = ItpMultiDataQueryBussiness.queryDraftId(declareRequestModel.getTemplateType(), declareRequestModel.getOrgId(), qFilter);
            if (ObjectUtils.isNotEmpty(dynamicObjects)) {
                for (DynamicObject dynamicObject : dynamicObjects) {
                    Date skssqz = dynamicObject.getDate("skssqz");
                    String draftId = dynamicObject.getString("id");
                    // If several drafts share an end month, the last one returned overwrites the
                    // earlier ones.
                    if (DateUtils.getMonthOfDate(skssqz) == THREE) {
                        resultMap.put("thidDraftid", draftId);
                    } else if (DateUtils.getMonthOfDate(skssqz) == SIX) {
                        resultMap.put("sixDraftid", draftId);
                    } else if (DateUtils.getMonthOfDate(skssqz) == NINE) {
                        resultMap.put("nineDraftid", draftId);
                    }
                }
            }
        }
        return resultMap;
    }

    // 判断是否首期申报
    private Boolean isFirstPeriod(DeclareRequestModel declareRequestModel) {
        String skssqq = declareRequestModel.getSkssqq();
        // Works on the raw string, so a period counts as first only when its start text ends in
        // "-01-01".
        return skssqq.endsWith("-01-01");
    }

    // 查询上期申报表主键
    private String getPreSbbId(Long orgId, Long templateId, Long taxSystemId, Date skssqq, Date skssqz, boolean isadjustperiod, String adjustperiod) {
        // Every filter is an equality match. isadjustperiod is always applied, and skssqq and
        // adjustperiod are added only when they are non-null.
        QFilter declareMainFilter = new QFilter("org", "=", orgId)
                .and(new QFilter("templateid", "=", templateId))
                .and(new QFilter("skssqz", "=", skssqz))
                .and(new QFilter("taxsystem", "=", taxSystemId))
                .and(new QFilter("isadjustperiod", "=", isadjustperiod));
        if (null != skssqq) {
            declareMainFilter.and(new QFilter("skssqq", "=", skssqq));
        }
        if (null != adjustperiod) {
            declareMainFilter.and(new QFilter("adjustperiod", "=", adjustperiod));
        }
        // Returns only the id column. A missing record gives null, which the callers turn into
        // "-1".
        DynamicObject preMain = QueryServiceHelper.queryOne("tpo_declare_main_tsd", "id",
                new QFilter[]{declareMainFilter});

        return preMain == null ? null : preMain.getString("id");
    }

    /**
     * 校验未确认的所得税计划，并设置相关参数。
     *
     * @param orgId
     * @param taxationSysId
     * @param skssqq
     * @param skssqz
     */
    private void verifyNotConfirmKmbksDysdsPlan(Long orgId, Long taxationSysId, Date skssqq, Date skssqz, Long bbxmId, String templatetype, Map<String, String> bizParams) {
        // Unconfirmed plan items for the prior year-end. Both bounds of the query are that same
        // date.
        List<Long> items = new ArrayList<>(12);
        String start = new SimpleDateFormat("yyyy").format(DateUtils.addYear(skssqq, -1).getTime()) + "-12-31 00:00:00";
        items.addAll(NotConfirmDysdsPlanBussiness.queryNotConfirmDysdsPlanItemsByOrgAndPeriod(orgId, taxationSysId,
                DateUtils.stringToDate2(start), DateUtils.stringToDate2(start)));
        // kmbksWqr is "true" only when the given item id is among those unconfirmed items.
        if (items.contains(bbxmId)) {
            bizParams.put("kmbksWqr", "true");
        } else {
            bizParams.put("kmbksWqr", "false");
        }
        String yearStart = DateUtils.format(DateUtils.getFirstDateOfYear(skssqq));
        //本年首期
        boolean isFirstPeriod = false;
        // Here, first period means skssqq equals, to the millisecond, the first date of skssqz's
        // year.
        if (DateUtils.getFirstDateOfYear(skssqz).getTime()==skssqq.getTime()) {
            isFirstPeriod = true;
        }
        // Plans are read from the start of skssqq's year up to the current period, then classified
        // for the single item id.
        List<Map<String,Object>> planList = NotConfirmDysdsPlanBussiness.queryNotConfirmDysdsPlanOrderByOrgAndTaxationsys(orgId, taxationSysId,DateUtils.stringToDate2(yearStart), skssqq, skssqz);
        Map<String, Map<String,Object>> calculateFetchitemsPlan = NotConfirmDysdsPlanBussiness.calculateFetchitemsPlan(planList, Collections.singletonList(bbxmId), skssqq, skssqz,isFirstPeriod);
        // In a first period, this returns an empty map, and the history lookup below yields null.
        // That value is only used in the non-first branch.
        Map<String, Map<String, Map<String, String>>> queryHistoryPeriodCellVaule = queryHistoryPeriodCellVaule(calculateFetchitemsPlan, Collections.singletonList(bbxmId), templatetype, orgId, skssqq, skssqz,isFirstPeriod);
        //跨的月数
        int month = DateUtils.getMonthOfDate(skssqz) - DateUtils.getMonthOfDate(skssqq);
        // Assumes the plan calculation always returns currentPlan, wqrToQr and qrToWqr entries. A
        // missing one would throw on the casts or lookups below.
        Map<String, Object> currentPlan = calculateFetchitemsPlan.get("currentPlan");
        List<Long> dqwqrList = (List<Long>) currentPlan.get("wqrList");
        List<Long> dqqrList = (List<Long>) currentPlan.get("qrList");
        Map<String, Object> wqrToQrMap = calculateFetchitemsPlan.get("wqrToQr");
        Map<String, Object> qrToWqrMap = calculateFetchitemsPlan.get("qrToWqr");
        Map<String, Map<String, String>> kmbksHisToryDataMap = queryHistoryPeriodCellVaule.get("kmbksHisToryDataMap");
        // History values default to "0.00" and change only when a transition map holds the item.
        bizParams.put("historyKmbksZdqsValue", "0.00");
        bizParams.put("historyKmbksBntzValue", "0.00");
        String isFirstQr = "false";
        // In a first period, only isFirstQr and isFirstPeriod are set. The isDq and transition
        // flags are left unset.
        if (isFirstPeriod){
            //首期存在确认
            if (dqqrList.contains(bbxmId)){
                isFirstQr = "true";
            }
            bizParams.put("isFirstPeriod", "true");
            bizParams.put("isFirstQr", isFirstQr);
        }else {
            bizParams.put("isFirstQr",isFirstQr);
            bizParams.put("isFirstPeriod", "false");
            //本期存在确认
            if (dqqrList.contains(bbxmId)){
                // A confirmed item that appears in wqrToQr takes its history values from the
                // period recorded for that transition.
                bizParams.put("isDqQr", "true");
                bizParams.put("isDqWqr", "false");
                if (wqrToQrMap.containsKey(String.valueOf(bbxmId))){
                    Map<String, String> cellValue = calculateHistoryCellValue(wqrToQrMap, String.valueOf(bbxmId), kmbksHisToryDataMap, month);
                    bizParams.put("isWqrToQrMap", "true");
                    bizParams.put("historyKmbksZdqsValue", ObjectUtils.isNotEmpty(cellValue.get("zdqs"))?cellValue.get("zdqs"):"0.00");
                    bizParams.put("historyKmbksBntzValue",ObjectUtils.isNotEmpty( cellValue.get("bntz"))? cellValue.get("bntz"):"0.00");
                }else {
                    bizParams.put("isWqrToQrMap", "false");
                }
                bizParams.put("isQrToWqrMap", "false");
            }else if (dqwqrList.contains(bbxmId)){
                // Mirrors the confirmed case for an unconfirmed item that appears in qrToWqr. If
                // the item is in neither current list, no isDq flags are written.
                bizParams.put("isDqWqr", "true");
                bizParams.put("isDqQr", "false");
                if (qrToWqrMap.containsKey(String.valueOf(bbxmId))){
                    Map<String, String> cellValue = calculateHistoryCellValue(qrToWqrMap, String.valueOf(bbxmId), kmbksHisToryDataMap, month);
                    bizParams.put("isQrToWqrMap", "true");
                    bizParams.put("historyKmbksZdqsValue", ObjectUtils.isNotEmpty(cellValue.get("zdqs"))?cellValue.get("zdqs"):"0.00");
                    bizParams.put("historyKmbksBntzValue", ObjectUtils.isNotEmpty(cellValue.get("bntz"))? cellValue.get("bntz"):"0.00");
                }else {
                    bizParams.put("isQrToWqrMap", "false");
                }
                bizParams.put("isWqrToQrMap", "false");
            }
        }
    }

    /**
     * Returns zdqs and bntz as two-decimal strings, "0.00" by default. The right date of the
     * item's pair picks the period key, and the values are read from that period's cells.
     */
    private Map<String,String> calculateHistoryCellValue(Map<String, Object> planMap, String bbId, Map<String, Map<String, String>> cellvalueMap, int month){
        Map<String,String> resultMap = new HashMap<>(12);
        resultMap.put("zdqs","0.00");
        resultMap.put("bntz","0.00");
        ImmutablePair<Date, Date> immutablePair = (ImmutablePair<Date, Date>)planMap.get(bbId);
        Date right = immutablePair.right;
        if (ObjectUtils.isNotEmpty(right)){
            String format = "";
            // Builds the key in the same "start_end" format that queryMultiDetailDynCellValue
            // uses. A monthly span uses the month of the right date, and a longer span uses its
            // season.
            if (month == 0) {
                //按月的所属期
                format = DateUtils.format(DateUtils.getFirstDateOfMonth(right)) + "_" + DateUtils.format(DateUtils.getLastDateOfMonth(right));
            } else {
                //按季的所属期
                Date firstDateOfSeason = DateUtils.getFirstDateOfSeason(right);
                Date lastDateOfSeason = DateUtils.getLastDateOfSeason(firstDateOfSeason);
                format = DateUtils.format(DateUtils.getFirstDateOfMonth(firstDateOfSeason)) + "_" + DateUtils.format(lastDateOfSeason);
            }
            // With no history for that period, both results stay "0.00".
            if (cellvalueMap.containsKey(format)){
                Map<String, String> bdxmMap = cellvalueMap.get(format);
                // A missing cell value counts as "0", so BigDecimal parsing never receives null.
                String dysds_bnbd_tz = bdxmMap.get("dysds_dysdsl#dysds_bnbd_tz") != null ? bdxmMap.get("dysds_dysdsl#dysds_bnbd_tz") : "0";
                String zcycgl_bnbd_tz = bdxmMap.get("zcycgl_kmbss#zcycgl_bnbd_tz") != null ? bdxmMap.get("zcycgl_kmbss#zcycgl_bnbd_tz") : "0";
                String zcycgl_bnbd_zdqs = bdxmMap.get("zcycgl_kmbss#zcycgl_bnbd_zdqs") != null ? bdxmMap.get("zcycgl_kmbss#zcycgl_bnbd_zdqs") : "0";
                String dysds_bnbd_zdqs = bdxmMap.get("dysds_dysdsl#dysds_bnbd_zdqs") != null ? bdxmMap.get("dysds_dysdsl#dysds_bnbd_zdqs") : "0";
                // Each result is the product of two cell values divided by 100, rounded half-up to
                // 2 places, e.g. 25 and 40 give 10.00.
                resultMap.put("bntz",  new BigDecimal(dysds_bnbd_tz).multiply(new BigDecimal(zcycgl_bnbd_tz)).divide(new BigDecimal("100"), 2, BigDecimal.ROUND_HALF_UP).toString());
                resultMap.put("zdqs",  new BigDecimal(zcycgl_bnbd_zdqs).multiply(new BigDecimal(dysds_bnbd_zdqs)).divide(new BigDecimal("100"), 2, BigDecimal.ROUND_HALF_UP).toString());
            }
        }
        return resultMap;
    }

    private Map<String, Map<String, Map<String, String>>> queryHistoryPeriodCellVaule(Map<String, Map<String, Object>> calculateFetchitemsPlan, List<Long> bbxmIdList, String templatetype, Long orgId, Date skssqq, Date skssqz, boolean isFirstPeriod){
        // A first period has no earlier periods in the year, so an empty map is returned without
        // querying.
        if (isFirstPeriod) {
            return new HashMap<>(16);
        }
        // The account-set type depends only on whether the template type equals sdsjt_jt, ignoring
        // case.
        String accountsettype = "sdsjt_jt".equalsIgnoreCase(templatetype) ? "jtzt" : "bdzt";
        QFilter filter = new QFilter("accountsettype", "=", accountsettype);
        return queryMultiDetailDynCellValue(templatetype, orgId, skssqq, skssqz,
                filter,
                Arrays.asList("zcycgl_kmbss#zcycgl_bnbd_zdqs", "zcycgl_kmbss#zcycgl_bnbd_tz", "dysds_dysdsl#dysds_bnbd_zdqs", "dysds_dysdsl#dysds_bnbd_tz"));

    }

    /**
     * Groups history cell values by a "start_end" period key under the single key
     * kmbksHisToryDataMap. Only main records from the start of skssqq's year up to skssqz are
     * considered.
     */
    private Map<String, Map<String, Map<String, String>>> queryMultiDetailDynCellValue(String templatetype, Long orgId, Date skssqq, Date skssqz, QFilter qFilter, List<String> cellItemList) {
        Map<String, Map<String, Map<String, String>>> resultMap = new HashMap<>(12);
        //跨的月数
        int month = DateUtils.getMonthOfDate(skssqz) - DateUtils.getMonthOfDate(skssqq);
        //查询本年年初至所属期止的主表数据
        DynamicObject[] dynamicObjects = ItpMultiDataQueryBussiness.queryMutliMainTableData(templatetype, orgId, DateUtils.getFirstDateOfYear(skssqq), skssqz, qFilter);
        //通过起止日期判断所跨月份是否相等,不等则抛弃。
        List<Long> idList = new ArrayList<>(12);
        if (ObjectUtils.isNotEmpty(dynamicObjects)) {
            for (DynamicObject dynamicObject : dynamicObjects) {
                Date skssqq1 = dynamicObject.getDate("skssqq");
                Date skssqz1 = dynamicObject.getDate("skssqz");
                // Keeps only records whose month span matches the current period's span, e.g. a
                // monthly period (span 0) ignores quarterly records (span 2).
                if (DateUtils.getMonthOfDate(skssqz1) - DateUtils.getMonthOfDate(skssqq1) == month) {
                    idList.add(dynamicObject.getLong("id"));
                }
            }
        }
        //查询行次
        Map<String, Map<String, String>> historyDataMap = ItpMultiDataQueryBussiness.queryMultiDetailFixCellValue(idList, cellItemList);
        Map<String, Map<String, String>> resultHistoryDataMap = new HashMap<>(12);
        if (ObjectUtils.isNotEmpty(historyDataMap)) {
            // Walks all main records, but the containsKey check keeps only ids that returned cell
            // data. That means the records filtered out above are skipped.
            for (DynamicObject dynamicObject : dynamicObjects) {
                String id = dynamicObject.getString("id");
                Date skssqq1 = dynamicObject.getDate("skssqq");
                Date skssqz1 = dynamicObject.getDate("skssqz");
                String mapkey = DateUtils.format(skssqq1) + "_" + DateUtils.format(skssqz1);
                if (historyDataMap.containsKey(id)) {
                    // Records that share a period key merge into one map, and later records
                    // overwrite cells with the same name.
                    if (!resultHistoryDataMap.containsKey(mapkey)) {
                        HashMap<String, String> periodCellMap = new HashMap<>(2);
                        resultHistoryDataMap.put(mapkey, periodCellMap);
                    }
                    resultHistoryDataMap.get(mapkey).putAll(historyDataMap.get(id));
                    // The map also stores startDate and endDate alongside the cell values.
                    resultHistoryDataMap.get(mapkey).put("startDate", DateUtils.format(skssqq1));
                    resultHistoryDataMap.get(mapkey).put("endDate", DateUtils.format(skssqz1));
                }
            }
        }
        // The map is always returned, even when empty, so the caller's get finds the key.
        resultMap.put("kmbksHisToryDataMap", resultHistoryDataMap);
        return resultMap;
    }


}
