/*
 * Adjusts twenty draft cells keyed "preyear5" through "preyear1", and can put them back. doAdjust
 * first snapshots the shown values through ItpDraftAdjustDataBussiness. It then either copies
 * values from the A107050 table of the previous year's summary draft or, when no summary draft
 * exists, applies an RTA difference to the five "#preyear1" cells. cancelAdjust restores from that
 * snapshot, so it has nothing to restore unless a snapshot was saved first. Both check methods
 * share one gate: no dispatch record, or a comparison type of "sdbd", means no work.
 */
package kd.taxc.itp.business.papers.adjust.impl;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.itp.business.papers.ItpDraftAdjustDataBussiness;
import kd.taxc.itp.business.papers.ItpFetchDataFromQysdsBussiness;
import kd.taxc.itp.business.papers.ItpMultiDataQueryBussiness;
import kd.taxc.itp.business.papers.adjust.vo.QueryBussinessVo;

import org.apache.commons.lang3.ObjectUtils;

public class ItpDraftSedmAdjustServiceImpl extends AbstractItpDraftAdjustService {

    private static final Log log = LogFactory.getLog(ItpDraftSedmAdjustServiceImpl.class);

    /**
     * Keys "2" to "6" each pair with the four cells of one year, running from "2" with preyear5 to
     * "6" with preyear1. The map goes to the summary-draft query. Its flattened values, twenty
     * cell keys, are what the snapshot, the RTA path and cancelAdjust read.
     */
    private static Map<String, List<String>> relationQWithHjMap = new HashMap<>(3);

    static {
        // A107050
        relationQWithHjMap.put("2", Lists.newArrayList("preyear5#gndmqynse",
                "preyear5#gnyxdmdzysbtze", "preyear5#preyear2to5sum", "preyear5#preyear1"));
        relationQWithHjMap.put("3", Lists.newArrayList("preyear4#gndmqynse",
                "preyear4#gnyxdmdzysbtze", "preyear4#preyear2to5sum", "preyear4#preyear1"));
        relationQWithHjMap.put("4", Lists.newArrayList("preyear3#gndmqynse",
                "preyear3#gnyxdmdzysbtze", "preyear3#preyear2to5sum", "preyear3#preyear1"));
        relationQWithHjMap.put("5", Lists.newArrayList("preyear2#gndmqynse",
                "preyear2#gnyxdmdzysbtze", "preyear2#preyear2to5sum", "preyear2#preyear1"));
        relationQWithHjMap.put("6", Lists.newArrayList("preyear1#gndmqynse",
                "preyear1#gnyxdmdzysbtze", "preyear1#preyear2to5sum", "preyear1#preyear1"));

    }

