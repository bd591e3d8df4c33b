/*
 * Builds draft reports with DeclareReports.build from the request that build() fills, then checks
 * the report's params, business, cells and formulas maps against rows that seed() loads before
 * each test. Earlier drafts made with cell() feed the later ones: 500 for Q4 2023 and 501 for Q1
 * 2024 of org 100, and 4501 for Q1 2024 of org 400. Rules made by config() read gl_balance rows by
 * kind, and loss() adds ledger losses. Rule-fetched cells are read back through Store.
 */
package kd.taxc.itp.fetchdata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;
import kd.taxc.itp.Session;
import kd.taxc.itp.business.fetchdata.ItpFetchDataBussiness;
import kd.taxc.itp.formplugin.fetchdata.ItpDysdsWqrBnbdDynamicCustomFormulaPlugin;
import standin.DeclareReports;
import standin.Host;
import standin.Journal;
import standin.Store;

/** The provision draft report: business parameters, rule-fetched dynamic rows, tax-loss rows, unconfirmed-tax formulas. */
public class DraftReportJobsTest {

    /**
     * Template id used by the tpo_template row, by every seeded draft's header and by the template
     * rule fetch; the template is valid until 2025-12-31.
     */
    private static final String T = "2503797653931487232";

    @Before
    public void seed() {
        String main = "templateid:" + T + ",templatetype:'sdsjt_bd',taxsystem:1,accountsettype:'bdzt',isadjustperiod:false";
        // Access-rule detail that reads column 951 of table 950 where kind equals the value
        // String.format puts in %s, such as 'sale'.
        String source = "table:950,amountfield:951,datatype:'number',conditionjson:\"{'filterRow':[{'fieldName':'kind','compareType':'=','value':[{'value':'%s'}]}]}\"";
        // Rows the tests lean on: only org 100 has a tax main, with status 'C'; group 7700 holds
        // orgs 100 and 200; org 100 counts 80 employees at 2024-03-31 and 95 at 2024-06-30; rules
        // 7001 (org 100) and 7003 (org 200) read 'sale' rows for item 601, whose rule fetch fills
        // sjjs_x#sjjs_je; 7011 reads 'dep' rows with absolute '1' and 7021 reads 'credit' rows
        // with datadirection -1; plan 6001 leaves item 12 unconfirmed for org 100 in Q1 2024.
        Session.start(1, 100, "{"
                + "bos_org:[{id:100},{id:200},{id:300},{id:400}],bd_taxationsys:[{id:1}],"
                + "tpo_template:[{id:" + T + ",templatetype:'sdsjt_bd',effectdate:'2020-01-01',invaliddate:'2025-12-31'}],"
                + "tpo_declare_main_tsd:[{id:501,org:100," + main + ",skssqq:'2024-01-01',skssqz:'2024-03-31'},"
                + "  {id:500,org:100," + main + ",skssqq:'2023-10-01',skssqz:'2023-12-31'},{id:4501,org:400," + main + ",skssqq:'2024-01-01',skssqz:'2024-03-31'}],"
                + "tpo_declare_detail_tsd:[" + cell(500, "zcycgl_zsxcy_cyxm", 1, "zcycgl_bbxm", "11") + cell(500, "zcycgl_zsxcy_cyxm", 1, "zcycgl_bnbd_hj", "300")
                + cell(500, "zcycgl_zsxcy_cyxm", 1, "zcycgl_qmye", "400") + cell(500, "dysds_zsxcy_sh_xm", 1, "dysds_bbxm", "11")
                + cell(500, "dysds_zsxcy_sh_xm", 1, "dysds_qmye", "75") + cell(501, "zcycgl_zsxcy_cyxm", 1, "zcycgl_bbxm", "11")
                + cell(501, "zcycgl_zsxcy_cyxm", 1, "zcycgl_bnbd_tz", "7") + cell(501, "zcycgl_zsxcy_cyxm", 2, "zcycgl_bbxm", "12")
                + cell(501, "zcycgl_zsxcy_cyxm", 2, "zcycgl_bnbd_zdqs", "800") + cell(501, "zcycgl_zsxcy_cyxm", 2, "zcycgl_bnbd_tz", "40")
                + cell(4501, "tax_loss_jzgl_xm", 1, "tax_loss_cropyear", "2022") + cell(4501, "tax_loss_jzgl_xm", 1, "tax_loss_qmye_jzkdkskye", "800.00")
                + cell(4501, "tax_loss_jzgl_xm", 2, "tax_loss_cropyear", "2024")
                + "{entryid:501,cellnumber:'dqsds_sl#dqsds_bndb_zdqs',value:'25'},{entryid:501,cellnumber:'dqsds_sl#dqsds_bndb_tz',value:'25'}],"
                + "itp_fetchitem_type:[{id:31,number:'YWLB0001'},{id:32,number:'YWLB0002'},{id:33,number:'YWLB0003'},{id:36,number:'YWLB0006'}],"
                + "itp_fetchitem:[{id:11,number:'F1',biztype:31,isleaf:true,enable:'1',taxationsys:1},{id:12,number:'F2',biztype:31,isleaf:true,enable:'1'},"
                + "  {id:21,number:'F3',biztype:33,isleaf:true,enable:'1',taxationsys:1},{id:601,number:'F6',biztype:36,taxationsys:1},"
                + "  {id:1544973716101142528,number:'F7',biztype:32,taxationsys:1},{id:1987837335135459328,number:'F8',biztype:36,taxationsys:1}],"
                + "tctb_taxc_main:[{id:8100,org:100,taxationsys:1,enable:'1',status:'C',registertime:'2020-05-01',hightech:'1',hightecheffectdate:'2023-01-01'}],"
                + "tctb_orggroup:[{id:7700,taxtype:'qysds',status:'2',effectdate:'2024-01-01',orgrow:[{orgid:100,declaration:'2'},{orgid:200,declaration:'3'}]}],"
                + "itp_employeenumbers:[{id:8501,org:100,date:'2024-03-31',employeenumbers:80},{id:8502,org:100,date:'2024-06-30',employeenumbers:95}],"
                + "tpo_rule_fetch:[{id:9001,name:'601',formula:'{P[601]}',datatype:'number'}],"
                + "tpo_template_rule_fetch:[{id:9101,template:" + T + ",reportitem:'sjjs_x#sjjs_je',formula:9001}],"
                + "tctb_custom_datasource:[{id:950,entryentity:[{id:951,fieldname:'amount',fieldsubname:'gl_balance'}]}],"
                + "itp_accessconfig:[" + config(7001, 100, 601, String.format(source, "sale")) + config(7003, 200, 601, String.format(source, "sale"))
                + config(7002, 100, "1987837335135459328", "table:950,amountfield:951") + config(7011, 100, 11, String.format(source, "dep") + ",absolute:'1'")
                + config(7021, 100, 21, String.format(source, "credit") + ",datadirection:'-1'") + "],"
                + "gl_balance:[{id:2001,org:100,period:'2024-02-15',kind:'sale',amount:'300'},{id:2002,org:100,period:'2024-05-10',kind:'sale',amount:'200'},"
                + "  {id:2003,org:100,period:'2024-05-11',kind:'other',amount:'7'},{id:2004,org:100,period:'2023-12-01',kind:'sale',amount:'999'},"
                + "  {id:2005,org:200,period:'2024-05-10',kind:'sale',amount:'50'},{id:2006,org:100,period:'2024-06-30',kind:'asset',amount:'1234567'},"
                + "  {id:2007,org:100,period:'2024-05-10',kind:'dep',amount:'-100.005'},{id:2008,org:100,period:'2024-05-10',kind:'credit',amount:'-50'}],"
                + "itp_notconfirm_dysdsplan:[{id:6001,taxationsys:1,effectdate:'2024-01-01',invaliddate:'2024-03-31',entryentity_org:[{org:100}],"
                + "  entryentity_item:[{fetchitem:12}]}],"
                + "itp_taxlosses_config:[{id:4001,taxationsys:1,yearfrom:'2024-01-01',kssxnx:5,effectdate:'2024-01-01',orgentryentity:[{org:100}]},"
                + "  {id:4003,taxationsys:1,yearfrom:'2024-01-01',effectdate:'2024-01-01',orgentryentity:[{org:300}]},"
                + "  {id:4004,taxationsys:1,yearfrom:'2023-01-01',kssxnx:5,effectdate:'2023-01-01',orgentryentity:[{org:400}]}],"
                + "tccit_deficit_standbook:[" + loss(3001, 100) + loss(3002, 300) + "]}");
        // Org 100 turns on xsxwqyyh and xsdysdswqrdg, org 200 only xsxwqyyh, and orgs 300 and 400
        // neither.
        Host.params(JSON.parseObject("{itp:{'100':{xsxwqyyh:'true',xsdysdswqrdg:'true'},'200':{xsxwqyyh:'true'}}}"));
        Journal.take();
    }

