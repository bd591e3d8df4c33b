/*
 * Supplies business type YWLB0001 and overrides cell fetching for this dynamic row. In "hjbd" mode
 * it uses the base class's comparison query. Otherwise it reads the prior-year report named by
 * preyearendsbbid, picking columns and the dyn row from itpZcjtsqz. Both paths pad missing fetch
 * items through handleNotExistDataFetchItem and let queried values win. The second path then fills
 * jtysbbd_sds on every row, chosen by two check methods that read the same extendParams and are
 * never both true.
 */
package kd.taxc.itp.formplugin.jtysbthan.dyn;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.taxc.bdtaxr.common.vo.BussinessParamsVo;

public class ZsxcyThanDynRowPlugin extends AbstractNewBaseThanDynRowPlugin {

    @Override
    protected AccessProjectBizTypeEnum getAccessProjectBizType() {
        return AccessProjectBizTypeEnum.YWLB0001;
    }

    /**
     * 获取所有的单元格数据
     */
    @Override
    public Map<String, Map<String, String>> getAllCellValue(BussinessParamsVo bussinessParamsVo, AccessProjectBizTypeEnum accessProjectBizTypeEnum, List<String> fetchItemIds) {
        Map<String, Object> extendParams = bussinessParamsVo.getExtendParams();
        // comparisontype must be present and non-null here, since toString is called on it
        // directly; the match ignores case.
        if ("hjbd".equalsIgnoreCase(extendParams.get("comparisontype").toString())) {
            // 申报表比对
            Map<String, Map<String, String>> cellValues = super.querySdbdCellValue(bussinessParamsVo, accessProjectBizTypeEnum);
            // 补全没有数据的取数项
            Map<String, Map<String, String>> noneDataValues = super.handleNotExistDataFetchItem(fetchItemIds, cellValues, accessProjectBizTypeEnum
                    , Stream.of(accessProjectBizTypeEnum.getReportItemMark(), "jtysbbd_jts", "jtysbbd_sds").collect(Collectors.toList()));
            // Queried cells are put last, so for a key present in both maps the real data replaces
            // the padded placeholder.
            noneDataValues.putAll(cellValues);
            return noneDataValues;
        } else {
            // 取上期传递过来的年度纳税申报表的申报表ID
            long sbbid = Long.parseLong(extendParams.get("preyearendsbbid").toString());

            Map<String, String> columnDimensionMap = new HashMap<>(2);
            // When itpZcjtsqz is absent, this method treats it as "bnjt", but the two check
            // methods below treat it as an empty string.
            String itpZcjtsqz = extendParams.containsKey("itpZcjtsqz") ? extendParams.get("itpZcjtsqz").toString() : "bnjt";

            String dynRowNo;
            // Both bnjt variants read the dqsds columns at the enum's own dyn row; any other value
            // reads the zcycgl columns at a fixed dyn row.
            if ("bnjt".equals(itpZcjtsqz) || "bnjtThirteen".equals(itpZcjtsqz)) {
                columnDimensionMap.put("dqsds_hj", "jtysbbd_jts");
                columnDimensionMap.put("dqsds_bbxm", accessProjectBizTypeEnum.getReportItemMark());
                dynRowNo = accessProjectBizTypeEnum.getDynRowNo();
            } else {
                columnDimensionMap.put("zcycgl_qmye", "jtysbbd_jts");
                columnDimensionMap.put("zcycgl_bbxm", accessProjectBizTypeEnum.getReportItemMark());
                dynRowNo = "zcycgl_zsxcy_cyxm#1";
            }
            // 根据纳税申报的通用处理逻辑 解析单元格
            Map<String, Map<String, String>> cellValues = super.queryCellValue(sbbid, accessProjectBizTypeEnum, dynRowNo, columnDimensionMap);

            // Unlike the hjbd branch, padding lists only the report item and jtysbbd_jts, because
            // jtysbbd_sds is written onto every row in the loop below.
            Map<String, Map<String, String>> noneDataValues = super.handleNotExistDataFetchItem(fetchItemIds, cellValues, accessProjectBizTypeEnum
                    , Stream.of(accessProjectBizTypeEnum.getReportItemMark(), "jtysbbd_jts").collect(Collectors.toList()));
            noneDataValues.putAll(cellValues);

            Map<String, Map<String, String>> thirteenDraftCellValues = new HashMap<>(12);
            // thirteenSbbid is parsed before the thirteenth-month check, so every call reaching
            // this branch must carry a parseable value under that key.
            long thirteenSbbid = Long.parseLong(extendParams.get("thirteenSbbid").toString());
            if (checkSdsIsFetchDataFromThirteen(extendParams)){
                // 查询十三月取数,十三月取数处理逻辑一致
                thirteenDraftCellValues.putAll(super.queryCellValue(thirteenSbbid, accessProjectBizTypeEnum, dynRowNo, columnDimensionMap));
            }
            for (Map.Entry<String, Map<String, String>> cellValue : noneDataValues.entrySet()) {
                // The default is "0" and applies when neither check holds. Example: sdsdyjts "2"
                // with itpZcjtsqz absent matches neither method, so the row gets "0".
                String sdsValue = BigDecimal.ZERO.toString();
                if (checkSdsIsEqualToJts(extendParams)){
                    sdsValue = cellValue.getValue().get("jtysbbd_jts");
                }else if (checkSdsIsFetchDataFromThirteen(extendParams)){
                    // A row missing from the thirteenth-month result gets "0.00", not the "0"
                    // default. Example: sdsdyjts "2", itpZcjtsqz "bnjt", and the key is absent
                    // from thirteenDraftCellValues, so the row gets "0.00".
                    sdsValue = thirteenDraftCellValues.containsKey(cellValue.getKey())? thirteenDraftCellValues.get(cellValue.getKey()).get("jtysbbd_jts") : "0.00";
                }
                cellValue.getValue().put("jtysbbd_sds", sdsValue);
            }

            return noneDataValues;
        }
    }

