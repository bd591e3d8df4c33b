/*
 * Reads working papers stored as a main table plus a detail table with one row per cell, both
 * tables taken from the TSD001 entry of MultiTableEnum. Fixed cells are fetched directly by cell
 * number. Dynamic rows are rebuilt by queryHistoryDeclareByDraftId into row maps grouped by
 * dynamic row number, and queryMultiDetailDynCellValue scans those rows to pull an amount per
 * report item. The remaining methods locate paper ids by org, template type and period for callers
 * to feed into these reads.
 */
package kd.taxc.itp.business.papers;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;

/**
 * 底稿(申报表)主表与明细表的查询。明细表每个单元格一行：entryid(底稿id)、dynrowno(动态行号，固定单元格为空)、
 * index(动态行行次)、cellnumber(单元格，动态行为 动态行前缀#行次#列)、value(值)
 */
public class ItpMultiDataQueryBussiness {

    private static final String DECLARE_MAIN = MultiTableEnum.TSD001.getDeclareMainTable();

    private static final String DECLARE_DETAIL = MultiTableEnum.TSD001.getDeclareDetailTabled();

    /**
     * 底稿中指定单元格的值
     * @return 单元格(cellnumber, value)
     */
    public static DynamicObjectCollection queryCellvaluesByIdAndCellkeyList(Long draftId, List<String> cellKeys) {
        return QueryServiceHelper.query(DECLARE_DETAIL, "cellnumber,value", new QFilter[]{
            new QFilter("entryid", "=", draftId), new QFilter("cellnumber", "in", cellKeys)});
    }

    /**
     * 底稿的动态行数据
     * @return 动态行号 -> 按行次排列的行，行内单元格键为 动态行前缀#列；底稿不存在时为空
     */
    public static HashMap<String, List<Map<String, Object>>> queryHistoryDeclareByDraftId(Long draftId) {
        Map<String, TreeMap<Integer, Map<String, Object>>> rows = new HashMap<>(16);
        // Only cells with a dynamic row number are read, so fixed cells never enter the rebuilt
        // rows.
        DynamicObjectCollection cells = QueryServiceHelper.query(DECLARE_DETAIL, "dynrowno,index,cellnumber,value", new QFilter[]{
            new QFilter("entryid", "=", draftId), new QFilter("dynrowno", "is not null", null)});
        for (DynamicObject cell : cells) {
            // The key keeps only the first and last # parts of the cell number. Example: a cell
            // numbered p#3#c with index 3 is stored under key p#c in the row for index 3.
            String[] parts = cell.getString("cellnumber").split("#");
            // The TreeMap keyed by index keeps rows in ascending row order. Cells sharing dynrowno
            // and index fill the same row map.
            rows.computeIfAbsent(cell.getString("dynrowno"), k -> new TreeMap<>()).computeIfAbsent(cell.getInt("index"), k -> new HashMap<>(16))
                    .put(parts[0] + "#" + parts[parts.length - 1], cell.getString("value"));
        }
        HashMap<String, List<Map<String, Object>>> result = new HashMap<>(16);
        // Rows are copied into lists in index order. Gaps in the index are not kept as empty rows.
        rows.forEach((dynRowNo, indexRows) -> result.put(dynRowNo, new ArrayList<>(indexRows.values())));
        return result;
    }

    /**
     * 组织在该模板、税收制度下所属期为[skssqq, skssqz]的非调整期底稿的动态行数据
     */
    public static HashMap<String, List<Map<String, Object>>> queryHistoryDeclare(Long orgId, Long templateId, Long taxSystemId, Date skssqq, Date skssqz) {
        DynamicObject main = QueryServiceHelper.queryOne(DECLARE_MAIN, "id", new QFilter[]{new QFilter("org", "=", orgId),
            new QFilter("templateid", "=", templateId), new QFilter("taxsystem", "=", taxSystemId), new QFilter("skssqq", "=", skssqq),
            new QFilter("skssqz", "=", skssqz), new QFilter("isadjustperiod", "=", false)});
        // A period with no non-adjustment paper yields an empty map, the same as a paper without
        // dynamic rows.
        return main == null ? new HashMap<>(16) : queryHistoryDeclareByDraftId(main.getLong("id"));
    }

