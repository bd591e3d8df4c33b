/*
 * Supplies the YWLB0004 comparison rows for AbstractNewBaseThanDynRowPlugin, taking fetch items
 * from both YWLB0004 and YWLB0006. getAllCellValue builds one map per row holding the report item,
 * jtysbbd_jts and jtysbbd_sds. For the hjbd comparison type it returns base query results merged
 * over handleNotExistDataFetchItem's maps. Otherwise it reads the prior year-end worksheet and
 * then sets jtysbbd_sds according to the two check methods.
 */
package kd.taxc.itp.formplugin.jtysbthan.dyn;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.vo.BussinessParamsVo;

public class GaaptzThanDynRowPlugin extends AbstractNewBaseThanDynRowPlugin {


    @Override
    protected AccessProjectBizTypeEnum getAccessProjectBizType() {
        return AccessProjectBizTypeEnum.YWLB0004;
    }

    @Override
    public List<String> queryFetchItemIds(String bizTypeNumber, Long taxationSys) {
        // The business type filter is always YWLB0004 and YWLB0006 through an in condition,
        // whatever number is passed in.
        List<String> numbers = Stream.of(AccessProjectBizTypeEnum.YWLB0004.getNumber(), AccessProjectBizTypeEnum.YWLB0006.getNumber()).collect(Collectors.toList());
        QFilter queryFilter = new QFilter("enable", "=", Boolean.TRUE).and("taxationsys", "=", taxationSys).and("biztype.number", "in", numbers).and("isleaf", "=", Boolean.TRUE);
        DynamicObjectCollection collection = QueryServiceHelper.query("itp_fetchitem",
                "id", new QFilter[]{queryFilter});
        return collection.stream().map(row -> row.getString("id")).collect(Collectors.toList());
    }


    @Override
    public Map<String, Map<String, String>> getAllCellValue(BussinessParamsVo businessParamsVo, AccessProjectBizTypeEnum accessProjectBizTypeEnum,
                                                            List<String> fetchItemIds) {

        Map<String, Map<String, String>> cellValues;
        Map<String, Object> extendParams = businessParamsVo.getExtendParams();
        // comparisontype must be present. The hjbd branch returns before any worksheet id is read.
        if ("hjbd".equalsIgnoreCase(extendParams.get("comparisontype").toString())) {
            cellValues = super.querySdbdCellValue(businessParamsVo, accessProjectBizTypeEnum);
            Map<String, Map<String, String>> noneDataValues = super.handleNotExistDataFetchItem(fetchItemIds, cellValues,
                    accessProjectBizTypeEnum, Stream.of(accessProjectBizTypeEnum.getReportItemMark(), "jtysbbd_jts", "jtysbbd_sds").collect(Collectors.toList()));
            // putAll lets the stored cells win for any key that appears in both maps.
            noneDataValues.putAll(cellValues);
            return noneDataValues;
        }
        // A missing preyearendsbbid becomes 0L here.
        long sbbid = extendParams.containsKey("preyearendsbbid") ? Long.parseLong(extendParams.get("preyearendsbbid").toString()) : 0L;
        Map<String, String> columnDimensionMap = new HashMap<>(2);
        String dynRowNo;

        // When itpZcjtsqz is absent, the mode defaults to bnjt.
        String zcjtsqzParam =extendParams.containsKey("itpZcjtsqz")? extendParams.get("itpZcjtsqz").toString():"bnjt";

        // The bnjt modes read the enum's own row with dqsds_hj as the amount. Other modes, such as
        // qmye, read the zcycgl gaap row with zcycgl_qmye as the amount. Each map entry goes from
        // a stored column suffix to an output key.
        if ("bnjt".equals(zcjtsqzParam)||"bnjtThirteen".equals(zcjtsqzParam)) {

            dynRowNo = accessProjectBizTypeEnum.getDynRowNo();
            columnDimensionMap.put("dqsds_hj", "jtysbbd_jts");
            columnDimensionMap.put("dqsds_bbxm", accessProjectBizTypeEnum.getReportItemMark());
        } else {

            dynRowNo = "zcycgl_gaap_zsxcy_cyxm#1";
            columnDimensionMap.put("zcycgl_qmye", "jtysbbd_jts");
            columnDimensionMap.put("zcycgl_bbxm", accessProjectBizTypeEnum.getReportItemMark());
        }


        cellValues = super.queryCellValue(sbbid, accessProjectBizTypeEnum, dynRowNo, columnDimensionMap);
        Map<String, Map<String, String>> noneDataValues = super.handleNotExistDataFetchItem(fetchItemIds, cellValues, accessProjectBizTypeEnum,
                Stream.of(accessProjectBizTypeEnum.getReportItemMark(), "jtysbbd_jts").collect(Collectors.toList()));
        noneDataValues.putAll(cellValues);
        Map<String, Map<String, String>> thirteenDraftCellValues = new HashMap<>(12);
        // thirteenSbbid is parsed before the check, so the key must be present on this path even
        // when the thirteenth worksheet is not read.
        long thirteenSbbid = Long.parseLong(extendParams.get("thirteenSbbid").toString());
        if (checkSdsIsFetchDataFromThirteen(extendParams)) {
            thirteenDraftCellValues.putAll(super.queryCellValue(thirteenSbbid, accessProjectBizTypeEnum, dynRowNo,
                    columnDimensionMap));
        }
        // Example: with sdsdyjts 1, sds copies the row's jts. With sdsdyjts 2 and mode qmye, sds
        // takes the jts of the same key from the thirteenth worksheet, or "0.00" when that key is
        // absent. Any other combination gives "0".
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
        // The two checks never both hold: with sdsdyjts 2 this one takes the Thirteen modes and
        // the other takes qmye and bnjt.
        String sdsdyjts = extendParams.containsKey("sdsdyjts") ? extendParams.get("sdsdyjts").toString() : "";
        String itpZcjtsqz = extendParams.containsKey("itpZcjtsqz") ? extendParams.get("itpZcjtsqz").toString() : "";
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
        // All comparisons ignore case, so QMYE also matches.
        if ("2".equalsIgnoreCase(sdsdyjts) && ("qmye".equalsIgnoreCase(itpZcjtsqz) || "bnjt".equalsIgnoreCase(itpZcjtsqz))) {
            return true;
        }
        return false;
    }
}
