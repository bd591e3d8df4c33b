/*
 * Builds the map from report item to fetched value that fills a tax working paper, plus quarter
 * and draft-cell helpers around it. getFetchConfigParams resolves the request's base template and
 * keeps the numeric "{P[" fetch rules whose name is a positive-integer item id. It drops items
 * whose business type is in the static dynRowBizTypeMap and adds FETCH_XXYHQY_ID for quarter codes
 * other than 0 and 5, then runs the rule engine and stringifies each cell amount. The static maps
 * are shared mutable state read by several methods; the two get...BizTypeMap methods hand out
 * fresh copies instead. calculateQuarter's code travels in the engine's extend params, where
 * getReportItemAccessProjectMap turns it into a cellMap cell.
 */
package kd.taxc.itp.business.fetchdata;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.dto.rulefetch.RuleFetchMainDto;
import kd.taxc.bdtaxr.common.enums.DeclareServiceEnum;
import kd.taxc.bdtaxr.common.rule.dto.RuleEngineParamDto;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.common.vo.TemplateVo;
import kd.taxc.itp.business.papers.ItpMultiDataQueryBussiness;
import kd.taxc.itp.business.rule.ItpDraftCalculateServiceImpl;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 取数公共类
 *
 */
public class ItpFetchDataBussiness {

    /**
     * 普通业务类型MAP
     */
    public static Map<String, String> dynRowBizTypeMap = new HashMap<>();

    /**
     * 动态唯一值业务类型MAP
     */
    public static Map<String, String> dynamicUniqueValuedynRowBizTypeMap = new HashMap<>();
    /*
     * 按季度取数的取数项ID，取数结果乘以10000
     */
    public static String FETCH_XXYHQY_ID;
    /*
     * 季度与资产总额单元格对应关系
     */
    public static Map<String, String> cellMap;

    static {
        // Keys are dynamic row keys ending in "#1". All six entries also appear in
        // dynRowBizTypeMap with the same codes.
        dynamicUniqueValuedynRowBizTypeMap.put("zcycgl_gaap_yjxcy_cyxm#1", "YWLB0005");
        dynamicUniqueValuedynRowBizTypeMap.put("zcycgl_gaap_zsxcy_cyxm#1", "YWLB0004");
        dynamicUniqueValuedynRowBizTypeMap.put("zcycgl_yjxcy_cyxm#1", "YWLB0002");
        dynamicUniqueValuedynRowBizTypeMap.put("zcycgl_zsxcy_cyxm#1", "YWLB0001");
        dynamicUniqueValuedynRowBizTypeMap.put("dqsds_jnsejm_xm#1", "YWLB0003");
        dynamicUniqueValuedynRowBizTypeMap.put("dqsds_jwsedm_xm#1", "YWLB0010");

        dynRowBizTypeMap.put("zcycgl_gaap_yjxcy_cyxm#1", "YWLB0005");
        dynRowBizTypeMap.put("zcycgl_gaap_zsxcy_cyxm#1", "YWLB0004");
        dynRowBizTypeMap.put("zcycgl_yjxcy_cyxm#1", "YWLB0002");
        dynRowBizTypeMap.put("zcycgl_zsxcy_cyxm#1", "YWLB0001");

        // Several keys share a code, e.g. this key and "zcycgl_yjxcy_cyxm#1" both give YWLB0002.
        // getFetchConfigParams reads only the values into a set, so repeated codes collapse there.
        dynRowBizTypeMap.put("dqsds_yjxcy_cyxm#1", "YWLB0002");
        dynRowBizTypeMap.put("dqsds_zsxcy_cyxm#1", "YWLB0001");
        dynRowBizTypeMap.put("dqsds_jnsejm_xm#1", "YWLB0003");
        dynRowBizTypeMap.put("dqsds_jwsedm_xm#1", "YWLB0010");
        dynRowBizTypeMap.put("dysds_gaapzsxcy_sh_xm#1", "YWLB0004");
        dynRowBizTypeMap.put("dysds_zsxcy_sh_xm#1", "YWLB0001");
        dynRowBizTypeMap.put("dqsds_gaaptz_cyxm#1", "YWLB0004");
        dynRowBizTypeMap.put("dqsds_gaapyc_cyxm#1", "YWLB0005");
        dynRowBizTypeMap.put("dqsdswqr_gaapzsxcy_sh_xm#1", "YWLB0004");
        dynRowBizTypeMap.put("dysdswqr_zsxcy_sh_xm#1", "YWLB0001");

        // Compared as a string against each cell's rule item and parsed with Long.parseLong for
        // the project filter, so it must stay a plain decimal string.
        FETCH_XXYHQY_ID = "1987837335135459328";

        // Keyed by the strings "1" to "4" that calculateQuarter(...).toString() yields for
        // quarters. Codes "0", "5" and "-1" have no entry, so looking them up gives null.
        cellMap = new HashMap<>(16);

        cellMap.put("1", "xwqyyh_zcze#xwqyyh_first_end");
        cellMap.put("2", "xwqyyh_zcze#xwqyyh_second_end");
        cellMap.put("3", "xwqyyh_zcze#xwqyyh_third_end");
        cellMap.put("4", "xwqyyh_zcze#xwqyyh_four_end");
    }

