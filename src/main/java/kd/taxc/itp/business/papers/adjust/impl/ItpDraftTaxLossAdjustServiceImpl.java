/*
 * Adjusts the tax-loss carryforward rows (tax_loss_jzgl_xm) of an income-tax draft, or undoes that
 * adjustment, by writing cell values into the caller's result map keyed by cell key. doAdjust and
 * cancelAdjust both start from getDynRowList, which rebuilds the rows as string maps with
 * row-numbered keys. doAdjust gets the prior year row's RTA adjustment from comparison cells
 * through adjustBqRtaTz and calculBqRtaTz. When that plus the row's tax_loss_bqbd_dnmbks is
 * negative, adjustLjymbks spreads the shortfall over earlier rows in the order sortByLosslapseyear
 * gives, setting made-up and lapsed amounts. cancelAdjust writes the rebuilt values of those same
 * fields back, and the two check methods gate both on the record's comparisontype.
 */
package kd.taxc.itp.business.papers.adjust.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.itp.business.papers.ItpMultiDataQueryBussiness;
import kd.taxc.itp.business.papers.ItpTaxLossDraftBussiness;
import kd.taxc.itp.business.papers.adjust.vo.QueryBussinessVo;
import kd.taxc.itp.common.constant.DraftConstant;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 税损底稿调整
 **/
public class ItpDraftTaxLossAdjustServiceImpl extends AbstractItpDraftAdjustService {

    private static Log logger = LogFactory.getLog(ItpDraftTaxLossAdjustServiceImpl.class);
    /**
     * Runs only when both the comparison record and the rebuilt rows are present; otherwise result
     * is left untouched, the lapse-year flag included. The value from adjustBqRtaTz already
     * includes the prior year row's tax_loss_bqbd_dnmbks, so a negative total means earlier years'
     * losses must cover the difference. A zero or positive total changes nothing beyond that row's
     * tax_loss_qcye_rtahj_tz. The flag is set to 1 even when no earlier row was touched.
     */
    @Override
    public void doAdjust(Map<String, String> result, QueryBussinessVo vo, DynamicObject dynamicObject) {
        //当dynamicObject为空时，不进行调整
        if (ObjectUtils.isEmpty(dynamicObject)) {
            return;
        }
        List<Map<String, String>> dynRowList = getDynRowList(vo);
        //当dynRowList为空时，不进行调整
        if(ObjectUtils.isEmpty(dynRowList)){
            return;
        }
        //1、调用adjustBqRtaTz方法，返回上一年度行的QCYE_RTAHJ_TZ+bqbd_dnmbks
        BigDecimal sumkmbks = adjustBqRtaTz(dynRowList,result, vo, dynamicObject);
        logger.info("tax loss dnmb rta : {}", sumkmbks);
        //2、当结果 ≥0时不进行后续处理，当<0时，调整以前年度的亏损数据
        if (sumkmbks.compareTo(BigDecimal.ZERO) < 0) {
            // sumkmbks is negative here; adjustLjymbks works only with its absolute value as the
            // shortfall to distribute.
            adjustLjymbks(dynRowList, result, vo, sumkmbks);
        }
        //3、调整完把lapseyear置为1
        result.put("tax_loss_hj#tax_loss_lapseyear", "1");
    }

    /**
     * Undoes doAdjust under the same guards by writing the rebuilt rows' values over the adjusted
     * keys, then resets the total-row flag to 0. Nothing checks that doAdjust ran first, so on an
     * unadjusted draft it simply writes the rebuilt values out.
     */
    @Override
    public void cancelAdjust(Map<String, String> result, QueryBussinessVo vo, DynamicObject dynamicObject) {
        //当dynamicObject为空时，不进行调整
        if (ObjectUtils.isEmpty(dynamicObject)) {
            return;
        }
        List<Map<String, String>> dynRowList = getDynRowList(vo);
        //当dynRowList为空时，不进行调整
        if(ObjectUtils.isEmpty(dynRowList)){
            return;
        }
        logger.info("ItpDraftTaxLossAdjustServiceImpl cancelAdjust dynamicObject id : {}", dynamicObject.getLong("id"));
        //调用调整方法进行调整
        doCancelAdjust(result, dynRowList, dynamicObject);
        logger.info("ItpDraftTaxLossAdjustServiceImpl cancelAdjust success");
        //调整完成置0
        result.put("tax_loss_hj#tax_loss_lapseyear", "0");
    }