    /**
     * For example cell(500, zcycgl_zsxcy_cyxm, 1, zcycgl_bbxm, 11) gives draft 500 the cell
     * 'zcycgl_zsxcy_cyxm#1#zcycgl_bbxm' in dynamic row 'zcycgl_zsxcy_cyxm#1'; the trailing comma
     * lets calls be concatenated.
     */
    private static String cell(long draft, String row, int index, String column, String value) {
        return String.format("{entryid:%d,dynrowno:'%s#1',index:%d,cellnumber:'%s#%d#%s',value:'%s'},", draft, row, index, row, index, column, value);
    }

    /**
     * Builds an enabled private rule for system 1, named 'R' plus its id; item is an Object, so a
     * long and a digit string both print unquoted as accessproject.
     */
    private static String config(long id, long org, Object item, String detail) {
        return String.format("{id:%d,name:'R%d',org:%d,accessproject:%s,taxationsys:1,ruletype:'private',enable:'1',entryentity:[{%s}]},", id, id, org, item, detail);
    }

    /**
     * Adds two ledger losses: id with 1000.00 lost in 2021, expiring 2026, of which 200.00 was
     * made up in 2023, and id + 10 with 500.00 lost in 2022, expiring 2027; loss(3001, 100)
     * therefore gives rows 3001 and 3011.
     */
    private static String loss(long id, long org) {
        return String.format("{id:%d,org:%d,happenyear:'2021-01-01',ksdqnd:'2026-01-01',lossmoney:'1000.00',entryentity:[{mbnd:'2023-01-01',mbzcksje:'200.00'}]},"
                + "{id:%d,org:%d,happenyear:'2022-01-01',ksdqnd:'2027-01-01',lossmoney:'500.00',entryentity:[]},", id, org, id + 10, org);
    }

