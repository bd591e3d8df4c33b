/*
 * Exercises three parts of the tax provision module against seeded in-memory tables: provision
 * bill generation from declaration drafts, the group sharing plan form, and the effective tax rate
 * report query. Each test seeds rows through Host.seed and org parameters through params, then
 * runs the real code. It reads the results back from Store, from the form view's model and the
 * Journal log, or from the report's rows. The @Before seed supplies the shared orgs, taxation
 * systems, tax main records and form permission, so every test depends on it running first.
 */
package kd.taxc.itp.provision;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.taxc.itp.business.provision.impl.GenerateProvisionBillServiceImpl;
import kd.taxc.itp.report.formplugin.EffectiveTaxRateRptQueryPlugin;
import kd.taxc.itp.Session;
import standin.FormView;
import standin.Host;
import standin.Journal;
import standin.Store;

/** Provision bills from drafts, the group sharing plan form and the effective tax rate report. */
public class ProvisionJobsTest {

    /**
     * Header shared by the provision drafts: template type sdsjt_bd, a period ending 2026-03-31,
     * and account set type bdzt. Comparison drafts such as T4 and T1 replace it with their own
     * jtysbbd_bd header and a period ending 2026-12-31.
     */
    private static final String SDSJT = "templatetype:{id:'sdsjt_bd',number:'sdsjt_bd',name:'Draft'},skssqq:'2026-01-01',skssqz:'2026-03-31',accountsettype:'bdzt'";

    @Before
    public void seed() {
        // Seeds enabled taxation systems 1 and 2, tax type 3, orgs 100 to 201, and tax main
        // records for orgs 100, 101 and 102 only. It also seeds a permission row giving user 9 all
        // orgs on the sharing plan form, which is the source of the org lookup's "id in [100, 101,
        // 102]" filter below.
        Session.start(9, 100, "{bd_taxationsys:[{id:1,enable:'1'},{id:2,enable:'1'}],standin_taxtype:[{id:3}],"
                + "bos_org:[{id:100,number:'A01',name:'A'},{id:101,number:'B01',name:'B',accounting:'1'},{id:102},{id:200},{id:201}],"
                + "tctb_taxc_main:[{id:80,org:100,enable:'1'},{id:81,org:101,enable:'1'},{id:82,org:102,enable:'1'}],"
                + "standin_permission:[{user:9,entity:'itp_jtthan_shardingplan',permitem:'47150e89000000ac',allorg:'1'}]}");
    }

    /**
     * Org parameters go in as parsed JSON keyed by app, then org id, then parameter name.
     */
    private static void params(String json) {
        Host.params(JSON.parseObject(json));
    }

    /**
     * Finds the bills written for one draft: each stored provision bill carries its source draft's
     * bill number in entitynumber.
     */
    private static List<DynamicObject> bills(String billNo) {
        return Store.get().rows("standin_taxprovision").stream().filter(b -> billNo.equals(b.getString("entitynumber")))
                .collect(Collectors.toList());
    }