    /**
     * An empty comparison record, or one whose comparisontype equals sdbd ignoring case, means no
     * adjustment. Any other type, a null one included, returns true, and vo is not consulted.
     */
    @Override
    public boolean checkIsNeedAdjust(QueryBussinessVo vo, DynamicObject dynamicObject) {
        //当dynamicObject为空时，不进行调整
        if (ObjectUtils.isEmpty(dynamicObject)) {
            return false;
        }
        //当comparisontype为sdbd时不进行调整
        if ("sdbd".equalsIgnoreCase(dynamicObject.getString("comparisontype"))) {
            return false;
        }
        return true;
    }

    /**
     * Applies exactly the same rule as checkIsNeedAdjust, so for a given record the two checks
     * agree.
     */
    @Override
    public boolean checkIsNeedCancelAdjust(QueryBussinessVo vo, DynamicObject dynamicObject) {
        //当dynamicObject为空时，不进行调整
        if (ObjectUtils.isEmpty(dynamicObject)) {
            return false;
        }
        //当comparisontype为sdbd时不进行调整
        if ("sdbd".equalsIgnoreCase(dynamicObject.getString("comparisontype"))) {
            return false;
        }
        return true;
    }

    /**
     * 恢复调整
     * @param result 每一行需要调整的金额，key为每一行的key，value为调整的金额
     * @param dynRowList 动态行列表
     */
    private void  doCancelAdjust(Map<String, String> result, List<Map<String, String>> dynRowList, DynamicObject dynamicObject) {
        // These three suffixes are the only row fields doAdjust writes: tax_loss_qcye_rtahj_tz in
        // adjustBqRtaTz and the other two in adjustLjymbks. Restoring them is therefore enough to
        // undo it.
        String prefix = "tax_loss_jzgl_xm#";
        String lossQcyeRtaHj = "#tax_loss_qcye_rtahj_tz";
        String lossQcyeSksxje = "#tax_loss_qcye_sksxje";
        String lossQmyeGnljymbksje = "#tax_loss_qmye_gnljymbksje";
        // 遍历dynRowList
        for (int i = 0; i < dynRowList.size(); i++) {
            // Row position i+1 equals the index value getDynRowList set, so these keys match the
            // ones doAdjust wrote. A missing value is written as 0.00 rather than left out, so no
            // adjusted value for this row survives the cancel.
            Map<String, String> row = dynRowList.get(i);
            //恢复当前行的QCYE_RTAHJ_TZ
            result.put(prefix + (i + 1) + lossQcyeRtaHj, ObjectUtils.isNotEmpty(row.get(prefix + (i + 1) + lossQcyeRtaHj)) ? row.get(prefix + (i + 1) + lossQcyeRtaHj) : "0.00");
            //恢复当前行的QCYE_SKSXJE
            result.put(prefix + (i + 1) + lossQcyeSksxje, ObjectUtils.isNotEmpty(row.get(prefix + (i + 1) + lossQcyeSksxje)) ? row.get(prefix + (i + 1) + lossQcyeSksxje) : "0.00");
            //恢复当前行的QMYE_GNLJYMBKSJE
            result.put(prefix + (i + 1) + lossQmyeGnljymbksje, ObjectUtils.isNotEmpty(row.get(prefix + (i + 1) + lossQmyeGnljymbksje)) ? row.get(prefix + (i + 1) + lossQmyeGnljymbksje) : "0.00");
        }
    }

