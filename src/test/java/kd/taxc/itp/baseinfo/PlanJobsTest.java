/*
 * Checks the tax-loss settings, plan and parameter code against rows that seed() loads before each
 * test. Form tests open a bill with open() or list(), change values through its model, answer
 * dialogs and compare the lines Journal.take() returns. Service tests call the business classes
 * directly, with dates from DateUtils.stringToDate. Asserting a single exact line relies on
 * Journal.take() returning only what was recorded since its last call, so tests call it bare to
 * discard earlier output.
 */
package kd.taxc.itp.baseinfo;

import static kd.taxc.itp.Session.list;
import static kd.taxc.itp.Session.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.exception.KDBizException;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.itp.business.baseinfo.ItpFirstConfirmDysdsPlanBussiness;
import kd.taxc.itp.business.baseinfo.ItpTaxLossConfigBussiness;
import kd.taxc.itp.business.baseinfo.NotConfirmDysdsPlanBussiness;
import kd.taxc.itp.business.license.ItpLicenseCheckBusiness;
import kd.taxc.itp.business.papers.ItpTaxLossDraftBussiness;
import kd.taxc.itp.business.systemParameter.ItpSystemParameterBussiness;
import kd.taxc.itp.Session;
import standin.DataModel;
import standin.FormView;
import standin.Host;
import standin.Journal;

/** Tax-loss settings, the dysds plans, their services, the licence gate and the system parameters. */
public class PlanJobsTest {

    @Before
    public void seed() {
        // Rows the tests lean on: system 3 alone has enable '0'; orgs 11 and 12 have tax mains in
        // system 1, org 13 in system 2; item 302 has no system and 303 is in system 2; setting 500
        // is scope '2' for org 11 from 2024-01-01, while 501 is scope '1' with no org rows, valid
        // until 2030-12-31; plan 701 lists no orgs and ends 2024-03-31, then 702 adds item 303 for
        // org 11.
        Session.start(1000, 11, "{"
                + "bos_org:[{id:11,number:'ORG11'},{id:12,number:'ORG12'},{id:13,number:'ORG13'}],"
                + "bd_taxationsys:[{id:1,number:'CHN',name:'China',enable:'1'},{id:2,number:'HKG',name:'HK',enable:'1'},"
                + "  {id:3,number:'OLD',name:'Old',enable:'0'}],"
                + "tctb_taxc_main:[{id:31,org:11,taxationsys:1,enable:'1'},{id:32,org:12,taxationsys:1,enable:'1'},"
                + "  {id:33,org:13,taxationsys:2,enable:'1'}],"
                + "itp_fetchitem:[{id:301,number:'A01',taxationsys:1,isleaf:true,enable:'1'},{id:302,number:'A02',isleaf:true,enable:'1'},"
                + "  {id:303,number:'A03',taxationsys:2,isleaf:true,enable:'1'}],"
                + "itp_taxlosses_config:[{id:500,taxationsys:1,applicationscope:'2',kssxnx:5,yearfrom:'2023-01-01',"
                + "    effectdate:'2024-01-01',orgentryentity:[{org:11}]},"
                + "  {id:501,taxationsys:1,applicationscope:'1',yearfrom:'2020-01-01',effectdate:'2020-01-01',invaliddate:'2030-12-31',orgentryentity:[]}],"
                + "itp_firstconfirm_dysdsplan:[{id:601,billno:'FC-001',taxationsys:1,entryentity_org:[{org:11}],"
                + "    entryentity_item:[{fetchitem:301,period:'2024-04-01'},{fetchitem:302}]},"
                + "  {id:602,billno:'FC-002',taxationsys:1,entryentity_org:[],entryentity_item:[{fetchitem:301,period:'2023-01-01'}]}],"
                + "itp_notconfirm_dysdsplan:[{id:701,billno:'NC-001',taxationsys:1,effectdate:'2024-01-01',invaliddate:'2024-03-31',"
                + "    entryentity_org:[],entryentity_item:[{fetchitem:301},{fetchitem:302}]},"
                + "  {id:702,billno:'NC-002',taxationsys:1,effectdate:'2024-04-01',entryentity_org:[{org:11}],entryentity_item:[{fetchitem:303}]}]}");
    }

    /**
     * An empty list makes get(-1) throw IndexOutOfBoundsException, so this is only called after a
     * step that records a line.
     */
    private static String last(List<String> lines) {
        return lines.get(lines.size() - 1);
    }