    /**
     * 查询业务类型map
     * 
     * @param zbtype
     * @return
     */
    public static Map<String, String> getDynRowBizTypeMap(String zbtype) {
        // A copy, so the per-call additions below never reach the shared static map. The three
        // sjjs rows are added only for "bdzt" or "jtzt", with different codes; any other zbtype,
        // null included, gets only the base entries.
        Map<String, String> resultMap = new HashMap<>(16);
        resultMap.putAll(dynRowBizTypeMap);
        if ("bdzt".equals(zbtype)) {
            resultMap.put("sjjs_dqsdsfy_zmtzxm#1", "YWLB0007");
            resultMap.put("sjjs_dysdsfy_zmtzxm#1", "YWLB0008");
            resultMap.put("sjjs_yjhyjsds_zmtzxm#1", "YWLB0009");

        } else if ("jtzt".equals(zbtype)) {
            resultMap.put("sjjs_dqsdsfy_zmtzxm#1", "YWLB0013");
            resultMap.put("sjjs_dysdsfy_zmtzxm#1", "YWLB0014");
            resultMap.put("sjjs_yjhyjsds_zmtzxm#1", "YWLB0015");
        }
        return resultMap;
    }

    /**
     * 获取业务纬度与业务类型对应集合
     * 
     * @return
     */
    public static Map<String, String> getDynamicUniqueValueDynRowBizTypeMap(String zbtype) {
        // Same building steps as getDynRowBizTypeMap, but starting from the six-entry unique-value
        // map.
        Map<String, String> resultMap = new HashMap<>(16);
        resultMap.putAll(dynamicUniqueValuedynRowBizTypeMap);
        if ("bdzt".equals(zbtype)) {
            resultMap.put("sjjs_dqsdsfy_zmtzxm#1", "YWLB0007");
            resultMap.put("sjjs_dysdsfy_zmtzxm#1", "YWLB0008");
            resultMap.put("sjjs_yjhyjsds_zmtzxm#1", "YWLB0009");

        } else if ("jtzt".equals(zbtype)) {
            resultMap.put("sjjs_dqsdsfy_zmtzxm#1", "YWLB0013");
            resultMap.put("sjjs_dysdsfy_zmtzxm#1", "YWLB0014");
            resultMap.put("sjjs_yjhyjsds_zmtzxm#1", "YWLB0015");
        }
        return resultMap;
    }

