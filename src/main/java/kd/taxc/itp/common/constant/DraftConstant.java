/*
 * Keys for the draft and provision pages: entity and form identifiers, field names, operation
 * keys, and fixed template record ids for the four-category difference and annual filing master
 * sheets. The Long values are literal record ids, not computed ones.
 */
package kd.taxc.itp.common.constant;

/**
 * 暂估/草稿常量
 */
public class DraftConstant {
    public static final String BILLNO = "billno";
    /**
     * A flat field key "orgid", unlike the dotted "org.id" path that
     * ItpJtThanSharePlanConstant.ORG_ID builds.
     */
    public static final String ORG_ID = "orgid";
    public static final String PERIOD = "period";
    public static final String START_PERIOD = "start_period";
    public static final String END_PERIOD = "end_period";
    public static final String TCCIT_DRAFT = "tccit_draft";
    public static final String ITP_DRAFT = "itp_draft";
    public static final String BD_TAXATION_SYS = "bd_taxationsys";
    public static final String ITP_DRAFT_TAB = "itp_draft_tab";
    public static final String TPO_PROVISION_TAB = "tpo_provision_tab";
    public static final String ID = "id";
    public static final String ENABLE = "enable";
    public static final String BILLS_STATUS = "billstatus";
    public static final String PARAM_CATEGORY = "category";
    public static final String PARAM_SHEETNAME = "sheetname";
    public static final String NUMBER = "number";
    public static final String TAXATION_SYS = "taxationsys";
    public static final String TAXATION_SYS_ID = "taxationsysId";
    public static final String TAXSYSTEM = "taxsystem";
    public static final String ORG = "org";
    public static final String ZT_TYPE = "zt_type";
    public static final String ACCOUNT_SET_TYPE = "accountsettype";
    public static final String PAPERS_STATUS = "papers_status";
    public static final String DRAFT_STATUS = "draftstatus";
    public static final String COMMENT = "comment";
    public static final String REMARKS = "remarks";
    public static final String CREATE_TIME = "createtime";
    public static final String REQUEST_MODEL_ID = "requestModelId";
    public static final String REFRESH = "refresh";
    public static final String ADJUEST_NCS = "adjustncs";
    public static final String CANCEL_ADJUST = "canceladjust";
    public static final String VIEW_TABLE = "viewtable";
    /**
     * Joins three operation keys into one comma-separated string. Its casing ("cancelAdjust",
     * "viewTable") differs from CANCEL_ADJUST and VIEW_TABLE, so a case-sensitive comparison
     * between them does not match.
     */
    public static final String ADJUEST_ITEMS = "adjustncs,cancelAdjust,viewTable";
    public static final String COMPARISON_TYPE = "comparisontype";
    // 四类差异主表模板ID -居建特殊项目折旧摊销
    public static final Long SDSJT_JT_ID = 1535360343574841344L;
    // 四类差异子表模板ID -居建特殊项目折旧摊销
    public static final Long SDSJT_JT_H_ID = 2503807850276123648L;
    // 四类差异主表模板ID -白电特殊项目折旧摊销
    public static final Long SDSJT_BD_ID = 1551997998211269632L;
    // 四类差异子表模板ID -白电特殊项目折旧摊销
    public static final Long SDSJT_BD_H_ID = 2503797653931487232L;
    // 企业所得税年度申报表填报数据母版(集团) 主表
    public static final Long JTYSBBD_JT_ID = 1560023403006739456L;
    // 企业所得税年度申报表填报数据母版(白电) 主表
    public static final Long JTYSBBD_BD_ID = 1560025098721903616L;
}