    @Test
    public void taxLossSettingsFiltersOrgsAndFollowsTheTaxSystem() {
        FormView view = open("itp_taxlosses_config", 500L);
        // Setting 500 is under system 1, and opening it records kssxnx as required; after the
        // switch to system 2 below it becomes optional.
        assertEquals(Arrays.asList("[itp_taxlosses_config] opened #500", "must input kssxnx"), Journal.take());
        view.lookup("org", -1);
        // Orgs 11 and 12 have tax mains in system 1, and 11 is already in the org entry, so only
        // 12 is offered.
        assertEquals("[itp_taxlosses_config] lookup org filters [(id in [11, 12] and id not in [11])] offers [12]", last(Journal.take()));
        view.getModel().setValue("taxationsys", 2L);
        assertEquals("optional kssxnx", last(Journal.take()));
        view.getModel().setValue("invaliddate", DateUtils.stringToDate("2030-12-31"));
        assertEquals("a header field set beside an org row is the header's", "[itp_taxlosses_config] invaliddate = 2030-12-31",
                last(Journal.take()));
        view.getModel().setValue("applicationscope", "1");
        // Scope '1' leaves the org entry empty, the same shape as seeded setting 501.
        assertTrue(view.getModel().getEntryEntity("orgentryentity").isEmpty());
        view.getModel().setValue("kssxnx", 12L);
        assertTrue(view.operate("save").isSuccess());
        // The saved setting now covers system 2 for all orgs with a limit of 12, so org 13 at
        // mid-2024 expects 2024 + 12 = 2036.
        assertEquals("a time limit equal to an org's id stays a number", Integer.valueOf(2036),
                ItpTaxLossDraftBussiness.calculate(13L, 2L, DateUtils.stringToDate("2024-06-30")));

        Journal.take();
        open("itp_taxlosses_config", null).lookup("org", -1);
        // A new setting has no tax system, so the org lookup records an error and is not opened;
        // subList(2, 4) skips the first two lines.
        assertEquals(Arrays.asList("[itp_taxlosses_config] error: 请先填写税收制度。", "[itp_taxlosses_config] lookup org not opened"),
                Journal.take().subList(2, 4));
    }

    @Test
    public void taxLossSettingLookupPrefersTheOrgsSettingValidAtTheDate() {
        // Org 11 gets its own org-scoped setting 500, although the all-org setting 501 is valid on
        // the same day.
        assertEquals(500L, ItpTaxLossConfigBussiness.queryTaxLossConfigByValid(11L, 1L, DateUtils.stringToDate("2024-06-30")).getLong("id"));
        // Before 500's effect date of 2024-01-01 the query falls back to 501.
        assertEquals(501L, ItpTaxLossConfigBussiness.queryTaxLossConfigByValid(11L, 1L, DateUtils.stringToDate("2023-06-30")).getLong("id"));
        assertEquals(501L, ItpTaxLossConfigBussiness.queryTaxLossConfigByValid(12L, 1L, DateUtils.stringToDate("2024-06-30")).getLong("id"));
        // 2031-01-01 is past 501's invaliddate and 500 does not list org 12, so nothing matches.
        assertNull(ItpTaxLossConfigBussiness.queryTaxLossConfigByValid(12L, 1L, DateUtils.stringToDate("2031-01-01")));
        assertNull(ItpTaxLossConfigBussiness.queryTaxLossConfigByValid(13L, 2L, DateUtils.stringToDate("2024-06-30")));
    }

    /** Sets a field of an entry's first row, as the user would in the grid. */
    private static void setFirstRow(FormView view, String entry, String field, Object value) {
        // A row is created only when the entry is empty, so a second call edits the same first
        // row.
        if (view.getModel().getEntryRowCount(entry) == 0) {
            view.getModel().createNewEntryRow(entry);
        }
        ((DataModel) view.getModel()).change(view.getModel().getEntryEntity(entry).get(0), field, value, 0);
    }