    /**
     * 取数配置参数获取
     * 
     * @param requestModel
     * @return
     */
    public static Map<String, String> getFetchConfigParams(DeclareRequestModel requestModel) {
        // 存放报表项与取数结果
        Map<String, String> businessMap = new HashMap<>(16);
        // 1获取底稿版本
        TemplateVo templateVo =
            (TemplateVo)DeclareServiceEnum.getMethod(DeclareServiceEnum.GET_BASE_TEMPLATE, requestModel.getModelId(),
                requestModel.getTemplateType(), String.valueOf(requestModel.getOrgId()),
                DateUtils.stringToDate2(requestModel.getSkssqq(), "yyyy-MM-dd"),
                DateUtils.stringToDate2(requestModel.getSkssqz(), "yyyy-MM-dd"));
        // For a plain object, isEmpty is true only for null. In that case an empty map is returned
        // before the request is changed.
        if (ObjectUtils.isEmpty(templateVo)) {
            return businessMap;
        }
        // Stores the resolved template on the request so the caller can read it after this method
        // returns.
        requestModel.setTemplateId(templateVo.getTemplateId());
        requestModel.setBaseTemplate(templateVo.getTemplate());
        Long templateId = templateVo.getTemplateId();

        // 2 获取规则执行器并设置参数，并执行
        ItpDraftCalculateServiceImpl itpCalculateService = new ItpDraftCalculateServiceImpl();
        Long taxationsysId = requestModel.getTaxationsys();
        QFilter accessWhereFilter = new QFilter("taxationsys", "=", taxationsysId);
        QFilter sharingPlanWhereFilter = new QFilter("taxationsys", "=", taxationsysId);
        // 业务类型
        Set<String> dynBizTypeSet = new HashSet<>();
        // Reads the static base map, so the sjjs codes added by getDynRowBizTypeMap are not in
        // this exclusion set.
        dynRowBizTypeMap.forEach((key, value) -> {
            dynBizTypeSet.add(value);
        });

        QFilter templateIdQ = new QFilter("template", "=", templateId);
        DynamicObjectCollection col =
            QueryServiceHelper.query("tpo_template_rule_fetch", "reportitem,formula", new QFilter[] {templateIdQ});
        // Each template rule row points to a fetch rule through its formula id.
        List<Long> formulaList = col.stream().map(dynObj -> dynObj.getLong("formula")).collect(Collectors.toList());

        QFilter idQ = new QFilter("id", "in", formulaList);
        QFilter dataTypeQ = new QFilter("datatype", "=", "number");
        // With LIKE, "%" matches the rest, so only number-type rules whose formula starts with
        // "{P[" are kept.
        QFilter formulaQ = new QFilter("formula", "like", "{P[%");
        DynamicObjectCollection ruleFetchCol =
            QueryServiceHelper.query("tpo_rule_fetch", "name", new QFilter[] {idQ, formulaQ, dataTypeQ});
        // The rule's name carries the fetch item id. Names such as "0", "12a" or "" are filtered
        // out before getLong reads them.
        List<Long> ids = ruleFetchCol.stream().filter(row -> isPositiveInteger(row.getString("name")))
            .map(dynObj -> dynObj.getLong("name")).collect(Collectors.toList());

        // Keeps the fetch items among ids whose business type number is not one of the dynamic-row
        // codes.
        QFilter bizTypeFilter = new QFilter("biztype.number", "not in", dynBizTypeSet);
        QFilter inIdFilter = new QFilter("id", "in", ids);
        // 本期申报底稿模板中非动态行业务类型的取数项
        DynamicObjectCollection collection =
            QueryServiceHelper.query("itp_fetchitem", "id", new QFilter[] {bizTypeFilter, inIdFilter});
        List<Long> projectIdList = collection.stream().map(dynObj -> dynObj.getLong("id")).collect(Collectors.toList());
        // 计算季度
        String quarter = calculateQuarter(requestModel.getSkssqq(), requestModel.getSkssqz()).toString();

        // Example: 2024-04-01 to 2024-06-30 gives "2", so the item is added; 2024-01-01 to
        // 2024-12-31 gives "0", so it is not. The "-1" returned for empty dates also passes this
        // test.
        if (!"0".equals(quarter) && !"5".equals(quarter)) {
            // 非年度表,且不是季初
            projectIdList.add(Long.parseLong(FETCH_XXYHQY_ID));
        }
        accessWhereFilter.and(new QFilter("accessproject", "in", projectIdList));
        sharingPlanWhereFilter.and(new QFilter("ruleentity.rule.accessproject", "in", projectIdList));
        Long taxTypeId = 3L;
        Map<String, Object> extendsMap = new HashMap<>(16);
        // The quarter string put in this map is what getReportItemAccessProjectMap later reads to
        // pick the asset cell.
        extendsMap.put("originalSkssqq", DateUtils.stringToDate2(requestModel.getSkssqq()));
        // 季度
        extendsMap.put("quarter", quarter);
        extendsMap.put("customEvent", requestModel.getCustomEvent());
        RuleEngineParamDto dto = new RuleEngineParamDto(requestModel.getOrgId(), taxTypeId,
            DateUtils.stringToDate2(requestModel.getSkssqq()), DateUtils.stringToDate2(requestModel.getSkssqz()),
            templateId, accessWhereFilter, sharingPlanWhereFilter, extendsMap, "sjjt");
        // 3.规则执行 取数结果
        List<RuleFetchMainDto> list = itpCalculateService.calculateRuleAccess(dto);
        // Report items repeated across rows or cells overwrite earlier entries, so the last one
        // wins.
        list.stream().forEach(row -> {
            row.getRuleFetchCellSummaryList().forEach(cell -> {
                if (StringUtil.isNotEmpty(cell.getReportItem())) {
                    BigDecimal amount = BigDecimal.ZERO;
                    // The "regetdata" event takes each cell's last amount; every other event, null
                    // included, takes the current amount.
                    if ("regetdata".equals(requestModel.getCustomEvent())) {
                        amount = cell.getLastAmount();
                    } else {
                        amount = cell.getAmount();
                    }

                    // Only the quarterly item is scaled. 12.5 becomes 125000.0, because
                    // BigDecimal.multiply adds the scales, and 12.5 has scale 1 while 10000 has
                    // scale 0.
                    if (FETCH_XXYHQY_ID.equals(cell.getRuleItem())) {
                        businessMap.put(cell.getReportItem(), String.valueOf(amount.multiply(new BigDecimal("10000"))));
                    } else {
                        businessMap.put(cell.getReportItem(), String.valueOf(amount));
                    }

                    // Any of the four quarter asset cells in the results also sets the
                    // "xwqyyh_zcze" flag to "1".
                    if (cellMap.values().contains(cell.getReportItem())) {
                        businessMap.put("xwqyyh_zcze", "1");
                    }
                }

            });
        });
        return businessMap;
    }

