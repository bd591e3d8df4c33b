/*
 * Exercises the provision draft edit form end to end against seeded data. Each test starts from
 * the store written by seed, opens the form through form or loaded, drives it with operations run
 * past the licence check, and then checks both the journal lines the form wrote and the rows left
 * in Store. Journal is shared by every step, so each helper takes the pending lines, which keeps
 * each assertion limited to what the latest step produced. Most tests depend on call order: the
 * header is filled before the report loads, calibration comes before save, and save comes before
 * cancel, view or a refused reset.
 */
package kd.taxc.itp.papers;

import static kd.taxc.itp.Session.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.declare.model.response.DeclareResponseModel;
import kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.itp.Session;
import kd.taxc.itp.business.papers.adjust.impl.ItpDraftAdjustBussiness;
import kd.taxc.itp.business.papers.adjust.vo.QueryBussinessVo;
import standin.DeclarePages;
import standin.FormView;
import standin.Host;
import standin.Journal;
import standin.Store;

/** The provision draft edit form: header and report load, save, calibrate, cancel, view, reset, edit. */
public class DraftEditJobsTest {

    /**
     * Message of the KDBizException thrown wherever a load or operation is not run behind the
     * licence check; tests expecting that refusal compare against it exactly.
     */
    private static final String LICENCE = "应用itp未获得许可（许可服务替身始终拒绝）。";

    /**
     * Runs before every test, so each one starts from the same store: organisation 100 has a tax
     * main row and a permission row while 200 has neither, draft 5001 covers the first quarter of
     * 2025 with status A and remarks Q1, and audited hjbd comparison 7001 covers 2024 with one row
     * not yet marked as calibrated.
     */
    @Before
    public void seed() {
        Session.start(1, 100, "{bos_org:[{id:100},{id:200}],bd_taxationsys:[{id:1,enable:'1'},{id:2,enable:'1'}],"
                + "tctb_taxc_main:[{id:8100,org:100,taxationsys:1,enable:'1'}],"
                + "standin_permission:[{id:8200,user:1,org:100,entity:'itp_papers_edit',permitem:'4715a0df000000ac'}],"
                + "bd_taxcategory:[{id:3}],tpo_provisionrule:[{id:60,booktype:',jtzt,',taxsystem:1,taxtype:3,cycle:'season'}],"
                + "standin_provisionshareplan:[{id:61,orgentity:[{org:100}],ruleentity:[{rule:60}]}],"
                + "itp_taxlosses_config:[{id:4001,taxationsys:1,yearfrom:'2025-01-01',kssxnx:5,effectdate:'2024-01-01',orgentryentity:[{org:100}]}],"
                + "tccit_deficit_standbook:[{id:3001,org:100,happenyear:'2022-01-01',ksdqnd:'2027-01-01',lossmoney:'300.00',entryentity:[]},"
                + "  {id:3002,org:100,happenyear:'2024-01-01',ksdqnd:'2029-01-01',lossmoney:'200.00',entryentity:[]}],"
                + "tpo_template:[{id:2503807850276123648,templatetype:'sdsjt_jt',effectdate:'2020-01-01',invaliddate:'2025-12-31'}],"
                + "tpo_declare_main_tsd:[{id:5001,org:100,templatetype:'sdsjt_jt',templateid:2503807850276123648,taxsystem:1,accountsettype:'jtzt',"
                + "  isadjustperiod:false,skssqq:'2025-01-01',skssqz:'2025-03-31',billno:'DG-0001',billstatus:'A',remarks:'Q1'}],"
                + "itp_accrualdec_than_list:[{id:7001,org:100,taxsystem:1,accountsettype:'jtzt',templatetype:'jtysbbd_jt',comparisontype:'hjbd',"
                + "  skssqq:'2024-01-01',skssqz:'2024-12-31',billstatus:'C',billno:'BD-2024',entryentity:[{seq:1,isadjuest:'no',draftid:0}]}],"
                + "tpo_declare_detail_tsd:[" + cells(5001, "preyear5#preyear1", "100", "preyear4#preyear1", "80", "preyear3#preyear1", "40",
                        "gyxjzzcxekcjs_qsndkjzjze#gyxjzzcxekcjs_je", "50", "gyxjzzcxekcjs_qendkjzjze#gyxjzzcxekcjs_je", "40",
                        "gyxjzzcxekcjs_qyndkjzjze#gyxjzzcxekcjs_je", "30", "ggxcfjs_jyqndljjzkce#je", "100.00", "zcycgl_kmbss#zcycgl_ncye_tz", "0",
                        "zcycgl_zsxcy_cyxm#1#zcycgl_bbxm", "11", "zcycgl_zsxcy_cyxm#1#zcycgl_ncye_tz", "0")
                + cells(7001, "dqsds_ynsds#jtysbbd_jts", "-100", "dqsds_ynsds#jtysbbd_hjs", "-300", "dqsds_ynsds#jtysbbd_rtacyxj", "-200",
                        "dqsds_yqndknbks#jtysbbd_rtacyxj", "-350", "dqsds_x#4#dqsds_bbxm", "1544973716989985792", "dqsds_x#4#jtysbbd_hjtz", "25.55",
                        "dqsds_zsxcy_cyxm#1#dqsds_bbxm", "11", "dqsds_zsxcy_cyxm#1#jtysbbd_rtacyxj", "40",
                        "dqsds_zsxcy_cyxm#2#dqsds_bbxm", "1544973716101142528", "dqsds_zsxcy_cyxm#2#jtysbbd_rtacyxj", "-70",
                        "dqsds_sedm#jtysbbd_rtacyxj", "-150") + "]}");
    }