    /**
     * Only org, period and the refresh flag vary; template type, system 1 and account set type
     * bdzt match the seeded drafts' header.
     */
    private static DeclareReports.Report build(long org, String skssqq, String skssqz, boolean refresh) {
        DeclareRequestModel model = new DeclareRequestModel();
        model.setTemplateType("sdsjt_bd");
        model.setOrgId(org);
        model.setTaxationsys(1L);
        model.setSkssqq(skssqq);
        model.setSkssqz(skssqz);
        model.setRefresh(refresh);
        model.getExtendParams().put("accountsettype", "bdzt");
        model.getExtendParams().put("isadjustperiod", "0");
        return DeclareReports.build(model);
    }

    /** The values of a dynamic row's row n, in the order of the columns. */
    private static String row(DeclareReports.Report report, String row, int n, String... columns) {
        // A missing cell adds null, which String.join writes as 'null', so an absent column still
        // shows in the compared text.
        List<String> values = new ArrayList<>();
        for (String column : columns) {
            values.add(report.cells.get(row + "#" + n + "#" + column));
        }
        return String.join(",", values);
    }

    @Test
    public void businessParametersTakeThePeriodsDraftsSwitchesAndFetchedCells() {
        DeclareReports.Report report = build(100, "2024-04-01", "2024-06-30", true);
        assertEquals("501", report.params.get("preperiodsbbid"));
        // The previous period's draft is 501 (Q1 2024) and the previous year-end draft is 500 (Q4
        // 2023).
        assertEquals("500", report.params.get("preyearendsbbid"));
        assertEquals("true", report.params.get("isShowWqr"));
        assertEquals("15.00", report.params.get("dysds_dysdsl#dysds_snqnjts"));
        assertEquals("true", report.params.get("is_yjx_gyxjz"));
        // sales of the org and of its group member in Jan..Jun, other kinds and years left out
        assertEquals("550", report.business.get("sjjs_x#sjjs_je"));
        assertEquals("1234600.00", report.business.get("xwqyyh_zcze#xwqyyh_second_end"));
        // employeeNumbers takes 95, the count dated at the period's end, not March's 80;
        // thidDraftid is 501 again.
        assertEquals("2 1 1234600.00 501 95", String.join(" ", report.params.get("quarter"), report.params.get("xwqyyh_zcze"),
                report.params.get("xwqyyh_zcze_value"), report.params.get("thidDraftid"), report.params.get("employeeNumbers")));
        assertEquals("[\"xwqyyh_zcze#xwqyyh_third_end\",\"xwqyyh_zcze#xwqyyh_four_end\"]", report.params.get("lockCellList"));
        DynamicObject stored = Store.get().rows("standin_rulefetch").get(0);
        // Both rules that fed sjjs_x#sjjs_je are stored joined by '#', matching 550 = 300 + 200
        // from org 100's sale rows plus 50 from org 200's.
        assertEquals("7001#7003", stored.getDynamicObjectCollection("cells").get(0).getString("ruleid"));
    }

