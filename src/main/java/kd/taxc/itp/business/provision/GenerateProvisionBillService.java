/*
 * Defines a provision-bill generation contract and two enums that decide which provision items a
 * declaration draft produces and how each item's amount and entry date are computed.
 * TemplateProvisionItemEnum maps a template number to a default list of item numbers, which
 * org-level app parameters and the draft's comparison type can replace. Those numbers resolve back
 * to ProvisionItemEnum constants through getEnumByProvisionItem. Each constant computes its total
 * from stored cells in tpo_declare_detail_tsd, either as a single cell or as a conditional sum
 * over dynamic rows multiplied by a deferred tax rate. The shared helpers also find the accounting
 * org and the related prior-year or current-period drafts.
 */
package kd.taxc.itp.business.provision;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.bos.orgrelation.OrgRelationDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.bos.view.ViewDataServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.itp.business.provision.impl.AbstractTaxesTotalCalculationServiceImpl;
import kd.taxc.itp.business.provision.impl.TaxesTotalFromCellValueServiceImpl;
import kd.taxc.itp.business.provision.impl.TaxesTotalFromDynRowCellValueServiceImpl;
import kd.taxc.itp.business.systemParameter.ItpSystemParameterBussiness;
import kd.taxc.itp.common.enums.CellValueCalConditionEnum;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;

public interface GenerateProvisionBillService {

    /**
     * Interface fields are implicitly public static final, so this one logger is shared by every
     * constant of both enums; getCommonTotal and getCurYearLastSdsjt write their draft ids,
     * filters and results to it.
     */
    static final Log logger = LogFactory.getLog(GenerateProvisionBillService.ProvisionItemEnum.class);

    /**
     * Takes a list of draft ids and returns maps from draft id to a string, grouped under Boolean
     * keys; the implementations decide what each key holds.
     */
    Map<Boolean, Map<Long, String>> generateProvisionBill(List<Long> draftidList);

    /**
     * Each constant pairs a template number with a default item-number array and overrides
     * getHighPriorityProvisionItems, whose non-empty result wins over the default in
     * getProvisionItems(DynamicObject).
     */
    public enum TemplateProvisionItemEnum{
        /**
         * Defaults to JTSX-0002, 0003 and 0004; the override may swap in a five-item list that
         * keeps JTSX-0002 and adds JTSX-YS-0001 to 0004.
         */
        INCOME_TAX_ADJ_BD("INCOME-TAX-ADJ-BD", new String[]{ProvisionItemEnum.JTSX_0002.getProvisionItemNumber(), ProvisionItemEnum.JTSX_0003.getProvisionItemNumber(), ProvisionItemEnum.JTSX_0004.getProvisionItemNumber()}) {
            @Override
            public String[] getHighPriorityProvisionItems(DynamicObject draftDynamicObject){
                // String.valueOf turns a missing parameter into the text "null", which is not
                // "false", so an unset dysdszcfzfkrz still selects the five-item list.
                String dysdszcfzfkrzParamValue = String.valueOf(SystemParamUtil.getAppParameter("itp", "dysdszcfzfkrz", draftDynamicObject.getLong("org.id")));
                // The match ignores case, so "FALSE" also returns null, and returning null makes
                // getProvisionItems fall back to the three default items.
                if(Boolean.FALSE.toString().equalsIgnoreCase(dysdszcfzfkrzParamValue)){
                    return null;
                }
                return new String[]{ProvisionItemEnum.JTSX_0002.getProvisionItemNumber(), ProvisionItemEnum.JTSX_YS_0001.getProvisionItemNumber(),
                        ProvisionItemEnum.JTSX_YS_0002.getProvisionItemNumber(), ProvisionItemEnum.JTSX_YS_0003.getProvisionItemNumber(),
                        ProvisionItemEnum.JTSX_YS_0004.getProvisionItemNumber()};
            }

        },
        /**
         * Same item lists and parameter check as INCOME_TAX_ADJ_BD.
         */
        INCOME_TAX_ADJ_BD_H("INCOME-TAX-ADJ-BD-H", new String[]{ProvisionItemEnum.JTSX_0002.getProvisionItemNumber(), ProvisionItemEnum.JTSX_0003.getProvisionItemNumber(), ProvisionItemEnum.JTSX_0004.getProvisionItemNumber()}) {
            @Override
            public String[] getHighPriorityProvisionItems(DynamicObject draftDynamicObject){
                String dysdszcfzfkrzParamValue = String.valueOf(SystemParamUtil.getAppParameter("itp", "dysdszcfzfkrz", draftDynamicObject.getLong("org.id")));
                if(Boolean.FALSE.toString().equalsIgnoreCase(dysdszcfzfkrzParamValue)){
                    return null;
                }
                return new String[]{ProvisionItemEnum.JTSX_0002.getProvisionItemNumber(), ProvisionItemEnum.JTSX_YS_0001.getProvisionItemNumber(),
                        ProvisionItemEnum.JTSX_YS_0002.getProvisionItemNumber(), ProvisionItemEnum.JTSX_YS_0003.getProvisionItemNumber(),
                        ProvisionItemEnum.JTSX_YS_0004.getProvisionItemNumber()};
            }
        },
        /**
         * Same item lists and parameter check as INCOME_TAX_ADJ_BD.
         */
        INCOME_TAX_ADJ_JT("INCOME-TAX-ADJ-JT", new String[]{ProvisionItemEnum.JTSX_0002.getProvisionItemNumber(), ProvisionItemEnum.JTSX_0003.getProvisionItemNumber(), ProvisionItemEnum.JTSX_0004.getProvisionItemNumber()}) {
            @Override
            public String[] getHighPriorityProvisionItems(DynamicObject draftDynamicObject){
                String dysdszcfzfkrzParamValue = String.valueOf(SystemParamUtil.getAppParameter("itp", "dysdszcfzfkrz", draftDynamicObject.getLong("org.id")));
                if(Boolean.FALSE.toString().equalsIgnoreCase(dysdszcfzfkrzParamValue)){
                    return null;
                }
                return new String[]{ProvisionItemEnum.JTSX_0002.getProvisionItemNumber(), ProvisionItemEnum.JTSX_YS_0001.getProvisionItemNumber(),
                        ProvisionItemEnum.JTSX_YS_0002.getProvisionItemNumber(), ProvisionItemEnum.JTSX_YS_0003.getProvisionItemNumber(),
                        ProvisionItemEnum.JTSX_YS_0004.getProvisionItemNumber()};
            }
        },
        /**
         * Same item lists and parameter check as INCOME_TAX_ADJ_BD.
         */
        INCOME_TAX_ADJ_JT_H("INCOME-TAX-ADJ-JT-H", new String[]{ProvisionItemEnum.JTSX_0002.getProvisionItemNumber(), ProvisionItemEnum.JTSX_0003.getProvisionItemNumber(), ProvisionItemEnum.JTSX_0004.getProvisionItemNumber()}) {
            @Override
            public String[] getHighPriorityProvisionItems(DynamicObject draftDynamicObject){
                String dysdszcfzfkrzParamValue = String.valueOf(SystemParamUtil.getAppParameter("itp", "dysdszcfzfkrz", draftDynamicObject.getLong("org.id")));
                if(Boolean.FALSE.toString().equalsIgnoreCase(dysdszcfzfkrzParamValue)){
                    return null;
                }
                return new String[]{ProvisionItemEnum.JTSX_0002.getProvisionItemNumber(), ProvisionItemEnum.JTSX_YS_0001.getProvisionItemNumber(),
                        ProvisionItemEnum.JTSX_YS_0002.getProvisionItemNumber(), ProvisionItemEnum.JTSX_YS_0003.getProvisionItemNumber(),
                        ProvisionItemEnum.JTSX_YS_0004.getProvisionItemNumber()};
            }
        },
        /**
         * Defaults to JTSX-0005 to 0008, but getJtYSbbdProvisionItems never returns null or an
         * empty array, so for this constant the default list is not used by
         * getProvisionItems(DynamicObject).
         */
        PRO_DECLARE_THAN_BD("PRO-DECLARE-THAN-BD", new String[]{ProvisionItemEnum.JTSX_0005.getProvisionItemNumber(), ProvisionItemEnum.JTSX_0006.getProvisionItemNumber(), ProvisionItemEnum.JTSX_0007.getProvisionItemNumber(), ProvisionItemEnum.JTSX_0008.getProvisionItemNumber()}) {
            @Override
            public String[] getHighPriorityProvisionItems(DynamicObject draftDynamicObject) {
                return getJtYSbbdProvisionItems(draftDynamicObject);
            }
        },
        /**
         * Same selection as PRO_DECLARE_THAN_BD.
         */
        PRO_DECLARE_THAN_JT("PRO-DECLARE-THAN-JT", new String[]{ProvisionItemEnum.JTSX_0005.getProvisionItemNumber(), ProvisionItemEnum.JTSX_0006.getProvisionItemNumber(), ProvisionItemEnum.JTSX_0007.getProvisionItemNumber(), ProvisionItemEnum.JTSX_0008.getProvisionItemNumber()}) {
            @Override
            public String[] getHighPriorityProvisionItems(DynamicObject draftDynamicObject){
                return getJtYSbbdProvisionItems(draftDynamicObject);
            }
        };