    @Test
    public void notConfirmedPlanTakesTheListsTaxSystemAndConfirmsItsChange() {
        FormView list = list("itp_notconfirm_dysdsplan");
        // The filter names systems 3 and 1; the new bill is expected to carry 1, and 3 is the
        // system seeded with enable '0'.
        list.setFilter("taxationsys.id", Arrays.asList("3", "1"));
        list.operate("new");
        FormView bill = FormView.current();
        assertEquals(1L, bill.getModel().getDataEntity().getLong("taxationsys.id"));
        setFirstRow(bill, "entryentity_org", "org", 11L);
        setFirstRow(bill, "entryentity_item", "fetchitem", 301L);
        Journal.take();
        bill.lookup("org", -1);
        bill.lookup("fetchitem", -1);
        bill.lookup("taxationsys", -1);
        // Org 11 is taken, so 12 and 13 are offered, 13 even though its tax main is in system 2;
        // item 301 is taken and 303 is in system 2, which leaves 302; system 3 is absent from the
        // system lookup.
        assertEquals(Arrays.asList("[itp_notconfirm_dysdsplan] lookup org filters [id in [12, 13]] offers [12, 13]",
                "[itp_notconfirm_dysdsplan] lookup fetchitem filters [id in [302]] offers [302]",
                "[itp_notconfirm_dysdsplan] lookup taxationsys filters [id in [1, 2]] offers [1, 2]"), Journal.take());

        bill.getModel().setValue("taxationsys", 2L);
        assertEquals("[itp_notconfirm_dysdsplan] confirm (OKCancel): 修改“税收制度”，将清空取数项目中的数据，确认要修改吗？", last(Journal.take()));
        bill.answer("Cancel");
        assertEquals(Collections.singletonList("[itp_notconfirm_dysdsplan] taxationsys = #1"), Journal.take());
        bill.getModel().setValue("taxationsys", 2L);
        bill.answer("Yes");
        // Yes keeps the change and empties the items: the row stays, but its fetchitem is cleared.
        assertEquals(1, bill.getModel().getEntryRowCount("entryentity_item"));
        assertNull(bill.getModel().getEntryEntity("entryentity_item").get(0).get("fetchitem"));

        open("itp_notconfirm_dysdsplan", null).lookup("fetchitem", -1);
        assertTrue(Journal.take().contains("[itp_notconfirm_dysdsplan] error: 请选择税收制度。"));
    }

    @Test
    public void firstFullConfirmationPlanDefaultsToTheChnTaxSystem() {
        list("itp_firstconfirm_dysdsplan").operate("new");
        FormView bill = FormView.current();
        // Without a list filter the new bill still gets system 1, the one numbered 'CHN'.
        assertEquals(1L, bill.getModel().getDataEntity().getLong("taxationsys.id"));
        setFirstRow(bill, "entryentity_item", "fetchitem", 301L);
        bill.getModel().setValue("taxationsys", 2L);
        assertEquals("[itp_firstconfirm_dysdsplan] confirm (OKCancel): 修改【税收制度】，将清空取数项目中的数据，确认要修改吗？", last(Journal.take()));
        bill.answer("No");
        assertEquals(1L, bill.getModel().getDataEntity().getLong("taxationsys.id"));
        assertEquals(1, bill.getModel().getEntryRowCount("entryentity_item"));
    }

    @Test
    public void firstConfirmationFlagsUseTheOrgsPlanElseTheGlobalOne() {
        // The map is keyed '<fetchitem id>_fdy' with '1' or '0'; org 11 has its own plan 601,
        // whose item 301 has period 2024-04-01 and whose item 302 has none.
        Map<String, String> org11 = ItpFirstConfirmDysdsPlanBussiness.loadItpFirstConfirmDysdsPlanByOrgAndTaxationsysId(11L, 1L,
                DateUtils.stringToDate("2024-06-01"), DateUtils.stringToDate("2024-06-30"));
        // For June 2024 item 301 gives '1', while 302 without a period and an id that plan 601
        // does not list both give '0'.
        assertEquals(Arrays.asList("1", "0", "0"), Arrays.asList(org11.get("301_fdy"), org11.get("302_fdy"), org11.get("1544973714876405763_fdy")));
        // Org 12 is in no plan's org entry, so the flags come from plan 602, which lists no orgs;
        // its item 301 with period 2023-01-01 gives '0' for June 2024 and '1' for 2023-03-31.
        assertEquals("0", ItpFirstConfirmDysdsPlanBussiness.loadItpFirstConfirmDysdsPlanByOrgAndTaxationsysId(12L, 1L,
                DateUtils.stringToDate("2024-06-01"), DateUtils.stringToDate("2024-06-30")).get("301_fdy"));
        assertEquals("1", ItpFirstConfirmDysdsPlanBussiness.loadItpFirstConfirmDysdsPlanByOrgAndTaxationsysId(12L, 1L,
                DateUtils.stringToDate("2023-03-31"), DateUtils.stringToDate("2023-03-31")).get("301_fdy"));
        assertEquals("0", ItpFirstConfirmDysdsPlanBussiness.loadItpFirstConfirmDysdsPlanByOrgAndTaxationsysId(null, 1L,
                DateUtils.stringToDate("2024-06-01"), DateUtils.stringToDate("2024-06-30")).get("301_fdy"));
    }