    @Test
    public void generateProvisionBillsByTemplateOrRules() {
        // Org 101 alone sets sjtzrznd; none of the three orgs sets hjtzrznd, which gives T4 its
        // null entry date.
        params("{itp:{100:{dysdszcfzfkrz:'false'},101:{dysdszcfzfkrz:'false',sjtzrznd:'bdzt_sn'},102:{dysdszcfzfkrz:'false'}}}");
        // Orgs 102 and 103 are the refusal cases. Org 102 has two account-org relations and
        // neither is the default, while org 103 has none. Org 100 has exactly one default
        // relation, to account org 200.
        Host.seed(JSON.parseObject("{bos_org:[{id:103}],standin_orgrelation:[{id:300,taxorg:100,accountorg:200,isdefault:true},"
                + "{id:301,taxorg:102,accountorg:200},{id:302,taxorg:102,accountorg:201}],"
                + "tpo_template:[{id:9001,number:'INCOME-TAX-ADJ-BD'},{id:9002,number:'OTHER'},{id:9003,number:'PRO-DECLARE-THAN-BD'}],"
                + "itp_proviston_item:[{id:11,number:'JTSX-0002',taxsystem:1,taxtype:3,enable:'1'},{id:12,number:'JTSX-0003',taxsystem:1,taxtype:3,enable:'1'},"
                + "{id:13,number:'JTSX-0004',taxsystem:1,taxtype:3,enable:'1'},{id:21,number:'X-1',taxsystem:1,taxtype:3,enable:'1'}],"
                + "tpo_declare_main_tsd:[{id:1001,billno:'D1',org:100,taxsystem:1,taxtype:3,templateid:9001," + SDSJT + "},"
                + "{id:1002,billno:'D2',org:100,taxsystem:1,taxtype:3,templateid:9002," + SDSJT + "},"
                + "{id:1003,billno:'D3',org:101,taxsystem:1,taxtype:3,templateid:9001," + SDSJT + "},"
                + "{id:1004,billno:'T4',org:101,taxsystem:1,taxtype:3,templatetype:{id:'jtysbbd_bd',number:'jtysbbd_bd'},templateid:9003,"
                + "comparisontype:'hjbd',skssqq:'2026-01-01',skssqz:'2026-12-31',accountsettype:'bdzt'},"
                + "{id:1005,billno:'D5',org:102,taxsystem:1,taxtype:3,templateid:9001," + SDSJT + "},"
                + "{id:1006,billno:'D6',org:103,taxsystem:1,taxtype:3,templateid:9001," + SDSJT + "}],"
                + "tpo_declare_detail_tsd:[{id:2001,entryid:1001,cellnumber:'sjjs_dqsdsfy_bqtz#sjjs_je',value:'1000'},"
                + "{id:2002,entryid:1001,cellnumber:'sjjs_dqsdszcfz_ydqmye#sjjs_je',value:'200'},{id:2003,entryid:1001,cellnumber:'sjjs_dqsdszcfz_zmyjt#sjjs_je',value:'50'},"
                + "{id:2004,entryid:1003,cellnumber:'a#je',value:'300'},{id:2005,entryid:1003,cellnumber:'b#je',value:'-30'},"
                + "{id:2006,entryid:1004,cellnumber:'c#je',value:'80'}],"
                + "standin_provisionrule:[{id:501,name:'R1',org:101,taxsystem:1,taxtype:3,templatetype:'sdsjt_bd',enable:'1',provistonitem:21,cellnumber:'a#je'},"
                + "{id:502,name:'R2',org:101,taxsystem:1,taxtype:3,templatetype:'sdsjt_bd',enable:'1',provistonitem:21,cellnumber:'b#je'},"
                + "{id:503,name:'R3',org:101,taxsystem:1,taxtype:3,templatetype:'sdsjt_bd',enable:'1',provistonitem:11,cellnumber:'none',generatecondition:'NTE-ZERO'},"
                + "{id:504,name:'R4 汇缴',org:101,taxsystem:1,taxtype:3,templatetype:'jtysbbd_bd',enable:'1',provistonitem:21,cellnumber:'c#je'}]}"));

        // The result is split by success: true maps each generated draft id to a value, and false
        // maps each refused draft id to its message.
        Map<Boolean, Map<Long, String>> result = new GenerateProvisionBillServiceImpl().generateProvisionBill(Arrays.asList(1001L, 1002L, 1003L, 1004L, 1005L, 1006L));

        // Only D1, D3 and T4 succeed, and their ids are expected in the order they were passed in.
        assertEquals(Arrays.asList(1001L, 1003L, 1004L), new ArrayList<>(result.get(true).keySet()));
        // D2's template number OTHER is not among the template numbers that generate bills, so the
        // draft is refused with a message naming that number.
        assertEquals("D2：底稿的模板编号OTHER暂不支持生成计提单。", result.get(false).get(1002L));
        // Two relations and no default count as "not found or more than one" account org, just as
        // no relation does.
        assertEquals("D5：找不到或存在多个委托的核算组织，请检查。", result.get(false).get(1005L));
        // An org with no account org maintained (-1) is refused as well, and nothing is sent for it.
        assertEquals("D6：找不到或存在多个委托的核算组织，请检查。", result.get(false).get(1006L));
        assertTrue(bills("D6").isEmpty());
        List<DynamicObject> d1 = bills("D1");
        // From D1's three cells the expected bills are: item 11 gets 1000, item 12 gets 200, and
        // item 13 gets -50, so the 50 is sent negated. All three take account org 200 from the
        // default relation, entry date 2026-03-31 from the draft's period end, and the account set
        // name for bdzt.
        assertEquals("11 1000 200 2026-03-31 本地账簿,12 200 200 2026-03-31 本地账簿,13 -50 200 2026-03-31 本地账簿",
                d1.stream().map(b -> b.getString("provistonitem") + " " + b.getString("total") + " " + b.getString("accountorg")
                        + " " + b.getString("entrydate") + " " + b.getString("accountsettype")).sorted().collect(Collectors.joining(",")));
        // The rule path sums its rules' amounts per item, skips a zero NTE-ZERO rule, and sends no template items.
        List<DynamicObject> d3 = bills("D3");
        // Only one bill is expected for D3: R1 and R2 both feed item 21, and R3 drops out.
        assertEquals(1, d3.size());
        // The total is 300 + (-30) = 270. R3 reads cell 'none', which D3 does not hold, so its
        // amount is zero and NTE-ZERO skips it. The account org is 101, the org seeded with
        // accounting '1' and no relation row.
        assertEquals("21 270 101", d3.get(0).getString("provistonitem") + " " + d3.get(0).getString("total") + " " + d3.get(0).getString("accountorg"));
        // A comparison draft's item without an enum is chosen by its rule's name, though the batch holds a provision draft:
        // the settlement (汇缴) default takes its entry date from hjtzrznd, which org 101 does not set.
        List<DynamicObject> t4 = bills("T4");
        assertEquals("21 80 null", t4.get(0).getString("provistonitem") + " " + t4.get(0).getString("total") + " " + t4.get(0).getString("entrydate"));
        // Even for no drafts, the result holds both the true and the false key.
        assertEquals(2, new GenerateProvisionBillServiceImpl().generateProvisionBill(Collections.emptyList()).size());
        assertTrue(new GenerateProvisionBillServiceImpl().generateProvisionBill(Collections.emptyList()).get(true).isEmpty());
    }