        private String template;
        /**
         * The getters hand out this array itself, so a caller that writes into it changes the list
         * for every later use of the constant.
         */
        private String[] provisionItems;

        TemplateProvisionItemEnum(String template, String[] provisionItems){
            this.template = template;
            this.provisionItems = provisionItems;
        }

        public String getTemplate(){
            return template;
        }

        public String[] getProvisionItems(){
            return provisionItems;
        }

        /**
         * A null or zero-length high-priority result falls back to the constructor's array; for
         * example, INCOME_TAX_ADJ_BD with dysdszcfzfkrz set to "false" returns JTSX-0002, 0003 and
         * 0004.
         */
        public String[] getProvisionItems(DynamicObject draftDynamicObject){
            String[] highPriorityProvisionItems = getHighPriorityProvisionItems(draftDynamicObject);
            if(highPriorityProvisionItems==null||highPriorityProvisionItems.length==0){
                return provisionItems;
            }
            return highPriorityProvisionItems;
        }

        /**
         * Linear, case-sensitive scan; an unknown or null template returns null, so callers must
         * check before calling instance methods.
         */
        public static TemplateProvisionItemEnum getEnumByTemplate(String template) {
            for (TemplateProvisionItemEnum templateProvisionItemEnum : TemplateProvisionItemEnum.values()) {
                if (templateProvisionItemEnum.getTemplate().equals(template)) {
                    return templateProvisionItemEnum;
                }
            }
            return null;
        }

        /**
         * Base hook returning null, which makes getProvisionItems(DynamicObject) use the default
         * array.
         */
        public String[] getHighPriorityProvisionItems(DynamicObject draftDynamicObject){
            return null;
        }