    @Override
    public void doAdjust(Map<String, String> result, QueryBussinessVo vo, DynamicObject dynamicObject) {
        // 查询上一年度的汇总草稿
        log.info("ItpDraftSedmAdjustServiceImpl doAdjust");
        // The query window spans whole calendar years, from the first day of the year before the
        // period start to the last day of the year before the period end. A period inside one year
        // therefore looks up exactly the previous year.
        Long hjDraftId = ItpFetchDataFromQysdsBussiness
                .queryQysdsHjDraftId(vo.getOrgId(),
                        DateUtils.getFirstDateOfYear(DateUtils.addYear(vo.getSkssqq(), -1)),
                        DateUtils.getLastDateOfYear(DateUtils.addYear(vo.getSkssqz(), -1)));
        log.info("ItpDraftSedmAdjustServiceImpl doAdjust hjDraftId ： {}", hjDraftId);
        // The snapshot is saved before either branch runs because doAdjustByJtysbbd reads its base
        // values back from the saved data, not from the page. It is saved even when no cell ends
        // up being written.
        Map<String, BigDecimal> draftFixRowNeedRtaValue = getDraftFixRowNeedRtaValue(vo);
        // 记录调整前的数据
        ItpDraftAdjustDataBussiness.saveBeforeAdjustData(vo.getDraftId(), draftFixRowNeedRtaValue);
        // 没有汇总草稿时按集团预申报比对结果调整
        if (-1L == hjDraftId) {
            this.doAdjustByJtysbbd(result, vo, dynamicObject);
        } else {
            // 是否存在A107050报表数据
            boolean existTab = ItpFetchDataFromQysdsBussiness.checkIsExistTab(hjDraftId, "A107050");
            // If the summary draft has no A107050 table, nothing is written, and an empty
            // converted map likewise leaves result untouched. Otherwise each returned value
            // replaces its cell by key.
            if (existTab) {
                Map<String, BigDecimal> hjDraftDataMap = ItpFetchDataFromQysdsBussiness
                        .queryQysdsHjDraftDataConvertToMap(hjDraftId, "tccit_qysds_a107050", "ewblxh,bnsjdmdgndse,bndmqynse,bnyxdmdzysbtze,xj", relationQWithHjMap);
                if (ObjectUtils.isEmpty(hjDraftDataMap)) {
                    return;
                }
                hjDraftDataMap.entrySet().forEach(o -> {
                    result.put(o.getKey(), o.getValue().toString());
                });
            }
        }
    }


    /**
     * 按集团预申报比对的RTA差异小计调整
     *
     * @param result
     * @param vo
     * @param dynamicObject
     */
    public void doAdjustByJtysbbd(Map<String, String> result, QueryBussinessVo vo, DynamicObject dynamicObject) {
        // dqsds_sedm 集团预申报比对-RTA差异小计
        DynamicObjectCollection dynamicObjects = ItpMultiDataQueryBussiness.queryCellvaluesByIdAndCellkeyList(dynamicObject.getLong("id"),
                Collections.singletonList("dqsds_sedm#jtysbbd_rtacyxj"));
        if (ObjectUtils.isEmpty(dynamicObjects)) {
            // 不存在则不调整直接返回
            return;
        }
        // Only the first returned row is used, and an RTA of exactly zero goes to the
        // less-or-equal path.
        BigDecimal rtaValue = dynamicObjects.get(0).getBigDecimal("value");
        Map<String, BigDecimal> draftFixRowNeedRtaValue = ItpDraftAdjustDataBussiness.queryBeforeAdjustDataConvertMap(vo.getDraftId(), relationQWithHjMap.values().stream().flatMap(Collection::stream).collect(Collectors.toList()));
        if (rtaValue.compareTo(BigDecimal.ZERO) > 0) {
            doAdjustByJtysbbdGreaterZero(result, rtaValue, draftFixRowNeedRtaValue);
        } else {
            doAdjustByJtysbbdLessZero(result, rtaValue, draftFixRowNeedRtaValue);
        }
    }


    /**
     * 大于0的RTA调整
     *
     * @param result
     * @param rtaValue 正数
     * @param draftFixRowNeedRtaValue
     */
    public void doAdjustByJtysbbdGreaterZero(Map<String, String> result, BigDecimal rtaValue, Map<String, BigDecimal> draftFixRowNeedRtaValue) {
        // Example: a saved "preyear5#preyear1" of 200 with an RTA of 50 writes 250. Only this one
        // cell is written on this path.
        BigDecimal preyear5Value = draftFixRowNeedRtaValue.containsKey("preyear5#preyear1") && !kd.bos.dataentity.utils.ObjectUtils.isEmpty(draftFixRowNeedRtaValue.get("preyear5#preyear1"))
                ? draftFixRowNeedRtaValue.get("preyear5#preyear1") : BigDecimal.ZERO;
        result.put("preyear5#preyear1", preyear5Value.add(rtaValue).toString());
    }