    /**
     * 计算上一年度行的QCYE_RTAHJ_TZ并写入结果，返回其与该行bqbd_dnmbks之和
     * @param dynRowList 动态行列表
     * @param result 每一行需要调整的金额，key为每一行的key，value为调整的金额
     * @param vo 查询参数
     * @param dynamicObject 所得类型比对中间表
     * @return 上一年度行的调整合计，未找到上一年度行时为0
     */
    private BigDecimal adjustBqRtaTz(List<Map<String, String>> dynRowList, Map<String, String> result, QueryBussinessVo vo, DynamicObject dynamicObject){
        // These seven comparison cells are the only inputs calculBqRtaTz reads.
        List <String> dqsdsYnsdsList = Arrays.asList(
                "dqsds_bnmbks#jtysbbd_rtacyxj",
                "dqsds_ynsds#jtysbbd_rtacyxj",
                "dqsds_ynsds#jtysbbd_jts",
                "dqsds_ynsds#jtysbbd_hjs",
                "dqsds_bnmbks#jtysbbd_jts",
                "dqsds_yqndknbks#jtysbbd_rtacyxj",
                "dqsds_bnmbks#jtysbbd_hjs");
        DynamicObjectCollection dynamicObjectCollection = ItpMultiDataQueryBussiness.queryCellvaluesByIdAndCellkeyList(dynamicObject.getLong("id"), dqsdsYnsdsList);
        // Stays empty when the query returns nothing, which makes every input zero in
        // calculBqRtaTz.
        Map<String, String> rtaInfoMap = new HashMap<>(2);
        //map key =cellnumber，value = value 转成map
        if (ObjectUtils.isNotEmpty(dynamicObjectCollection)) {
            for (DynamicObject o : dynamicObjectCollection) {
                rtaInfoMap.put(o.getString("cellnumber"), o.getString("value"));
            }
        }
        //修正结果后累计值
        BigDecimal sumkmb = BigDecimal.ZERO;
        if (ObjectUtils.isNotEmpty(dynRowList)) {
            // The prior year is the tax period end's year minus one. If several rows carry that
            // crop year, only the first in list order is used.
            int yearOfDate = DateUtils.getYearOfDate(vo.getSkssqz());
            //遍历dynRowList，只处理第一条上一年度的行
            for (Map<String, String> map : dynRowList) {
                String index = map.get("index");
                String tax_loss_cropyear = "tax_loss_jzgl_xm#" + index + "#tax_loss_cropyear";
                //表格累计额数据
                String tax_loss_bqbd_dnmbks = "tax_loss_jzgl_xm#" + index + "#tax_loss_bqbd_dnmbks";
                // A missing crop year defaults to -1 so it matches no real prior year; a present
                // value must parse as an integer.
                String cropyear = map.getOrDefault(tax_loss_cropyear, "-1");//年度
                if (yearOfDate - 1 == Integer.parseInt(cropyear)) {
                    sumkmb = calculBqRtaTz(cropyear, rtaInfoMap, map);
                    // Only the RTA adjustment goes into the row's tax_loss_qcye_rtahj_tz. The
                    // returned sum also adds tax_loss_bqbd_dnmbks, or zero when absent. Example:
                    // an adjustment of 40 and a tax_loss_bqbd_dnmbks of -100 writes 40 and returns
                    // -60, which makes doAdjust call adjustLjymbks.
                    result.put("tax_loss_jzgl_xm#" + index + "#tax_loss_qcye_rtahj_tz", sumkmb.toString());
                    sumkmb = sumkmb.add(map.containsKey(tax_loss_bqbd_dnmbks) ? new BigDecimal(map.get(tax_loss_bqbd_dnmbks)) : BigDecimal.ZERO);
                    break;
                }
            }
        }
        // Zero when no row has the prior crop year, in which case doAdjust skips adjustLjymbks.
        return sumkmb;
    }