        /**
         * 按系统参数和比对类型获取预算比对模板的计提项目
         */
        protected String[] getJtYSbbdProvisionItems(DynamicObject draftDynamicObject) {
            // Unlike the template overrides, this test needs exactly "true" (case-sensitive), so
            // any other value, including an unset parameter, takes the outer else branch.
            String dysdszcfzfkrzParamValue = String.valueOf(SystemParamUtil.getAppParameter("itp", "dysdszcfzfkrz", draftDynamicObject.getLong("org.id")));
            String jtsdshjsbdParamValue = (String) SystemParamUtil.getAppParameter("itp", "jtsdshjsbd", draftDynamicObject.getLong("org.id"));
            //true-是
            if("true".equals(dysdszcfzfkrzParamValue)){
                //tsbd：实际调整与合理调整的计提项目均生成
                if("tsbd".equals(jtsdshjsbdParamValue)){
                    // With jtsdshjsbd equal to "tsbd", both groups are generated: the three items
                    // whose entry date comes from sjtzrznd (JTSX-0005, YS-0005, YS-0007) and the
                    // three that use hjtzrznd (JTSX-0007, YS-0006, YS-0008).
                    return new String[]{ProvisionItemEnum.JTSX_0005.getProvisionItemNumber(),ProvisionItemEnum.JTSX_YS_0005.getProvisionItemNumber(),ProvisionItemEnum.JTSX_YS_0007.getProvisionItemNumber(), ProvisionItemEnum.JTSX_0007.getProvisionItemNumber(),ProvisionItemEnum.JTSX_YS_0006.getProvisionItemNumber(), ProvisionItemEnum.JTSX_YS_0008.getProvisionItemNumber()};
                }else{
                    // Any other jtsdshjsbd value, including null, leaves the choice to the draft's
                    // comparisontype: "sdbd" keeps only the sjtzrznd group, and every other value,
                    // null included, keeps only the hjtzrznd group.
                    if("sdbd".equals(draftDynamicObject.getString("comparisontype"))){
                        return new String[]{ProvisionItemEnum.JTSX_0005.getProvisionItemNumber(),ProvisionItemEnum.JTSX_YS_0005.getProvisionItemNumber(),ProvisionItemEnum.JTSX_YS_0007.getProvisionItemNumber()};
                    }else{
                        return new String[]{ ProvisionItemEnum.JTSX_0007.getProvisionItemNumber(),ProvisionItemEnum.JTSX_YS_0006.getProvisionItemNumber(), ProvisionItemEnum.JTSX_YS_0008.getProvisionItemNumber()};
                    }
                }
            }else{
                // With dysdszcfzfkrz not "true", the same tsbd/sdbd split applies to the plain
                // items: all four of JTSX-0005 to 0008, or the 0005/0006 pair, or the 0007/0008
                // pair.
                if("tsbd".equals(jtsdshjsbdParamValue)){
                    return new String[]{ProvisionItemEnum.JTSX_0005.getProvisionItemNumber(),  ProvisionItemEnum.JTSX_0006.getProvisionItemNumber(), ProvisionItemEnum.JTSX_0007.getProvisionItemNumber(), ProvisionItemEnum.JTSX_0008.getProvisionItemNumber()};
                }else{
                    if("sdbd".equals(draftDynamicObject.getString("comparisontype"))){
                        return new String[]{ProvisionItemEnum.JTSX_0005.getProvisionItemNumber(),  ProvisionItemEnum.JTSX_0006.getProvisionItemNumber()};
                    }else {
                        return new String[]{ProvisionItemEnum.JTSX_0007.getProvisionItemNumber(), ProvisionItemEnum.JTSX_0008.getProvisionItemNumber()};
                    }
                }
            }
        }
    }


