/*
 * Builds cell formulas for the "prior prepaid, not confirmed, supplementary (refund) income tax
 * for this year" dynamic rows. It reads the two asset-depreciation dynamic rows and collects their
 * report item ids. It then asks NotConfirmDysdsPlanBussiness which items are confirmed or
 * unconfirmed and which changed state during the year. For later periods it also loads earlier
 * periods' amounts and tax rates through ItpMultiDataQueryBussiness. calculateCellFormal then
 * writes one FormulaVo per target cell into a shared map, and that map is the only result
 * returned.
 */
package kd.taxc.itp.formplugin.fetchdata;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;
import kd.taxc.bdtaxr.common.refactor.template.plugin.AbstractDynamicCustomFormulaPlugin;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.itp.business.baseinfo.NotConfirmDysdsPlanBussiness;
import kd.taxc.itp.business.papers.ItpMultiDataQueryBussiness;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;

/**
 * 以前预缴未确认，本年度应补（退）的所得税---动态表公式提取
 */
public class ItpDysdsWqrBnbdDynamicCustomFormulaPlugin extends AbstractDynamicCustomFormulaPlugin{

    private static Log logger = LogFactory.getLog(ItpDysdsWqrBnbdDynamicCustomFormulaPlugin.class);

    /**
     * Returns an empty map unless the business map sets "isShowWqr" to true, the five request
     * values are present, and at least one report item id was found; otherwise formulaMap is
     * filled in place by buildDynFormula.
     */
    @Override
    public Map<String, FormulaVo> queryByDeclareRequestModel(DeclareRequestModel requestModel, List<DynamicRowModel> dynList) {

        Map<String, FormulaVo> formulaMap = new HashMap<>(16);
        // Keyed by dynamic row number; the row lists serve twice, first as the source of report
        // item ids and later as the rows that target rows are matched against by index.
        Map<String, List<Map<String, String>>> zcycglMap = new HashMap<>(2);//资产折旧情况
        if (ObjectUtils.isNotEmpty(dynList)) {
            for (DynamicRowModel dyn : dynList) {
                String dynRowNo = dyn.getDynRowNo();
                //获取规则
                //dysdswqr_zsxcy_sh_xm --- zcycgl_zsxcy_cyxm#1
                //dqsdswqr_gaapzsxcy_sh_xm --- zcycgl_gaap_zsxcy_cyxm#1
                if ("zcycgl_gaap_zsxcy_cyxm#1".equalsIgnoreCase(dynRowNo) || "zcycgl_zsxcy_cyxm#1".equalsIgnoreCase(dynRowNo)){
                    // Only these two depreciation rows are kept; every other dynamic row is
                    // ignored here.
                    zcycglMap.put(dynRowNo, dyn.getRowList());
                }
            }
        }

        String orgId = "";//申报组织
        String taxationsysId = "";//税种ID
        String startdate = "";//所得税期起
        String enddate = "";//所得税期止
        String accountsettype = "";// 账套类型
        // Defaults to "false", so a request without an explicit "true" flag yields no formulas at
        // all.
        String isShowWqr = "false";//是否显示面板

        if (ObjectUtils.isNotEmpty(requestModel)) {
            orgId = requestModel.getOrgId() !=null ? String.valueOf(requestModel.getOrgId()) : "";
            taxationsysId = requestModel.getTaxationsys() !=null ? requestModel.getTaxationsys().toString() : "";
            startdate = requestModel.getSkssqq();
            enddate = requestModel.getSkssqz();

            if (requestModel.getExtendParams().containsKey("accountsettype")) {
                accountsettype = requestModel.getExtendParams().get("accountsettype").toString();
            }
            if (ObjectUtils.isNotEmpty(requestModel.getBusinessMap()) && "true".equalsIgnoreCase(requestModel.getBusinessMap().get("isShowWqr"))){
                isShowWqr = "true";
            }
        }
        // This check comes before any query, so a hidden panel never triggers database work.
        if ("false".equalsIgnoreCase(isShowWqr)){
            return formulaMap;
        }

        List<Long> bbxmIdList = new ArrayList<>(12);
        if (ObjectUtils.isNotEmpty(zcycglMap)) {
            Set<Map.Entry<String, List<Map<String, String>>>> entries = zcycglMap.entrySet();
            for (Map.Entry<String, List<Map<String, String>>> entry : entries) {
               List<Map<String, String>> entryValueList = entry.getValue();
                if (ObjectUtils.isNotEmpty(entryValueList)) {

                    for (Map<String, String> map : entryValueList) {
                        Set<Map.Entry<String, String>> entrySet = map.entrySet();
                        for (Map.Entry<String, String> mapEntry : entrySet) {
                            String key = mapEntry.getKey();
                            String value = mapEntry.getValue();
                            // Any filled cell whose key ends with "_bbxm" is taken as a report
                            // item id from either depreciation row; a blank one is skipped, and
                            // repeated ids are kept as repeats.
                            if (key.endsWith("_bbxm") && ObjectUtils.isNotEmpty(value)) {
                                bbxmIdList.add(Long.parseLong(value));
                            }
                        }
                    }
                }
            }
        }
        // All five request values are required; a missing one returns whatever formulaMap holds,
        // which is still empty at this point.
        if (ObjectUtils.isEmpty(orgId) || ObjectUtils.isEmpty(taxationsysId) || ObjectUtils.isEmpty(startdate)
            || ObjectUtils.isEmpty(enddate) || ObjectUtils.isEmpty(accountsettype)) {
            return formulaMap;
        }

        // The account-set type picks the template: "jtzt" gives "sdsjt_jt", and any other value
        // gives "sdsjt_bd".
        String templatetype = "jtzt".equalsIgnoreCase(accountsettype) ? "sdsjt_jt" : "sdsjt_bd";
        Date skssqq = DateUtils.stringToDate2(startdate);//所得税期起
        Date skssqz = DateUtils.stringToDate2(enddate);//所得税期止

        if (ObjectUtils.isNotEmpty(bbxmIdList)) {//报表项目
            String start = DateUtils.format(DateUtils.getFirstDateOfYear(skssqq));//年初

            boolean isFirstPeriod = false;
            // The period counts as the first one only when its start equals the first day of its
            // year, so a period starting in February is never a first period.
            if (DateUtils.getFirstDateOfYear(skssqq).getTime() == skssqq.getTime()) {
                isFirstPeriod = true;
            }
            // Plans are queried from the start of the year through the current period so that
            // state changes earlier in the year can be found.
            List<Map<String, Object>> planList = NotConfirmDysdsPlanBussiness.queryNotConfirmDysdsPlanOrderByOrgAndTaxationsys(Long.parseLong(orgId), Long.parseLong(taxationsysId),
                DateUtils.stringToDate2(start), skssqq, skssqz);
            //确认未确认
            Map<String, Map<String, Object>> calculateFetchitemsPlan = NotConfirmDysdsPlanBussiness.calculateFetchitemsPlan(planList, bbxmIdList, skssqq, skssqz, isFirstPeriod);
            //获取历史期间的金额及所得税率
            Map<String, Map<String, Map<String, String>>> queryHistoryPeriodCellVaule = queryHistoryPeriodCellVaule(calculateFetchitemsPlan, bbxmIdList, templatetype, Long.parseLong(orgId), skssqq, skssqz, isFirstPeriod);
            // History values are only read on the branch where an item moved between confirmed and
            // unconfirmed, so the empty history returned for a first period is never used.
            buildDynFormula(skssqq, skssqz, calculateFetchitemsPlan, formulaMap, dynList, zcycglMap, isFirstPeriod, queryHistoryPeriodCellVaule, requestModel);
        }
        return formulaMap;
    }