    @Test
    public void businessParametersWithoutRefreshOrSwitchesKeepThePlaceholders() {
        DeclareReports.Report report = build(300, "2024-01-01", "2024-03-31", false);
        // Org 300 has no earlier draft, so isfirstperiod is true and the draft id and quarter stay
        // -1; without parameters isShowWqr is false and itpXsxwqyy is '0'.
        assertEquals("true -1 -1 false 25.00 0", String.join(" ", report.params.get("isfirstperiod"), report.params.get("preperiodsbbid"),
                report.params.get("quarter"), report.params.get("isShowWqr"), report.params.get("dysds_dysdsl#dysds_snqnjts"), report.params.get("itpXsxwqyy")));
        assertFalse(report.business.containsKey("sjjs_x#sjjs_je"));
    }

    @Test
    public void smallEnterpriseParametersRefuseAnOrgWithoutAnAuditedTaxMain() {
        try {
            build(200, "2024-04-01", "2024-06-30", false);
            fail();
        } catch (KDBizException e) {
            // Org 200 has xsxwqyyh on but no tctb_taxc_main row, and the build fails with exactly
            // this message.
            assertEquals("组织状态未启用或未审核。", e.getMessage());
        }
    }

    @Test
    public void dynamicRowsTakeFetchedAmountsAndCarriedValues() {
        DeclareReports.Report report = build(100, "2024-04-01", "2024-06-30", false);
        String[] columns = {"zcycgl_bbxm", "zcycgl_bnbd_zdqs", "zcycgl_snqnjts", "zcycgl_ncye_snmye", "zcycgl_dysds_snnmye", "zcycgl_bnbd_tz"};
        // Item 11: zdqs 100.01 is rule 7011's 'dep' amount -100.005 made absolute and rounded to
        // two places; 300, 400 and 75 match draft 500's bnbd_hj, qmye and dysds_qmye, and 7 is
        // draft 501's tz.
        assertEquals("11,100.01,300,400,75,7", row(report, "zcycgl_zsxcy_cyxm", 1, columns));
        // Item 12 has no access rule and no row in draft 500, so only 501's tz of 40 carries over;
        // its zdqs of 800 in 501 is not copied.
        assertEquals("12,0,0,0,0,40", row(report, "zcycgl_zsxcy_cyxm", 2, columns));
        // Rule 7021 reads the -50 credit row with datadirection -1, giving 50.00.
        assertEquals("21,50.00", row(report, "dqsds_jnsejm_xm", 1, "dqsds_bbxm", "dqsds_bndb_zdqs"));
        List<String> saved = new ArrayList<>();
        Store.get().rows("standin_rulefetch").get(0).getDynamicObjectCollection("cells").forEach(c -> saved.add(c.getString("reportitem")));
        // Only the two fetched cells are stored, in report order, and not the carried values.
        assertEquals("[zcycgl_zsxcy_cyxm#1#zcycgl_bnbd_zdqs, dqsds_jnsejm_xm#1#dqsds_bndb_zdqs]", saved.toString());
        // the column a row's fetched amount goes to, by the row's full name
        assertEquals("#zcycgl_bnbd_zdqs #sjjs_je #dqsds_bndb_zdqs", ItpFetchDataBussiness.getDynColumnByRow("zcycgl_yjxcy_cyxm#1") + " "
                + ItpFetchDataBussiness.getDynColumnByRow("sjjs_dqsdsfy_zmtzxm#1") + " " + ItpFetchDataBussiness.getDynColumnByRow("dqsds_jwsedm_xm#1"));
    }