    /**
     * 计提项目枚举类
     */
    public enum ProvisionItemEnum{
        /**
         * Every constant overrides getTotal; the comparison items also override getEntryDate, and
         * the others keep the default entry date skssqz. JTSX-0002 returns one stored cell of the
         * draft, or zero when the cell is absent or blank.
         */
        JTSX_0002("JTSX-0002") {
            @Override
            public BigDecimal getTotal(DynamicObject draftDynamicObject) {
                return getCellValue(draftDynamicObject.getLong("id"), "sjjs_dqsdsfy_bqtz#sjjs_je");
            }
        },
        JTSX_0003("JTSX-0003") {
            @Override
            public BigDecimal getTotal(DynamicObject draftDynamicObject) {
                return getCellValue(draftDynamicObject.getLong("id"), "sjjs_dqsdszcfz_ydqmye#sjjs_je");
            }
        },
        JTSX_0004("JTSX-0004") {
            @Override
            public BigDecimal getTotal(DynamicObject draftDynamicObject) {
                // Sign is flipped after lookup: a stored 1200.50 yields -1200.50, and a missing
                // cell yields zero.
                BigDecimal bigDecimal = getCellValue(draftDynamicObject.getLong("id"), "sjjs_dqsdszcfz_zmyjt#sjjs_je");
                return bigDecimal.negate();
            }
        },
        /**
         * JTSX-0005 and 0006 read the jtysbbd_sjtz column with their entry date from sjtzrznd,
         * while 0007 and 0008 read jtysbbd_hjtz with their date from hjtzrznd; the date can be
         * null when the parameter does not resolve.
         */
        JTSX_0005("JTSX-0005") {
            @Override
            public Date getEntryDate(DynamicObject draftDynamicObject) {
                return getSjtzOrHjtzEntryDate("sjtzrznd", draftDynamicObject);
            }

            @Override
            public BigDecimal getTotal(DynamicObject draftDynamicObject) {
                return getCellValue(draftDynamicObject.getLong("id"), "dqsds_sjynsdse#jtysbbd_sjtz");
            }

        },
        JTSX_0006("JTSX-0006") {
            @Override
            public Date getEntryDate(DynamicObject draftDynamicObject) {
                return getSjtzOrHjtzEntryDate("sjtzrznd", draftDynamicObject);
            }

            @Override
            public BigDecimal getTotal(DynamicObject draftDynamicObject) {
                return getCellValue(draftDynamicObject.getLong("id"), "dysds_dysdshj#jtysbbd_sjtz");
            }

        },
        JTSX_0007("JTSX-0007") {
            @Override
            public Date getEntryDate(DynamicObject draftDynamicObject) {
                return getSjtzOrHjtzEntryDate("hjtzrznd", draftDynamicObject);
            }

            @Override
            public BigDecimal getTotal(DynamicObject draftDynamicObject) {
                return getCellValue(draftDynamicObject.getLong("id"), "dqsds_sjynsdse#jtysbbd_hjtz");
            }

        },
        JTSX_0008("JTSX-0008") {
            @Override
            public Date getEntryDate(DynamicObject draftDynamicObject) {
                return getSjtzOrHjtzEntryDate("hjtzrznd", draftDynamicObject);
            }

            @Override
            public BigDecimal getTotal(DynamicObject draftDynamicObject) {
                return getCellValue(draftDynamicObject.getLong("id"), "dysds_dysdshj#jtysbbd_hjtz");
            }
        },
        /**
         * JTSX-YS-0001 to 0004 read single sjjs cells; 0002 and 0004 return the negated value.
         */
        JTSX_YS_0001("JTSX-YS-0001") {
            @Override
            public BigDecimal getTotal(DynamicObject draftDynamicObject) {
                return getCellValue(draftDynamicObject.getLong("id"), "sjjs_dqsdszc_ydqmye#sjjs_je");
            }
        },
        JTSX_YS_0002("JTSX-YS-0002") {
            @Override
            public BigDecimal getTotal(DynamicObject draftDynamicObject) {
                // Subtracting from zero negates the cell, so 300 becomes -300 and a missing cell
                // stays zero.
                return BigDecimal.ZERO.subtract(getCellValue(draftDynamicObject.getLong("id"), "sjjs_dqsdszc_zmyjt#sjjs_je"));
            }
        },
        JTSX_YS_0003("JTSX-YS-0003") {
            @Override
            public BigDecimal getTotal(DynamicObject draftDynamicObject) {
                return getCellValue(draftDynamicObject.getLong("id"), "sjjs_dqsdsfz_ydqmye#sjjs_je");
            }
        },
        JTSX_YS_0004("JTSX-YS-0004") {
            @Override
            public BigDecimal getTotal(DynamicObject draftDynamicObject) {
                return BigDecimal.ZERO.subtract(getCellValue(draftDynamicObject.getLong("id"), "sjjs_dqsdsfz_zmyjt#sjjs_je"));
            }
        },
        /**
         * Sums rows that compare greater than or equal to zero in the jtysbbd_sjtz column and,
         * through its own getIsContainsKmbks, adds the dqsds_kmbks part before applying the tax
         * rate.
         */
        JTSX_YS_0005("JTSX-YS-0005") {
            @Override
            public Date getEntryDate(DynamicObject draftDynamicObject) {
                return getSjtzOrHjtzEntryDate("sjtzrznd", draftDynamicObject);
            }

            @Override
            public BigDecimal getTotal(DynamicObject draftDynamicObject) {
                return getCommonTotal(draftDynamicObject, CellValueCalConditionEnum.GREATER_THAN_OR_EQUALS, "jtysbbd_sjtz");
            }

            @Override
            public BigDecimal getIsContainsKmbks(DynamicObject dynamicObject, CellValueCalConditionEnum calCondition, String columnDimension, Map<String,Object> extendParam1) {
                // The map carries the kmbks cell of the same column, tells the service not to
                // apply the rate (getCommonTotal applies it once later) and passes the comparison;
                // putAll runs last, so preyeardraftId and preyearcellnumber from the caller
                // override any same-named key.
                TaxesTotalFromCellValueServiceImpl taxesTotalFromCellValueService = new TaxesTotalFromCellValueServiceImpl();
                Map<String, Object> cellkeyextendParam = new HashMap<String, Object>(16);
                cellkeyextendParam.put("cellNumber", "dqsds_kmbks#"+columnDimension);
                cellkeyextendParam.put("isMultiplyTaxRate", Boolean.FALSE);
                cellkeyextendParam.put("condition", calCondition);
                cellkeyextendParam.putAll(extendParam1);
                BigDecimal kmbkstaxesTotal = taxesTotalFromCellValueService.getTaxesTotal(dynamicObject, cellkeyextendParam);
                // For a BigDecimal this only tests for null, so a null service result becomes zero
                // and a real zero passes through unchanged.
                if(ObjectUtils.isNotEmpty(kmbkstaxesTotal)){
                    return kmbkstaxesTotal;
                }
                return BigDecimal.ZERO;
            }
        },
        /**
         * Mirror of JTSX-YS-0005 for the jtysbbd_hjtz column and the hjtzrznd entry date.
         */
        JTSX_YS_0006("JTSX-YS-0006") {
            @Override
            public Date getEntryDate(DynamicObject draftDynamicObject) {
                return getSjtzOrHjtzEntryDate("hjtzrznd", draftDynamicObject);
            }

            @Override
            public BigDecimal getTotal(DynamicObject draftDynamicObject) {
                return getCommonTotal(draftDynamicObject, CellValueCalConditionEnum.GREATER_THAN_OR_EQUALS, "jtysbbd_hjtz");
            }

            @Override
            public BigDecimal getIsContainsKmbks(DynamicObject dynamicObject, CellValueCalConditionEnum calCondition, String columnDimension, Map<String,Object> extendParam1) {
                TaxesTotalFromCellValueServiceImpl taxesTotalFromCellValueService = new TaxesTotalFromCellValueServiceImpl();
                Map<String, Object> cellkeyextendParam = new HashMap<String, Object>(16);
                cellkeyextendParam.put("cellNumber", "dqsds_kmbks#"+columnDimension);
                cellkeyextendParam.put("isMultiplyTaxRate", Boolean.FALSE);
                cellkeyextendParam.put("condition", calCondition);
                cellkeyextendParam.putAll(extendParam1);
                BigDecimal kmbkstaxesTotal = taxesTotalFromCellValueService.getTaxesTotal(dynamicObject, cellkeyextendParam);
                if(ObjectUtils.isNotEmpty(kmbkstaxesTotal)){
                    return kmbkstaxesTotal;
                }
                return BigDecimal.ZERO;
            }
        },
        /**
         * Sums rows below zero in the jtysbbd_sjtz column; it keeps the base getIsContainsKmbks,
         * so no kmbks amount is added.
         */
        JTSX_YS_0007("JTSX-YS-0007") {
            @Override
            public Date getEntryDate(DynamicObject draftDynamicObject) {
                return getSjtzOrHjtzEntryDate("sjtzrznd", draftDynamicObject);
            }

            @Override
            public BigDecimal getTotal(DynamicObject draftDynamicObject) {
                return getCommonTotal(draftDynamicObject, CellValueCalConditionEnum.LESS_THAN, "jtysbbd_sjtz");
            }
        },
        /**
         * Mirror of JTSX-YS-0007 for the jtysbbd_hjtz column and the hjtzrznd entry date.
         */
        JTSX_YS_0008("JTSX-YS-0008") {
            @Override
            public Date getEntryDate(DynamicObject draftDynamicObject) {
                return getSjtzOrHjtzEntryDate("hjtzrznd", draftDynamicObject);
            }

            @Override
            public BigDecimal getTotal(DynamicObject draftDynamicObject) {
                return getCommonTotal(draftDynamicObject, CellValueCalConditionEnum.LESS_THAN, "jtysbbd_hjtz");
            }
        },
        /**
         * The placeholder items always total zero. The two DEFAULT_JTBD constants differ in their
         * numbers and in which entry-date parameter they read.
         */
        DEFAULT_JTSX("default_jtsx") {
            @Override
            public BigDecimal getTotal(DynamicObject draftDynamicObject) {
                return BigDecimal.ZERO;
            }
        },
        DEFAULT_JTBDSJSX("default_jtbdsx") {
            @Override
            public BigDecimal getTotal(DynamicObject draftDynamicObject) {
                return BigDecimal.ZERO;
            }

            @Override
            public Date getEntryDate(DynamicObject draftDynamicObject) {
                return getSjtzOrHjtzEntryDate("sjtzrznd", draftDynamicObject);
            }
        },
        DEFAULT_JTBDHJSX("default_jtbdhjsx") {
            @Override
            public BigDecimal getTotal(DynamicObject draftDynamicObject) {
                return BigDecimal.ZERO;
            }

            @Override
            public Date getEntryDate(DynamicObject draftDynamicObject) {
                return getSjtzOrHjtzEntryDate("hjtzrznd", draftDynamicObject);
            }
        };