    @Test
    public void comparisonItemsSplitDynamicRowsByTheirCarriedBalance() {
        // For org 100, dysdszcfzfkrz is turned on and zcjtsqz is set to qmye.
        params("{itp:{100:{dysdszcfzfkrz:'true',zcjtsqz:'qmye',sjtzrznd:'bdzt_sn'}}}");
        // Draft 1001 is a completed provision draft with no period of its own in T1's terms; it
        // supplies the 25 deferred tax rate. Fetch items 601 and 602 link T1's two dynamic rows,
        // through their bbxm cells, to business types YWLB0001 and YWLB0004. T1's jts cells, 100
        // and -20, are the carried balances that decide each row's side.
        Host.seed(JSON.parseObject("{standin_orgrelation:[{id:300,taxorg:100,accountorg:200,isdefault:true}],"
                + "tpo_template:[{id:9003,number:'PRO-DECLARE-THAN-BD'}],itp_fetchitem_type:[{id:701,number:'YWLB0001'},{id:702,number:'YWLB0004'}],"
                + "itp_fetchitem:[{id:601,biztype:701,taxationsys:1,isleaf:'1',enable:'1'},{id:602,biztype:702,taxationsys:1,isleaf:'1',enable:'1'}],"
                + "itp_proviston_item:[{id:15,number:'JTSX-YS-0005',taxsystem:1,taxtype:3,enable:'1'},{id:16,number:'JTSX-YS-0007',taxsystem:1,taxtype:3,enable:'1'}],"
                + "tpo_declare_main_tsd:[{id:1001,org:100,taxsystem:1,billstatus:'C',isadjustperiod:false," + SDSJT + "},"
                + "{id:1101,billno:'T1',org:100,taxsystem:1,taxtype:3,templatetype:{id:'jtysbbd_bd',number:'jtysbbd_bd'},templateid:9003,"
                + "comparisontype:'sdbd',skssqq:'2026-01-01',skssqz:'2026-12-31',accountsettype:'bdzt'}],"
                + "tpo_declare_detail_tsd:[{id:2101,entryid:1001,cellnumber:'dysds_dysdsl#dysds_snqnjts',value:'25'},"
                + "{id:2103,entryid:1101,cellnumber:'dqsds_kmbks#jtysbbd_sjtz',value:'60'},"
                + "{id:2111,entryid:1101,dynrowno:'dqsds_gaaptz_cyxm#1',cellnumber:'g1#dqsds_bbxm',value:'601'},"
                + "{id:2112,entryid:1101,dynrowno:'dqsds_gaaptz_cyxm#1',cellnumber:'g1#jtysbbd_jts',value:'100'},"
                + "{id:2113,entryid:1101,dynrowno:'dqsds_gaaptz_cyxm#1',cellnumber:'g1#jtysbbd_sjtz',value:'40'},"
                + "{id:2121,entryid:1101,dynrowno:'dqsds_zsxcy_cyxm#1',cellnumber:'z1#dqsds_bbxm',value:'602'},"
                + "{id:2122,entryid:1101,dynrowno:'dqsds_zsxcy_cyxm#1',cellnumber:'z1#jtysbbd_jts',value:'-20'},"
                + "{id:2123,entryid:1101,dynrowno:'dqsds_zsxcy_cyxm#1',cellnumber:'z1#jtysbbd_sjtz',value:'-8'}]}"));

        // The returned map is ignored; the test checks only the stored bills.
        new GenerateProvisionBillServiceImpl().generateProvisionBill(Collections.singletonList(1101L));

        // (40 + loss carry-forward 60) x 25% for the rows carried at or above zero; -8 x 25% for those below.
        assertEquals("15 25.00 2026-12-31,16 -2.00 2026-12-31", bills("T1").stream().map(b -> b.getString("provistonitem") + " "
                + b.getString("total") + " " + b.getString("entrydate")).sorted().collect(Collectors.joining(",")));
    }

