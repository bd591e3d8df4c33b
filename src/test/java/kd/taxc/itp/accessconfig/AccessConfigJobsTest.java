/*
 * Drives the access-config list and bill forms through a seeded session for user 1000 in org 5. It
 * checks default filters, new and copied bills, lookups, enabling, sharing-plan assignment, save
 * validation and config matching. Every test starts from the seed below, and assertions read the
 * form model, the store or the journal of shown messages. Each read drains the journal, so a check
 * sees only what happened since the previous read.
 */
package kd.taxc.itp.accessconfig;

import static kd.taxc.itp.Session.list;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.taxc.itp.business.jtysbthanrule.ItpJtThanAccessConfigServiceImpl;
import kd.taxc.itp.Session;
import standin.FormView;
import standin.Journal;
import standin.Store;

/** The access-config jobs, through the list and bill plug-ins as the host joins them. */
public class AccessConfigJobsTest {

    /**
     * User 1000 holds the query permission on itp_accessconfig for orgs 5 and 7 only, so org 9 is
     * a tax org without permission. Rule 31 is an enabled private rule for org 5 and project 101,
     * and 32 is its disabled twin. Plan 50 already holds public rule 13. In the group tables, 20
     * is private and 21 and 22 are public for org 5, with plan 60 sharing 21 and 22 to org 5.
     */
    @Before
    public void seed() {
        Session.start(1000, 5, "{"
                + "bos_org:[{id:5},{id:7},{id:9}],"
                + "tctb_taxc_main:[{id:8005,org:5,enable:'1'},{id:8007,org:7,enable:'1'},{id:8009,org:9,enable:'1'}],"
                + "standin_permission:[{user:1000,entity:'itp_accessconfig',permitem:'47150e89000000ac',org:5},"
                + "  {user:1000,entity:'itp_accessconfig',permitem:'47150e89000000ac',org:7}],"
                + "bd_taxationsys:[{id:1,number:'CHN',name:'China',enable:'1'},{id:2,number:'HKG',name:'HK',enable:'1'}],"
                + "itp_fetchitem:[{id:101,number:'FI0101',name:'Revenue',taxationsys:1,isleaf:true,enable:'1'},"
                + "  {id:103,number:'FI0103',name:'Cost',taxationsys:1,isleaf:true,enable:'1'},"
                + "  {id:104,number:'FI0104',name:'Shared',taxationsys:null,isleaf:true,enable:'1'}],"
                + "tctb_datasource_peek_rule:[{id:900,billno:'RULE-CIT-WP'}],"
                + "tctb_custom_datasource:[{id:950,peekrule:[{fbasedataid:900}]},{id:951,peekrule:[]}],"
                + "itp_accessconfig:[{id:31,number:'R1',org:5,taxationsys:1,accessproject:101,ruletype:'private',enable:'1'},"
                + "  {id:32,number:'R2',org:5,taxationsys:1,accessproject:101,ruletype:'private',enable:'0'},"
                + "  {id:11,number:'P11',org:5,taxationsys:1,accessproject:101,ruletype:'public',enable:'1'},"
                + "  {id:12,number:'P12',org:5,taxationsys:1,accessproject:103,ruletype:'public',enable:'1'},"
                + "  {id:13,number:'P13',org:5,taxationsys:1,accessproject:101,ruletype:'public',enable:'1'},"
                + "  {id:14,number:'P14',org:7,taxationsys:2,accessproject:104,ruletype:'public',enable:'1'},"
                + "  {id:15,number:'P15',org:7,taxationsys:1,accessproject:103,ruletype:'public',enable:'1'}],"
                + "itp_income_shardingplan:[{id:50,name:'Plan A',taxationsys:1,enable:'1',ruleentity:[{rule:13}],orgentity:[{org:5}]},"
                + "  {id:51,name:'Plan B',taxationsys:2,enable:'1',ruleentity:[],orgentity:[]}],"
                + "itp_jtthan_accessconfig:[{id:20,org:5,taxationsys:1,accessproject:101,ruletype:'private',enable:'1'},"
                + "  {id:21,org:5,taxationsys:1,accessproject:101,ruletype:'public',enable:'1'},"
                + "  {id:22,org:5,taxationsys:1,accessproject:103,ruletype:'public',enable:'1'}],"
                + "itp_jtthan_shardingplan:[{id:60,enable:'1',orgentity:[{org:5}],ruleentity:[{rule:21},{rule:22}]}]}");
    }

    /**
     * Selects the given rows, which may be none, clicks the toolbar item and returns whichever
     * form is current afterwards.
     */
    private static FormView click(FormView list, String item, Long... selected) {
        list.select(Arrays.asList(selected));
        list.click(item);
        return FormView.current();
    }

    /**
     * Reading drains the journal, so a line can be found only once, and earlier lines are gone for
     * later checks.
     */
    private static boolean shown(String line) {
        return Journal.take().contains(line);
    }

