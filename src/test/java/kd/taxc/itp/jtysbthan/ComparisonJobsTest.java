/*
 * Covers the accrual-against-declaration comparison outside the edit form: the list's filters and
 * operations, opening a bill, unaudit from the list, and through DeclareReports.build the report's
 * parameters, dynamic rows and formulas. seed gives org 100 two accrual drafts for 2024 (5001 full
 * year, 5002 adjustment period 13), two audited comparison bills (6001 sdbd, flagged adjusted, and
 * 6002 hjbd) and detail cells. It also adds access configs whose audited and settlement sources
 * point at gl_balance, a rule adjust row on dqsds_sqlr_bd#jtysbbd_sds, and app parameters with
 * jtsdshjsbd set to tsbd. build and row turn a report into strings so each test compares plain
 * values.
 */
package kd.taxc.itp.jtysbthan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.ListShowParameter;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.itp.Session;
import kd.taxc.itp.formplugin.jtysbthan.customformula.ItpThanDynamicGaapycCustomFormulaPlugin;
import standin.DeclareReports;
import standin.FormView;
import standin.Host;
import standin.Journal;
import standin.Store;

/** The accrual-vs-declaration comparison: list, opening a bill, unaudit, report parameters, dynamic rows, formulas. */
public class ComparisonJobsTest {

    private static final String L = "[itp_accrualdec_than_list list] ";

    private static final String BILL = "org:100,taxsystem:1,accountsettype:'bdzt',templatetype:'jtysbbd_bd',skssqq:'2024-01-01',skssqz:'2024-12-31',billstatus:'C'";

    /**
     * %1$s is appended to each key: an empty suffix gives the audited row keys (table,
     * amountfield, datatype), and 1 gives the settlement row keys (table1 and so on); both point
     * at data source 950, field 951.
     */
    private static final String SOURCE = "{table%1$s:950,amountfield%1$s:951,datatype%1$s:'number'}";

    @Before
    public void seed() {
        Session.start(1, 100, "{bos_org:[{id:100}],bd_taxationsys:[{id:1}],"
                + "tctb_taxc_main:[{id:8100,org:100,taxationsys:1,enable:'1'}],standin_permission:[{id:8200,user:1,org:100}],"
                + "tpo_template:[{id:1560025098721903616,templatetype:'jtysbbd_bd',effectdate:'2020-01-01',invaliddate:'2030-12-31'}],"
                + "itp_fetchitem_type:[{id:31,number:'YWLB0001'},{id:33,number:'YWLB0003'},{id:35,number:'YWLB0005'}],"
                + "itp_fetchitem:[{id:9001,biztype:31,isleaf:true,enable:'1',taxationsys:1},{id:9002,biztype:31,isleaf:true,enable:'1',taxationsys:1},"
                + "  {id:1779061472333143040,biztype:33,isleaf:true,enable:'1',taxationsys:1},{id:7001,biztype:35,isleaf:true,enable:'1',taxationsys:1},"
                + "  {id:1544976649957721088,enable:'1',taxationsys:1}],"
                + "tpo_declare_main_tsd:[{id:5001,org:100,templatetype:'sdsjt_bd',taxsystem:1,skssqq:'2024-01-01',skssqz:'2024-12-31',isadjustperiod:false},"
                + "  {id:5002,org:100,templatetype:'sdsjt_bd',taxsystem:1,skssqq:'2024-12-01',skssqz:'2024-12-31',isadjustperiod:true,adjustperiod:'13'},"
                + "  {id:6001,billno:'BD-2024-01',comparisontype:'sdbd',remarks:'r1'," + BILL + ",entryentity:[{isadjuest:'yes'}]},"
                + "  {id:6002,billno:'BD-2024-02',comparisontype:'hjbd',remarks:'r2'," + BILL + ",entryentity:[{isadjuest:'no'}]}],"
                + "tpo_declare_detail_tsd:[" + cell(8001, 5001, "dqsds_bbxm", "9001") + cell(8002, 5001, "dqsds_hj", "120.00")
                + cell(8003, 6001, "dqsds_bbxm", "9002") + cell(8004, 6001, "jtysbbd_jts", "77.00") + cell(8005, 6001, "jtysbbd_sds", "66.00") + "],"
                + "tctb_custom_datasource:[{id:950,entryentity:[{id:951,fieldname:'amount',fieldsubname:'gl_balance'}]}],"
                + "itp_jtthan_accessconfig:[" + config(7101, "1544976649957721088", true, true) + config(7102, "9001", true, false)
                + config(7103, "7001", false, true) + "],"
                + "standin_rulefetchadjust:[{id:9501,org:100,templateid:1560025098721903616,skssqq:'2024-01-01',skssqz:'2024-12-31',reportitem:'dqsds_sqlr_bd#jtysbbd_sds'}],"
                + "gl_balance:[{id:2001,org:100,period:'2024-05-10',amount:'100.456'},{id:2002,org:100,period:'2023-05-10',amount:'999'}]}");
        Host.params(JSON.parseObject("{itp:{'100':{zcjtsqz:'bnjt',initdata:'sdsdyjts',jtsdshjsbd:'tsbd'}}}"));
    }