    /**
     * 检查应纳税取是否等于计提数
     */
    @Override
    public boolean checkSdsIsEqualToJts( Map<String, Object> extendParams) {
        // Missing keys become empty strings, so a missing sdsdyjts always yields false.
        String sdsdyjts = extendParams.containsKey("sdsdyjts")? extendParams.get("sdsdyjts").toString(): "";
        String itpZcjtsqz = extendParams.containsKey("itpZcjtsqz")? extendParams.get("itpZcjtsqz").toString(): "";
        if ("1".equalsIgnoreCase(sdsdyjts)){
            return true;
        }else if ("2".equalsIgnoreCase(sdsdyjts) && ("qmyeThirteen".equalsIgnoreCase(itpZcjtsqz) || "bnjtThirteen".equalsIgnoreCase(itpZcjtsqz))){
            return true;
        }else {
            return false;
        }
    }

    /**
     * 检查应纳税是否从十三月申报表取数
     */
    @Override
    public boolean checkSdsIsFetchDataFromThirteen(Map<String, Object> extendParams) {
        String sdsdyjts = extendParams.containsKey("sdsdyjts")? extendParams.get("sdsdyjts").toString(): "";
        String itpZcjtsqz = extendParams.containsKey("itpZcjtsqz")? extendParams.get("itpZcjtsqz").toString(): "";
        // True only for sdsdyjts "2" with plain qmye or bnjt, which is disjoint from
        // checkSdsIsEqualToJts, so the loop in getAllCellValue picks at most one source per row.
        if ("2".equalsIgnoreCase(sdsdyjts) && ("qmye".equalsIgnoreCase(itpZcjtsqz) || "bnjt".equalsIgnoreCase(itpZcjtsqz))){
            return true;
        }else {
            return false;
        }
    }
}