    @Test
    public void openRuleListDefaultsTheChinaTaxSystem() {
        // The default filter is the string id 1, the tax system numbered CHN. Once that row is
        // deleted, the list gets no default.
        assertEquals(Arrays.asList((Object) "1"), list("itp_accessconfig").getControlFilters().getFilter("taxationsys.id"));
        assertEquals(Arrays.asList((Object) "1"), list("itp_jtthan_accessconfig").getControlFilters().getFilter("taxationsys.id"));
        Store.get().delete("bd_taxationsys", 1L);
        assertEquals(null, list("itp_accessconfig").getControlFilters().getFilter("taxationsys.id"));
    }

    @Test
    public void newRuleFromListPresetsOrgAndRuleType() {
        FormView list = list("itp_accessconfig");
        list.setFilter("org.id", Arrays.asList((Object) 7L));
        // With the permitted org 7 filtered on the list, tblshare presets org 7 and a public rule
        // type.
        FormView bill = click(list, "tblshare");
        assertEquals("取数配置", bill.getFormShowParameter().getCaption());
        assertEquals(7L, bill.getModel().getDataEntity().getLong("org.id"));
        assertEquals("public", bill.getModel().getValue("ruletype"));
        bill.close();

        list.setFilter("org.id", Arrays.asList((Object) 9L));
        // tblpriuse gives a private rule type; org 9 is filtered, but the user has no permission
        // on it.
        bill = click(list, "tblpriuse");
        assertEquals("an org without permission falls back to the current org", 5L, bill.getModel().getDataEntity().getLong("org.id"));
        assertEquals("private", bill.getModel().getValue("ruletype"));
        bill.close();

        // Copying rule 14 takes its org 7. Copying 12 and 11 together, both of org 5, ends on org
        // 5.
        bill = click(list, "tblcopy", 14L);
        assertEquals(7L, bill.getModel().getDataEntity().getLong("org.id"));
        bill.close();
        bill = click(list, "tblcopy", 12L, 11L);
        assertEquals("a copy of several rows takes no org from an earlier copy", 5L, bill.getModel().getDataEntity().getLong("org.id"));
        bill.close();

        // Deleting both permission rows leaves the user no tax org, so the next new bill shows the
        // error and leaves org empty. Journal.take first clears older lines.
        Store.get().delete("standin_permission", Store.get().rows("standin_permission").get(0).getPkValue());
        Store.get().delete("standin_permission", Store.get().rows("standin_permission").get(0).getPkValue());
        Journal.take();
        bill = click(list, "tblshare");
        assertTrue(shown("[itp_accessconfig] error: 当前没有可用的税务组织，请前往基础资料进行配置或联系管理员。"));
        assertEquals(null, bill.getModel().getValue("org"));
    }

    @Test
    public void fillInRuleFiltersLookupsAndFollowsChanges() {
        FormView bill = click(list("itp_accessconfig"), "tblpriuse");
        Journal.take();
        bill.lookup("accessproject", -1);
        assertTrue(shown("[itp_accessconfig] error: 请先填写税收制度。"));
        bill.getModel().setValue("taxationsys", 1L);
        bill.lookup("accessproject", -1);
        // The expected offer omits 101, the project of enabled private rule 31 in org 5, and
        // includes 104, which has no tax system.
        assertTrue(shown("[itp_accessconfig] lookup accessproject filters [id in [103, 104]] offers [103, 104]"));
        bill.getModel().setValue("accessproject", 103L);
        // Choosing a project copies its name onto the bill.
        assertEquals("Cost", bill.getModel().getValue("name"));
        bill.getModel().setValue("taxationsys", 2L);
        // Changing the tax system clears both the project and its name.
        assertEquals(null, bill.getModel().getValue("accessproject"));
        assertEquals(null, bill.getModel().getValue("name"));
        bill.lookup("table", -1);
        // Only data source 950 carries peek rule 900; 951 has none.
        assertTrue(shown("[itp_accessconfig] lookup table filters [peekrule.fbasedataid = 900] offers [950]"));
        bill.lookup("org", -1);
        // The org lookup offers exactly the permitted orgs 5 and 7, not 9.
        assertTrue(shown("[itp_accessconfig] lookup org filters [id in [5, 7]] offers [5, 7]"));
        bill.getModel().setValue("org", null);
        bill.lookup("accessproject", -1);
        assertTrue(shown("[itp_accessconfig] error: 请先填写创建组织。"));
    }

    @Test
    public void enablePrivateRulesOnlyOncePerOrgAndProject() {
        FormView list = list("itp_accessconfig");
        String refused = "[itp_accessconfig list] error: 创建组织和取数项目相同时，自用规则不允许同时启用多条，请重新选择。";
        // Enabling 32 would make a second enabled private rule beside 31 for org 5 and project
        // 101.
        click(list, "tblenable", 32L);
        assertTrue(shown(refused));
        DynamicObject one = Store.get().findById(31L);
        // Rule 31 is disabled directly in the store, so the next refusal comes from both rows
        // being in one selection.
        one.set("enable", "0");
        Store.get().put("itp_accessconfig", one);
        click(list, "tblenable", 31L, 32L);
        assertTrue("two in the selection", shown(refused));
        click(list, "tblenable", 32L);
        // Alone, 32 has no enabled twin, so it is enabled.
        assertEquals("1", Store.get().findById(32L).getString("enable"));
    }

