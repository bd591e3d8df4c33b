/*
 * Works out one RTA adjustment amount from cell values stored against a dispatch record and writes
 * it, or its reversal, into a result map keyed by cell. doAdjust and cancelAdjust both begin with
 * adjustBqRtaTz. It loads seven distinct stored cells by the record's id, and calculBqRtaTz then
 * picks a formula from the signs of two of them. doAdjust writes the amount into
 * "zcycgl_kmbss#zcycgl_ncye_tz". cancelAdjust reads the values now shown in the child page cache
 * under "showData" and writes each mapped cell's shown value minus that amount. Both check methods
 * apply the same gate: no record, or a comparison type of "sdbd", means no work.
 */
package kd.taxc.itp.business.papers.adjust.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IPageCache;
import kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils;
import kd.taxc.itp.business.papers.ItpMultiDataQueryBussiness;
import kd.taxc.itp.business.papers.adjust.vo.QueryBussinessVo;

import org.apache.commons.lang3.ObjectUtils;

public class ItpDraftKmbksAdjustServiceImpl extends AbstractItpDraftAdjustService {
    /**
     * Maps each cell that receives the adjustment to the key under which cancelAdjust files the
     * computed amount. getFixrowno yields one row per entry, so each entry added here adds a cell
     * to reverse.
     */
    private static Map<String, String> fixRowBizTypeMap = new HashMap<>(2);

    static {
        fixRowBizTypeMap.put("zcycgl_kmbss#zcycgl_ncye_tz", "dqsds_bnmbks#jtysbbd_rtacyxj");
    }

    @Override
    public void doAdjust(Map<String, String> result, QueryBussinessVo vo, DynamicObject dynamicObject) {
        // The target cell is overwritten with the amount itself, not added to the shown value,
        // whereas cancelAdjust subtracts the same amount from what is shown.
        BigDecimal rtaTz = adjustBqRtaTz(dynamicObject);
        result.put("zcycgl_kmbss#zcycgl_ncye_tz", rtaTz.toString());
    }

    @Override
    public void cancelAdjust(Map<String, String> result, QueryBussinessVo vo, DynamicObject dynamicObject) {
        IPageCache childrenPagecache = vo.getChildrenPagecache();
        // 本期RTA调整
        BigDecimal rtaTz = adjustBqRtaTz(dynamicObject);
        List<Map<String, String>> fixrowno = getFixrowno(childrenPagecache);
        Map<String, String> fixRowRtaResultMap = new HashMap<>(2);
        fixRowRtaResultMap.put("dqsds_bnmbks#jtysbbd_rtacyxj",
                ObjectUtils.isNotEmpty(rtaTz) ? rtaTz.toString() : "0");
        fixrowno.stream().forEach(fixrow -> {
                    String bbxmcellkey = fixrow.get("bbxmcellkey");
                    // The cell key is looked up in fixRowBizTypeMap to get its source key, and
                    // that key gives the amount; a blank amount leaves the cell out of the result.
                    String value = fixRowRtaResultMap.get(fixRowBizTypeMap.get(bbxmcellkey));
                    if (StringUtils.isNotBlank(value)) {
                        hjbdCancelAdjustKmbksHandle(result, vo.getChildrenPagecache(), fixRowRtaResultMap, bbxmcellkey);
                    }
                }
        );

    }