    /**
     * 根据jts、hjs的正负计算上期RTA调整项
     * @param cropyear 年度
     * @param rtaInfoMap 上期相关字段的值
     * @param preRowDataMap 上一年度的行数据
     * @return 上期RTA调整项
     */
    private BigDecimal calculBqRtaTz(String cropyear, Map<String, String> rtaInfoMap, Map<String, String> preRowDataMap){
        // The signs of the dqsds_ynsds jts and hjs values pick the branch. Every branch starts
        // from the dqsds_yqndknbks rtacyxj value, and the other branches mix dqsds_ynsds and
        // dqsds_bnmbks values.
        String ynjtysbbd_jts = "dqsds_ynsds#jtysbbd_jts";
        String ynjtysbbd_hjs = "dqsds_ynsds#jtysbbd_hjs";
        String ynjtysbbd_rtacyxj = "dqsds_ynsds#jtysbbd_rtacyxj";
        String mbjtysbbd_rtacyxj = "dqsds_bnmbks#jtysbbd_rtacyxj";
        String bnmbks_hjs = "dqsds_bnmbks#jtysbbd_hjs";
        String mbjtysbbd_jts = "dqsds_bnmbks#jtysbbd_jts";
        String yqndknbks_rtacyxj = "dqsds_yqndknbks#jtysbbd_rtacyxj";
        // Absent cells become zero; a present value must be a numeric string.
        BigDecimal btbdhj_jts = rtaInfoMap.get(ynjtysbbd_jts) != null ? new BigDecimal(rtaInfoMap.get(ynjtysbbd_jts)) : BigDecimal.ZERO;
        BigDecimal btbdhj_hjs = rtaInfoMap.get(ynjtysbbd_hjs) != null ? new BigDecimal(rtaInfoMap.get(ynjtysbbd_hjs)) : BigDecimal.ZERO;
        BigDecimal btbdhj_rtacyxj = rtaInfoMap.get(ynjtysbbd_rtacyxj) != null ? new BigDecimal(rtaInfoMap.get(ynjtysbbd_rtacyxj)) : BigDecimal.ZERO;
        BigDecimal rtacyxj = rtaInfoMap.get(mbjtysbbd_rtacyxj) != null ? new BigDecimal(rtaInfoMap.get(mbjtysbbd_rtacyxj)) : BigDecimal.ZERO;
        BigDecimal jtysbbd_jts = rtaInfoMap.get(mbjtysbbd_jts) != null ? new BigDecimal(rtaInfoMap.get(mbjtysbbd_jts)) : BigDecimal.ZERO;
        BigDecimal jtysbbd_hjs = rtaInfoMap.get(bnmbks_hjs) != null ? new BigDecimal(rtaInfoMap.get(bnmbks_hjs)) : BigDecimal.ZERO;
        BigDecimal yqndknbksrta = rtaInfoMap.get(yqndknbks_rtacyxj) != null ? new BigDecimal(rtaInfoMap.get(yqndknbks_rtacyxj)) : BigDecimal.ZERO;
        BigDecimal sumkmb = BigDecimal.ZERO;
        // The four branches cover every sign combination, because a pair that is both zero lands
        // in the first. Example: jts -50, hjs -80, dqsds_ynsds rtacyxj 30 and base 10 give jts
        // greater than hjs, so 30 + 10 = 40. Swapping jts and hjs gives -30 + 10 = -20. When they
        // are equal, only the base remains.
        if(btbdhj_jts.compareTo(BigDecimal.ZERO) <= 0 && btbdhj_hjs.compareTo(BigDecimal.ZERO) <= 0){
            //jts、hjs均不大于0
            if(btbdhj_jts.compareTo(btbdhj_hjs) > 0){
                sumkmb = btbdhj_rtacyxj.abs();
            } else if(btbdhj_jts.compareTo(btbdhj_hjs) < 0){
                sumkmb = btbdhj_rtacyxj.negate();
            }
            sumkmb = yqndknbksrta.add(sumkmb);
        }
        else if(btbdhj_jts.compareTo(BigDecimal.ZERO) >= 0 && btbdhj_hjs.compareTo(BigDecimal.ZERO) >= 0) {
            //jts、hjs均不小于0
            sumkmb = yqndknbksrta.add(rtacyxj.negate());
        } else if(btbdhj_jts.compareTo(BigDecimal.ZERO) < 0 && btbdhj_hjs.compareTo(BigDecimal.ZERO) >= 0){
            //jts小于0，hjs不小于0
            sumkmb = yqndknbksrta.add(btbdhj_jts).subtract(jtysbbd_hjs);
        }else if(btbdhj_jts.compareTo(BigDecimal.ZERO) >= 0 && btbdhj_hjs.compareTo(BigDecimal.ZERO) < 0) {
            //jts不小于0，hjs小于0
            sumkmb = yqndknbksrta.add(jtysbbd_jts).subtract(btbdhj_hjs);
        }
        // Example of a mixed-sign case: dqsds_ynsds jts -20 and hjs 15, with dqsds_bnmbks hjs 5
        // and base 10, gives 10 - 20 - 5 = -15.
        return sumkmb;
    }