    @Test
    public void groupSharingPlanForm() {
        // Config 301 belongs to plan 50 and config 303 to plan 51. Configs 301 and 302 share
        // access project 401, and config 304 is under taxation system 2.
        Host.seed(JSON.parseObject("{itp_fetchitem:[{id:401},{id:402}],"
                + "itp_jtthan_accessconfig:[{id:301,accessproject:401,taxationsys:1},{id:302,accessproject:401,taxationsys:1},"
                + "{id:303,accessproject:402,taxationsys:1},{id:304,accessproject:402,taxationsys:2}],"
                + "itp_jtthan_shardingplan:[{id:50,number:'GX-001',taxationsys:1,ruleentity:[{rule:301}],orgentity:[{org:100}]},"
                + "{id:51,number:'GX-002',taxationsys:1,ruleentity:[{rule:303}],orgentity:[{org:101}]}]}"));
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("itp_jtthan_shardingplan");
        // Opening the form loads the first plan, GX-001, and lists both plans in planentity.
        FormView view = FormView.open(parameter, null);
        assertEquals(2, view.getModel().getEntryRowCount("planentity"));
        assertEquals("GX-001", view.getModel().getValue("number"));
        // Clears what opening logged so that the next take holds only the lookups.
        Journal.take();

        view.lookup("org", -1);
        view.lookup("rule", -1);
        // The org lookup drops orgs already on a plan (100 and 101) and keeps permitted ones,
        // which leaves 102. The rule lookup drops this plan's rule 301 and any config under the
        // same access project 401, and keeps taxation system 1. That leaves 303, even though plan
        // 51 uses it.
        assertEquals(Arrays.asList("[itp_jtthan_shardingplan] lookup org filters [id not in [100, 101], id in [100, 101, 102]] offers [102]",
                "[itp_jtthan_shardingplan] lookup rule filters [id not in [301], (accessproject not in [401] and taxationsys = 1)] offers [303]"),
                Journal.take());

        // Changing the taxation system of a plan that has rows asks for confirmation before
        // anything is cleared.
        view.getModel().setValue("taxationsys", 2L);
        assertTrue(Journal.take().stream().anyMatch(l -> l.contains("confirm (YesNo {Yes=确认清空, No=取消}): 修改税收制度")));
        // Answering No puts back system 1. The restore itself must not raise a second confirm, as
        // the next assertion checks.
        view.answer("No");
        assertEquals(1L, ((DynamicObject) view.getModel().getValue("taxationsys")).getPkValue());
        assertTrue(Journal.take().stream().noneMatch(l -> l.contains("confirm")));
        view.getModel().setValue("taxationsys", 2L);
        // After Yes, the rule entry is reset to one blank row, while the org entry keeps its one
        // row.
        view.answer("Yes");
        assertEquals(1, view.getModel().getEntryEntity("ruleentity").size());
        assertEquals(null, view.getModel().getEntryEntity("ruleentity").get(0).get("rule"));
        assertEquals(1, view.getModel().getEntryEntity("orgentity").size());

        view.getModel().setValue("taxationsys", null);
        view.lookup("org", -1);
        // With no taxation system, the org lookup is refused with an error instead of opening.
        assertTrue(Journal.take().contains("[itp_jtthan_shardingplan] error: 请先选择税收制度。"));

        view.operate("delete");
        // Deleting loads the next plan; that load must not count as an edit that asks for
        // confirmation.
        assertTrue("the plan shown after a delete is no edit", Journal.take().stream().noneMatch(l -> l.contains("confirm")));
        assertEquals(Collections.singletonList(51L), Store.get().rows("itp_jtthan_shardingplan").stream().map(DynamicObject::getPkValue).collect(Collectors.toList()));
        // The delete writes an operation log row that names the deleted plan's number.
        assertEquals("编号GX-001，删除成功。", Store.get().rows("standin_operationlog").get(0).getString("description"));
        assertEquals("GX-002", view.getModel().getValue("number"));
    }