    @Override
    public boolean checkIsNeedAdjust(QueryBussinessVo vo, DynamicObject dynamicObject) {
        if (ObjectUtils.isEmpty(dynamicObject)) {
            // 没有派单记录不需要校验
            return false;
        }
        // Calling equalsIgnoreCase on the literal means a null comparison type does not match
        // "sdbd", so the check returns true rather than throwing.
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

    private void hjbdCancelAdjustKmbksHandle(Map<String, String> result, IPageCache childPagecache, Map<String, String> fixRowRtaResultMap, String bbxmcellkey) {
        Map<String, String> showAllMap = (Map<String, String>) TreeUtils.getCache(childPagecache, "showData", Map.class);
        String curValue = ObjectUtils.isEmpty(showAllMap) || StringUtils.isEmpty(showAllMap.get(bbxmcellkey)) ? "0.00" : showAllMap.get(bbxmcellkey);
        // Only cancelAdjust calls this method, and it stores either rtaTz.toString() or "0" under
        // this key, so the amount always parses. A non-numeric shown value, however, makes new
        // BigDecimal throw NumberFormatException.
        String rtavalue = fixRowRtaResultMap.get("dqsds_bnmbks#jtysbbd_rtacyxj");
        // The cell is read from showData, "0.00" when the cache or the cell is empty, as in
        // getFixrowno. Example: shown 150.00 minus RTA 30 gives 120.00, rounded half-up to two
        // decimals.
        BigDecimal resultValue = new BigDecimal(curValue).subtract(new BigDecimal(rtavalue));
        result.put(bbxmcellkey, resultValue.setScale(2, BigDecimal.ROUND_HALF_UP).toString());
    }

    private List<Map<String, String>> getFixrowno(IPageCache childPagecache) {
        Map<String, String> showAllMap = (Map<String, String>) TreeUtils.getCache(childPagecache, "showData", Map.class);
        List<Map<String, String>> rowList = new ArrayList<>(2);
        fixRowBizTypeMap.entrySet().stream().forEach(entry -> {
            Map<String, String> fixrowRtaMap = new HashMap<>(2);
            String value = kd.bos.dataentity.utils.ObjectUtils.isEmpty(showAllMap) || StringUtils.isEmpty(showAllMap.get(entry.getKey()))
                    ? "0.00" : showAllMap.get(entry.getKey());
            fixrowRtaMap.put(entry.getKey(), value);
            fixrowRtaMap.put("bbxmcellkey", entry.getKey());
            rowList.add(fixrowRtaMap);
        });
        return rowList;

    }

    private BigDecimal adjustBqRtaTz(DynamicObject dynamicObject) {
        // calculBqRtaTz reads seven of these keys by name, so a key added here has no effect
        // unless calculBqRtaTz also reads it.
        DynamicObjectCollection curRtaList = ItpMultiDataQueryBussiness.queryCellvaluesByIdAndCellkeyList(
                dynamicObject.getLong("id"),
                Arrays.asList("dqsds_bnmbks#jtysbbd_rtacyxj",
                        "dqsds_ynsds#jtysbbd_rtacyxj",
                        "dqsds_ynsds#jtysbbd_jts",
                        "dqsds_ynsds#jtysbbd_hjs",
                        "dqsds_bnmbks#jtysbbd_jts",
                        "dqsds_bnmbks#jtysbbd_hjs",
                        "dqsds_yqndknbks#jtysbbd_rtacyxj",
                        "dqsds_bnmbks#jtysbbd_hjs")
        );
        Map<String, String> rtaInfoMap = new HashMap<>(2);
        if (ObjectUtils.isNotEmpty(curRtaList)) {
            for (DynamicObject obj : curRtaList) {
                // Rows are keyed by "cellnumber", and a later row with the same cell number
                // overwrites an earlier one. An empty result leaves the map empty, every input
                // becomes zero, and the first branch of calculBqRtaTz returns 0.
                rtaInfoMap.put(obj.getString("cellnumber"), obj.getString("value"));
            }
        }
        return calculBqRtaTz(rtaInfoMap);
    }

    private BigDecimal calculBqRtaTz(Map<String, String> rtaInfoMap) {
        String ynjtysbbd_jts = "dqsds_ynsds#jtysbbd_jts";
        String ynjtysbbd_hjs = "dqsds_ynsds#jtysbbd_hjs";
        String ynjtysbbd_rtacyxj = "dqsds_ynsds#jtysbbd_rtacyxj";
        String mbjtysbbd_rtacyxj = "dqsds_bnmbks#jtysbbd_rtacyxj";
        String mbjtysbbd_jts = "dqsds_bnmbks#jtysbbd_jts";
        String mbjtysbbd_hjs = "dqsds_bnmbks#jtysbbd_hjs";
        String yqndknbks_rtacyxj = "dqsds_yqndknbks#jtysbbd_rtacyxj";
        // An absent cell counts as zero, but a present value that is not a valid number makes new
        // BigDecimal throw NumberFormatException.
        BigDecimal ynjts = rtaInfoMap.get(ynjtysbbd_jts) != null ? new BigDecimal(rtaInfoMap.get(ynjtysbbd_jts)) : BigDecimal.ZERO;
        BigDecimal ynhjs = rtaInfoMap.get(ynjtysbbd_hjs) != null ? new BigDecimal(rtaInfoMap.get(ynjtysbbd_hjs)) : BigDecimal.ZERO;
        BigDecimal ynrtacyxj = rtaInfoMap.get(ynjtysbbd_rtacyxj) != null ? new BigDecimal(rtaInfoMap.get(ynjtysbbd_rtacyxj)) : BigDecimal.ZERO;
        BigDecimal mbrtacyxj = rtaInfoMap.get(mbjtysbbd_rtacyxj) != null ? new BigDecimal(rtaInfoMap.get(mbjtysbbd_rtacyxj)) : BigDecimal.ZERO;
        BigDecimal mbjtysbbdjts = rtaInfoMap.get(mbjtysbbd_jts) != null ? new BigDecimal(rtaInfoMap.get(mbjtysbbd_jts)) : BigDecimal.ZERO;
        BigDecimal mbjtysbbdhjs = rtaInfoMap.get(mbjtysbbd_hjs) != null ? new BigDecimal(rtaInfoMap.get(mbjtysbbd_hjs)) : BigDecimal.ZERO;
        BigDecimal yqndknbksrta = rtaInfoMap.get(yqndknbks_rtacyxj) != null ? new BigDecimal(rtaInfoMap.get(yqndknbks_rtacyxj)) : BigDecimal.ZERO;
        BigDecimal sumkmb = BigDecimal.ZERO;

        // The order of the branches matters because their ranges overlap at zero. When both values
        // are zero, this first branch is taken. So the third branch runs only with jts negative
        // and hjs positive, and the fourth only with jts positive and hjs negative.
        if (ynjts.compareTo(BigDecimal.ZERO) <= 0 && ynhjs.compareTo(BigDecimal.ZERO) <= 0) {
            return yqndknbksrta.add(ynrtacyxj.negate());
        } else if (ynjts.compareTo(BigDecimal.ZERO) >= 0 && ynhjs.compareTo(BigDecimal.ZERO) >= 0) {
            return yqndknbksrta.add(mbrtacyxj.negate());
        } else if (ynjts.compareTo(BigDecimal.ZERO) < 0 && ynhjs.compareTo(BigDecimal.ZERO) >= 0) {
            // Example: yqndknbks 100, yn jts -20, yn hjs 50 and mb hjs 30 give 100 + (-20) - 30 =
            // 50. The subtraction uses the "mb" hjs cell, not the "yn" cell that chose the branch.
            return yqndknbksrta.add(ynjts).subtract(mbjtysbbdhjs);
        } else if (ynjts.compareTo(BigDecimal.ZERO) >= 0 && ynhjs.compareTo(BigDecimal.ZERO) < 0) {
            return yqndknbksrta.add(mbjtysbbdjts.subtract(ynhjs));
        }
        return sumkmb;


    }

}