    /**
     * 修正以前年度的弥补值
     * 前提：sumkmbks < 0
     * 按过期年排序后的行依次处理，跳过当年行，更新tax_loss_qmye_gnljymbksje与tax_loss_qcye_sksxje
     */
    private void adjustLjymbks(List<Map<String, String>> dynRowList, Map<String, String> result, QueryBussinessVo vo, BigDecimal sumkmbks){
        // The caller passes a negative sumkmbks. Each pass through the make-up step reassigns it
        // to the remaining shortfall, which stays zero or positive: when flag holds the increment
        // is smaller than the shortfall, otherwise it equals it.
        if (ObjectUtils.isNotEmpty(dynRowList)) {
            int yearOfDate = DateUtils.getYearOfDate(vo.getSkssqz());
            //按lapseyear升序排列的行index，未设置lapseyear的行排在最后
            List<Integer> losslapseyearSortList = sortByLosslapseyear(dynRowList);
            // key 转为 index,方便后的匹配
            Map<String, Map<String, String>> dynRowListMap = new HashMap<>(16);
            for (Map<String, String> dynrow : dynRowList) {
                String index = dynrow.get("index");
                dynRowListMap.put(index, dynrow);
            }
            // Rows are visited in lapse-year order, so earlier lapse years absorb the shortfall
            // before later ones; rows with no lapse year come last.
            for (Integer rowIndex : losslapseyearSortList) {
                //只处理存在的行
                if (dynRowListMap.containsKey(rowIndex.toString())){
                    Map<String, String> dynrow = dynRowListMap.get(rowIndex.toString());
                    String index = dynrow.get("index");
                    //当前行的lapseyear
                    String loss_lapseyear = "tax_loss_jzgl_xm#" + index + "#tax_loss_lapseyear";
                    String qmye_gnljymbksje = "tax_loss_jzgl_xm#" + index + "#tax_loss_qmye_gnljymbksje";
                    String qcye_sksxje = "tax_loss_jzgl_xm#" + index + "#tax_loss_qcye_sksxje";
                    String bqbd_dncsks = "tax_loss_jzgl_xm#" + index + "#tax_loss_bqbd_dncsks";
                    //年度
                    String cropyear = dynrow.getOrDefault("tax_loss_jzgl_xm#" + index + "#tax_loss_cropyear", "-1");
                    // A current-year row never absorbs the shortfall. A row with a missing crop
                    // year defaults to -1 and is still processed.
                    if (yearOfDate == Integer.parseInt(cropyear)) {
                        //当年的行跳过
                        continue;
                    }
                    //过期年
                    String lapseyear = dynrow.get(loss_lapseyear);
                    // A missing, empty or blank lapse year is treated as unset.
                    if (StringUtils.isBlank(lapseyear)) {
                        lapseyear = "-1";
                    }
                    // Absent amounts count as zero; getDynRowList already drops empty values, so
                    // absence is the common case.
                    BigDecimal gnljymbksje = new BigDecimal(ObjectUtils.isNotEmpty(dynrow.get(qmye_gnljymbksje)) ? dynrow.get(qmye_gnljymbksje) : "0.00");
                    BigDecimal qcyesksxje = new BigDecimal(ObjectUtils.isNotEmpty(dynrow.get(qcye_sksxje)) ? dynrow.get(qcye_sksxje) : "0.00");
                    BigDecimal dncsks = new BigDecimal(ObjectUtils.isNotEmpty(dynrow.get(bqbd_dncsks)) ? dynrow.get(bqbd_dncsks) : "0.00");
                    // compareTo ignores scale, so a sum of 100 matches a loss of 100.00 and the
                    // row counts as settled.
                    if (gnljymbksje.add(qcyesksxje.abs()).compareTo(dncsks)==0) {
                        //已弥补额与失效额之和等于当年亏损额时跳过
                        continue;
                    }
                    //只处理当年亏损额大于0的行
                    if (dncsks.compareTo(BigDecimal.ZERO) > 0) {
                        // Rows with a zero or negative loss are never changed. A lapse year that
                        // is set and earlier than last year means the loss expired. The part not
                        // made up is written as a negative lapsed amount, the made-up amount is
                        // left as is, and the shortfall is not reduced. Example: loss 500 and made
                        // up 200 give lapsed -300.
                        if (Integer.parseInt(lapseyear) != -1 && Integer.parseInt(lapseyear) < yearOfDate - 1) {
                            //已过期：未弥补部分记为失效额
                            result.put(qcye_sksxje, dncsks.subtract(gnljymbksje).negate().toString());
                            continue;
                        }
                        // flag is true when the remaining shortfall, the amount already made up
                        // and the absolute lapsed amount together exceed the year's loss, so the
                        // row can be made up in full, its loss less the lapsed amount. Example:
                        // shortfall -300, made up 100, lapsed 0, loss 250 gives 300 + 100 - 250 =
                        // 150 > 0, so the row becomes 250. With loss 500 the row becomes 300 + 100 =
                        // 400 instead.
                        boolean flag = sumkmbks.abs().add(gnljymbksje).add(qcyesksxje.abs()).subtract(dncsks).compareTo(BigDecimal.ZERO) > 0;
                        BigDecimal lemb = flag ? dncsks.subtract(qcyesksxje.abs()) : sumkmbks.abs().add(gnljymbksje);
                        //更新已弥补额
                        result.put(qmye_gnljymbksje, lemb.toString());
                        //上一年度过期且未弥补完时，剩余部分记为失效额并结束
                        if (!flag && Integer.parseInt(lapseyear) != -1 && Integer.parseInt(lapseyear) == yearOfDate - 1) {
                            // Example: a loss of 500 with lemb 400 writes lapsed -100. The break
                            // leaves every later row in the sorted order untouched.
                            result.put(qcye_sksxje, dncsks.subtract(lemb).negate().toString());
                            break;
                        }
                        //扣减本次弥补的金额
                        sumkmbks = sumkmbks.abs().subtract(lemb.subtract(gnljymbksje));
                    }
                }
            }
        }
    }