    @Test
    public void notConfirmedPlanServiceFindsCurrentStateAndChangesThisYear() {
        List<Long> items = Arrays.asList(301L, 302L, 303L);
        // Org 11 falls under plan 701 (no orgs, until 2024-03-31) and plan 702 (org 11, from
        // 2024-04-01); these plans feed the calculation below.
        List<Map<String, Object>> plans = NotConfirmDysdsPlanBussiness.queryNotConfirmDysdsPlanOrderByOrgAndTaxationsys(11L, 1L,
                DateUtils.stringToDate("2024-01-01"), DateUtils.stringToDate("2024-05-01"), DateUtils.stringToDate("2024-05-31"));
        Map<String, Map<String, Object>> may = NotConfirmDysdsPlanBussiness.calculateFetchitemsPlan(plans, items,
                DateUtils.stringToDate("2024-05-01"), DateUtils.stringToDate("2024-05-31"), false);
        assertEquals(Collections.singletonList(303L), may.get("currentPlan").get("wqrList"));
        // In May plan 702 is in force, so only its item 303 is unconfirmed and the other given
        // items are confirmed.
        assertEquals(Arrays.asList(301L, 302L), may.get("currentPlan").get("qrList"));
        ImmutablePair<?, ?> march = new ImmutablePair<>(DateUtils.stringToDate("2024-03-01"), DateUtils.stringToDate("2024-03-31"));
        // 301 and 302 were unconfirmed under 701 until March, and their change to confirmed is
        // reported with the March 2024 pair.
        assertEquals(march, may.get("wqrToQr").get("301"));
        assertEquals(march, may.get("wqrToQr").get("302"));
        // 303 became unconfirmed when 702 took effect in April, and that change is also reported
        // with the March pair.
        assertEquals(new ImmutablePair<>(DateUtils.stringToDate("2024-03-01"), DateUtils.stringToDate("2024-03-31")), may.get("qrToWqr").get("303"));
        assertTrue(NotConfirmDysdsPlanBussiness.calculateFetchitemsPlan(plans, items, DateUtils.stringToDate("2024-01-01"),
                DateUtils.stringToDate("2024-01-31"), true).get("qrToWqr").isEmpty());
        // Org 12 in February 2024 falls under 701, which lists no orgs, so its items 301 and 302
        // come back in plan order.
        assertEquals(Arrays.asList(301L, 302L), NotConfirmDysdsPlanBussiness.queryNotConfirmDysdsPlanItemsByOrgAndPeriod(12L, 1L,
                DateUtils.stringToDate("2024-02-29"), DateUtils.stringToDate("2024-02-29")));
    }

    @Test
    public void licenceGateAlwaysRefuses() {
        // Org 11 is refused with a KDBizException whose message contains 'itp', while a null org
        // passes without throwing.
        try {
            ItpLicenseCheckBusiness.orgLicenseCheck(11L);
            fail("the licence server stand-in refuses every org");
        } catch (KDBizException e) {
            assertTrue(e.getMessage().contains("itp"));
        }
        ItpLicenseCheckBusiness.orgLicenseCheck(null);
        // The batch check maps org ids to Booleans and gives TRUE for org 12.
        assertEquals(Boolean.TRUE, ItpLicenseCheckBusiness.orgLicenseBatchCheck(Arrays.asList(11L, 12L)).get(12L));
        assertNull(open("itp_papers_edit", null));
        assertTrue(last(Journal.take()).startsWith("[itp_papers_edit] not opened: "));
    }

    @Test
    public void systemParametersGiveTheCodesDefaults() {
        // Parameters are keyed by app 'itp', then by org id as text; org 13 has none, which shows
        // the defaults.
        Host.params(JSON.parseObject("{itp:{'11':{initdata:'thirteenJtDraft,sdsdyjts',xssedmdg:'TRUE',jtsdshjsbd:'tsbd'},"
                + "'12':{initdata:'x'}}}"));
        // Org 11's 'thirteenJtDraft,sdsdyjts' reads as '2', org 12's 'x' comes back unchanged and
        // org 13 gets '0'.
        assertEquals(Arrays.asList("2", "x", "0"), Arrays.asList(ItpSystemParameterBussiness.getItpInitdata(11L),
                ItpSystemParameterBussiness.getItpInitdata(12L), ItpSystemParameterBussiness.getItpInitdata(13L)));
        assertTrue(ItpSystemParameterBussiness.getItpXssedmdg(11L));
        // Org 11 has no ncye data-source parameter, so '12' is what the getter returns without
        // one.
        assertEquals("12", ItpSystemParameterBussiness.getItpNcyeDatasource(11L));
        // A set jtsdshjsbd comes back as it is, and a null org gets an empty string.
        assertEquals(Arrays.asList("tsbd", ""), Arrays.asList(ItpSystemParameterBussiness.getJtsdshjsbd(11L), ItpSystemParameterBussiness.getJtsdshjsbd(null)));
    }
}