        /**
         * Item number matched by getEnumByProvisionItem and listed in the
         * TemplateProvisionItemEnum arrays; the match is exact text.
         */
        private String provisionItemNumber;

        private static final String BIZTYPE_NUMBER_YWLB0004 = "YWLB0004";
        private static final String BIZTYPE_NUMBER_YWLB0001 = "YWLB0001";
        /**
         * Dynamic-row number shared by the row list in getCommonTotal and the fetch-item row
         * filter in getGaapZctzCellValue.
         */
        private static final String DQSDS_GAAPTZ_CYXM = "dqsds_gaaptz_cyxm#1";
        /**
         * The leading % suits a like match on cell numbers, the form getGaapZctzCellValue uses for
         * its column filter.
         */
        private static final String JTYSBBD_SJTZ = "%jtysbbd_sjtz";
        /**
         * 计提日期获取，默认为草稿的所属期止
         * @param draftDynamicObject
         * @return
         */
        public Date getEntryDate(DynamicObject draftDynamicObject)  {
            // Default for items without their own getEntryDate: the draft's period-end date.
            return draftDynamicObject.getDate("skssqz");
        }

        /**
         * 查询账务核算主体
         */
        @SuppressWarnings("unchecked")
        public Long getAccountOrg(DynamicObject draftDynamicObject){
            // 获取申报表的纳税主体
            Long taxorgId = draftDynamicObject.getLong("org.id");
            //查询核算组织与纳税主体的关联信息
            Map<String, Object> orgRelationAccountToTax = OrgRelationDataServiceHelper.getOrgRelationAccountToTax(taxorgId, false);
            // With no org relation data, the method falls back to the account-duty view of the tax
            // org itself: its first id, or -1 when the call fails or returns nothing.
            if (ObjectUtils.isEmpty(orgRelationAccountToTax)
                    || !orgRelationAccountToTax.containsKey("data")
                    || ObjectUtils.isEmpty(orgRelationAccountToTax.get("data"))) {
                // 获取账簿集团身份
                TaxResult<List<Long>> listTaxResult = ViewDataServiceHelper.filterOrgAccountDuty(Collections.singletonList(taxorgId));
                if (!listTaxResult.isSuccess() || ObjectUtils.isEmpty(listTaxResult.getData())) {
                    // 账簿身份为空
                    return -1L;
                }
                return listTaxResult.getData().get(0);
            } else {
                // The first relation entry flagged isDefault true supplies the account org; its
                // orgId value is cast to Long directly.
                List<Map<String, Object>> taxList = (List<Map<String, Object>>) orgRelationAccountToTax.get("data");
                if (ObjectUtils.isNotEmpty(taxList)) {
                    // 关联信息存在 isDefault是否是默认账册 true表示默认账册
                    for (Map<String, Object> tax : taxList) {
                        if (tax.containsKey("isDefault") && (boolean) tax.get("isDefault")) {
                            return (Long) tax.get("orgId");
                        }
                    }
                    // Without a default entry, the top-level orgId list decides and duplicates are
                    // removed. For example, with tax org 5: [7, 7] gives 7; [5, 9] gives 9; [5, 8,
                    // 9] gives 5; [0] or [8, 9] gives null. An empty list gives -1, so callers
                    // must handle both -1 and null.
                    List<Long> orgIdList = (List<Long>) orgRelationAccountToTax.get("orgId");
                    if(ObjectUtils.isEmpty(orgIdList)){
                        //未维护
                        return -1L;
                    }
                    // 默认账簿为空，获取账簿集团身份
                    Set<Long> set = new HashSet<>(orgIdList);
                    if(set.size()==1 && !set.stream().findFirst().get().equals(0L)){
                        //账簿关系下只维护唯一账簿，该账簿非集团
                        return set.stream().findFirst().get();
                    }
                    if(set.size()==2 && set.contains(taxorgId)){
                        //账簿关系下只维护唯一账簿，该账簿是集团
                        Long org = 0L;
                        for(Long id : set){
                            if(id.equals(taxorgId)){
                                continue;
                            }
                            org = id;
                            break;
                        }
                        return org;
                    }
                    if(set.size()>2 && set.contains(taxorgId)){
                        //集团账簿是最终账簿
                        return taxorgId;
                    }
                    //存在多账簿且非集团的话，返回null
                    return null;
                }else{
                    return null;
                }
            }
        }

        /**
         * Base kmbks contribution is zero; only JTSX-YS-0005 and JTSX-YS-0006 override it.
         */
        public BigDecimal getIsContainsKmbks(DynamicObject dynamicObject, CellValueCalConditionEnum calCondition, String columnDimension, Map<String,Object> extendParam1){
            return BigDecimal.ZERO;
        }

        public abstract BigDecimal getTotal(DynamicObject draftDynamicObject);