    private static String cell(long id, long draft, String column, String value) {
        // One detail cell of draft 'draft' in row 1 of group dqsds_zsxcy_cyxm; the trailing comma
        // lets calls be concatenated inside a JSON array.
        return String.format("{id:%d,entryid:%d,dynrowno:'dqsds_zsxcy_cyxm#1',index:'1',cellnumber:'dqsds_zsxcy_cyxm#1#%s',value:'%s'},", id, draft, column, value);
    }

    /** A private group config of a fetch item, with its audited (entryentity) and settlement (entryentity1) rows. */
    private static String config(long id, String item, boolean audited, boolean settled) {
        // For example, config(7102, "9001", true, false) fills entryentity with one audited source
        // and leaves entryentity1 empty.
        return String.format("{id:%d,name:'R%d',org:100,accessproject:%s,taxationsys:1,ruletype:'private',enable:'1',entryentity:[%s],entryentity1:[%s]},",
                id, id, item, audited ? String.format(SOURCE, "") : "", settled ? String.format(SOURCE, "1") : "");
    }

    private static FormView list(Map<String, Object> params) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("itp_accrualdec_than_list");
        parameter.getCustomParams().putAll(params);
        return FormView.open(parameter, null);
    }

    /**
     * The request covers org 100, tax system 1, year 2024; only the comparison type, refresh flag
     * and custom event vary, and the account set type goes into both the business and extend maps.
     */
    private static DeclareReports.Report build(String comparisontype, boolean refresh, String event) {
        DeclareRequestModel model = new DeclareRequestModel();
        model.setTemplateType("jtysbbd_bd");
        model.setOrgId(100L);
        model.setTaxationsys(1L);
        model.setSkssqq("2024-01-01");
        model.setSkssqz("2024-12-31");
        model.setRefresh(refresh);
        model.setCustomEvent(event);
        model.getBusinessMap().put("accountsettype", "bdzt");
        model.getExtendParams().put("accountsettype", "bdzt");
        model.getBusinessMap().put("comparisontype", comparisontype);
        model.getBusinessMap().put("taxsystem", "1");
        return DeclareReports.build(model);
    }

    /** The jts, sds and hjs cells of the dynamic row that shows this project. */
    private static String row(DeclareReports.Report report, String group, String project) {
        // Rows are scanned from n = 1 while a project cell exists. A missing jts, sds or hjs cell
        // shows as "null", and a project absent from the group gives null.
        for (int n = 1; report.cells.containsKey(group + "#" + n + "#dqsds_bbxm"); n++) {
            if (project.equals(report.cells.get(group + "#" + n + "#dqsds_bbxm"))) {
                String prefix = group + "#" + n + "#jtysbbd_";
                return report.cells.get(prefix + "jts") + "," + report.cells.get(prefix + "sds") + "," + report.cells.get(prefix + "hjs");
            }
        }
        return null;
    }

    @Test
    public void listTakesItsFiltersFromTheParamsAndHidesTheComparisonTypeForCombinedComparison() {
        Map<String, Object> params = new HashMap<>();
        params.put("nolimit", "false");
        params.put("accountsettype", "bdzt");
        params.put("billstatus", "C");
        FormView list = list(params);
        List<String> shown = Journal.take();
        // Combined comparison (tsbd) hides the comparison type and makes the tax system filter
        // mandatory; the custom params become the list's control filters.
        assertTrue(shown.containsAll(Arrays.asList(L + "hidden comparisontype", L + "filter taxsystem.name must be filled")));
        assertEquals("[1] [bdzt] [C]", list.getControlFilters().getFilter("taxsystem.id") + " " + list.getControlFilters().getFilter("accountsettype")
                + " " + list.getControlFilters().getFilter("billstatus"));
        list.operate("refresh");
        assertTrue(Journal.take().contains(L + "shows [6001, 6002]"));
    }

    @Test
    public void listWithoutADefaultTaxOrgShowsTheErrorAndKeepsTheComparisonType() {
        // User 2 with no data has no default tax org, so the error shows and neither the hiding
        // nor the mandatory filter is applied.
        Session.start(2, 100, "{}");
        list(Collections.emptyMap());
        List<String> shown = Journal.take();
        assertTrue(shown.contains(L + "error: 当前用户没有可用的税务组织，请前往基础资料进行配置或联系管理员。"));
        assertFalse(shown.contains(L + "hidden comparisontype") || shown.contains(L + "filter taxsystem.name must be filled"));
    }

    @Test
    public void openingARowOrNewOpensTheEditFormWithTheBillsHeader() {
        FormView list = list(Collections.emptyMap());
        list.select(Collections.singletonList(6001L));
        Journal.take();
        // The edit form's params come from the bill: remarks as comment, billstatus as
        // papers_status, accountsettype as zt_type. The plain open is then refused by the licence
        // check.
        list.operate("modify");
        List<String> shown = Journal.take();
        String opened = shown.get(0);
        assertTrue(opened, opened.startsWith("[itp_accrualdec_than_edit] opened new params {"));
        for (String param : Arrays.asList("comment=r1", "comparisontype=sdbd", "id=6001", "org=100", "papers_status=C",
                "skssqq=2024-01-01", "skssqz=2024-12-31", "taxationsys=1", "templatetype=jtysbbd_bd", "zt_type=bdzt")) {
            assertTrue(param, opened.contains(param));
        }
        assertTrue("the edit form is licence-gated", shown.get(1).startsWith("[itp_accrualdec_than_edit] not opened: "));
        // behind its licence check the edit form shows the row's header and stored report
        list.operateOpeningBehindLicenceCheck("modify");
        // Behind the check, the form loads 6001's stored report, whose three cells are 8003 to
        // 8005.
        assertTrue(Journal.take().contains("[itp_accrualdec_than_edit] report jtysbbd_bd of #6001, 3 cells"));
        FormView edit = FormView.current();
        assertEquals(Arrays.asList("100", "2024-12-31", "sdbd", "r1", "BD-2024-01"), Arrays.asList(((DynamicObject) edit.getModel().getValue("org")).getString("id"),
                DateUtils.format(edit.getModel().getDataEntity().getDate("skssqz")), edit.getModel().getValue("comparisontype"),
                edit.getModel().getValue("comment"), edit.getModel().getValue("number")));
        edit.close();
        Journal.take();
        list.select(Collections.emptyList());
        // With nothing selected, new opens with only the model number.
        list.operate("new");
        assertTrue(Journal.take().get(0).startsWith("[itp_accrualdec_than_edit] opened new params {modelnumber=TSD001}"));
    }

    @Test
    public void unauditAsksBeforeResettingCalibratedBillsAndGoesThroughOnYes() {
        FormView list = list(Collections.emptyMap());
        list.select(Collections.singletonList(6002L));
        Journal.take();
        list.operate("unaudit");
        // 6002 is not flagged adjusted, so it is unaudited at once. With 6001 included, the
        // operation returns null with a message naming BD-2024-01, and 6001 stays C until Yes.
        assertEquals(Collections.singletonList(L + "operation unaudit done on [6002]"), Journal.take());
        list.select(Arrays.asList(6001L, 6002L));
        assertNull(list.operate("unaudit"));
        assertTrue(Journal.take().get(0).contains("已校准的报表编号：BD-2024-01。"));
        assertEquals("C", Store.get().findById(6001L).getString("billstatus"));
        list.answer("Yes");
        assertEquals("A", Store.get().findById(6001L).getString("billstatus"));
    }

    @Test
    public void reportParametersTakeTheDraftsTheSettingsAndTheConfiguredFixedRows() {
        DeclareReports.Report report = build("hjbd", false, null);
        String[] keys = {"draftpurpose", "preyearendsbbid", "thirteenSbbid", "sdsdyjts", "itpZcjtsqz", "itpzcjtsqzcolumn", "curyearsdbdsbbid",
            "customevent", "dqsds_sqlr_bd", "dqsds_sqlr_bd_hjs", "dqsds_sqlr_jt", "dqsds_sqlr_bd#jtysbbd_sds_adjust"};
        StringBuilder values = new StringBuilder();
        Arrays.stream(keys).forEach(k -> values.append(report.params.get(k)).append(' '));
        // In key order: the draft purpose, the full-year draft 5001, the period-13 draft 5002, the
        // initdata and zcjtsqz settings, a column value of 2, this year's sdbd bill 6001, then the
        // event and the row flags. Without refresh no fetched value enters the business map, and
        // an sdbd build has no sdbd bill to point to (-1).
        assertEquals("sbjtThan 5001 5002 1 bnjt 2 6001 1 1 1 0 0 ", values.toString());
        assertFalse(report.business.containsKey("dqsds_sqlr_bd#jtysbbd_sds"));
        assertEquals("-1", build("sdbd", false, null).params.get("curyearsdbdsbbid"));
    }

    @Test
    public void refreshFetchesTheFixedRowsAndRefetchMarksHandAdjustedCells() {
        // a stored cell of no fetch item, which a re-fetch keeps
        Host.seed(JSON.parseObject("{standin_rulefetch:[{id:9700,org:100,templateid:1560025098721903616,skssqq:'2024-01-01',skssqz:'2024-12-31',"
                + "cells:[{reportitem:'dqsds_sqlr_jt#jtysbbd_sds',lastamount:'5.00',fetchentryentity:'entryentity'}]}]}"));
        DeclareReports.Report report = build("sdbd", true, null);
        // Refresh fetches 100.456 from the 2024 gl_balance row into both cells (the 2023 row of
        // 999 is left out). regetdata gives event 2, marks the sds cell as hand-adjusted via rule
        // row 9501 but not the hjs cell, keeps the unrounded amount in row 9001, and leaves 9700's
        // cell in place.
        assertEquals("100.456 100.456", report.business.get("dqsds_sqlr_bd#jtysbbd_sds") + " " + report.business.get("dqsds_sqlr_bd#jtysbbd_hjs"));
        DeclareReports.Report reget = build("sdbd", true, "regetdata");
        assertEquals("2 1 0 [\"dqsds_sqlr_bd#jtysbbd_sds\"]", reget.params.get("customevent") + " " + reget.params.get("dqsds_sqlr_bd#jtysbbd_sds_adjust")
                + " " + reget.params.get("dqsds_sqlr_bd#jtysbbd_hjs_adjust") + " " + reget.params.get("tempRuleFetchAdjustData"));
        assertEquals("100.456", row(reget, "dqsds_zsxcy_cyxm", "9001").split(",")[1]);
        assertTrue(Store.get().findById(9700L).getDynamicObjectCollection("cells").stream().anyMatch(c -> "dqsds_sqlr_jt#jtysbbd_sds".equals(c.getString("reportitem"))));
    }

    @Test
    public void dynamicRowsCarryLastYearsValuesAndTheFetchedAmounts() {
        DeclareReports.Report sdbd = build("sdbd", false, null);
        // Project 9001 takes jts 120.00 from last year's draft 5001 and sds 100.46, which is
        // 100.456 rounded to two places. Projects with no audited source get 0, and the yjxcy
        // group has no rows.
        assertEquals("120.00,100.46,null", row(sdbd, "dqsds_zsxcy_cyxm", "9001"));
        assertEquals("0,0,null", row(sdbd, "dqsds_zsxcy_cyxm", "9002"));
        assertEquals("0,0,null", row(sdbd, "dqsds_gaapyc_cyxm", "7001"));
        assertFalse(sdbd.cells.containsKey("dqsds_yjxcy_cyxm#1#dqsds_bbxm"));
        DeclareReports.Report hjbd = build("hjbd", false, null);
        // hjbd takes 9002's 77.00 and 66.00 from sdbd bill 6001, and 9001 gets zeros. Project 7001
        // has a settlement source (7103), so its hjs is 100.46.
        assertEquals("77.00,66.00,null", row(hjbd, "dqsds_zsxcy_cyxm", "9002"));
        assertEquals("0,0,null", row(hjbd, "dqsds_zsxcy_cyxm", "9001"));
        assertEquals("0,0,100.46", row(hjbd, "dqsds_gaapyc_cyxm", "7001"));
    }

    @Test
    public void formulasFollowTheSettlementConfigOfEachRowsProject() {
        DeclareReports.Report report = build("sdbd", false, null);
        // Row 1 of gaapyc shows project 7001, which has a settlement config, so its hjs reads a P
        // parameter; jnsejm hjs copies its sds only when the payable tax is positive.
        assertEquals("if({P[comparisontype]}=='sdbd',0,{P[dqsds_gaapyc_cyxm_dqsds_gaapyc_cyxm#1#jtysbbd_hjs]})", report.formulas.get("dqsds_gaapyc_cyxm#1#jtysbbd_hjs"));
        assertEquals("if({P[comparisontype]}=='sdbd',0,if({Q[dqsds_ynsdse#jtysbbd_hjs]} > 0,{Q[dqsds_jnsejm_xm#1#jtysbbd_sds]},0))",
                report.formulas.get("dqsds_jnsejm_xm#1#jtysbbd_hjs"));
        assertEquals("if({Q[dqsds_ynsdse#jtysbbd_sds]} <= 0,0,{P[dqsds_jnsejm_xm_dqsds_jnsejm_xm#1#jtysbbd_sds]})", report.formulas.get("dqsds_jnsejm_xm#1#jtysbbd_sds"));
        DeclareRequestModel model = new DeclareRequestModel();
        model.setOrgId(100L);
        model.setTaxationsys(1L);
        model.setSkssqq("2024-01-01");
        model.setSkssqz("2024-12-31");
        DynamicRowModel rows = new DynamicRowModel();
        rows.setDynRowNo("dqsds_gaapyc_cyxm#1");
        Map<String, String> second = new HashMap<>();
        second.put("dqsds_gaapyc_cyxm#2#dqsds_bbxm", "9002");
        rows.setRowList(Arrays.asList(Collections.singletonMap("dqsds_gaapyc_cyxm#1#dqsds_bbxm", "7001"), second));
        ItpThanDynamicGaapycCustomFormulaPlugin plugin = new ItpThanDynamicGaapycCustomFormulaPlugin();
        // The plugin returns nothing until the model carries an extend param and at least one
        // dynamic row. Then row 2, project 9002 with no settlement config, gets a formula that
        // reads its own sds cell through Q.
        assertTrue(plugin.queryByDeclareRequestModel(model, Collections.singletonList(rows)).isEmpty());
        model.getExtendParams().put("x", 1);
        assertTrue(plugin.queryByDeclareRequestModel(model, Collections.emptyList()).isEmpty());
        assertEquals("if({P[comparisontype]}=='sdbd',0,{Q[dqsds_gaapyc_cyxm#2#jtysbbd_sds]})",
                plugin.queryByDeclareRequestModel(model, Collections.singletonList(rows)).get("dqsds_gaapyc_cyxm#2#jtysbbd_hjs").getFormula());
    }
}
