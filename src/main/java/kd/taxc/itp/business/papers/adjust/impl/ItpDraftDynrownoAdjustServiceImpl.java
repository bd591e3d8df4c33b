/*
 * Adjusts the opening balance of temporary difference dynamic rows in a working paper using the
 * RTA difference subtotals of the comparison bill. getRtaValueMap reads the paper's shown cells
 * from the page cache and maps each report item to its row's opening-adjustment cell. It then
 * looks up the same items in the matching comparison dynamic row. doAdjust writes those subtotals
 * into result, and cancelAdjust subtracts them from the shown values; comparisons of type sdbd are
 * skipped.
 */
package kd.taxc.itp.business.papers.adjust.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils;
import kd.taxc.itp.business.papers.ItpMultiDataQueryBussiness;
import kd.taxc.itp.business.papers.adjust.vo.QueryBussinessVo;

import org.apache.commons.lang3.ObjectUtils;

/**
 * 暂时性差异动态行年初数调整：底稿动态行的年初余额调整取比对表中同一报表项目的RTA差异小计
 */
public class ItpDraftDynrownoAdjustServiceImpl extends AbstractItpDraftAdjustService {

    /**
     * 底稿暂时性差异动态行 -> 比对表中同一业务类型的动态行
     */
    private static Map<String, String> dynRowMap = new HashMap<>(4);

    static {
        // Each of the four paper row prefixes is paired with the comparison row holding the same
        // kind of item. Only these rows are adjusted.
        dynRowMap.put("zcycgl_zsxcy_cyxm#1", "dqsds_zsxcy_cyxm#1");
        dynRowMap.put("zcycgl_yjxcy_cyxm#1", "dqsds_yjxcy_cyxm#1");
        dynRowMap.put("zcycgl_gaap_zsxcy_cyxm#1", "dqsds_gaaptz_cyxm#1");
        dynRowMap.put("zcycgl_gaap_yjxcy_cyxm#1", "dqsds_gaapyc_cyxm#1");
    }

    @Override
    public void doAdjust(Map<String, String> result, QueryBussinessVo vo, DynamicObject dynamicObject) {
        // The subtotal replaces the cell value outright rather than being added to it.
        result.putAll(getRtaValueMap(vo, dynamicObject));
    }

    /**
     * 当前显示值减去比对表的RTA差异小计
     */
    @Override
    public void cancelAdjust(Map<String, String> result, QueryBussinessVo vo, DynamicObject dynamicObject) {
        Map<String, String> showAllMap = (Map<String, String>) TreeUtils.getCache(vo.getChildrenPagecache(), "showData", Map.class);
        // When the showData cache is empty, getRtaValueMap returns nothing and no cell is touched.
        getRtaValueMap(vo, dynamicObject).forEach((cellKey, rtaValue) -> {
            // A blank shown value counts as 0.00. Example: shown 150.00 with subtotal 50 gives
            // 100.00, rounded half up to two places.
            String curValue = StringUtils.isEmpty(showAllMap.get(cellKey)) ? "0.00" : showAllMap.get(cellKey);
            result.put(cellKey, new BigDecimal(curValue).subtract(new BigDecimal(rtaValue)).setScale(2, BigDecimal.ROUND_HALF_UP).toString());
        });
    }

    @Override
    public boolean checkIsNeedAdjust(QueryBussinessVo vo, DynamicObject dynamicObject) {
        return super.checkIsNeedAdjust(vo, dynamicObject) && !"sdbd".equalsIgnoreCase(dynamicObject.getString("comparisontype"));
    }

    @Override
    public boolean checkIsNeedCancelAdjust(QueryBussinessVo vo, DynamicObject dynamicObject) {
        return super.checkIsNeedCancelAdjust(vo, dynamicObject) && !"sdbd".equalsIgnoreCase(dynamicObject.getString("comparisontype"));
    }

    /**
     * 底稿动态行行次的年初余额调整单元格 -> 比对表中该行报表项目的RTA差异小计
     */
    private Map<String, String> getRtaValueMap(QueryBussinessVo vo, DynamicObject dynamicObject) {
        // showData holds the paper's displayed cells keyed by cell number.
        Map<String, String> showAllMap = (Map<String, String>) TreeUtils.getCache(vo.getChildrenPagecache(), "showData", Map.class);
        Map<String, String> rtaValueMap = new HashMap<>(16);
        if (ObjectUtils.isEmpty(showAllMap)) {
            return rtaValueMap;
        }
        dynRowMap.forEach((dynRowNo, thanDynRowNo) -> {
            String prefix = dynRowNo.split("#")[0];
            // 报表项目 -> 该行次的年初余额调整单元格
            Map<Long, String> itemCellMap = new HashMap<>(16);
            showAllMap.forEach((cellKey, value) -> {
                String[] parts = cellKey.split("#");
                // Only three-part keys of the form prefix#row#zcycgl_bbxm with a non-blank value
                // are report item cells, and that value is read as the item id.
                if (parts.length == 3 && prefix.equals(parts[0]) && "zcycgl_bbxm".equals(parts[2]) && StringUtils.isNotBlank(value)) {
                    // The target is the same row's zcycgl_ncye_tz cell. Example:
                    // prefix#2#zcycgl_bbxm holding 1001 maps item 1001 to prefix#2#zcycgl_ncye_tz.
                    // If two rows hold the same item, only one keeps the mapping.
                    itemCellMap.put(Long.valueOf(value), prefix + "#" + parts[1] + "#zcycgl_ncye_tz");
                }
            });
            // This return skips only the current row pair; the other pairs are still processed.
            if (itemCellMap.isEmpty()) {
                return;
            }
            // The comparison bill's id is the paper id here. Items are matched on dqsds_bbxm, the
            // amount comes from jtysbbd_rtacyxj, and the per-paper map is picked by the id as a
            // string, matching how results are keyed.
            Map<String, String> itemValueMap = ItpMultiDataQueryBussiness.queryMultiDetailDynCellValue(Collections.singletonList(dynamicObject.getLong("id")),
                    Collections.singletonList(thanDynRowNo), "dqsds_bbxm", "jtysbbd_rtacyxj", new ArrayList<>(itemCellMap.keySet()))
                    .get(dynamicObject.getString("id"));
            if (itemValueMap != null) {
                itemValueMap.forEach((itemId, rtaValue) -> {
                    // Blank subtotals are skipped, so those cells are left out of the adjustment.
                    if (StringUtils.isNotBlank(rtaValue)) {
                        rtaValueMap.put(itemCellMap.get(Long.valueOf(itemId)), rtaValue);
                    }
                });
            }
        });
        return rtaValueMap;
    }
}