        /**
         * 按条件汇总动态行取数并乘以税率
         * @param draftDynamicObject
         * @return
         */
        public BigDecimal getCommonTotal(DynamicObject draftDynamicObject, CellValueCalConditionEnum calCondition, String columnDimension){
            // The org's zcjtsqz parameter is mapped to a fetch-column code that picks the data
            // source. "1" uses the current draft's jtysbbd_jts column with
            // dysds_kmbks_sh#dysds_qmye as the kmbks cell. "2" uses the prior-year draft's
            // dysds_qmye column with dysds_kmbks_sh#dysds_bnbd_hj. Any other code returns zero
            // before any rate lookup.
            String zcjtsqzValue = ItpSystemParameterBussiness.getItpZcjtsqz(draftDynamicObject.getLong("org.id"));
            String itpZcjtFetchDataColumn = ItpSystemParameterBussiness.getItpZcjtFetchDataColumn(zcjtsqzValue);
            List<ConditionObject> conditions = new ArrayList<>();
            AbstractTaxesTotalCalculationServiceImpl taxesTotalCalculationService = new TaxesTotalFromDynRowCellValueServiceImpl();
            // The prior-year draft id, or 0 when none is found, is needed by branch "2" and is
            // also passed to the kmbks step as preyeardraftId in both branches.
            Long draftId = getCurYearLastSdsjt(draftDynamicObject, true);
            logger.info("===========getCommonTotal==========draftId:"+draftId);
            String cellnumber = "";
            //按系统参数确定的取数列构造条件
            if("1".equals(itpZcjtFetchDataColumn)){
                // Each condition combines a draft id, the comparison against a zero threshold, the
                // column to test and two dynamic-row numbers.
                conditions.add(new ConditionObject(draftDynamicObject.getLong("id"), calCondition, BigDecimal.ZERO, "jtysbbd_jts",
                        Stream.of(DQSDS_GAAPTZ_CYXM, "dqsds_zsxcy_cyxm#1").collect(Collectors.toList())));
                cellnumber = "dysds_kmbks_sh#dysds_qmye";
            }else if("2".equals(itpZcjtFetchDataColumn)){
                //上一年度
                conditions.add(new ConditionObject(draftId, calCondition, BigDecimal.ZERO, "dysds_qmye",
                        Stream.of("dysds_gaapzsxcy_sh_xm#1", "dysds_zsxcy_sh_xm#1").collect(Collectors.toList())));
                cellnumber = "dysds_kmbks_sh#dysds_bnbd_hj";
            }else{
                return BigDecimal.ZERO;
            }
            Map<String, Object> extendParam = new HashMap<>(16);
            extendParam.put("conditions", conditions);
            // The service is limited to business types YWLB0001 and YWLB0004 and to the two listed
            // dynamic rows, summed in the caller's column; isMultiplyTaxRate false keeps the rate
            // out so it is applied only once at the end.
            extendParam.put("bizTypeNumbers", Stream.of(BIZTYPE_NUMBER_YWLB0001, BIZTYPE_NUMBER_YWLB0004).collect(Collectors.toList()));
            extendParam.put("dynRowNos", Stream.of(DQSDS_GAAPTZ_CYXM, "dqsds_zsxcy_cyxm#1").collect(Collectors.toList()));
            extendParam.put("columnDimension", columnDimension);
            extendParam.put("isMultiplyTaxRate", Boolean.FALSE);
            String taxRateCellNumber = "dysds_dysdsl#dysds_snqnjts";
            //取当期草稿中的递延所得税税率
            BigDecimal taxRate = taxesTotalCalculationService.getCellValue(getCurYearLastSdsjt(draftDynamicObject, false), taxRateCellNumber).divide(new BigDecimal(100));
            extendParam.put("taxRate", taxRate);
            BigDecimal taxesTotal = taxesTotalCalculationService.getTaxesTotal(draftDynamicObject, extendParam);
            // 可弥补亏损部分
            Map<String,Object> extendParam1 = new HashMap<String,Object>(16);
            extendParam1.put("preyeardraftId", draftId);
            extendParam1.put("preyearcellnumber", cellnumber);
            BigDecimal kmbkstaxesTotal = getIsContainsKmbks(draftDynamicObject,calCondition, columnDimension,extendParam1);
            // The rate is applied to the sum. For example, a row total of 1000 plus a kmbks part
            // of 200 at rate 0.25 gives 300.00.
            return getMultiplyByTaxRateValue(taxesTotal.add(kmbkstaxesTotal),taxRate);
        }

        public BigDecimal getMultiplyByTaxRateValue(BigDecimal value, BigDecimal taxRate){
            // Rounds half up to two places, so 33.335 gives 33.34 and 33.334 gives 33.33.
            return value.multiply(taxRate).setScale(2, RoundingMode.HALF_UP);
        }

        protected String getParamValue(String paramKey, DynamicObject draftDynamicObject){
            String accountsetType = draftDynamicObject.getString("accountsettype");
            // The parameter is a comma-separated list whose entries begin with an account-set
            // type. For example, "jtzt_bn,bdzt_sn" with accountsettype "jtzt" yields "jtzt_bn".
            // Zero matches, or two or more distinct matches, yield null.
            String rawParamValue = (String) SystemParamUtil.getAppParameter("itp", paramKey, draftDynamicObject.getLong("org.id"));
            String paramValue = null;
            if(StringUtil.isNotEmpty(rawParamValue)){
                String[] params = rawParamValue.split(",");
                List<String> list = Arrays.stream(params).filter(o -> o.startsWith(accountsetType)).distinct().collect(Collectors.toList());
                if(ObjectUtils.isNotEmpty(list) && list.size() == 1){
                    paramValue = list.get(0);
                }
            }
            return paramValue;
        }

        protected Date getSjtzOrHjtzEntryDate(String paramKey, DynamicObject draftDynamicObject){
            String param = getParamValue(paramKey, draftDynamicObject);
            if(ObjectUtils.isNotEmpty(param)){
                // Suffix _bn means a date derived from today: the end of the previous month,
                // except in January, where it is the end of January so the date does not move into
                // the previous year. For example, a run in March gives the end of February.
                if(param.endsWith("_bn")){
                    Date currentDate = new Date();
                    int month = DateUtils.getMonthOfDate(currentDate);
                    if(month==1){
                        //1月取当月月末，其余月份取上月月末
                        return DateUtils.getLastDateOfMonth2(currentDate);
                    }
                    return DateUtils.getLastDateOfMonth2(DateUtils.addMonth(currentDate, -1));
                }
                // Suffix _sn uses the draft's period end; any other suffix, or no resolved
                // parameter, gives null.
                if(param.endsWith("_sn")){
                    return draftDynamicObject.getDate("skssqz");
                }
            }
            return null;
        }