    /**
     * Returns 1-based row indexes ordered by lapse year, then by crop year within each lapse year.
     * Rows without a lapse year (missing or blank, taken as -1) come last.
     */
    private List<Integer> sortByLosslapseyear(List<Map<String, String>> dynRowList){
        // Rows are grouped by lapse year into lists of crop years, each list re-sorted as it
        // grows. Crop years are then mapped back to row indexes.
        List<Integer> resultList = new ArrayList<>(12);
        //key 过期年  value 实际数据年度
        Map<Integer, List<Integer>> losslapseyearMap = new HashMap<>(12);
        //key 年度 value 所属行
        Map<Integer, Integer> cropyearRowIndexMap = new HashMap<>(12);
        for (Map<String, String> dynrow : dynRowList) {
            //当前行的index
            String index = dynrow.get("index");
            String loss_cropyear = "tax_loss_jzgl_xm#" + index + "#tax_loss_cropyear";
            String loss_lapseyear = "tax_loss_jzgl_xm#" + index + "#tax_loss_lapseyear";
            // Missing crop or lapse year keys fall back to -1. A blank lapse year also becomes -1,
            // but a crop year must parse as an integer.
            String losscropyear = dynrow.containsKey(loss_cropyear) ? dynrow.get(loss_cropyear) : "-1";
            String losslapseyear = dynrow.containsKey(loss_lapseyear) ? dynrow.get(loss_lapseyear) : "-1";
            Integer cropyear = Integer.parseInt(losscropyear);
            Integer lapseyear = StringUtils.isBlank(losslapseyear) ? -1 : Integer.parseInt(losslapseyear);
            if (!losslapseyearMap.containsKey(lapseyear)){
                losslapseyearMap.put(lapseyear, new ArrayList<>());
            }
            losslapseyearMap.get(lapseyear).add(cropyear);
            List<Integer> losscroptempList = losslapseyearMap.get(lapseyear);
            //将losscroptempList 排序
            Collections.sort(losscroptempList);
            losslapseyearMap.put(lapseyear, losscroptempList);
            // Keyed by crop year, so rows that share a crop year all resolve to the last such
            // row's index. That index is then listed once per occurrence.
            cropyearRowIndexMap.put(cropyear, Integer.parseInt(index));
        }
        List<Integer> lapseyearList = new ArrayList<>(losslapseyearMap.keySet());
        // The ascending sort puts -1 first, so it is skipped here and appended after all dated
        // groups. A row lapsing in year N comes before one lapsing in year N+1, whatever their
        // crop years. Crop year breaks ties within a lapse year.
        Collections.sort(lapseyearList);
        for (Integer lapseyear : lapseyearList) {
            //未设置过期年的行最后处理
            if (-1 == lapseyear) {
                continue;
            }
            List<Integer> losscroptempList = losslapseyearMap.get(lapseyear);
            //按年度升序取出对应行
            if(ObjectUtils.isNotEmpty(losscroptempList)) {
                for (Integer cropyear : losscroptempList) {
                    //对应当前行的index
                    if (cropyearRowIndexMap.containsKey(cropyear)) {
                        resultList.add(cropyearRowIndexMap.get(cropyear));
                    }
                }
            }
        }
        //未设置过期年的行放在最后
        if (losslapseyearMap.containsKey(-1)) {
            List<Integer> losscroptempList = losslapseyearMap.get(-1);
            //按年度升序取出对应行
            if(ObjectUtils.isNotEmpty(losscroptempList)) {
                for (Integer cropyear : losscroptempList) {
                    //对应当前行的index
                    if (cropyearRowIndexMap.containsKey(cropyear)) {
                        resultList.add(cropyearRowIndexMap.get(cropyear));
                    }
                }
            }
        }
        return resultList;
    }