    /**
     * 获取历史期间的金额，首个期间返回空
     * @param calculateFetchitemsPlan
     * @param bbxmIdList
     * @param templatetype
     * @param orgId
     * @param skssqq
     * @param skssqz
     * @param isFirstPeriod
     * @return
     */
    private Map<String, Map<String, Map<String, String>>> queryHistoryPeriodCellVaule(Map<String, Map<String, Object>> calculateFetchitemsPlan,
                                                                                      List<Long> bbxmIdList, String templatetype, Long orgId, Date skssqq, Date skssqz, boolean isFirstPeriod) {

        // The first period of a year has no earlier period to compare against, so no query is
        // made.
        if (isFirstPeriod) {
            return new HashMap<>(16);
        }
        // Reverses the template choice made by the caller so that only main records of the same
        // account-set type are read.
        String accountsettype = "sdsjt_jt".equalsIgnoreCase(templatetype) ? "jtzt" : "bdzt";//按模板类型确定账套类型
        QFilter filter = new QFilter("accountsettype", "=", accountsettype);

        return queryMultiDetailDynCellValue(templatetype, orgId, skssqq, skssqz, filter, bbxmIdList);
    }

    private void buildDynFormula(Date skssqq, Date skssqz, Map<String, Map<String, Object>> calculateFetchitemsPlan, Map<String, FormulaVo> formulaMap,
                                 List<DynamicRowModel> dynList, Map<String, List<Map<String, String>>> zcycglMap, boolean isFirstPeriod, Map<String, Map<String, Map<String, String>>> queryHistoryPeriodCellVaule, DeclareRequestModel requestModel) {
        if (ObjectUtils.isEmpty(calculateFetchitemsPlan) || ObjectUtils.isEmpty(dynList)) {
            return;
        }

        // Month-of-year difference between end and start: a monthly period gives 0, and a quarter
        // running from month 4 to month 6 gives 2; it later selects monthly or quarterly history
        // keys.
        int month = DateUtils.getMonthOfDate(skssqz) - DateUtils.getMonthOfDate(skssqq);

        // "currentPlan" must be present with "wqrList" and "qrList" id lists; the two transition
        // maps map an item id (as a string) to a date pair.
        Map<String, Object> currentPlan = calculateFetchitemsPlan.get("currentPlan");
        List<Long> dqwqrList = (List<Long>) currentPlan.get("wqrList");//当前未确认
        List<Long> dqqrList = (List<Long>) currentPlan.get("qrList");//当前确认
        Map<String, Object> wqrToQrMap = calculateFetchitemsPlan.get("wqrToQr");//未确认转确认
        Map<String, Object> qrToWqrMap = calculateFetchitemsPlan.get("qrToWqr");//确认转未确认

        // The history maps are keyed by "start_end" period strings and hold amounts per report
        // item id plus "taxrate"; in a first period both lookups return null.
        Map<String, Map<String, String>> zdqsMap = queryHistoryPeriodCellVaule.get("zcycgl_bnbd_zdqs");//历史期的值
        Map<String, Map<String, String>> tzMap = queryHistoryPeriodCellVaule.get("zcycgl_bnbd_tz");//历史期的值

        for (DynamicRowModel dyn : dynList) {
            String dynRowNo = dyn.getDynRowNo();
            // Each target row is matched with its own depreciation row and gets two formula sets,
            // one for the zdqs column and one for the tz column, each fed with the history map of
            // the same column.
            if ("dqsdswqr_gaapzsxcy_sh_xm#1".equalsIgnoreCase(dynRowNo)) {
                List<Map<String, String>> mapList = zcycglMap.get("zcycgl_gaap_zsxcy_cyxm#1");//动态表资产折旧情况
                List<Map<String, String>> rowList = dyn.getRowList();
                calculateCellFormal(mapList, rowList, "dqsdswqr_gaapzsxcy_sh_xm#", "#dysds_bnbd_zdqs", "zcycgl_gaap_zsxcy_cyxm#zcycgl_bbxm", "zcycgl_gaap_zsxcy_cyxm#", "#zcycgl_bnbd_zdqs", zdqsMap, formulaMap, isFirstPeriod, month, dqwqrList, dqqrList, wqrToQrMap, qrToWqrMap, requestModel);
                calculateCellFormal(mapList, rowList, "dqsdswqr_gaapzsxcy_sh_xm#", "#dysds_bnbd_tz", "zcycgl_gaap_zsxcy_cyxm#zcycgl_bbxm", "zcycgl_gaap_zsxcy_cyxm#", "#zcycgl_bnbd_tz", tzMap, formulaMap, isFirstPeriod, month, dqwqrList, dqqrList, wqrToQrMap, qrToWqrMap, requestModel);

            } else if ("dysdswqr_zsxcy_sh_xm#1".equalsIgnoreCase(dynRowNo)) {
                List<Map<String, String>> mapList = zcycglMap.get("zcycgl_zsxcy_cyxm#1");//动态表资产折旧情况
                List<Map<String, String>> rowList = dyn.getRowList();
                calculateCellFormal(mapList, rowList, "dysdswqr_zsxcy_sh_xm#", "#dysds_bnbd_tz", "zcycgl_zsxcy_cyxm#zcycgl_bbxm", "zcycgl_zsxcy_cyxm#", "#zcycgl_bnbd_tz", tzMap, formulaMap, isFirstPeriod, month, dqwqrList, dqqrList, wqrToQrMap, qrToWqrMap, requestModel);
                calculateCellFormal(mapList, rowList, "dysdswqr_zsxcy_sh_xm#", "#dysds_bnbd_zdqs", "zcycgl_zsxcy_cyxm#zcycgl_bbxm", "zcycgl_zsxcy_cyxm#", "#zcycgl_bnbd_zdqs", zdqsMap, formulaMap, isFirstPeriod, month, dqwqrList, dqqrList, wqrToQrMap, qrToWqrMap, requestModel);
            }
        }
    }