    @Test
    public void dynamicRowsNeedATemplate() {
        DeclareReports.Report report = build(100, "2026-04-01", "2026-06-30", false);
        // 2026 is past the template's invaliddate of 2025-12-31, so no cells are produced.
        assertTrue(report.cells.isEmpty());
    }

    @Test
    public void taxLossRowsComeFromTheLedgerInTheFirstYearAndFromThePreviousDraftLater() {
        String[] columns = {"tax_loss_cropyear", "tax_loss_lapseyear", "tax_loss_bqbd_dnmbks", "tax_loss_bqbd_dncsks", "tax_loss_qmye_gnljymbksje"};
        // Setting 4001 gives org 100 a limit of 5 from 2024, so Q1 2024 is its first year and its
        // rows come from ledger losses 3001 and 3011.
        DeclareReports.Report first = build(100, "2024-01-01", "2024-03-31", false);
        // The 2021 row takes 2026 from ksdqnd, 1000.00 from lossmoney and 200.00 from the 2023
        // make-up entry.
        assertEquals("2021,2026,0.00,1000.00,200.00", row(first, "tax_loss_jzgl_xm", 1, columns));
        // Row 3 is 2023 with 2023 + 5 = 2028, and the 200.00 made up that year shows as -200.00.
        assertEquals("2023,2028,-200.00,0.00,0.00", row(first, "tax_loss_jzgl_xm", 3, columns));
        assertEquals("2024,2029,0.00,0.00,0.00", row(first, "tax_loss_jzgl_xm", 4, columns));
        DeclareReports.Report later = build(400, "2024-04-01", "2024-06-30", false);
        // Org 400's setting 4004 started in 2023 and draft 4501 covers Q1 2024, so Q2 takes 4501's
        // rows, such as 2022 with 800.00, and then adds 2024 with 2024 + 5 = 2029.
        assertEquals("2022,800.00", row(later, "tax_loss_jzgl_xm", 1, "tax_loss_cropyear", "tax_loss_qmye_jzkdkskye"));
        assertEquals("2024,2029", row(later, "tax_loss_jzgl_xm", 2, "tax_loss_cropyear", "tax_loss_lapseyear"));
        // Q1 2023 predates setting 4001's start of 2024-01-01, so no tax-loss row is made.
        assertFalse(build(100, "2023-01-01", "2023-03-31", false).cells.containsKey("tax_loss_jzgl_xm#1#tax_loss_cropyear"));
    }

    @Test
    public void taxLossRowsWithoutATimeLimitKeepTheEarliestLossYear() {
        DeclareReports.Report report = build(300, "2024-01-01", "2024-03-31", false);
        assertEquals("2021,1000.00", row(report, "tax_loss_jzgl_xm", 1, "tax_loss_cropyear", "tax_loss_bqbd_dncsks"));
        // Setting 4003 has no kssxnx, so the 2024 row's lapse year is a single space.
        assertEquals("2024, ", row(report, "tax_loss_jzgl_xm", 4, "tax_loss_cropyear", "tax_loss_lapseyear"));
    }

    @Test
    public void taxLossRowsTakeALedgerLossWithoutAnExpiryYear() {
        Host.seed(JSON.parseObject("{bos_org:[{id:310}],itp_taxlosses_config:[{id:4005,taxationsys:1,yearfrom:'2024-01-01',kssxnx:5,effectdate:'2024-01-01',orgentryentity:[{org:310}]}],"
                + "tccit_deficit_standbook:[{id:3951,org:310,happenyear:'2018-01-01',lossmoney:'700.00',entryentity:[]}]}"));
        DeclareReports.Report report = build(310, "2024-01-01", "2024-03-31", false);
        // With no ksdqnd the lapse year is a space, and the 700.00 lost in 2018 is still listed
        // for 2024.
        assertEquals("2018, ,0.00,700.00", row(report, "tax_loss_jzgl_xm", 1, "tax_loss_cropyear", "tax_loss_lapseyear", "tax_loss_bqbd_dnmbks", "tax_loss_bqbd_dncsks"));
        assertEquals("2024,2029", row(report, "tax_loss_jzgl_xm", 2, "tax_loss_cropyear", "tax_loss_lapseyear"));
    }