    /**
     * 查询对应标识取数项id获取
     * 
     * @param engineParamDto
     * @param accessProjectIdList
     * @return
     */
    public static Map<String, String> getReportItemAccessProjectMap(RuleEngineParamDto engineParamDto,
        Set<String> accessProjectIdList) {
        // Maps the quarterly fetch item id to the asset cell for the "quarter" extend param.
        // Quarters "0", "5" and "-1" have no cell, so the id maps to null; with no "quarter" key
        // the map stays empty.
        Map<String, String> resultMap = new HashMap<>(16);
        if (engineParamDto.getExtendParams().containsKey("quarter")) {
            resultMap.put(FETCH_XXYHQY_ID, cellMap.get(engineParamDto.getExtendParams().get("quarter").toString()));

        }
        return resultMap;
    }

    /**
     * 字符串是否为正整数判断
     * 
     * @param orginal
     * @return
     */
    public static boolean isPositiveInteger(String orginal) {
        // An optional single "+", then a digit 1-9, then any digits. "7" and "+12" match; "0",
        // "012", "-3" and "1.5" do not.
        return isMatch("^\\+{0,1}[1-9]\\d*", orginal);
    }

    /**
     * 正则表达式匹配，空字符串不匹配
     * 
     * @param regex
     * @param orginal
     * @return
     */
    private static boolean isMatch(String regex, String orginal) {
        // Null and whitespace-only input return false without touching the pattern.
        if (orginal == null || "".equals(orginal.trim())) {
            return false;
        }
        // The pattern is compiled on every call, and matches() tests the whole string rather than
        // a substring.
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(orginal);
        return matcher.matches();

    }

