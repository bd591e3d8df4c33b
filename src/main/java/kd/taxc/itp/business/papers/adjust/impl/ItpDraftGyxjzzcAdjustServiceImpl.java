/*
 * Adjusts and restores the three carry-forward rows of the A105070 table for a draft. doAdjust
 * first saves the draft's current values of the before-adjust row keys, read from the child page
 * cache. It then fills result in one of two ways. If no merged income tax draft exists for the
 * previous year, it spreads a difference amount from the comparison document over the rows, using
 * the saved values as the base. If a merged draft exists and has an A105070 table, it copies the
 * merged draft's values for those rows. cancelAdjust puts the saved values back into result. Both
 * directions are skipped for a null document or an "sdbd" comparison.
 */
package kd.taxc.itp.business.papers.adjust.impl;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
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

/**
 * 年初 A105070表结转行次调整处理
 */
public class ItpDraftGyxjzzcAdjustServiceImpl extends AbstractItpDraftAdjustService {

    private static final Log log = LogFactory.getLog(ItpDraftGyxjzzcAdjustServiceImpl.class);
    /**
     * Keys "5", "6" and "7" each map to one carry-forward row key. The map is passed to the
     * merged-draft query. Its flattened values are the three row keys that are read back as the
     * base and restored on cancel.
     */
    private static Map<String,List<String>> relationQWithHjMap;
    static{
        relationQWithHjMap = new HashMap<>(3);
        relationQWithHjMap.put("5",Collections.singletonList("gyxjzzcxekcjs_qsndkjzjze#gyxjzzcxekcjs_je"));
        relationQWithHjMap.put("6",Collections.singletonList("gyxjzzcxekcjs_qendkjzjze#gyxjzzcxekcjs_je"));
        relationQWithHjMap.put("7",Collections.singletonList("gyxjzzcxekcjs_qyndkjzjze#gyxjzzcxekcjs_je"));
    }


    @Override
    public void doAdjust(Map<String, String> result, QueryBussinessVo vo, DynamicObject dynamicObject) {
        log.info("ItpDraftGyxjzzcAdjustServiceImpl doAdjust");
        //收集集团合计草稿
        Long hjDraftId = ItpFetchDataFromQysdsBussiness.queryQysdsHjDraftId(vo.getOrgId(),
                DateUtils.getFirstDateOfYear(DateUtils.addYear(vo.getSkssqq(),-1)),DateUtils.getLastDateOfYear(DateUtils.addYear(vo.getSkssqz(),-1)));
        log.info("ItpDraftGyxjzzcAdjustServiceImpl doAdjust hjDraftId ： {}", hjDraftId);
        //收集调整前的行次值并保存
        Map<String, BigDecimal> draftFixRowNeedRtaValue = getDraftFixRowNeedRtaValue(vo);
        // The snapshot is saved before branching, so doAdjustByJtysbbd can read it back as its
        // base and cancelAdjust can restore it. It is saved even when the merged draft has no
        // A105070 table and nothing is written to result.
        ItpDraftAdjustDataBussiness.saveBeforeAdjustData(vo.getDraftId(),draftFixRowNeedRtaValue);
        if(-1L == hjDraftId){
            //企业所得税合计草稿不存在，则按集团比对单据的数据进行调整
            doAdjustByJtysbbd(result,vo,dynamicObject);
        } else if (ItpFetchDataFromQysdsBussiness.checkIsExistTab(hjDraftId, "A105070")) {
            //企业所得税合计草稿存在A105070表，则取其对应行次的数据
            Map<String, BigDecimal> hjDraftDataMap = ItpFetchDataFromQysdsBussiness.queryQysdsHjDraftDataConvertToMap(hjDraftId,
                    "tccit_qysds_a105070", "ewblxh,kjzyhndkcdjze", relationQWithHjMap);
            // Only row keys present in the merged draft data are written. Missing rows keep
            // whatever value result already holds.
            relationQWithHjMap.entrySet().stream().forEach(o->{
                List<String> jtreports = o.getValue();
                for (String jtreport : jtreports) {
                    if(hjDraftDataMap.containsKey(jtreport)){
                        result.put(jtreport,hjDraftDataMap.get(jtreport).toString());
                    }
                }
            });
        }
    }

    @Override
    public void cancelAdjust(Map<String, String> result, QueryBussinessVo vo, DynamicObject dynamicObject) {
        log.info("ItpDraftGyxjzzcAdjustServiceImpl cancelAdjust");
        //取消调整，则还原为调整之前的数据
        Map<String, BigDecimal> dataConvertMap = ItpDraftAdjustDataBussiness.queryBeforeAdjustDataConvertMap(vo.getDraftId(),
                relationQWithHjMap.values().stream().flatMap(Collection::stream).collect(Collectors.toList()));
        // Without a saved snapshot there is nothing to restore, so result is left unchanged.
        if(ObjectUtils.isEmpty(dataConvertMap)){
            return;
        }
        dataConvertMap.entrySet().stream().forEach(o->{
            result.put(o.getKey(),o.getValue().toString());
        });
    }