    @Test
    public void unconfirmedTaxFormulasFollowThePlanState() {
        DeclareReports.Report first = build(100, "2024-01-01", "2024-03-31", false);
        // In Q1 2024 row 1 reads a single P value named after its own cell, while row 2 multiplies
        // depreciation row 2's tz by the dysds rate over 100, kept to two decimals.
        assertEquals("{P[dysdswqr_zsxcy_sh_xm_dysdswqr_zsxcy_sh_xm#1#dysds_bnbd_tz]}", first.formulas.get("dysdswqr_zsxcy_sh_xm#1#dysds_bnbd_tz"));
        assertEquals("DataFormatUtils.decimalFormat({Q[zcycgl_zsxcy_cyxm#2#zcycgl_bnbd_tz]} * {Q[dysds_dysdsl#dysds_bnbd_tz]} / 100  ,'#.00')",
                first.formulas.get("dysdswqr_zsxcy_sh_xm#2#dysds_bnbd_tz"));
        DeclareReports.Report later = build(100, "2024-04-01", "2024-06-30", false);
        // Item 12 was unconfirmed under plan 6001 in Q1; 800 is draft 501's zdqs for item 12, and
        // 25 is the rate that 501 holds in dqsds_sl#dqsds_bndb_zdqs.
        assertEquals("(800 * 25) / 100", later.formulas.get("dysdswqr_zsxcy_sh_xm#2#dysds_bnbd_zdqs"));
        assertTrue(build(300, "2024-01-01", "2024-03-31", false).formulas.isEmpty());
        // an item unconfirmed last quarter whose depreciation there had no zdqs amount
        Host.seed(JSON.parseObject("{itp_notconfirm_dysdsplan:[{id:6002,taxationsys:1,effectdate:'2024-01-01',invaliddate:'2024-03-31',"
                + "entryentity_org:[{org:100}],entryentity_item:[{fetchitem:11}]}]}"));
        // Draft 501's item 11 row has a tz cell but no zdqs cell, so the amount is 0 while the
        // rate stays 25.
        assertEquals("(0 * 25) / 100", build(100, "2024-04-01", "2024-06-30", false).formulas.get("dysdswqr_zsxcy_sh_xm#1#dysds_bnbd_zdqs"));
        // a depreciation row whose report item is not filled yet gets no formula
        DeclareRequestModel model = new DeclareRequestModel();
        model.setOrgId(100L);
        model.setTaxationsys(1L);
        model.setSkssqq("2024-04-01");
        model.setSkssqz("2024-06-30");
        model.getExtendParams().put("accountsettype", "bdzt");
        model.getBusinessMap().put("isShowWqr", "true");
        DynamicRowModel depreciation = new DynamicRowModel();
        depreciation.setDynRowNo("zcycgl_zsxcy_cyxm#1");
        depreciation.setRowList(Arrays.asList(Collections.singletonMap("zcycgl_zsxcy_cyxm#zcycgl_bbxm", ""),
                Collections.singletonMap("zcycgl_zsxcy_cyxm#zcycgl_bbxm", "12")));
        DynamicRowModel unconfirmed = new DynamicRowModel();
        unconfirmed.setDynRowNo("dysdswqr_zsxcy_sh_xm#1");
        unconfirmed.setRowList(Arrays.asList(new HashMap<>(), new HashMap<>()));
        Map<String, FormulaVo> formulas = new ItpDysdsWqrBnbdDynamicCustomFormulaPlugin().queryByDeclareRequestModel(model, Arrays.asList(depreciation, unconfirmed));
        // The plugin is called directly with both dynamic rows; only row 2 gets tz and zdqs
        // formulas, and TreeSet sorts the keys for a stable comparison.
        assertEquals("[dysdswqr_zsxcy_sh_xm#2#dysds_bnbd_tz, dysdswqr_zsxcy_sh_xm#2#dysds_bnbd_zdqs]", new TreeSet<>(formulas.keySet()).toString());
    }
}