    /**
     * 小于等于0的RTA调整
     *
     * @param result
     * @param rtaValue 负数或0
     * @param draftFixRowNeedRtaValue
     */
    public void doAdjustByJtysbbdLessZero(Map<String, String> result, BigDecimal rtaValue,
                                          Map<String, BigDecimal> draftFixRowNeedRtaValue) {
        // 第1年，调整后不能小于0
        BigDecimal a1 = draftFixRowNeedRtaValue.containsKey("preyear5#preyear1") && !kd.bos.dataentity.utils.ObjectUtils.isEmpty(draftFixRowNeedRtaValue.get("preyear5#preyear1"))
                ? draftFixRowNeedRtaValue.get("preyear5#preyear1") : BigDecimal.ZERO;
        // The negative RTA is absorbed year by year, starting at preyear5, with each cell floored
        // at 0.00. Each later Temp subtracts only what is left of |rta| after the amounts already
        // taken by earlier years (a1 - a2, b1 - b2, and so on).
        BigDecimal aTemp = rtaValue.add(a1);
        // A zero RTA keeps non-negative values as they are but still turns a negative saved value
        // into 0.00.
        BigDecimal a2 = aTemp.compareTo(new BigDecimal("0.00")) >= 0 ? aTemp : new BigDecimal("0.00");

        // 第2年，扣减前面年度未扣完的部分，不能小于0
        BigDecimal b1 = draftFixRowNeedRtaValue.containsKey("preyear4#preyear1") && !kd.bos.dataentity.utils.ObjectUtils.isEmpty(draftFixRowNeedRtaValue.get("preyear4#preyear1"))
                ? draftFixRowNeedRtaValue.get("preyear4#preyear1") : BigDecimal.ZERO;
        // Example: an RTA of -300 with saved values 100, 150, 80, 0 and 50 for preyear5 to
        // preyear1 gives a2 = max(-200, 0) = 0, b2 = max(150 - 200, 0) = 0, c2 = 80 - 50 = 30, d2
        // = 0 and f2 = 50. The 300 is taken as 100 + 150 + 50.
        BigDecimal bTemp = b1.subtract(rtaValue.abs().subtract((a1.subtract(a2))));
        BigDecimal b2 = bTemp.compareTo(new BigDecimal("0.00")) >= 0 ? bTemp : new BigDecimal("0.00");
        // 第3年
        BigDecimal c1 = draftFixRowNeedRtaValue.containsKey("preyear3#preyear1") && !kd.bos.dataentity.utils.ObjectUtils.isEmpty(draftFixRowNeedRtaValue.get("preyear3#preyear1"))
                ? draftFixRowNeedRtaValue.get("preyear3#preyear1") : BigDecimal.ZERO;
        BigDecimal cTemp = c1.subtract(rtaValue.abs().subtract((a1.subtract(a2)))
                .subtract(b1.subtract(b2)));
        BigDecimal c2 = cTemp.compareTo(new BigDecimal("0.00")) >= 0 ? cTemp : new BigDecimal("0.00");
        // 第4年
        BigDecimal d1 = draftFixRowNeedRtaValue.containsKey("preyear2#preyear1") && !kd.bos.dataentity.utils.ObjectUtils.isEmpty(draftFixRowNeedRtaValue.get("preyear2#preyear1"))
                ? draftFixRowNeedRtaValue.get("preyear2#preyear1") : BigDecimal.ZERO;
        BigDecimal dTemp = d1.subtract(rtaValue.abs().subtract((a1.subtract(a2)))
                .subtract(b1.subtract(b2)).subtract(c1.subtract(c2)));
        BigDecimal d2 = dTemp.compareTo(new BigDecimal("0.00")) >= 0 ? dTemp : new BigDecimal("0.00");
        // 第5年
        BigDecimal f1 = draftFixRowNeedRtaValue.containsKey("preyear1#preyear1") && !kd.bos.dataentity.utils.ObjectUtils.isEmpty(draftFixRowNeedRtaValue.get("preyear1#preyear1"))
                ? draftFixRowNeedRtaValue.get("preyear1#preyear1") : BigDecimal.ZERO;
        BigDecimal fTemp = f1.subtract(rtaValue.abs().subtract((a1.subtract(a2)))
                .subtract(b1.subtract(b2)).subtract(c1.subtract(c2)).subtract(d1.subtract(d2)));
        BigDecimal f2 = fTemp.compareTo(new BigDecimal("0.00")) >= 0 ? fTemp : new BigDecimal("0.00");
        // All five cells are written on this path, even when preyear5 alone absorbs the RTA and
        // the other values come out unchanged.
        result.put("preyear5#preyear1", a2.toString());
        result.put("preyear4#preyear1", b2.toString());
        result.put("preyear3#preyear1", c2.toString());
        result.put("preyear2#preyear1", d2.toString());
        result.put("preyear1#preyear1", f2.toString());
    }