    /** Detail rows of a draft: cell key, value, ... */
    private static String cells(long draft, String... keyValues) {
        // Reads the arguments in pairs, key then value. A key that splits on '#' into three parts
        // is a dynamic-row cell and also gets dynrowno and index: cells(5001,
        // "zcycgl_zsxcy_cyxm#1#zcycgl_bbxm", "11") yields
        // {entryid:5001,cellnumber:'zcycgl_zsxcy_cyxm#1#zcycgl_bbxm',value:'11',dynrowno:'zcycgl_zsxcy_cyxm#1',index:1},
        // while a two-part key gets neither field. Every row ends in a comma, the last one
        // included, which is what lets seed join two calls back to back.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < keyValues.length; i += 2) {
            String[] parts = keyValues[i].split("#");
            sb.append(String.format("{entryid:%d,cellnumber:'%s',value:'%s'%s},", draft, keyValues[i], keyValues[i + 1],
                    parts.length == 3 ? ",dynrowno:'" + parts[0] + "#1',index:" + parts[1] : ""));
        }
        return sb.toString();
    }

    /** The edit form opened behind the licence check with the header filled in; the report load that follows is refused by the gate. */
    private static FormView form(String skssqq, String skssqz) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("itp_papers_edit");
        FormView view = FormView.openBehindLicenceCheck(parameter);
        // Organisation 100 and tax system 1 match the seeded tax main row and permission row, and
        // with first-quarter dates the header matches draft 5001.
        view.getModel().setValue("org", 100L);
        view.getModel().setValue("taxationsys", 1L);
        view.getModel().setValue("skssqq", DateUtils.stringToDate(skssqq));
        view.getModel().setValue("skssqz", DateUtils.stringToDate(skssqz));
        // Setting the account set type starts the report load, which runs without the licence
        // check here and must throw the licence refusal; reaching fail would mean the load went
        // through.
        try {
            view.getModel().setValue("zt_type", "jtzt");
            fail("the report load asks the licence server, which refuses");
        } catch (KDBizException e) {
            assertEquals(LICENCE, e.getMessage());
        }
        // Drops the lines written while filling the header, so callers see only what their own
        // steps journal.
        Journal.take();
        return view;
    }

    /** The form with its report loaded past beforeOpenDeclarePage. */
    private static FormView loaded(String skssqq, String skssqz) {
        // Repeats the report load that form saw refused, this time through DeclarePages past the
        // licence check, then drops its lines; after this the report's page id is cached, which
        // shown relies on.
        FormView view = form(skssqq, skssqz);
        DeclarePages.showBehindLicenceCheck(view);
        Journal.take();
        return view;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String> shown(FormView view) {
        // Follows the page id cached under declarepageid to the report's own view and reads its
        // showData map, cell key to shown value.
        IPageCache page = view.getView(view.getPageCache().get("declarepageid")).getPageCache();
        return TreeUtils.getCache(page, "showData", Map.class);
    }

    /**
     * Runs one operation past the licence check and returns the lines it journalled, which also
     * clears them for the next step.
     */
    private static List<String> operateBehindLicenceCheck(FormView view, String key) {
        view.operateBehindLicenceCheck(key);
        return Journal.take();
    }

    /**
     * The single row of comparison 7001; its isadjuest and draftid record whether a saved draft
     * has calibrated it, and which one.
     */
    private static DynamicObject bill() {
        return Store.get().findById(7001L).getDynamicObjectCollection("entryentity").get(0);
    }

    @Test
    public void headerGivesTheStoredDraftsNumberAndItsReportLoadsBehindTheLicenceCheck() {
        // Opening this form by id through Session with no parameters yields null.
        assertNull(open("itp_papers_edit", null));
        FormView view = form("2025-01-01", "2025-03-31");
        // A header matching draft 5001 brings its billno and status A into the form even though
        // the report load itself was refused.
        assertEquals("DG-0001", view.getModel().getValue("number"));
        assertEquals("A", view.getPageCache().get("papers_status"));
        DeclarePages.showBehindLicenceCheck(view);
        // Ten cells, because cells(5001, ...) in seed is given ten key/value pairs; the comment
        // line carries the stored remarks Q1.
        assertEquals(Arrays.asList("[itp_papers_edit] comment = Q1", "[itp_papers_edit] report sdsjt_jt of #5001, 10 cells"), Journal.take());
        assertEquals("80", shown(view).get("preyear4#preyear1"));
        // The cache key joins organisation, start date, end date, tax system and account set type:
        // 100 + 2025-01-01 + 2025-03-31 + 1 + jtzt, then _declareData.
        DeclareResponseModel response = TreeUtils.getCache(view.getPageCache(), "1002025-01-012025-03-311jtzt_declareData", DeclareResponseModel.class);
        assertEquals("100.00", response.getData().get("ggxcfjs_jyqndljjzkce#je"));
    }

    @Test
    public void headerMistakesStopBeforeTheReport() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("itp_papers_edit");
        FormView view = FormView.openBehindLicenceCheck(parameter);
        // Picking a tax system while no organisation is set is refused.
        view.getModel().setValue("taxationsys", 1L);
        assertTrue(Journal.take().contains("[itp_papers_edit] error: 请先选择税务组织。"));
        // Organisation 200 is seeded with no tax main or permission row, so it is refused and the
        // field is left empty.
        view.getModel().setValue("org", 200L);
        assertNull(view.getModel().getValue("org"));
        assertTrue(Journal.take().contains("[itp_papers_edit] error: 所选组织不是当前用户可用的税务组织，请重新选择。"));
        view.getModel().setValue("org", 200L);
        assertNull("the next pick is checked too", view.getModel().getValue("org"));
        view.getModel().setValue("org", 100L);
        view.getModel().setValue("skssqq", DateUtils.stringToDate("2025-04-15"));
        view.getModel().setValue("skssqz", DateUtils.stringToDate("2025-06-30"));
        // The only provision rule has booktype ',jtzt,', so the bdzt account set type finds no
        // provision plan for organisation 100.
        view.getModel().setValue("zt_type", "bdzt");
        assertTrue(Journal.take().contains("[itp_papers_edit] error: 当前组织无可用计提方案。"));
        // beforeOpenDeclarePage behind its licence check: the date rules, the overlap with a stored draft, the tax-loss setting
        view.getModel().getDataEntity().set("zt_type", "jtzt");
        // The start date 2025-04-15 is not the first day of a month, so the report is refused
        // before any other check.
        DeclarePages.showBehindLicenceCheck(view);
        assertEquals(Arrays.asList("[itp_papers_edit] tip: 起始日期必须为月份第一天。"), Journal.take());
        // Draft 5002 covers May 2025, which lies inside the header's April to June period.
        Host.seed(com.alibaba.fastjson.JSON.parseObject("{tpo_declare_main_tsd:[{id:5002,org:100,templatetype:'sdsjt_jt',taxsystem:1,accountsettype:'jtzt',"
                + "isadjustperiod:false,skssqq:'2025-05-01',skssqz:'2025-05-31',billno:'DG-0002',billstatus:'A'}]}"));
        view.getModel().getDataEntity().set("skssqq", DateUtils.stringToDate("2025-04-01"));
        DeclarePages.showBehindLicenceCheck(view);
        assertEquals(Arrays.asList("[itp_papers_edit] tip: 计提底稿的计提期间不允许存在交集。"), Journal.take());
        // With the tax-loss setting gone, the last remaining check refuses the report.
        Store.get().delete("itp_taxlosses_config", 4001L);
        DeclarePages.showBehindLicenceCheck(view);
        assertEquals(Arrays.asList("[itp_papers_edit] tip: 当前税务组织未维护税亏设置或不在有效期内，请维护后再编制。"), Journal.take());
        // Every attempt above was refused, so no report page id was ever cached.
        assertNull(view.getPageCache().get("declarepageid"));
        // a rejected organisation on a filled header is put back, and nothing else runs
        view.getModel().setValue("org", 200L);
        // The journal shows the refused pick being set, refused, and then replaced by the previous
        // organisation 100.
        assertEquals(Arrays.asList("[itp_papers_edit] org = #200", "[itp_papers_edit] error: 所选组织不是当前用户可用的税务组织，请重新选择。",
                "[itp_papers_edit] org = #100"), Journal.take());
    }

    @Test
    public void saveWritesTheHeaderToTheDraftAndTheShownCellsToItsDetail() {
        // No draft is stored for the second quarter of 2025, so this save creates a new one.
        FormView view = loaded("2025-04-01", "2025-06-30");
        view.getModel().setValue("comment", "Q2");
        assertTrue(String.valueOf(operateBehindLicenceCheck(view, "save")).contains("saved tpo_declare_main_tsd #"));
        DynamicObject main = QueryServiceHelper.queryOne("tpo_declare_main_tsd", "id,billno,remarks,accountsettype,taxsystem,billstatus,templateid",
                new QFilter[]{new QFilter("skssqq", "=", DateUtils.stringToDate("2025-04-01")), new QFilter("templatetype", "=", "sdsjt_jt")});
        // The new draft gets billno 000001, takes its header from the form, and points at the
        // seeded template id.
        assertEquals(Arrays.asList("000001", "Q2", "jtzt", "1", "A", "2503807850276123648"), Arrays.asList(main.getString("billno"),
                main.getString("remarks"), main.getString("accountsettype"), main.getString("taxsystem"), main.getString("billstatus"), main.getString("templateid")));
        // Save writes one detail row for each cell shown in the report.
        assertEquals(shown(view).size(), QueryServiceHelper.query("tpo_declare_detail_tsd", "id", new QFilter[]{new QFilter("entryid", "=", main.getLong("id"))}).size());
    }

    @Test
    public void saveRefusals() {
        // Draft 5002 spans March to May 2025 under tax system 1; draft 5003 covers the third
        // quarter under tax system 2.
        Host.seed(com.alibaba.fastjson.JSON.parseObject("{tpo_declare_main_tsd:[{id:5002,org:100,templatetype:'sdsjt_jt',taxsystem:1,accountsettype:'jtzt',"
                + "isadjustperiod:false,skssqq:'2025-03-01',skssqz:'2025-05-31',billno:'DG-0002',billstatus:'A'},{id:5003,org:100,templatetype:'sdsjt_jt',"
                + "taxsystem:2,accountsettype:'jtzt',isadjustperiod:false,skssqq:'2025-07-01',skssqz:'2025-09-30',billno:'DG-0003',billstatus:'A'}]}"));
        // A two-month period is refused because the provision rule's cycle is season.
        assertEquals(Arrays.asList("[itp_papers_edit] error: 当前组织的计提周期为季度，请修改计提期间。"), operateBehindLicenceCheck(loaded("2025-04-01", "2025-05-31"), "save"));
        // The second quarter overlaps draft 5002 in April and May.
        assertEquals(Arrays.asList("[itp_papers_edit] tip: 计提底稿的计提期间不允许存在交集。"), operateBehindLicenceCheck(loaded("2025-04-01", "2025-06-30"), "save"));
        // The third quarter matches draft 5003 exactly but with tax system 1, and only one tax
        // system is allowed per organisation and period.
        assertEquals(Arrays.asList("[itp_papers_edit] error: 同一个组织同一计提期间下只能有一个税收制度。"), operateBehindLicenceCheck(loaded("2025-07-01", "2025-09-30"), "save"));
        FormView view = loaded("2025-10-01", "2025-12-31");
        // A 2001-character comment makes save journal nothing.
        view.getModel().setValue("comment", String.join("", java.util.Collections.nCopies(2001, "x")));
        Journal.take();
        assertEquals(Arrays.asList(), operateBehindLicenceCheck(view, "save"));
        // Only 5001, 5002 and 5003 exist, so none of the four save attempts stored a draft.
        assertEquals(3, Store.get().rows("tpo_declare_main_tsd").stream().filter(r -> "sdsjt_jt".equals(r.getString("templatetype"))).count());
    }

    @Test
    public void calibrateTakesTheComparisonsDifferencesAndKeepsTheValuesBefore() {
        FormView view = loaded("2025-01-01", "2025-03-31");
        // A plain operate call, with no licence bypass, is refused before the calibration runs.
        try {
            view.operate("adjustncs");
            fail("every operation asks the licence server first");
        } catch (KDBizException e) {
            assertEquals(LICENCE, e.getMessage());
        }
        List<String> lines = operateBehindLicenceCheck(view, "adjustncs");
        assertEquals("[itp_papers_edit] success: 操作成功。", lines.get(lines.size() - 1));
        Map<String, String> shown = shown(view);
        // Several asserted values follow from the seed: -150 equals the comparison's dqsds_sedm
        // difference, 125.55 is the draft's 100.00 plus the comparison's dqsds_x#4 adjustment of
        // 25.55, and 40 is the difference of comparison row 1, whose bbxm 11 equals the bbxm of
        // the draft's own row 1.
        assertEquals(Arrays.asList("-150", "-150", "150.00", "40", "125.55", "0.00", "20.00", "30.00", "0.00", "30.00", "40.00", "1"),
                Arrays.asList("zcycgl_kmbss#zcycgl_ncye_tz", "tax_loss_jzgl_xm#2#tax_loss_qcye_rtahj_tz", "tax_loss_jzgl_xm#1#tax_loss_qmye_gnljymbksje",
                        "zcycgl_zsxcy_cyxm#1#zcycgl_ncye_tz", "ggxcfjs_jyqndljjzkce#je", "gyxjzzcxekcjs_qsndkjzjze#gyxjzzcxekcjs_je",
                        "gyxjzzcxekcjs_qendkjzjze#gyxjzzcxekcjs_je", "gyxjzzcxekcjs_qyndkjzjze#gyxjzzcxekcjs_je", "preyear5#preyear1",
                        "preyear4#preyear1", "preyear3#preyear1", "tax_loss_hj#tax_loss_lapseyear").stream().map(shown::get).collect(Collectors.toList()));
        // Calibration leaves 23 undo rows, which cancel later reads to restore the earlier values.
        assertEquals(23, Store.get().rows("itp_draft_undoinfo").size());
        // Calibrating alone leaves the comparison unmarked; the save that follows marks it and
        // records draft 5001.
        assertEquals("no", bill().getString("isadjuest"));
        operateBehindLicenceCheck(view, "save");
        assertEquals(Arrays.asList("yes", 5001L), Arrays.asList(bill().getString("isadjuest"), bill().getLong("draftid")));
        // Once the comparison is marked as calibrated, a second calibration is refused.
        assertEquals(Arrays.asList("[itp_papers_edit] tip: 计提与申报比对表已完成校准，当前底稿无法再次校准。"), operateBehindLicenceCheck(view, "adjustncs"));
    }

    @Test
    public void calibrateMistakesAndTheOverwriteConfirm() {
        FormView view = loaded("2025-01-01", "2025-03-31");
        // With comparison 7001 deleted no comparison matches, which is reported as an error.
        Store.get().delete("itp_accrualdec_than_list", 7001L);
        assertEquals(Arrays.asList("[itp_papers_edit] error: 没有查询到符合条件的计提与申报比对表。"), operateBehindLicenceCheck(view, "adjustncs"));
        // two audited comparisons, neither an hjbd one
        for (long id : new long[]{7004L, 7005L}) {
            Host.seed(com.alibaba.fastjson.JSON.parseObject("{itp_accrualdec_than_list:[{id:" + id + ",org:100,taxsystem:1,accountsettype:'jtzt',"
                    + "templatetype:'jtysbbd_jt',comparisontype:'sdbd',skssqq:'2024-01-01',skssqz:'2024-12-31',billstatus:'C'}]}"));
        }
        // This case ends in a tip rather than the error above.
        assertEquals(Arrays.asList("[itp_papers_edit] tip: 没有查询到符合条件的计提与申报比对表。"), operateBehindLicenceCheck(view, "adjustncs"));
        QueryBussinessVo vo = new QueryBussinessVo();
        vo.setTemplatetype("sdsjt_jt");
        vo.setOrgId(100L);
        vo.setTaxsystem(1L);
        vo.setAccounttype("jtzt");
        vo.setSkssqz(DateUtils.stringToDate("2025-03-31"));
        Map<String, String> result = new HashMap<>();
        // Calling the business class directly with the same header fields leaves the result map
        // empty.
        new ItpDraftAdjustBussiness().adjust(result, vo, "adjustncs");
        assertTrue(result.isEmpty());
        Store.get().delete("itp_accrualdec_than_list", 7004L);
        Store.get().delete("itp_accrualdec_than_list", 7005L);
        // a calibrated draft whose comparison was reset asks before calibrating again
        Host.seed(com.alibaba.fastjson.JSON.parseObject("{itp_accrualdec_than_list:[{id:7002,org:100,taxsystem:1,accountsettype:'jtzt',"
                + "templatetype:'jtysbbd_jt',comparisontype:'hjbd',skssqq:'2024-01-01',skssqz:'2024-12-31',billstatus:'C',"
                + "entryentity:[{seq:1,isadjuest:'no',draftid:5001}]}]}"));
        assertEquals(Arrays.asList("[itp_papers_edit] confirm (OKCancel): 当前计提底稿已校准年初数，再次校准将覆盖原有校准结果，是否继续？"),
                operateBehindLicenceCheck(view, "adjustncs"));
        try {
            // Answering yes runs the operation again without the licence bypass, so it is refused.
            view.answer("Yes");
            fail("the second pass is an operation, behind the licence check");
        } catch (KDBizException e) {
            assertEquals(LICENCE, e.getMessage());
        }
        // Run past the licence check, the repeated calibration journals the kmbss cell with the
        // recalibration label.
        assertTrue(String.valueOf(operateBehindLicenceCheck(view, "adjustncs")).contains("zcycgl_kmbss#zcycgl_ncye_tz=重新校准RTA"));
    }

    @Test
    public void calibrateTakesLastYearsAnnualReturnAndAcceptsLossesWithoutTimeLimitAndAComparisonWithoutRows() {
        // Two 2024 annual returns, 700 of version zcsb and 701 of version sjxz; every table row
        // seeded here belongs to sbbid 701.
        Host.seed(com.alibaba.fastjson.JSON.parseObject("{tccit_quarterly_report:[{id:700,org:100,skssqq:'2024-01-01',skssqz:'2024-12-31',type:'qysdsnb',versiontype:'zcsb'},"
                + "{id:701,org:100,skssqq:'2024-01-01',skssqz:'2024-12-31',type:'qysdsnb',versiontype:'sjxz'}],"
                + "tccit_qysds_tab:[{id:710,sbbid:'701',ewblxh:'A105070',tabname:'1'},{id:711,sbbid:'701',ewblxh:'A107050',tabname:'1'}],"
                + "tccit_qysds_a105070:[{id:720,sbbid:'701',ewblxh:'5',kjzyhndkcdjze:'11.00'},{id:721,sbbid:'701',ewblxh:'6',kjzyhndkcdjze:'22.00'}],"
                + "tccit_qysds_a107050:[{id:730,sbbid:'701',ewblxh:'6',bnsjdmdgndse:'12.345',bndmqynse:'10',xj:'3'}]}"));
        DynamicObject config = Store.get().findById(4001L);
        // Removing kssxnx from the tax-loss setting covers losses with no time limit.
        config.getValues().remove("kssxnx");
        Store.get().put("itp_taxlosses_config", config);
        DynamicObject comparison = Store.get().findById(7001L);
        // The comparison keeps its header but has no rows left.
        comparison.getDynamicObjectCollection("entryentity").clear();
        Store.get().put("itp_accrualdec_than_list", comparison);
        FormView view = loaded("2025-01-01", "2025-03-31");
        operateBehindLicenceCheck(view, "adjustncs");
        Map<String, String> shown = shown(view);
        assertEquals(Arrays.asList("11.00", "22.00", "30", "12.35", "10.00", "3.00", "1"), Arrays.asList("gyxjzzcxekcjs_qsndkjzjze#gyxjzzcxekcjs_je",
                "gyxjzzcxekcjs_qendkjzjze#gyxjzzcxekcjs_je", "gyxjzzcxekcjs_qyndkjzjze#gyxjzzcxekcjs_je", "preyear1#preyear1", "preyear1#gndmqynse",
                "preyear1#preyear2to5sum", "tax_loss_hj#tax_loss_lapseyear").stream().map(shown::get).collect(Collectors.toList()));
    }

    @Test
    public void calibrateMakesUpEarlierLossesToTheirLossLessTheLapsedPart() {
        DynamicObject config = Store.get().findById(4001L);
        // Moving yearfrom back to 2024 brings the fourth-quarter 2024 draft 5010 within the
        // tax-loss setting.
        config.set("yearfrom", DateUtils.stringToDate("2024-01-01"));
        Store.get().put("itp_taxlosses_config", config);
        Host.seed(com.alibaba.fastjson.JSON.parseObject("{tpo_declare_main_tsd:[{id:5010,org:100,templatetype:'sdsjt_jt',templateid:2503807850276123648,"
                + "taxsystem:1,accountsettype:'jtzt',isadjustperiod:false,skssqq:'2024-10-01',skssqz:'2024-12-31',billstatus:'A'}],tpo_declare_detail_tsd:["
                + cells(5010, "tax_loss_jzgl_xm#1#tax_loss_cropyear", "2020", "tax_loss_jzgl_xm#1#tax_loss_lapseyear", "2025",
                        "tax_loss_jzgl_xm#1#tax_loss_bqbd_dncsks", "500.00", "tax_loss_jzgl_xm#1#tax_loss_qmye_gnljymbksje", "380.00",
                        "tax_loss_jzgl_xm#1#tax_loss_qcye_sksxje", "-100.00", "tax_loss_jzgl_xm#2#tax_loss_cropyear", "2022",
                        "tax_loss_jzgl_xm#2#tax_loss_lapseyear", "2027", "tax_loss_jzgl_xm#2#tax_loss_bqbd_dncsks", "400.00",
                        "tax_loss_jzgl_xm#3#tax_loss_cropyear", "2024", "tax_loss_jzgl_xm#3#tax_loss_lapseyear", "2029") + "]}"));
        FormView view = loaded("2025-01-01", "2025-03-31");
        operateBehindLicenceCheck(view, "adjustncs");
        Map<String, String> shown = shown(view);
        // Row 1's loss of 500.00 less its lapsed -100.00 gives 400.00; row 3, for the 2024 loss
        // year, gets -150, the comparison's dqsds_sedm difference.
        assertEquals(Arrays.asList("-150", "400.00", "130.00"), Arrays.asList("tax_loss_jzgl_xm#3#tax_loss_qcye_rtahj_tz",
                "tax_loss_jzgl_xm#1#tax_loss_qmye_gnljymbksje", "tax_loss_jzgl_xm#2#tax_loss_qmye_gnljymbksje").stream().map(shown::get).collect(Collectors.toList()));
    }

    @Test
    public void cancelOnADraftWithoutTheKmbksCellStartsFromZero() {
        // Removes the kmbss cell from every draft's detail, so cancel finds no stored value for
        // it.
        Store.get().rows("tpo_declare_detail_tsd").stream().filter(row -> "zcycgl_kmbss#zcycgl_ncye_tz".equals(row.getString("cellnumber")))
                .forEach(row -> Store.get().delete("tpo_declare_detail_tsd", row.getPkValue()));
        DynamicObject comparison = Store.get().findById(7001L);
        // Marks the comparison as calibrated by draft 5001 so that cancel has something to undo.
        comparison.getDynamicObjectCollection("entryentity").get(0).set("isadjuest", "yes");
        comparison.getDynamicObjectCollection("entryentity").get(0).set("draftid", 5001L);
        Store.get().put("itp_accrualdec_than_list", comparison);
        FormView view = loaded("2025-01-01", "2025-03-31");
        List<String> lines = operateBehindLicenceCheck(view, "canceladjust");
        assertEquals("[itp_papers_edit] success: 操作成功。", lines.get(lines.size() - 1));
        // Starting from zero, 150.00 is 0 minus the comparison's -150 difference.
        assertEquals("150.00", shown(view).get("zcycgl_kmbss#zcycgl_ncye_tz"));
    }

    @Test
    public void cancelRestoresTheValuesBeforeCalibration() {
        FormView view = loaded("2025-01-01", "2025-03-31");
        operateBehindLicenceCheck(view, "adjustncs");
        operateBehindLicenceCheck(view, "save");
        List<String> lines = operateBehindLicenceCheck(view, "canceladjust");
        assertEquals("[itp_papers_edit] success: 操作成功。", lines.get(lines.size() - 1));
        Map<String, String> shown = shown(view);
        // The values return to the seed: 100.00 for ggxcfjs, 50 for the first deduction amount,
        // and 100 for preyear5.
        assertEquals(Arrays.asList("0.00", "0.00", "0.00", "100.00", "50", "100", "0"), Arrays.asList("zcycgl_kmbss#zcycgl_ncye_tz",
                "tax_loss_jzgl_xm#2#tax_loss_qcye_rtahj_tz", "zcycgl_zsxcy_cyxm#1#zcycgl_ncye_tz", "ggxcfjs_jyqndljjzkce#je",
                "gyxjzzcxekcjs_qsndkjzjze#gyxjzzcxekcjs_je", "preyear5#preyear1", "tax_loss_hj#tax_loss_lapseyear").stream().map(shown::get).collect(Collectors.toList()));
        operateBehindLicenceCheck(view, "save");
        // Saving after a cancel clears the mark and draft id on the comparison row.
        assertEquals(Arrays.asList("no", 0L), Arrays.asList(bill().getString("isadjuest"), bill().getLong("draftid")));
        DynamicObject draft = Store.get().findById(5001L);
        // Draft status C is not the temporary status, so cancelling is refused.
        draft.set("billstatus", "C");
        Store.get().put("tpo_declare_main_tsd", draft);
        assertEquals(Arrays.asList("[itp_papers_edit] tip: 只有暂存状态的计提底稿可以取消校准。"), operateBehindLicenceCheck(view, "canceladjust"));
    }

    @Test
    public void viewOpensTheCalibratedComparisonItsListOrSaysThereIsNone() {
        FormView view = loaded("2025-01-01", "2025-03-31");
        // Before any calibration has been saved, no calibrated comparison is found.
        assertEquals(Arrays.asList("[itp_papers_edit] error: 没有查询到符合条件的计提与申报比对表。"), operateBehindLicenceCheck(view, "viewtable"));
        operateBehindLicenceCheck(view, "adjustncs");
        operateBehindLicenceCheck(view, "save");
        // the comparison opened behind its licence check shows the bill's header and stored report
        view.operateOpeningBehindLicenceCheck("viewtable");
        List<String> lines = Journal.take();
        assertTrue(lines.get(0), lines.get(0).startsWith("[itp_accrualdec_than_edit] opened new params {"));
        // Eleven cells, matching the key/value pairs that seed gives to cells(7001, ...).
        assertTrue(lines.contains("[itp_accrualdec_than_edit] report jtysbbd_jt of #7001, 11 cells"));
        FormView comparison = FormView.current();
        assertEquals(Arrays.asList("100", "hjbd", "BD-2024"), Arrays.asList(comparison.getModel().getDataEntity().getString("org.id"),
                comparison.getModel().getValue("comparisontype"), comparison.getModel().getValue("number")));
        comparison.close();
        Journal.take();
        // Comparison 7003 for the same year is also marked as calibrated, so two match and the
        // list is opened instead of a single bill.
        Host.seed(com.alibaba.fastjson.JSON.parseObject("{itp_accrualdec_than_list:[{id:7003,org:100,taxsystem:1,accountsettype:'jtzt',"
                + "templatetype:'jtysbbd_jt',comparisontype:'sdbd',skssqq:'2024-01-01',skssqz:'2024-12-31',billstatus:'C',entryentity:[{seq:1,isadjuest:'yes'}]}]}"));
        assertTrue(operateBehindLicenceCheck(view, "viewtable").get(0).startsWith("[itp_accrualdec_than_list list] opened list params {"));
    }

    @Test
    public void recalcDropsTheUndoRowsAndOnYesRebuildsWithTheRecalcEvent() {
        FormView view = loaded("2025-01-01", "2025-03-31");
        operateBehindLicenceCheck(view, "adjustncs");
        // The reset only asks here; the count below shows the drop in undo rows from the 23 left
        // by one calibration.
        assertEquals(Arrays.asList("[itp_papers_edit] confirm (OKCancel): 重置报表将重新取数并覆盖当前数据，是否继续？"), operateBehindLicenceCheck(view, "recalc"));
        assertEquals(13, Store.get().rows("itp_draft_undoinfo").size());
        view.answer("Yes");
        // Answering yes rebuilds the report with the recalc event, sets the recalc flag and drops
        // the pending isAdjustRta flag.
        assertEquals(Arrays.asList("[itp_papers_edit] report sdsjt_jt built (recalc), 20 cells"), Journal.take());
        assertEquals("true", view.getPageCache().get("recalc"));
        assertNull(view.getPageCache().get("isAdjustRta"));
        // beforeDoOperation, behind its licence check, refuses a reset once the comparison is calibrated
        operateBehindLicenceCheck(view, "adjustncs");
        operateBehindLicenceCheck(view, "save");
        // The undo row count before the refused reset; the last assertion shows the refusal leaves
        // it unchanged.
        int undoRows = Store.get().rows("itp_draft_undoinfo").size();
        assertEquals(Arrays.asList("[itp_papers_edit] error: 已校准的数据不允许重置报表。", "[itp_papers_edit] operation recalc cancelled"),
                operateBehindLicenceCheck(view, "recalc"));
        assertEquals(undoRows, Store.get().rows("itp_draft_undoinfo").size());
    }

    @Test
    public void editClearsPendingCalibrationAndTurnsTheButtonsOn() {
        FormView view = loaded("2025-01-01", "2025-03-31");
        operateBehindLicenceCheck(view, "adjustncs");
        // Edit shows and enables both the calibrate and cancel buttons.
        assertEquals(Arrays.asList("[itp_papers_edit] shown adjustncs", "[itp_papers_edit] shown canceladjust",
                "[itp_papers_edit] enabled adjustncs", "[itp_papers_edit] enabled canceladjust"), operateBehindLicenceCheck(view, "edit"));
        assertNull(view.getPageCache().get("isAdjustRta"));
        operateBehindLicenceCheck(view, "save");
        // Edit dropped the pending calibration, so this save leaves the comparison unmarked.
        assertEquals("no", bill().getString("isadjuest"));
    }
}