        protected BigDecimal getCellValue(Long draftId, String cellNumber){
            QFilter entryidQ = new QFilter("entryid", "=", draftId);
            QFilter cellnumberQ = new QFilter("cellnumber", "=", cellNumber);
            // Only the first returned row is read, so if several rows share the entry id and cell
            // number, the one used depends on query order; a non-numeric value makes the
            // BigDecimal constructor throw.
            DynamicObjectCollection collection = QueryServiceHelper.query("tpo_declare_detail_tsd", "value", new QFilter[]{entryidQ, cellnumberQ});
            if(ObjectUtils.isNotEmpty(collection) && StringUtil.isNotEmpty(collection.get(0).getString("value"))){
                return new BigDecimal(collection.get(0).getString("value"));
            }
            return BigDecimal.ZERO;
        }

        protected BigDecimal getGaapZctzCellValue(DynamicObject draftDynamicObject, String cellNumber, String culumnEndNumber){
            // Starts from one cell of the draft, then multiplies by the deferred rate found on the
            // INCOME-TAX-ADJ declaration whose period ends on the last day of the year of the
            // draft's skssqq.
            BigDecimal bigDecimal= getCellValue(draftDynamicObject.getLong("id"), cellNumber);
            //查询本纳税年度的所得税率
            Date preYearSkssqz = DateUtils.stringToDate2(DateUtils.getYearOfDate(draftDynamicObject.getDate("skssqq")) + "-12-31");
            DynamicObjectCollection dynamicObjectCollection = queryDeclareMain(draftDynamicObject.getLong("org.id"), draftDynamicObject.getLong("taxsystem.id")
                    , preYearSkssqz, draftDynamicObject.getString("accountsettype"));
            // dysdsSl stays null when no declaration or no rate cell is found, and then falls back
            // to 0.25; a null stored value becomes "0" and gives a rate of zero instead of the
            // fallback.
            BigDecimal dysdsSl= null;
            if(ObjectUtils.isNotEmpty(dynamicObjectCollection)){
                long id = dynamicObjectCollection.get(0).getLong("id");
                DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("tpo_declare_detail_tsd", "id,value,cellnumber"
                        , new QFilter[] {new QFilter("entryid","=",id).and("cellnumber","=","dysds_dysdsl#dysds_snqnjts")});
                if(ObjectUtils.isNotEmpty(dynamicObjects)){
                    String value= dynamicObjects.get(0).getString("value")!=null?dynamicObjects.get(0).getString("value"):"0";
                    // The percent is divided exactly. For example, 15 becomes 0.15 and 12.5
                    // becomes 0.125.
                    dysdsSl = new BigDecimal(value).divide(new BigDecimal("100"));
                }
            }
            if(ObjectUtils.isEmpty(dysdsSl)){
                dysdsSl = new BigDecimal("0.25");
            }
            // For templatetype jtysbbd_bd the base cell is scaled and returned directly, so 1000
            // at 0.25 gives 250.00 and no fetch-item rows are added.
            if(StringUtil.equalsIgnoreCase("jtysbbd_bd",draftDynamicObject.getString("templatetype.number"))){
                return bigDecimal.multiply(dysdsSl).setScale(2, BigDecimal.ROUND_HALF_UP);
            }
            //集团主体要考虑已费用化的数据
            List<String> fetchItemList = queryFetchItem(BIZTYPE_NUMBER_YWLB0004, draftDynamicObject.getLong("taxsystem.id"));
            if(ObjectUtils.isNotEmpty(fetchItemList)){
                QFilter entryidQ = new QFilter("entryid", "=", draftDynamicObject.getLong("id"));
                QFilter dynRowNoQ = new QFilter("dynrowno", "=", DQSDS_GAAPTZ_CYXM);
                QFilter fetchItemValueQ = new QFilter("value", "in", fetchItemList);
                DynamicObjectCollection collection = QueryServiceHelper.query("tpo_declare_detail_tsd", "index", new QFilter[]{entryidQ, dynRowNoQ, fetchItemValueQ});
                if(ObjectUtils.isNotEmpty(collection)){
                    // A matching row's index ties its item cell to its amount cells, so the second
                    // query sums the cells at those indices whose number matches culumnEndNumber
                    // by like.
                    List<Integer> list = collection.stream().map(o -> o.getInt("index")).collect(Collectors.toList());
                    QFilter indexQ = new QFilter("index", "in", list);
                    QFilter cellNumberEndQ = new QFilter("cellnumber", "like", culumnEndNumber);
                    DynamicObjectCollection coll = QueryServiceHelper.query("tpo_declare_detail_tsd", "value", new QFilter[]{entryidQ, dynRowNoQ, indexQ, cellNumberEndQ});
                    for(DynamicObject row : coll){
                        bigDecimal = bigDecimal.add(row.getBigDecimal("value"));
                    }
                }
            }
            return bigDecimal.multiply(dysdsSl).setScale(2, BigDecimal.ROUND_HALF_UP);
        }

        /**
         * Returns the ids as strings because getGaapZctzCellValue compares them with the detail
         * table's value column; an empty list skips the row summing.
         */
        private List<String> queryFetchItem(String bizTypeNumber, Long taxationSys){
            QFilter enableQ = new QFilter("enable", "=", Boolean.TRUE);
            QFilter taxSystemQ = new QFilter("taxationsys", "=", taxationSys);
            QFilter bizTypeNumberQ = new QFilter("biztype.number", "=", bizTypeNumber);
            QFilter isLeafQ = new QFilter("isleaf", "=", Boolean.TRUE);
            DynamicObjectCollection collection = QueryServiceHelper.query("itp_fetchitem", "id", new QFilter[]{enableQ, taxSystemQ, bizTypeNumberQ, isLeafQ});
            return collection.stream().map(row -> row.getString("id")).collect(Collectors.toList());
        }