    /**
     * The template is chosen by templatetype (sdsjt_jt ignoring case, or anything else) and by
     * whether the period end is not before the fixed date parsed here. A null period end selects
     * the _H_ variant.
     */
    private List<Map<String, String>> getDynRowList(QueryBussinessVo vo) {
        Long templateId = 0L;
        if ("sdsjt_jt".equalsIgnoreCase(vo.getTemplatetype())) {
            templateId = vo.getSkssqz() != null && !vo.getSkssqz().before(DateUtils.stringToDate2("2026-01-01")) ? DraftConstant.SDSJT_JT_ID : DraftConstant.SDSJT_JT_H_ID;
        } else {
            templateId = vo.getSkssqz() != null && !vo.getSkssqz().before(DateUtils.stringToDate2("2026-01-01")) ? DraftConstant.SDSJT_BD_ID : DraftConstant.SDSJT_BD_H_ID;
        }
        Map<String, List<Map<String, Object>>> dynRowList = ItpTaxLossDraftBussiness.buildDynRowList(vo.getOrgId(), vo.getTaxsystem(), vo.getSkssqq(), vo.getSkssqz(), templateId);
        List<Map<String, String>> rowList = new ArrayList<>(2);
        if (ObjectUtils.isNotEmpty(dynRowList)){
            // Only the list stored under tax_loss_jzgl_xm#1 is read, and each of its elements
            // becomes one row numbered from 1.
            List<Map<String, Object>> mapList = dynRowList.get("tax_loss_jzgl_xm#1");
            for (int i = 0; i < mapList.size(); i++) {
                Map<String, String> mp = new HashMap<>(12);
                mp.put("index", String.valueOf(i + 1));
                Iterator<Map.Entry<String, Object>> iterator = mapList.get(i).entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, Object> next = iterator.next();
                    //key改为带行号的形式
                    String mapkey = "tax_loss_jzgl_xm#" + (i+1) + next.getKey().substring("tax_loss_jzgl_xm".length());
                    // Null or empty values are dropped, so readers see a missing key and use their
                    // own defaults.
                    if (ObjectUtils.isNotEmpty(next.getValue())) {
                        mp.put(mapkey, next.getValue().toString());
                    }
                }
                rowList.add(mp);
            }
        }
        // Returns an empty list when the build yields nothing, which makes doAdjust and
        // cancelAdjust return early.
        return rowList;
    }
}