    private static List<String> report(String filter) {
        ReportQueryParam param = new ReportQueryParam();
        // The filter values are converted to what the query reads: taxationsys becomes the stored
        // row for that id, and skssqz becomes a Date. Other keys, such as orgs, pass through
        // unchanged.
        JSON.parseObject(filter).forEach((k, v) -> param.getFilter().addFilterItem(k,
                "taxationsys".equals(k) ? Store.get().findById(((Number) v).longValue()) : "skssqz".equals(k) ? standin.Values.toDate(v) : v));
        // Each row is rendered as its fields joined by "|", each field shown through Journal.show,
        // so null prints as "null".
        DataSet rows = new EffectiveTaxRateRptQueryPlugin().query(param, null);
        List<String> out = new ArrayList<>();
        while (rows.hasNext()) {
            Row row = rows.next();
            List<String> values = new ArrayList<>();
            for (int i = 0; i < rows.getRowMeta().getFieldNames().length; i++) {
                values.add(Journal.show(row.get(i)));
            }
            out.add(String.join("|", values));
        }
        return out;
    }

    @Test
    public void effectiveTaxRateReport() {
        // Org 100 sets jtsdshjsbd to fkbd; org 101 sets nothing.
        params("{itp:{100:{jtsdshjsbd:'fkbd'}}}");
        // The 2025 drafts 1001 and 1002 are reported. The 2024 drafts supply prior-year figures:
        // 1003 holds a 12.5 rate, and 1004 (sdbd) and 1005 (hjbd) are comparisons. The 999 in
        // 1004's kmbks cell is expected to be unused, since the carry-forward loss is taken from
        // 1005's 200. Draft 1001 alone has an itp_draft_etr row.
        Host.seed(JSON.parseObject("{tpo_template:[{id:9001,number:'INCOME-TAX-ADJ-BD-H'},{id:9002,number:'PRO-DECLARE-THAN-BD'}],"
                + "tpo_declare_main_tsd:[{id:1001,org:100,taxsystem:1,skssqz:'2025-12-31',templateid:9001,remarks:'r'},"
                + "{id:1002,org:101,taxsystem:1,skssqz:'2025-12-31',templateid:9001},{id:1003,org:100,taxsystem:1,skssqz:'2024-12-31',templateid:9001},"
                + "{id:1004,org:100,taxsystem:1,skssqz:'2024-12-31',templateid:9002,comparisontype:'sdbd'},"
                + "{id:1005,org:100,taxsystem:1,skssqz:'2024-12-31',templateid:9002,comparisontype:'hjbd'}],"
                + "tpo_declare_detail_tsd:[{id:2001,entryid:1001,cellnumber:'dqsds_sqlr_bd#dqsds_hj',value:'1000'},"
                + "{id:2002,entryid:1001,cellnumber:'sjjs_dqsdsfy_bnyjfy#sjjs_je',value:'250'},{id:2003,entryid:1001,cellnumber:'sjjs_dysdsfy_bnyjfy#sjjs_je',value:'-20'},"
                + "{id:2011,entryid:1001,cellnumber:'sjjs_dqsdsfy_zmyjt#sjjs_je',value:''},{id:2006,entryid:1003,cellnumber:'dysds_dysdsl#dysds_snqnjts',value:'12.5'},"
                + "{id:2004,entryid:1002,cellnumber:'dqsds_sqlr_bd#dqsds_hj',value:'500'},{id:2005,entryid:1002,cellnumber:'sjjs_dqsdsfy_bnyjfy#sjjs_je',value:'100'},"
                + "{id:2007,entryid:1004,cellnumber:'dqsds_sjynsdse#jtysbbd_sjtz',value:'40'},{id:2008,entryid:1004,cellnumber:'dqsds_kmbks#jtysbbd_hjtz',value:'999'},"
                + "{id:2009,entryid:1005,cellnumber:'dqsds_sjynsdse#jtysbbd_hjtz',value:'30'},{id:2010,entryid:1005,cellnumber:'dqsds_kmbks#jtysbbd_hjtz',value:'200'}],"
                + "itp_draft_etr:[{id:3001,draftid:1001,dqsdsfy:'0.25',yxsfl:'0.23'}]}"));

        // The 2025-12-15 period end still selects the drafts ending 2025-12-31.
        List<String> rows = report("{orgs:[100,101],taxationsys:1,skssqz:'2025-12-15',accountsettype:'bdzt'}");

        // The settlement carry-forward loss comes from the hjbd comparison: (0 + 0 + 200) x the prior year's 12.5%.
        // A blank cell of the declaration reads as no value; the org's other cells stay.
        assertEquals(Arrays.asList(
                "1001|A|A01|bdzt|1000.00|250.00|40.00|30.00|null|null|null|25.00%|null|-20.00|0.00|25.00|null|null|null|null|null|23.00%|null|r",
                "1002|B|B01|bdzt|500.00|100.00|0.00|0.00|null|null|null|null|null|null|0.00|0.00|null|null|null|null|null|null|null|null",
                "0|合计||bdzt|1500.00|350.00|40.00|30.00|0.00|0.00|0.00|23.33%||-20.00|0.00|25.00|0.00|0.00|0.00|-1.33%||||"), rows);
        // Without orgs in the filter, the report returns no rows at all, not even a total row.
        assertTrue(report("{taxationsys:1,skssqz:'2025-12-15',accountsettype:'bdzt'}").isEmpty());
    }
}
