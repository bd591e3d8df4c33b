/*
 * Shared constants: entity names for compare types, batch rule sets and custom data sources, plus
 * common field keys and flag values.
 */
package kd.taxc.itp.common.constant;

/**
 * 公共常量
 */
public class CommonConstant {
    // 比对类型
    public static final String COMPARE_TYPE_ENTITY = "bdtaxr_comparetype";
    // 批量规则集
    public static final String BATCH_RULES_ENTITY = "bdtaxr_batch_rule_set";
    // 自定义数据源
    public static final String DATASOURCE_ENTITY = "bdtaxr_custom_datasource";
    public static final String ID = "id";
    /**
     * Flags here are the texts "1" and "0", not the "true" text that
     * ItpSystemParameterBussiness.TRUE uses.
     */
    public static final String TRUE = "1";
    public static final String FALSE = "0";
    public static final String ABS = "abs";
    public static final String NUMBER = "number";
    public static final String BASEDATA = "Basedata";

}