    //根据集团数据进行调整的处理
    public void doAdjustByJtysbbd(Map<String, String> result, QueryBussinessVo vo, DynamicObject dynamicObject) {
        // The returned map is keyed by document id as a string, and then by the id passed as the
        // last argument. That is why both lookups below use the string forms.
        Map<String, Map<String, String>> detailDynCellValue = ItpMultiDataQueryBussiness.queryMultiDetailDynCellValue(Collections.singletonList(dynamicObject.getLong("id")),
                Collections.singletonList("dqsds_zsxcy_cyxm#1"),
                "dqsds_bbxm",
                "jtysbbd_rtacyxj",
                Collections.singletonList(1544973716101142528L));
        if (ObjectUtils.isEmpty(detailDynCellValue)) {
            return;
        }
        Map<String, String> detailMap = detailDynCellValue.get(dynamicObject.getString("id"));
        if(detailMap.containsKey("1544973716101142528")){
            // An empty cell counts as zero, which takes the not-greater-than-zero branch. With
            // non-negative saved values, zero rewrites each row with its saved value unchanged.
            BigDecimal rtaValue = ObjectUtils.isEmpty(detailMap.get("1544973716101142528")) ? BigDecimal.ZERO :  new BigDecimal(detailMap.get("1544973716101142528"));
            //以调整前保存的行次数据为基础进行调整
            Map<String, BigDecimal> draftFixRowNeedRtaValue = ItpDraftAdjustDataBussiness.queryBeforeAdjustDataConvertMap(vo.getDraftId(),
                    relationQWithHjMap.values().stream().flatMap(Collection::stream).collect(Collectors.toList()));
            if (rtaValue.compareTo(BigDecimal.ZERO) > 0) {
                //差异金额大于0
                doAdjustByJtysbbdGreaterZero(result, rtaValue, draftFixRowNeedRtaValue);
            }else{
                //差异金额不大于0
                doAdjustByJtysbbdLessZero(result, rtaValue, draftFixRowNeedRtaValue);
            }
        }
    }

    /*
    差异金额大于0：第一个结转行次加上差异金额
     */
    public void doAdjustByJtysbbdGreaterZero(Map<String, String> result, BigDecimal rtaValue, Map<String, BigDecimal> draftFixRowNeedRtaValue) {
        // A missing or empty saved value counts as zero. Example: a saved value of 80 and a
        // difference of 20 give "100". Only the first row is written; the other two keep their
        // current values.
        BigDecimal qsndkjzjzeValue = draftFixRowNeedRtaValue.containsKey("gyxjzzcxekcjs_qsndkjzjze#gyxjzzcxekcjs_je")
                && !ObjectUtils.isEmpty(draftFixRowNeedRtaValue.get("gyxjzzcxekcjs_qsndkjzjze#gyxjzzcxekcjs_je")) ?
                draftFixRowNeedRtaValue.get("gyxjzzcxekcjs_qsndkjzjze#gyxjzzcxekcjs_je") : BigDecimal.ZERO;
        result.put("gyxjzzcxekcjs_qsndkjzjze#gyxjzzcxekcjs_je",qsndkjzjzeValue.add(rtaValue).toString());
    }