        /**
         * 查询上一年或者当期的草稿
         * @param draftDynamicObject
         * @return
         */
        protected Long getCurYearLastSdsjt(DynamicObject draftDynamicObject, Boolean datechange){
            // With datechange true, both period bounds move back one year to find last year's
            // draft; with false, the draft's own period is used. The template type is sdsjt_bd for
            // jtysbbd_bd drafts and sdsjt_jt otherwise, and only status C drafts within the bounds
            // match.
            long orgid = draftDynamicObject.getLong("org.id");
            long taxsystemId = draftDynamicObject.getLong("taxsystem.id");
            Date skssqq = draftDynamicObject.getDate("skssqq");
            Date skssqz = draftDynamicObject.getDate("skssqz");
            if(datechange){
                skssqq = ObjectUtils.isNotEmpty(skssqq)? DateUtils.addYear(skssqq, -1):null;
                skssqz = ObjectUtils.isNotEmpty(skssqz)? DateUtils.addYear(skssqz, -1):null;
            }
            String accountsettype = draftDynamicObject.getString("accountsettype");
            String templateType = "jtysbbd_bd".equals(draftDynamicObject.getString("templatetype.number"))?"sdsjt_bd":"sdsjt_jt" ;
            String itpZcjtsqz = ItpSystemParameterBussiness.getItpZcjtsqz(orgid);
            String itpZcjtFetchDraftDataColumn = ItpSystemParameterBussiness.getItpZcjtFetchDraftDataColumn(itpZcjtsqz);
            QFilter filter = new QFilter("org.id", "=", orgid)
                    .and("taxsystem.id", "=", taxsystemId)
                    .and("skssqq", ">=", skssqq)
                    .and("skssqz", "<=", skssqz)
                    .and("accountsettype", "=", accountsettype)
                    .and("templatetype", "=", templateType)
                    .and("billstatus", "=", "C");
            // A fetch-draft code of "2" restricts the search to adjustment-period drafts; every
            // other value restricts it to non-adjustment drafts.
            if("2".equals(itpZcjtFetchDraftDataColumn)){
                //调整期草稿
                filter.and("isadjustperiod", "=", Boolean.TRUE);
            }else{
                //非调整期草稿
                filter.and("isadjustperiod", "=", Boolean.FALSE);
            }
            DynamicObjectCollection collection = QueryServiceHelper.query("tpo_declare_main_tsd", "id,skssqz", new QFilter[]{filter});
            logger.info("=============getCurYearLastSdsjt======filter:"+filter+"==============collection:"+collection+"===============draftDynamicObject:"+draftDynamicObject);
            if(CollectionUtils.isEmpty(collection)){
                return 0L;
            }
            // Sorts by period end in descending order and takes the first, so the latest matching
            // draft wins; 0 means none was found, and callers pass it on as a draft id.
            return collection.stream().sorted(Comparator.comparing((DynamicObject p) -> p.getDate("skssqz")).reversed()).map(p -> p.getLong("id")).findFirst().orElse(0L);
        }

        /**
         * 查询申报表主表
         *
         * @param orgId        组织id
         * @param taxationSysId     税制id
         * @param skssqz       所属期止
         * @param accountSetType 账簿核算类型
         * @return
         */
        private DynamicObjectCollection queryDeclareMain(Long orgId, Long taxationSysId, Date skssqz, String accountSetType) {
            // 拼接表单模板主键条件
            String templateNum;
            // The account-set type "jtzt" (any case) selects the JT templates and all other values
            // select BD. A period end on or after a fixed cutoff picks the plain template, and an
            // earlier or null one picks the -H variant.
            if ("jtzt".equalsIgnoreCase(accountSetType)) {
                templateNum =  (skssqz != null && !skssqz.before(DateUtils.stringToDate("2026-01-01"))) ? "INCOME-TAX-ADJ-JT" : "INCOME-TAX-ADJ-JT-H";
            } else {
                templateNum =  (skssqz != null && !skssqz.before(DateUtils.stringToDate("2026-01-01"))) ? "INCOME-TAX-ADJ-BD" : "INCOME-TAX-ADJ-BD-H";
            }
            QFilter qFilter = new QFilter("number", "=", templateNum);
            DynamicObject template = QueryServiceHelper.queryOne("tpo_template", "id,number", new QFilter[]{qFilter});

            // 如果组织、税制、所属期止、账簿核算类型或表单模板为null，返回空集合
            if (orgId == null || taxationSysId == null || skssqz == null || accountSetType == null || template == null) {
                return new DynamicObjectCollection();
            }
            String fields = "id,org.name,org.number,org.id as orgid,skssqz,templatetype,taxsystem,remarks";
            // 构建查询条件
            QFilter orgQFilter = new QFilter("org", "=", orgId);
            QFilter taxationSysQFilter = new QFilter("taxsystem", "=", taxationSysId);
            QFilter skssqzQFilter = new QFilter("skssqz", "=", skssqz);
            QFilter templateQFilter = new QFilter("templateid", "=", template.get("id"));
            // Matches the exact period end, not a range, and orders by org number, so
            // getGaapZctzCellValue reads the first org's row.
            return QueryServiceHelper.query("tpo_declare_main_tsd", fields,
                    new QFilter[]{orgQFilter.and(taxationSysQFilter).and(skssqzQFilter).and(templateQFilter)}, "org.number asc");
        }

        ProvisionItemEnum(String provisionItemNumber){
            this.provisionItemNumber = provisionItemNumber;
        }

        public String getProvisionItemNumber(){
            return provisionItemNumber;
        }

        /**
         * Exact-text linear scan; returns null for an unknown number, including the DEFAULT
         * numbers when the text differs.
         */
        public static ProvisionItemEnum getEnumByProvisionItem(String provisionItem) {
            for (ProvisionItemEnum provisionItemEnum : ProvisionItemEnum.values()) {
                if (provisionItemEnum.getProvisionItemNumber().equals(provisionItem)) {
                    return provisionItemEnum;
                }
            }
            return null;
        }
    }

}
