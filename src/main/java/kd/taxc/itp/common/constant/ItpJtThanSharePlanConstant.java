/*
 * Keys for the itp_jtthan_shardingplan entity, from which dotted field paths and comma-separated
 * field lists are built for queries. The plan has two entry collections, ruleentity and orgentity,
 * and paths such as "ruleentity.rule.id" reach into the record an entry refers to. Because most
 * composite constants are concatenated from the simple ones, a changed base key carries through to
 * every path built from it.
 */
package kd.taxc.itp.common.constant;

/**
 * @Description 集团母公司真实盈利测算
 */
public class ItpJtThanSharePlanConstant {
    public static final String ENTITYNAME = "itp_jtthan_shardingplan";
    public static final String ID = "id";
    public static final String NUMBER = "number";
    public static final String NAME = "name";
    public static final String TAXATIONSYS = "taxationsys";
    public static final String STATUS = "status";
    public static final String CREATOR = "creator";
    public static final String MODIFIER = "modifier";
    public static final String ENABLE = "enable";
    public static final String CREATETIME = "createtime";
    public static final String MODIFYTIME = "modifytime";
    public static final String MASTERID = "masterid";
    // 分享规则实体
    public static final String RULEENTITY = "ruleentity";
    // 规则执行组织实体
    public static final String ORGENTITY = "orgentity";
    /**
     * Worked example: RULEENTITY_RULE_ID = "ruleentity" + ".rule" + ".id" = "ruleentity.rule.id".
     */
    public static final String RULEENTITY_SEQ = RULEENTITY + ".seq";
    public static final String RULEENTITY_RULE = RULEENTITY + ".rule";
    public static final String RULEENTITY_RULE_ID = RULEENTITY_RULE + ".id";
    public static final String RULE = "rule";
    public static final String RULE_ID = RULE + ".id";
    public static final String ORGENTITY_SEQ = ORGENTITY + ".seq";
    public static final String ORGENTITY_ORG = ORGENTITY + ".org";
    public static final String ORGENTITY_ORG_ID = ORGENTITY_ORG + ".id";
    public static final String ORG = "org";
    public static final String ORG_ID = ORG + ".id";
    /**
     * These three are written as literals rather than built from RULEENTITY, so they do not follow
     * a change to RULEENTITY.
     */
    public static final String RULEENTITY_TAXSYSTEM = "ruleentity.rule.taxationsys";
    public static final String RULEENTITY_NUMBER = "ruleentity.rule.number";
    public static final String RULEENTITY_ENABLE = "ruleentity.rule.enable";
    /**
     * Yields
     * "ruleentity.rule.taxationsys,ruleentity.rule.number,taxationsys,ruleentity.rule.enable",
     * which mixes the header's taxationsys with fields of the referenced rule.
     */
    public static final String RULEENTITY_FIELDS = RULEENTITY_TAXSYSTEM + "," + RULEENTITY_NUMBER + "," + TAXATIONSYS
            + "," + RULEENTITY_ENABLE;
    /**
     * The select list names the two entry collections themselves as well as fields inside them.
     * TAXATIONSYS appears twice: once among the header fields and again after RULEENTITY_NUMBER.
     */
    public static final String QUERYFIELD = ID + "," + NUMBER + "," + NAME + "," + TAXATIONSYS + "," + STATUS + "," + CREATOR + "," + MODIFIER + "," + ENABLE + "," + CREATETIME + "," + MODIFYTIME + "," + MASTERID + "," + RULEENTITY + "," + ORGENTITY
            + "," + RULEENTITY_SEQ + "," + RULEENTITY_RULE
            + "," + RULEENTITY_TAXSYSTEM + "," + RULEENTITY_NUMBER
            + "," + TAXATIONSYS + "," + RULEENTITY_ENABLE + "," + ORGENTITY_SEQ + "," + ORGENTITY_ORG;
    /**
     * Evaluates to "ruleentity,orgentity", naming both entry collections.
     */
    public static final String ENTITY_KEY = RULEENTITY + "," + ORGENTITY;
    public static final String PLANENTITY = "planentity";
}
