/*
 * Supplies the YWLB0005 comparison rows. It uses the base fetch item query and the same branching
 * as the YWLB0004 plugin, but reads the zcycgl_gaap_yjxcy_cyxm#1 row when the mode is not a bnjt
 * mode.
 */
package kd.taxc.itp.formplugin.jtysbthan.dyn;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.taxc.bdtaxr.common.vo.BussinessParamsVo;

public class GaapyjxcyThanRowPlugin extends AbstractNewBaseThanDynRowPlugin {

    @Override
    protected AccessProjectBizTypeEnum getAccessProjectBizType() {
        return AccessProjectBizTypeEnum.YWLB0005;
    }

    @Override
    public Map<String, Map<String, String>> getAllCellValue(BussinessParamsVo businessParamsVo, AccessProjectBizTypeEnum accessProjectBizTypeEnum,
                                                            List<String> fetchItemIds) {

        Map<String, Map<String, String>> cellValues;
        Map<String, Object> extendParams = businessParamsVo.getExtendParams();
        // The hjbd branch returns base query results with stored cells taking precedence, and no
        // worksheet id is needed.
        if ("hjbd".equalsIgnoreCase(extendParams.get("comparisontype").toString())) {
            cellValues = super.querySdbdCellValue(businessParamsVo, accessProjectBizTypeEnum);
            Map<String, Map<String, String>> noneDataValues = super.handleNotExistDataFetchItem(fetchItemIds, cellValues,
                    accessProjectBizTypeEnum, Stream.of(accessProjectBizTypeEnum.getReportItemMark(), "jtysbbd_jts", "jtysbbd_sds").collect(Collectors.toList()));
            noneDataValues.putAll(cellValues);
            return noneDataValues;
        }
        // Outside hjbd, preyearendsbbid must be present and numeric; unlike the YWLB0004 plugin,
        // there is no fallback to 0L.
        long sbbid = Long.parseLong(extendParams.get("preyearendsbbid").toString());
        Map<String, String> columnDimensionMap = new HashMap<>(2);
        String dynRowNo;
        String zcjtsqzParam =extendParams.containsKey("itpZcjtsqz")? extendParams.get("itpZcjtsqz").toString():"bnjt";

        // The mode defaults to bnjt. The bnjt modes read the enum's own row with dqsds_hj as the
        // amount column, and other modes read the yjxcy zcycgl row with zcycgl_qmye.
        if ("bnjt".equals(zcjtsqzParam)||"bnjtThirteen".equals(zcjtsqzParam)) {

            dynRowNo = accessProjectBizTypeEnum.getDynRowNo();
            columnDimensionMap.put("dqsds_hj", "jtysbbd_jts");
            columnDimensionMap.put("dqsds_bbxm", accessProjectBizTypeEnum.getReportItemMark());
        } else {

            dynRowNo = "zcycgl_gaap_yjxcy_cyxm#1";
            columnDimensionMap.put("zcycgl_qmye", "jtysbbd_jts");
            columnDimensionMap.put("zcycgl_bbxm", accessProjectBizTypeEnum.getReportItemMark());
        }
        // Cells are renamed through the column map, so both branches produce rows keyed the same
        // way.
        cellValues = super.queryCellValue(sbbid, accessProjectBizTypeEnum, dynRowNo, columnDimensionMap);
        Map<String, Map<String, String>> noneDataValues = super.handleNotExistDataFetchItem(fetchItemIds, cellValues,
                accessProjectBizTypeEnum,
                Stream.of(accessProjectBizTypeEnum.getReportItemMark(), "jtysbbd_jts").collect(Collectors.toList()));
        noneDataValues.putAll(cellValues);
        Map<String, Map<String, String>> thirteenDraftCellValues = new HashMap<>(12);
        // This key is required on this path even when the thirteenth worksheet is not queried.
        long thirteenSbbid = Long.parseLong(extendParams.get("thirteenSbbid").toString());
        if (checkSdsIsFetchDataFromThirteen(extendParams)) {
            thirteenDraftCellValues.putAll(super.queryCellValue(thirteenSbbid, accessProjectBizTypeEnum, dynRowNo,
                    columnDimensionMap));
        }
        // sds copies jts when checkSdsIsEqualToJts holds. Otherwise it comes from the thirteenth
        // worksheet's matching key, with "0.00" when missing. Failing both checks, it is "0".
        for (Map.Entry<String, Map<String, String>> cellValue : noneDataValues.entrySet()) {
            String sdsValue = BigDecimal.ZERO.toString();
            if (checkSdsIsEqualToJts(extendParams)) {
                sdsValue = cellValue.getValue().get("jtysbbd_jts");
            } else if (checkSdsIsFetchDataFromThirteen(extendParams)) {
                sdsValue = thirteenDraftCellValues.containsKey(cellValue.getKey())
                        ? thirteenDraftCellValues.get(cellValue.getKey()).get("jtysbbd_jts") : "0.00";
            }
            cellValue.getValue().put("jtysbbd_sds", sdsValue);
        }
        return noneDataValues;
    }

    @Override
    public boolean checkSdsIsEqualToJts(Map<String, Object> extendParams) {
        String sdsdyjts = extendParams.containsKey("sdsdyjts") ? extendParams.get("sdsdyjts").toString() : "";
        String itpZcjtsqz = extendParams.containsKey("itpZcjtsqz") ? extendParams.get("itpZcjtsqz").toString() : "";
        // Returns true for sdsdyjts 1 in any mode, or for sdsdyjts 2 with qmyeThirteen or
        // bnjtThirteen.
        if ("1".equalsIgnoreCase(sdsdyjts)) {
            return true;
        } else if ("2".equalsIgnoreCase(sdsdyjts) && ("qmyeThirteen".equalsIgnoreCase(itpZcjtsqz) || "bnjtThirteen".equalsIgnoreCase(itpZcjtsqz))) {
            return true;
        }
        return false;
    }

    @Override
    public boolean checkSdsIsFetchDataFromThirteen(Map<String, Object> extendParams) {
        String sdsdyjts = extendParams.containsKey("sdsdyjts") ? extendParams.get("sdsdyjts").toString() : "";
        String itpZcjtsqz = extendParams.containsKey("itpZcjtsqz") ? extendParams.get("itpZcjtsqz").toString() : "";
        // Returns true only for sdsdyjts 2 with qmye or bnjt, so it never overlaps
        // checkSdsIsEqualToJts.
        if ("2".equalsIgnoreCase(sdsdyjts) && ("qmye".equalsIgnoreCase(itpZcjtsqz) || "bnjt".equalsIgnoreCase(itpZcjtsqz))) {
            return true;
        }
        return false;
    }
}