    /**
     * 组织该模板类型所属期在[startDate, endDate]内的底稿
     * @return 底稿(id, skssqq, skssqz)，按所属期起排序
     */
    public static DynamicObject[] queryMutliMainTableData(String templateType, Long orgId, Date startDate, Date endDate, QFilter qFilter) {
        // The paper's period must lie wholly inside [startDate, endDate], and the caller's qFilter
        // is added to these conditions.
        return QueryServiceHelper.query(DECLARE_MAIN, "id,skssqq,skssqz", new QFilter[]{new QFilter("templatetype", "=", templateType),
            new QFilter("org", "=", orgId), new QFilter("skssqq", ">=", startDate), new QFilter("skssqz", "<=", endDate), qFilter}, "skssqq")
                .toArray(new DynamicObject[0]);
    }

    /**
     * 底稿动态行中报表项目的金额
     * @return 底稿id -> (报表项目id -> 金额列的值)，只含有值的底稿
     */
    public static Map<String, Map<String, String>> queryMultiDetailDynCellValue(List<Long> draftIds, List<String> dynRowNos, String itemColumn,
                                                                              String amountColumn, List<Long> itemIds) {
        Map<String, Map<String, String>> result = new HashMap<>(16);
        // Each paper is rebuilt in full by its own query, one query per id.
        for (Long draftId : draftIds) {
            HashMap<String, List<Map<String, Object>>> declare = queryHistoryDeclareByDraftId(draftId);
            for (String dynRowNo : dynRowNos) {
                // The prefix is the part before the first #, matching how
                // queryHistoryDeclareByDraftId keys cells.
                String prefix = dynRowNo.split("#")[0];
                for (Map<String, Object> row : declare.getOrDefault(dynRowNo, new ArrayList<>())) {
                    Object item = row.get(prefix + "#" + itemColumn);
                    // Item ids are compared as strings against the stored cell value. Rows whose
                    // item is absent or not requested are skipped.
                    if (item != null && itemIds.stream().anyMatch(id -> id.toString().equals(item.toString()))) {
                        // Results are keyed by the paper id as a string. If two rows carry the
                        // same item, the later row's amount overwrites the earlier one.
                        result.computeIfAbsent(draftId.toString(), k -> new HashMap<>(16)).put(item.toString(), (String) row.get(prefix + "#" + amountColumn));
                    }
                }
            }
        }
        return result;
    }

    /**
     * 底稿固定单元格的值
     * @return 底稿id -> (单元格 -> 值)，只含有值的底稿
     */
    public static Map<String, Map<String, String>> queryMultiDetailFixCellValue(List<Long> draftIds, List<String> cellNumbers) {
        Map<String, Map<String, String>> result = new HashMap<>(16);
        for (DynamicObject cell : QueryServiceHelper.query(DECLARE_DETAIL, "entryid,cellnumber,value", new QFilter[]{
            new QFilter("entryid", "in", draftIds), new QFilter("cellnumber", "in", cellNumbers)})) {
            // Cells are grouped by entryid as a string, so papers without any requested cell do
            // not appear.
            result.computeIfAbsent(cell.getString("entryid"), k -> new HashMap<>(16)).put(cell.getString("cellnumber"), cell.getString("value"));
        }
        return result;
    }

    /**
     * 组织该模板类型的底稿
     * @return 底稿(id, skssqz)
     */
    public static DynamicObject[] queryDraftId(String templateType, Long orgId, QFilter qFilter) {
        return QueryServiceHelper.query(DECLARE_MAIN, "id,skssqz", new QFilter[]{new QFilter("templatetype", "=", templateType),
            new QFilter("org", "=", orgId), qFilter}).toArray(new DynamicObject[0]);
    }

    /**
     * 组织该模板类型所属期为[skssqq, skssqz]的底稿id，没有时为-1
     */
    public static Long queryDraftId(String templateType, Long orgId, Date skssqq, Date skssqz, QFilter qFilter) {
        DynamicObject main = QueryServiceHelper.queryOne(DECLARE_MAIN, "id", new QFilter[]{new QFilter("templatetype", "=", templateType),
            new QFilter("org", "=", orgId), new QFilter("skssqq", "=", skssqq), new QFilter("skssqz", "=", skssqz), qFilter});
        // -1 rather than null marks that no paper matches.
        return main == null ? -1L : main.getLong("id");
    }
}
