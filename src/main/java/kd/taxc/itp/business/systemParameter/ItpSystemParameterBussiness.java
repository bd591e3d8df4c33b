/*
 * Reads per-organization values of the "itp" application parameters through SystemParamUtil and
 * turns them into strings or booleans for callers. Each getter fetches one parameter key for the
 * given org id and falls back to a fixed value when the result is empty: an empty string for most
 * text settings, "12" for the two data-source settings, "0" for the init data and false for the
 * flags. The two fetch-column methods take no org id. They translate a mode string, such as the
 * one getItpZcjtsqz returns, into a column code, so callers read the setting first and then map
 * it.
 */
package kd.taxc.itp.business.systemParameter;

import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

import org.apache.commons.lang3.ObjectUtils;

/**
 * @description 初始化业务 相关系统参数
 */
public class ItpSystemParameterBussiness {

    /**
     * 四类差异表取数模式 期末余额13行
     */
    public static final String QMYETHIRTEEN = "qmyeThirteen";

    /**
     * 四类差异表取数模式 本年计提13行
     */
    public static final String BNJTTHIRTEEN = "bnjtThirteen";

    /**
     * 期末余额
     */
    public static final String QMYE = "qmye";
    /**
     * 本年计提
     */
    public static final String BNJT = "bnjt";
    /**
     * The flag getters compare the parameter text with this ignoring case, so "TRUE" and "True"
     * also count as on.
     */
    public static final String TRUE = "true";

    /**
     * 获取已经初始化的数据 包括 应纳所得税差异单 和 纳税调整单
     *
     * @param orgId
     * @return String 2-应纳所得税差异单 1-纳税调整单 0-无数据
     */
    public static String getItpInitdata(Long orgId) {
        Object init = SystemParamUtil.getAppParameter("itp", "initdata", orgId);
        if (ObjectUtils.isNotEmpty(init)) {
            String initdataParam=init.toString();
            if (StringUtil.isNotEmpty(initdataParam)){
                // The parameter may hold several comma-separated values, and the first element
                // that matches either marker decides the result. For example,
                // "x,thirteenJtDraft,sdsdyjts" returns "2" because the loop reaches
                // thirteenJtDraft first. Elements are not trimmed, so " sdsdyjts" with a leading
                // space matches neither marker.
                String[] params=initdataParam.split(",");
                for(String value:params){
                    if (StringUtil.equalsIgnoreCase(value,"sdsdyjts")){
                        return "1";
                    }else if (StringUtil.equalsIgnoreCase(value,"thirteenJtDraft")){
                        return "2";
                    }
                }
            }
            // When no element matches, the raw parameter text is returned unchanged, so callers
            // can receive values other than "0", "1" or "2".
            return init.toString();
        }
        //无数据 为0.
        return "0";
    }

    /**
     * 获取主从企业税前分配设置
     *
     * @param orgId
     */
    public static String getItpZcjtsqz(Long orgId) {
        //主从企业税前分配的系统参数
        Object zcjtsqz = SystemParamUtil.getAppParameter("itp", "zcjtsqz", orgId);
        // A missing or empty setting yields an empty string, which getItpZcjtFetchDataColumn maps
        // to "-1".
        return ObjectUtils.isNotEmpty(zcjtsqz) ? zcjtsqz.toString() : "";
    }

    /**
     * Groups the four modes by balance kind: both closing-balance modes give "1" and both
     * current-year accrual modes give "2", whether or not the 13-row variant is chosen. Empty or
     * unknown values give "-1", and the comparison is case-sensitive.
     */
    public static String getItpZcjtFetchDataColumn(String itpZcjtsqz) {
        if (ObjectUtils.isEmpty(itpZcjtsqz)) {
            return "-1";
        } else if (QMYE.equals(itpZcjtsqz) || QMYETHIRTEEN.equals(itpZcjtsqz)) {
            //期末余额
            return "1";
        } else if (BNJT.equals(itpZcjtsqz) || BNJTTHIRTEEN.equals(itpZcjtsqz)) {
            //本年计提
            return "2";
        }
        return "-1";
    }

    /**
     * Groups the same four modes the other way, by row layout: plain "qmye" and "bnjt" give "1",
     * and the 13-row variants give "2". For example, "qmyeThirteen" gives "1" from
     * getItpZcjtFetchDataColumn but "2" here. Empty or unknown values give "-1".
     */
    public static String getItpZcjtFetchDraftDataColumn(String itpZcjtsqz) {
        if (ObjectUtils.isEmpty(itpZcjtsqz)) {
            return "-1";
        } else if (QMYE.equals(itpZcjtsqz) || BNJT.equals(itpZcjtsqz)) {
            //期末余额、本年计提
            return "1";
        } else if (QMYETHIRTEEN.equals(itpZcjtsqz) || BNJTTHIRTEEN.equals(itpZcjtsqz)) {
            //期末余额13行、本年计提13行
            return "2";
        }
        return "-1";
    }
    /**
     * @return java.lang.String 税金调整人账年度
     * @description 获取
     */
    public static String getItpSjtzrznd(Long orgId) {
        Object sjtzrznd = SystemParamUtil.getAppParameter("itp", "sjtzrznd", orgId);
        return ObjectUtils.isNotEmpty(sjtzrznd) ? sjtzrznd.toString() : "";
    }