    @Test
    public void assignPublicRulesToSharingPlans() {
        FormView list = list("itp_accessconfig");
        click(list, "specifiedsharing");
        assertTrue(shown("[itp_accessconfig list] tip: 请选择要执行的数据。"));
        // A disabled rule is refused and the click is cancelled.
        click(list, "specifiedsharing", 32L);
        assertEquals(Arrays.asList("[itp_accessconfig list] tip: 只有可用的数据才能指定共享方案，请重新选择。",
                "[itp_accessconfig list] click specifiedsharing cancelled"), Journal.take());
        // Rule 11 belongs to tax system 1 and rule 14 to tax system 2.
        click(list, "specifiedsharing", 11L, 14L);
        assertTrue(shown("[itp_accessconfig list] error: 税收制度只能选择一个。"));

        // All four rules share tax system 1, so the picker lists only plan 50, not plan 51 of tax
        // system 2.
        FormView plans = click(list, "specifiedsharing", 11L, 12L, 13L, 15L);
        assertEquals("itp_income_shardingplan", plans.getEntityId());
        assertEquals("taxationsys = 1", ((ListShowParameter) plans.getFormShowParameter()).getListFilterParameter().getFilter().toString());
        plans.operate("refresh");
        assertTrue("the picker shows only the plans of the rules' tax system", shown("[itp_income_shardingplan list] shows [50]"));
        ListSelectedRowCollection chosen = new ListSelectedRowCollection();
        chosen.add(new ListSelectedRow(50L));
        // Plan 50 already holds 13 for Revenue (101). Rule 11, also for 101, is refused as a
        // duplicate project, and 13 is refused as already configured. Rule 12 is added for Cost
        // (103), then 15, also for 103, is refused, leaving rules [13, 12].
        plans.closeWith(chosen);
        assertTrue(shown("[itp_accessconfig list] tip: 共享方案：“Plan A”，存在相同的取数项目：Revenue。\r\n"
                + "共享方案：“Plan A”，存在相同的取数项目：Cost。\r\n共享方案:“Plan A”,已配置规则:P13。\r\n"));
        List<Long> rules = Store.get().findById(50L).getDynamicObjectCollection("ruleentity").stream()
                .map(r -> r.getLong("rule.id")).collect(Collectors.toList());
        assertEquals(Arrays.asList(13L, 12L), rules);
    }

    @Test
    public void saveGroupAccessConfigChecksDetails() {
        FormView bill = click(list("itp_jtthan_accessconfig"), "tblshare");
        // A bill with no detail rows fails on save.
        assertEquals(Arrays.asList("没有维护取数明细，请维护。"), bill.operate("save").getErrors());
        // Both rows repeat one combination of table, amount field and condition, and only the
        // jsflqs row needs a rate.
        for (int row = 0; row < 2; row++) {
            DynamicObject entry = bill.getModel().getEntryEntity("entryentity").addNew();
            entry.set("table", 101L);
            entry.set("amountfield", "amount");
            entry.set("conditionjson", "{}");
            entry.set("datatype", row == 0 ? "jsflqs" : "other");
        }
        DynamicObject entry1 = bill.getModel().getEntryEntity("entryentity1").addNew();
        entry1.set("datatype1", "cysldsqs");
        // Errors come in this order: rates of the first grid, the duplicate combination, then
        // rates of the second grid.
        assertEquals(Arrays.asList("审定数取数明细第1行增值税税率需大于0。", "“过滤条件”、“金额字段”、“数据源”的组合值重复，请至少修改一项。",
                "汇缴数取数明细第1行增值税税率需大于0。"), bill.operate("save").getErrors());
        // Setting both rates and giving the second row a different condition clears all three
        // errors.
        bill.getModel().getEntryEntity("entryentity").get(0).set("vatrate", new java.math.BigDecimal("0.13"));
        bill.getModel().getEntryEntity("entryentity").get(1).set("conditionjson", "{\"a\":1}");
        entry1.set("vatrate1", new java.math.BigDecimal("0.06"));
        assertTrue(bill.operate("save").isSuccess());
    }

    @Test
    public void matchingConfigsArePrivateFirstThenOnePublicPerOtherProject() {
        ItpJtThanAccessConfigServiceImpl service = new ItpJtThanAccessConfigServiceImpl();
        List<Object> ids = service.queryMatchAccessConfig(5L, new QFilter("id", "!=", 0L), null).stream()
                .map(DynamicObject::getPkValue).collect(Collectors.toList());
        // Private config 20 covers project 101, so public 21 for the same project is skipped and
        // public 22 adds project 103.
        assertEquals(Arrays.asList((Object) 20L, 22L), ids);
        // Org 7 has no config and no sharing plan, so nothing matches.
        assertTrue(service.queryMatchAccessConfig(7L, new QFilter("id", "!=", 0L), null).isEmpty());
    }
}