    /**
     *
     * @param mapList 动态表资产折旧情况行数据
     * @param rowList 当前动态表行数据
     * @param prefix 公式字段前缀，如 dysdswqr_zsxcy_sh_xm#、dqsdswqr_gaapzsxcy_sh_xm#
     * @param suffix 公式字段后缀，如 #dysds_bnbd_zdqs、#dysds_bnbd_tz
     * @param oldBbxmItem 资产折旧情况中报表项目的key，如 zcycgl_zsxcy_cyxm#zcycgl_bbxm
     * @param oldBbxmFix 资产折旧情况行次金额key的前缀，如 zcycgl_zsxcy_cyxm#
     * @param oldAmountFix 资产折旧情况行次金额key的后缀，如 #zcycgl_bnbd_zdqs
     * @param historyDataMap 历史期的金额
     * @param formulaMap formulaVo存储
     * @param isFirstPeriod 是否是第一个期间
     * @param month
     * @param dqwqrList
     * @param dqqrList
     * @param wqrToQrMap
     * @param qrToWqrMap
     * @param requestModel
     */
    private void calculateCellFormal(List<Map<String, String>> mapList, List<Map<String, String>> rowList,
                                     String prefix, String suffix, String oldBbxmItem, String oldBbxmFix,
                                     String oldAmountFix, Map<String, Map<String, String>> historyDataMap,
                                     Map<String, FormulaVo> formulaMap, boolean isFirstPeriod, int month, List<Long> dqwqrList,
                                     List<Long> dqqrList, Map<String, Object> wqrToQrMap, Map<String, Object> qrToWqrMap, DeclareRequestModel requestModel) {
        // With no depreciation rows or no target rows, nothing is added.
        if (ObjectUtils.isEmpty(mapList) || ObjectUtils.isEmpty(rowList)) {
            return;
        }
        for (int i = 0; i < rowList.size(); i++) {
            FormulaVo formulaVo = new FormulaVo();
            formulaVo.setFormulaType("1");
            // The row number is one-based; with prefix "dysdswqr_zsxcy_sh_xm#", i = 0 and suffix
            // "#dysds_bnbd_tz", the key is "dysdswqr_zsxcy_sh_xm#1#dysds_bnbd_tz".
            String formulaKey = prefix + (i + 1) + suffix;//取公式字段 Key:i + 1为行次
            formulaVo.setFormulaKey(formulaKey);

            // Target row i reads depreciation row i, so mapList needs at least as many entries as
            // rowList.
            Map<String, String> map = mapList.get(i);
            String formula = "";
            if (ObjectUtils.isNotEmpty(map.get(oldBbxmItem))) {
                String bbId = map.get(oldBbxmItem);
                // Keeps the text before the first "#", e.g. "dysdswqr_zsxcy_sh_xm", which is used
                // to build the P reference.
                String dynRowTaxableIncomeNo = ObjectUtils.isNotEmpty(prefix) && ObjectUtils.isNotEmpty(prefix.split("#")) ? prefix.split("#")[0] : "";

                boolean isFirstDysds = false;
                //报表项目是首次申报时取P 随着期间联动
                if (ObjectUtils.isNotEmpty(requestModel.getBusinessMap()) && requestModel.getBusinessMap().containsKey(bbId + "_fdy") && "1".equals(requestModel.getBusinessMap().get(bbId + "_fdy"))) {
                    isFirstDysds = true;
                }

                if (isFirstDysds) {
                    formula = "{P[" + dynRowTaxableIncomeNo + "_" + formulaKey + "]}";
                } else {
                    if (isFirstPeriod) {
                        // In the first period a confirmed item uses the P reference; an item in
                        // neither list gets no formula.
                        if (dqqrList.contains(Long.parseLong(bbId))) {//第一个期间如果是已经确认的，那么取P,随着期间联动
                            formula = "{P[" + dynRowTaxableIncomeNo + "_" + formulaKey + "]}";
                        } else if (dqwqrList.contains(Long.parseLong(bbId))) {//第一个期间如果是未确认的，且非首次申报，那么取行次值 * 当期所得税率 / 100

                            // Amount times rate divided by 100, formatted to two decimals; an
                            // amount of 1000 at rate 25 gives 250.00. The rate cell key reuses the
                            // column suffix, e.g. "dysds_dysdsl#dysds_bnbd_tz".
                            formula =  "DataFormatUtils.decimalFormat({Q[" + oldBbxmFix + (i + 1) + oldAmountFix + "]} * {Q[dysds_dysdsl" + suffix + "]} / 100  ,'#.00')";
                        }
                    } else {//第二个期间开始

                        if (dqqrList.contains(Long.parseLong(bbId))) {//当前期间若是确认的
                            // An item that went from unconfirmed to confirmed takes the earlier
                            // period's amount times that period's rate as its whole formula, or
                            // "0" if that period has no stored values.
                            if (wqrToQrMap.containsKey(bbId)) {//未确认转确认，取历史期金额 * 历史期所得税率 / 100
                                formula = calculateHistoryCellValue(wqrToQrMap, bbId, historyDataMap, month);
                            } else {
                                formula = "{P[" + dynRowTaxableIncomeNo + "_" + formulaKey + "]}";
                            }
                        } else if (dqwqrList.contains(Long.parseLong(bbId))) {//当前期间若是未确认的

                            // An item that went from confirmed to unconfirmed gets the current
                            // amount times the current rate, minus the tax on the earlier period's
                            // amount; if no earlier values are found, "0" is subtracted.
                            if (qrToWqrMap.containsKey(bbId)) {
                                String value = calculateHistoryCellValue(qrToWqrMap, bbId, historyDataMap, month);
                                //《资产折旧情况》金额*当前期所得税率 - 历史期《资产折旧情况》金额对应的所得税
                                formula =  "DataFormatUtils.decimalFormat({Q[" + oldBbxmFix + (i + 1) + oldAmountFix + "]} * {Q[dysds_dysdsl" + suffix + "]} /100 ,'#.00') -  DataFormatUtils.decimalFormat(" + value + " ,'#.00')";
                            } else {
                                formula =  "DataFormatUtils.decimalFormat({Q[" + oldBbxmFix + (i + 1) + oldAmountFix + "]} * {Q[dysds_dysdsl" + suffix + "]} / 100  ,'#.00')";
                            }
                        }
                    }
                }

            }
            // Cells that end with an empty formula are left out, so formulaMap only gains keys
            // that have a real expression.
            if (ObjectUtils.isNotEmpty(formula)) {
                formulaVo.setFormula(formula);
                formulaMap.put(formulaKey, formulaVo);
            }
        }
    }