    /**
     * @return java.lang.String 合计调整人账年度
     */
    public static String getItpHjtzrznd(Long orgId) {
        Object hjtzrznd = SystemParamUtil.getAppParameter("itp", "hjtzrznd", orgId);
        return ObjectUtils.isNotEmpty(hjtzrznd) ? hjtzrznd.toString() : "";
    }

    /**
     * Reads the same "jtsdshjsbd" key as getJtsdshjsbd, but it does not check the org id and
     * converts the value with toString instead of a cast.
     */
    public static String getItpJtsdshjsbd(Long orgId) {
        Object jtsdshjsbd = SystemParamUtil.getAppParameter("itp", "jtsdshjsbd", orgId);
        return ObjectUtils.isNotEmpty(jtsdshjsbd) ? jtsdshjsbd.toString() : "";
    }

    /**
     * @return java.lang.String 主从企业数据来源 ITP推送数据 自定义数据源
     */
    public static String getItpZcjtDatasource(Long orgId) {
        Object zcjtdatasource = SystemParamUtil.getAppParameter("itp", "zcjtdatasource", orgId);
        // Both data-source getters default to "12" rather than to an empty string when the
        // parameter is unset.
        return ObjectUtils.isNotEmpty(zcjtdatasource) ? zcjtdatasource.toString() : "12";
    }

    /**
     * 是否开启允许当月所得税分支费用入账功能
     */
    public static boolean getItpDysdszcfzfkrz(Long orgId) {
        Object fkrz = SystemParamUtil.getAppParameter("itp", "dysdszcfzfkrz", orgId);
        // A null value, an empty value or any text other than "true" (ignoring case) reads as
        // false.
        if (ObjectUtils.isNotEmpty(fkrz) && TRUE.equalsIgnoreCase(fkrz.toString())) {
            return true;
        }
        return false;
    }

    /**
     * 是否开启预交所得税无确认的费用计入预交
     */
    public static boolean getItpXsdysdswqrdg(Long orgId) {
        Object wqr = SystemParamUtil.getAppParameter("itp", "xsdysdswqrdg", orgId);
        if (ObjectUtils.isNotEmpty(wqr) && TRUE.equalsIgnoreCase(wqr.toString())) {
            return true;
        }
        return false;
    }

    /**
     * @return java.lang.String 年初余额数据来源 ITP推送数据 自定义数据源
     */
    public static String getItpNcyeDatasource(Long orgId) {
        Object ncyedatasource = SystemParamUtil.getAppParameter("itp", "ncyedatasource", orgId);
        return ObjectUtils.isNotEmpty(ncyedatasource) ? ncyedatasource.toString() : "12";
    }

    /**
     * 是否开启新税二免三减待关闭
     */
    public static boolean getItpXssedmdg(Long orgId) {
        Object xssedmdg = SystemParamUtil.getAppParameter("itp", "xssedmdg", orgId);
        if (ObjectUtils.isNotEmpty(xssedmdg) && TRUE.equalsIgnoreCase(xssedmdg.toString())) {
            return true;
        }
        return false;
    }

    /**
     * 是否不享受小微企业优惠
     */
    public static boolean getItpXsxwqyyh(Long orgId) {
        Object xsxwqyyh = SystemParamUtil.getAppParameter("itp", "xsxwqyyh", orgId);
        if (ObjectUtils.isNotEmpty(xsxwqyyh) && TRUE.equalsIgnoreCase(xsxwqyyh.toString())) {
            return true;
        }
        return false;
    }

    /**
     * 获取集团所得税合计计算判断
     * 
     * @param orgid
     */
    public static String getJtsdshjsbd(Long orgid) {
        // A null or empty org id returns an empty string without querying the parameter.
        if (ObjectUtils.isEmpty(orgid)) {
            return "";
        }
        // Unlike getItpJtsdshjsbd, this casts the stored value to String instead of calling
        // toString.
        String appParameter = (String) SystemParamUtil.getAppParameter("itp", "jtsdshjsbd", orgid);
        return ObjectUtils.isEmpty(appParameter) ? "" : appParameter;
    }
}
