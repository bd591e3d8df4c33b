/*
 * Looks up the annual income tax draft for an organisation and period, then reads rows from that
 * draft's sub-tables and turns them into amounts keyed by caller-chosen field names. A caller
 * first gets a draft id from queryQysdsHjDraftId. It then passes that id to checkIsExistTab or to
 * the data queries, which all filter sub-table rows by the id as a string in "sbbid". Only two
 * tables get special handling when values are mapped.
 */
package kd.taxc.itp.business.papers;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.refactor.template.TemplateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.common.utils.ObjectUtils;

public class ItpFetchDataFromQysdsBussiness {


    /**
     * Keeps only rows whose versiontype is "zcsb" or "sjxz", and prefers an "sjxz" row over any
     * other match.
     */
    public static Long queryQysdsHjDraftId(Long orgId,Date skssqq, Date skssqz) {
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("tccit_quarterly_report",
                "id,versiontype", new QFilter[]{new QFilter("org", QCP.equals, orgId)
                        .and("skssqq", QCP.equals, skssqq)
                        .and("skssqz", QCP.equals, skssqz)
                        .and("type", QCP.equals, "qysdsnb")
                        .and("versiontype", QCP.in, Arrays.asList("zcsb", "sjxz"))});
        if (ObjectUtils.isEmpty(dynamicObjects)) {
            // -1 is the "no draft" result, so callers must not treat it as a real id.
            return -1L;
        }

        //先判断是不是有实际申报数据
        for (DynamicObject dynamicObject : dynamicObjects) {
            String versiontype = dynamicObject.getString("versiontype");
            if ("sjxz".equals(versiontype)) {
                return dynamicObject.getLong("id");
            }
        }
        //没有获取实际申报数据，获取第一条记录（正常来说应该只有一条）
        return dynamicObjects.get(0).getLong("id");
    }

    public static boolean checkIsExistTab(Long draftId, String tab) {
        if (ObjectUtils.isEmpty(draftId) || ObjectUtils.isEmpty(tab)) {
            return false;
        }
        // sbbid holds the draft id as text, so the Long is turned into a string before comparing.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("tccit_qysds_tab",
                "tabname", new QFilter[]{new QFilter("sbbid", QCP.equals, draftId.toString()).and("ewblxh", QCP.equals, tab)});
        if (ObjectUtils.isEmpty(dynamicObject)) {
            return false;
        }
        // A tab row counts as present only when tabname is exactly "1"; any other value, or a
        // missing row, gives false.
        if ("1".equals(dynamicObject.getString("tabname"))) {
            return true;
        }
        return false;
    }

    /**
     * 107050-存在两个二维表的映射字段
     */
    private static Map<String,String> getA107050FieldsMapping() {

        // The keys are the part after "#" in a caller field name, and the values are the a107050
        // columns read for them.
        return new HashMap<String,String>(16) {
            {
                put("gndmqynse", "bndmqynse");
                put("gnyxdmdzysbtze", "bnyxdmdzysbtze");
                put("preyear2to5sum", "xj");
                put("preyear1","bnsjdmdgndse");
            }
        };

    }

    public static Map<String, BigDecimal> queryQysdsHjDraftDataConvertToMap(Long draftId, String table, String selectFields,
                                                                            Map<String, List<String>> relationQWithHjMap) {
        Map<String, BigDecimal> resultMap = new HashMap<>(16);
        // The keys of relationQWithHjMap are row numbers (ewblxh), so only the rows the caller
        // mapped are fetched.
        DynamicObjectCollection dynamicObjects = queryQysdsHjDraftData(draftId, table, selectFields, new ArrayList<>(relationQWithHjMap.keySet()));
        if (ObjectUtils.isEmpty(dynamicObjects)) {
            return resultMap;
        }
        for (DynamicObject dynamicObject : dynamicObjects) {
            String ewblxh = dynamicObject.getString("ewblxh");
            String filed = "";
            //a105070
            if ("tccit_qysds_a105070".equals(table)) {
                // For a105070, every field mapped to a row gets the same column value, with no
                // rounding and no null replacement.
                filed = "kjzyhndkcdjze";
                BigDecimal kjzyhndkcdjze = dynamicObject.getBigDecimal(filed);
                List<String> list = relationQWithHjMap.get(ewblxh);
                for (String filedName : list) {
                    resultMap.put(filedName, kjzyhndkcdjze);
                }
                continue;
            }
            //a107050
            if ("tccit_qysds_a107050".equals(table)) {
                Map<String, String> a107050FieldsMapping = getA107050FieldsMapping();
                List<String> list = relationQWithHjMap.get(ewblxh);
                for (String filedName : list) {
                    // Names without "#" are skipped, and so are suffixes that are not in the
                    // mapping. For example, "a#preyear1" reads bnsjdmdgndse; 12.345 is stored as
                    // 12.35, and null becomes 0.
                    if(!filedName.contains("#")){continue;}
                    String srcFiled = filedName.split("#")[1];
                    String destFiled = a107050FieldsMapping.get(srcFiled);
                    if(StringUtil.isBlank(destFiled)){continue;}
                    BigDecimal value = dynamicObject.getBigDecimal(destFiled);
                    resultMap.put(filedName, value!=null?value.setScale(2, BigDecimal.ROUND_HALF_UP) : BigDecimal.ZERO);
                }
            }
        }
        // Rows from any table other than these two add nothing, so the map is empty for such
        // tables.
        return resultMap;
    }

    /**
     * 获取汇算清缴草稿数据
     */
    public static DynamicObjectCollection queryQysdsHjDraftData(Long draftId, String table, String selectFields, List<String> reportNumberList) {
        // All selected columns come back with no ordering or deduplication, so the same ewblxh may
        // appear more than once.
        return QueryServiceHelper.query(table, selectFields, new QFilter[]{new QFilter("sbbid", QCP.equals, String.valueOf(draftId))
                .and("ewblxh", QCP.in, reportNumberList)});
    }

    /**
     * ewblxh is not used; the column depends only on the table, and unknown tables give an empty
     * string.
     */
    public static String querySelectFiledByTable(String table, String ewblxh) {
        //a105070
        if ("tccit_qysds_a105070".equals(table)) {
            return "kjzyhndkcdjze";
        }
        //a107050
        if ("tccit_qysds_a107050".equals(table)) {
            return "bnsjdmdgndse";
        }
        return "";
    }

    /**
     * 根据模板类型获取模板Id
     */
    public static String getTemplateId(String templateType, Date skssqq, Date skssqz) {
        DynamicObject templateObject = TemplateUtils.getTemplateObject(templateType, skssqq, skssqz);
        if (ObjectUtils.isEmpty(templateObject)) {
            // "-1" signals that no template matched the type and period.
            return "-1";
        }
        return templateObject.getString("id");
    }

}