    /**
     * 申报起止时间计算当前季度
     * 
     * @param skssqq
     * @param skssqz
     * @return
     */
    public static Integer calculateQuarter(String skssqq, String skssqz) {
        // Returns -1 when either date string is empty; callers treat -1 as neither annual nor
        // single-day.
        if (ObjectUtils.isEmpty(skssqq) || ObjectUtils.isEmpty(skssqz)) {
            return -1;
        }
        // 本期为年度申报 0
        if ((DateUtils.getMonthOfDate(DateUtils.stringToDate2(skssqz))
            - DateUtils.getMonthOfDate(DateUtils.stringToDate2(skssqq))) == 11) {
            return 0;
        }
        // 本期为季初申报 5
        if (DateUtils.stringToDate2(skssqq).getTime() == (DateUtils.stringToDate2(skssqz).getTime())) {
            return 5;
        }
        // The quarter comes from the end month, with cuts at 4, 7 and 10 on months numbered 1 to
        // 12. For example, an end of 2024-09-30 is month 9, which gives 3.
        int monthOfDate = DateUtils.getMonthOfDate(DateUtils.stringToDate2(skssqz));
        if (monthOfDate < 4) {
            // 第一季度
            return 1;
        } else if (monthOfDate < 7) {
            // 第二季度
            return 2;
        } else if (monthOfDate < 10) {
            // 第三季度
            return 3;
        } else {
            // 第四季度
            return 4;
        }

    }

    /**
     * 初次发生日期计算季度
     * 
     * @param skssqq
     * @param registertime
     * @return
     */
    public static Integer calculateCompanyQuarter(Date skssqq, Date registertime) {
        // 企业所得税期初日期
        int yearOfSkssqq = DateUtils.getYearOfDate(skssqq);
        // 初次发生日期
        int yearOfRegistertime = DateUtils.getYearOfDate(registertime);
        // Gives -1 when first occurrence falls in another year than the period start, and also
        // when it falls in months 1-3 of the same year.
        if (yearOfSkssqq != yearOfRegistertime) {
            // 年不一样，取全年
            return -1;
        } else {
            // 月份计算季度
            int monthOfDate = DateUtils.getMonthOfDate(registertime);
            if (monthOfDate < 4) {
                return -1;
            } else if (monthOfDate < 7) {
                // 第二季度
                return 2;
            } else if (monthOfDate < 10) {
                // 第三季度
                return 3;
            } else {
                // 第四季度
                return 4;
            }
        }

    }

    /**
     * 根据初次发生季度和当前季度计算员工平均人数季度
     * 
     * @param companyQuarter
     * @param quarterNumber
     * @return
     */
    public static Integer calculateAverageQuarter(Integer companyQuarter, Integer quarterNumber) {

        // Each comparison unboxes, so a null argument throws. Traces: (-1, 0) gives 4; (2, 3)
        // gives 2; (2, 5) and (2, 0) give 3; (3, 4), (3, 5) and (3, 0) give 2. (4, 4) and (4, 5)
        // give 1. Any pair not caught here, such as (2, 1) or (4, 0), returns quarterNumber
        // unchanged.
        if (companyQuarter == -1) {
            if (quarterNumber == 0) {
                return 4;
            }
            return quarterNumber;
        }
        if (companyQuarter == 2) {
            // 第二季度初次发生日期 员工平均X计算季度改为 max(1,X)-1，
            if (quarterNumber > 1) {
                if (quarterNumber == 5) {
                    // 当前季度是季初，再-1
                    return quarterNumber - 2;
                }
                return quarterNumber - 1;
            } else if (quarterNumber == 0) {
                return 3;
            }

        }
        if (companyQuarter == 3) {
            // 第三季度初次发生日期 员工平均X计算季度改为 max(2,X)-2
            if (quarterNumber > 2) {
                if (quarterNumber == 5) {
                    // 当前季度是季初，再-1
                    return quarterNumber - 3;
                }
                return quarterNumber - 2;
            } else if (quarterNumber == 0) {
                return 2;
            }

        }
        if (companyQuarter == 4) {
            if (quarterNumber > 3) {
                return 1;
            }
        }
        return quarterNumber;
    }