    @Override
    public void cancelAdjust(Map<String, String> result, QueryBussinessVo vo, DynamicObject dynamicObject) {
        log.info("ItpDraftSedmAdjustServiceImpl cancelAdjust");
        // The values restored come from the snapshot saved by doAdjust. When nothing was saved for
        // this draft, the method returns without writing anything.
        List<String> restoreKeyList = relationQWithHjMap.values().stream().flatMap(Collection::stream).collect(Collectors.toList());
        restoreKeyList.add("preyear1#gndmqynse");
        restoreKeyList.add("preyear1#gnyxdmdzysbtze");
        Map<String, BigDecimal> dataConvertMap = ItpDraftAdjustDataBussiness.queryBeforeAdjustDataConvertMap(vo.getDraftId(), restoreKeyList);
        if (kd.bos.dataentity.utils.ObjectUtils.isEmpty(dataConvertMap)) {
            return;
        }
        dataConvertMap.entrySet().stream().forEach(o -> {
            result.put(o.getKey(), o.getValue().toString());
        });
    }

    @Override
    public boolean checkIsNeedAdjust(QueryBussinessVo vo, DynamicObject dynamicObject) {
        if (ObjectUtils.isEmpty(dynamicObject)) {
            // 没有派单记录不需要校验
            return false;
        }
        if ("sdbd".equalsIgnoreCase(dynamicObject.getString("comparisontype"))) {
            // 不调整
            return false;
        }
        return true;
    }

    @Override
    public boolean checkIsNeedCancelAdjust(QueryBussinessVo vo, DynamicObject dynamicObject) {
        if (ObjectUtils.isEmpty(dynamicObject)) {
            // 没有派单记录不需要校验
            return false;
        }
        if ("sdbd".equalsIgnoreCase(dynamicObject.getString("comparisontype"))) {
            // 不调整
            return false;
        }
        return true;
    }


    /**
     * Builds the snapshot from the showData map, which this method expects in the child page
     * cache. It covers the report key list from ItpDraftAdjustBussiness plus the twenty keys here,
     * and stores a blank or missing shown value as zero so that every key gets an entry.
     */
    private Map<String, BigDecimal> getDraftFixRowNeedRtaValue(QueryBussinessVo vo) {
        IPageCache childPagecache = vo.getChildrenPagecache();
        Map<String, String> showAllMap = (Map<String, String>) TreeUtils.getCache(childPagecache, "showData", Map.class);
        List<String> values = new ArrayList<>(ItpDraftAdjustBussiness.getBeforeAdjustDataReportKeyList());
        values.addAll(relationQWithHjMap.values().stream().flatMap(Collection::stream).collect(Collectors.toList()));
        Map<String, BigDecimal> fixrowRtaMap = new HashMap<>(3);
        for (String v : values) {
            BigDecimal value = StringUtils.isEmpty(showAllMap.get(v)) ? BigDecimal.ZERO : new BigDecimal(showAllMap.get(v));
            fixrowRtaMap.put(v, value);
        }
        return fixrowRtaMap;
    }

}