    /**
     * 查询历史期间动态表的值
     * @param templatetype 模板类型
     * @param orgId 申报组织
     * @param skssqq 所属期期起
     * @param skssqz 所属期止
     * @param qFilter 业务主表查询条件
     * @param bbxmIdList 报表项目
     * @return { "zcycgl_bnbd_zdqs" : Map<开始日期_结束日期, Map<String, String>>,
     *           "zcycgl_bnbd_tz" : Map<开始日期_结束日期, Map<String, String>> }
     */
    private Map<String, Map<String, Map<String, String>>> queryMultiDetailDynCellValue(String templatetype, Long orgId, Date skssqq, Date skssqz, QFilter qFilter, List<Long> bbxmIdList) {
        // The outer map always gets both column keys, even when nothing matched, so callers can
        // read them without checking for a missing key.
        Map<String, Map<String, Map<String, String>>> resultMap = new HashMap<>(12);
        // 只取与当前期间跨度相同的历史期间
        int month = DateUtils.getMonthOfDate(skssqz) - DateUtils.getMonthOfDate(skssqq);
        // Main records are read from the first day of the current year through the current period
        // end, limited by the account-set filter.
        DynamicObject[] dynamicObjects = ItpMultiDataQueryBussiness.queryMutliMainTableData(templatetype, orgId, DateUtils.getFirstDateOfYear(skssqq), skssqz, qFilter);
        List<Long> idList = new ArrayList<>(12);
        if (ObjectUtils.isNotEmpty(dynamicObjects)) {
            for (DynamicObject dynamicObject : dynamicObjects) {
                Date skssqq1 = dynamicObject.getDate("skssqq");
                Date skssqz1 = dynamicObject.getDate("skssqz");
                // Only records that span the same number of months as the current period are kept,
                // so a quarterly filing ignores monthly records and the reverse.
                if (DateUtils.getMonthOfDate(skssqz1) - DateUtils.getMonthOfDate(skssqq1) == month) {
                    idList.add(dynamicObject.getLong("id"));
                }
            }
        }

        //资产折旧情况 zcycgl_bnbd_zdqs 的值
        Map<String, Map<String, String>> bnbdzdMap = ItpMultiDataQueryBussiness.queryMultiDetailDynCellValue(idList, Arrays.asList("zcycgl_gaap_zsxcy_cyxm#1","zcycgl_zsxcy_cyxm#1"), "zcycgl_bbxm", "zcycgl_bnbd_zdqs", bbxmIdList);

        //资产折旧情况 zcycgl_bnbd_tz 的值
        Map<String, Map<String, String>> bnbdtzMap = ItpMultiDataQueryBussiness.queryMultiDetailDynCellValue(idList, Arrays.asList("zcycgl_gaap_zsxcy_cyxm#1","zcycgl_zsxcy_cyxm#1"), "zcycgl_bbxm","zcycgl_bnbd_tz", bbxmIdList);

        //历史期所得税率
        Map<String, Map<String, String>> multiDetailFixCellValue = ItpMultiDataQueryBussiness.queryMultiDetailFixCellValue(idList, Arrays.asList("dqsds_sl#dqsds_bndb_zdqs","dqsds_sl#dqsds_bndb_tz"));

        Map<String, Map<String, String>> resultbnbdzdMap = new HashMap<>(12);
        Map<String, Map<String, String>> resultbnbdtzMap = new HashMap<>(12);
        //按 开始日期_结束日期 归集查询结果
        if (ObjectUtils.isNotEmpty(bnbdzdMap) || ObjectUtils.isNotEmpty(bnbdtzMap)) {

            // All fetched records are walked, but only ids with returned detail data are merged,
            // so records filtered out above never contribute.
            for (DynamicObject dynamicObject : dynamicObjects) {
                String id = dynamicObject.getString("id");
                Date skssqq1 = dynamicObject.getDate("skssqq");
                Date skssqz1 = dynamicObject.getDate("skssqz");
                // Records with the same start and end dates share one bucket, and later records
                // overwrite earlier ones' values for the same item ids.
                String mapkey = DateUtils.format(skssqq1) + "_" + DateUtils.format(skssqz1);

                if (bnbdzdMap.containsKey(id)){
                    if (!resultbnbdzdMap.containsKey(mapkey)) {
                        HashMap<String, String> zdqsDetailMap = new HashMap<>(2);
                        resultbnbdzdMap.put(mapkey, zdqsDetailMap);
                    }

                    resultbnbdzdMap.get(mapkey).putAll(bnbdzdMap.get(id));
                    resultbnbdzdMap.get(mapkey).put("startDate", DateUtils.format(skssqq1));
                    resultbnbdzdMap.get(mapkey).put("endDate", DateUtils.format(skssqz1));
                    // The rate is taken from the fixed cell of the matching column for the same
                    // record, so each record with detail data is expected to have fixed-cell
                    // values too.
                    resultbnbdzdMap.get(mapkey).put("taxrate", multiDetailFixCellValue.get(id).get("dqsds_sl#dqsds_bndb_zdqs"));
                }

                if (bnbdtzMap.containsKey(id)){
                    if (!resultbnbdtzMap.containsKey(mapkey)) {
                        resultbnbdtzMap.put(mapkey, new HashMap<String, String>(16));
                    }

                    resultbnbdtzMap.get(mapkey).putAll(bnbdtzMap.get(id));
                    resultbnbdtzMap.get(mapkey).put("startDate", DateUtils.format(skssqq1));
                    resultbnbdtzMap.get(mapkey).put("endDate", DateUtils.format(skssqz1));
                    resultbnbdtzMap.get(mapkey).put("taxrate", multiDetailFixCellValue.get(id).get("dqsds_sl#dqsds_bndb_tz"));
                }

            }
        }

        resultMap.put("zcycgl_bnbd_zdqs", resultbnbdzdMap);
        resultMap.put("zcycgl_bnbd_tz", resultbnbdtzMap);
        return resultMap;
    }