    /**
     * 查询底稿数据
     * 
     * @param draftId
     * @return
     */
    public static Map<String, String> queryDraftData(String draftId, String isFirstPeriod) {
        // Returns empty for an empty draft id. A non-numeric id makes Long.parseLong throw
        // NumberFormatException.
        Map<String, String> resultMap = new HashMap<>(16);
        if (ObjectUtils.isEmpty(draftId)) {
            return resultMap;

        }
        // Keys are the cell numbers read from the draft, and values are the names under which
        // their values are returned. For "true" in any letter case, three cells are returned under
        // other cell names; otherwise, null included, each cell keeps its own name.
        Map<String, String> temMap = new HashMap<>(16);
        // 判断是否为首次季度申报
        if (Boolean.TRUE.toString().equalsIgnoreCase(isFirstPeriod)) {
            temMap.put("gyxjzzcxekcjs_qendjzdkkcjze#gyxjzzcxekcjs_je", "gyxjzzcxekcjs_qsndkjzjze#gyxjzzcxekcjs_je");
            temMap.put("gyxjzzcxekcjs_qyndjzdkkcjze#gyxjzzcxekcjs_je", "gyxjzzcxekcjs_qendkjzjze#gyxjzzcxekcjs_je");
            temMap.put("gyxjzzcxekcjs_bndjzdkkcjze#gyxjzzcxekcjs_je", "gyxjzzcxekcjs_qyndkjzjze#gyxjzzcxekcjs_je");
        } else {
            temMap.put("gyxjzzcxekcjs_qsndkjzjze#gyxjzzcxekcjs_je", "gyxjzzcxekcjs_qsndkjzjze#gyxjzzcxekcjs_je");
            temMap.put("gyxjzzcxekcjs_qendkjzjze#gyxjzzcxekcjs_je", "gyxjzzcxekcjs_qendkjzjze#gyxjzzcxekcjs_je");
            temMap.put("gyxjzzcxekcjs_qyndkjzjze#gyxjzzcxekcjs_je", "gyxjzzcxekcjs_qyndkjzjze#gyxjzzcxekcjs_je");
        }

        DynamicObjectCollection dynamicObjects = ItpMultiDataQueryBussiness.queryCellvaluesByIdAndCellkeyList(
            Long.parseLong(draftId), new ArrayList<>(temMap.keySet()));
        if (ObjectUtils.isEmpty(dynamicObjects)) {
            return resultMap;
        }
        for (DynamicObject object : dynamicObjects) {
            // Each row's cellnumber is translated back through temMap to the returned key.
            resultMap.put(temMap.get(object.getString("cellnumber")),
                object.getString("value"));
        }
        return resultMap;

    }

    /**
     * 业务类型获取动态列字段
     * 
     * @param row
     * @return
     */
    public static String getDynColumnByRow(String row) {
        // No key is a prefix of another, so at most one entry can match and HashMap iteration
        // order does not change the result. For example, "sjjs_dqsdsfy_zmtzxm#1" gives "#sjjs_je".
        Map<String, String> map = new HashMap<>(16);
        map.put("zcycgl_", "#zcycgl_bnbd_zdqs");
        map.put("dqsds_jnsejm_xm#1", "#dqsds_bndb_zdqs");
        map.put("dqsds_jwsedm_xm#1", "#dqsds_bndb_zdqs");
        map.put("sjjs_", "#sjjs_je");
        // A row of the asset or tax-adjustment group, such as "zcycgl_yjxcy_cyxm#1", matches its
        // group's prefix.
        for (Map.Entry<String, String> entry : map.entrySet()) {
            if (StringUtils.startsWith(row, entry.getKey())) {
                return entry.getValue();
            }
        }
        // Returned for rows outside these groups, such as "dqsds_yjxcy_cyxm#1", and for null,
        // since StringUtils.startsWith returns false on null.
        return "";
    }

}