    /**
     * 差异金额不大于0：用差异金额的绝对值依次冲减三个结转行次，每行结果不小于零
     * @param result
     * @param rtaValue
     * @param draftFixRowNeedRtaValue
     */
    public void doAdjustByJtysbbdLessZero(Map<String, String> result, BigDecimal rtaValue, Map<String, BigDecimal> draftFixRowNeedRtaValue) {
        //第一个结转行次原值 a1
        BigDecimal a1 = draftFixRowNeedRtaValue.containsKey("gyxjzzcxekcjs_qsndkjzjze#gyxjzzcxekcjs_je")
                && !ObjectUtils.isEmpty(draftFixRowNeedRtaValue.get("gyxjzzcxekcjs_qsndkjzjze#gyxjzzcxekcjs_je")) ?
                draftFixRowNeedRtaValue.get("gyxjzzcxekcjs_qsndkjzjze#gyxjzzcxekcjs_je") : BigDecimal.ZERO;
        // Example: rtaValue -150 with saved rows 100, 30 and 50. aTemp is -50, so a2 becomes 0.
        BigDecimal aTemp = rtaValue.add(a1);
        //第一个结转行次调整后的值 a2
        BigDecimal a2 = aTemp.compareTo(new BigDecimal("0.00")) >= 0 ? aTemp : new BigDecimal("0.00");
        //第二个结转行次原值 b1
        BigDecimal b1 = draftFixRowNeedRtaValue.containsKey("gyxjzzcxekcjs_qendkjzjze#gyxjzzcxekcjs_je")
                && !ObjectUtils.isEmpty(draftFixRowNeedRtaValue.get("gyxjzzcxekcjs_qendkjzjze#gyxjzzcxekcjs_je")) ?
                draftFixRowNeedRtaValue.get("gyxjzzcxekcjs_qendkjzjze#gyxjzzcxekcjs_je") : BigDecimal.ZERO;
        // This subtracts the part of |rtaValue| that the first row did not absorb (a1 - a2).
        // Continuing the example: 30 - (150 - 100) = -20, so b2 becomes 0.
        BigDecimal bTemp = b1.subtract(rtaValue.abs().subtract(a1.subtract(a2)));
        //第二个结转行次调整后的值 b2
        BigDecimal b2 = bTemp.compareTo(new BigDecimal("0.00")) >= 0 ? bTemp : new BigDecimal("0.00");
        //第三个结转行次原值 c1
        BigDecimal c1 = draftFixRowNeedRtaValue.containsKey("gyxjzzcxekcjs_qyndkjzjze#gyxjzzcxekcjs_je")
                && !ObjectUtils.isEmpty(draftFixRowNeedRtaValue.get("gyxjzzcxekcjs_qyndkjzjze#gyxjzzcxekcjs_je")) ?
                draftFixRowNeedRtaValue.get("gyxjzzcxekcjs_qyndkjzjze#gyxjzzcxekcjs_je") : BigDecimal.ZERO;
        // This also removes what the second row absorbed (b1 - b2). Continuing the example: 50 -
        // (50 - 30) = 30, so c2 is 30, and the rows together absorbed 150.
        BigDecimal cTemp = c1.subtract((rtaValue.abs().subtract(a1.subtract(a2))).subtract((b1.subtract(b2))));
        //第三个结转行次调整后的值 c2
        BigDecimal c2 = cTemp.compareTo(new BigDecimal("0.00")) >= 0 ? cTemp : new BigDecimal("0.00");
        // Any amount beyond the three rows is dropped. For example, with -200 and the same rows,
        // c2 is floored at 0 and 20 is never applied.
        result.put("gyxjzzcxekcjs_qsndkjzjze#gyxjzzcxekcjs_je",a2.toString());
        result.put("gyxjzzcxekcjs_qendkjzjze#gyxjzzcxekcjs_je",b2.toString());
        result.put("gyxjzzcxekcjs_qyndkjzjze#gyxjzzcxekcjs_je",c2.toString());
    }

    /**
     * 检查是否需要调整
     * @param vo                业务操作实体信息
     * @param dynamicObject     匹配到的单据
     * @return
     */
    @Override
    public boolean checkIsNeedAdjust(QueryBussinessVo vo, DynamicObject dynamicObject) {
        // Both checks use the same rules. A null or empty document, or a comparison type of "sdbd"
        // in any letter case, makes the service skip.
        if(org.apache.commons.lang3.ObjectUtils.isEmpty(dynamicObject)){
            return false;
        }
        if("sdbd".equalsIgnoreCase(dynamicObject.getString("comparisontype"))){
            return false;
        }
        return true;
    }

    /**
     * 检查是否需要取消调整
     * @param vo                业务操作实体信息
     * @param dynamicObject     匹配到的单据
     * @return
     */
    @Override
    public boolean checkIsNeedCancelAdjust(QueryBussinessVo vo, DynamicObject dynamicObject) {
        if(org.apache.commons.lang3.ObjectUtils.isEmpty(dynamicObject)){
            return false;
        }
        if("sdbd".equalsIgnoreCase(dynamicObject.getString("comparisontype"))){
            return false;
        }
        return true;
    }


    /**
     * 从缓存表格中收集对比需要的行次值
     * @param vo
     * @return
     */
    private Map<String,BigDecimal> getDraftFixRowNeedRtaValue(QueryBussinessVo vo) {
        IPageCache childPagecache = vo.getChildrenPagecache();
        // The "showData" cache map must hold the row values as text. A missing or empty value
        // becomes zero, and non-numeric text makes the BigDecimal constructor throw
        // NumberFormatException. All ten keys are stored even though the initial capacity is 3.
        Map<String, String> showAllMap = (Map<String, String>) TreeUtils.getCache(childPagecache, "showData", Map.class);
        List<String> values = ItpDraftAdjustBussiness.getBeforeAdjustDataReportKeyList();
        Map<String, BigDecimal> fixrowRtaMap = new HashMap<>(3);
        for (String v : values) {
            BigDecimal value = StringUtils.isEmpty(showAllMap.get(v)) ? BigDecimal.ZERO : new BigDecimal(showAllMap.get(v));
            fixrowRtaMap.put(v,value);
        }
        return fixrowRtaMap;
    }



}