    /**
     *
     * @param planMap 方案  报表项目ID -> 时间区间 ImmutablePair<期起, 期止>
     * @param bbId 报表项目ID
     * @param cellvalueMap 历史期的金额 {开始日期_结束日期:{报表项目ID:金额}}
     * @param month
     * @return
     */
    private String calculateHistoryCellValue(Map<String, Object> planMap, String bbId, Map<String, Map<String, String>> cellvalueMap, int month) {
        // planMap holds an ImmutablePair per item id; only its right side, the end of the
        // interval, decides which earlier period is read.
        ImmutablePair<Date, Date> immutablePair = (ImmutablePair<Date, Date>) planMap.get(bbId);//存储时间区间
        Date right = immutablePair.right;//时间区间止
        String value = "0";
        if (ObjectUtils.isNotEmpty(right)) {
            String format = "";
            // A monthly key runs from the first to the last day of the month of right.
            if (month == 0) {//按月申报
                format = DateUtils.format(DateUtils.getFirstDateOfMonth(right)) + "_" + DateUtils.format(DateUtils.getLastDateOfMonth(right));
            } else {
                Date firstDateOfSeason = DateUtils.getFirstDateOfSeason(right);//季度开始时间
                Date lastDateOfSeason = DateUtils.getLastDateOfSeason(firstDateOfSeason);//季度结束时间
                // A quarterly key runs from the first day of right's quarter to that quarter's
                // last day, matching the "start_end" keys built by queryMultiDetailDynCellValue.
                format = DateUtils.format(DateUtils.getFirstDateOfMonth(firstDateOfSeason)) + "_" + DateUtils.format(lastDateOfSeason);
            }
            if (cellvalueMap.containsKey(format)) {
                Map<String, String> bdxmMap = cellvalueMap.get(format);
                value = bdxmMap.get(bbId) != null ? bdxmMap.get(bbId) : "0";
                String taxrate = bdxmMap.get("taxrate") !=null ? bdxmMap.get("taxrate") : "0";
                // The result is formula text, not a number; an amount of 800 at rate 25 becomes
                // "(800 * 25) / 100", which the formula engine later evaluates.
                value =  "(" + value + " * " + taxrate + ") / 100";
            }
        }
        return value;
    }

}
