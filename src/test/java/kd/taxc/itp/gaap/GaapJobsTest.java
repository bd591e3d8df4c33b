/*
 * Exercises the GAAP jobs: enabling account sets and subject maps from their lists, their edit
 * forms, the calculation dialog that queues background jobs, the difference task run through
 * Tasks, the difference bill's recalculation and the app blacklist task. seed sets user 1000 in
 * org 1, who may view orgs 1 and 2. The account-set permission row covers only org 2, and the
 * difference permission row only org 1, which is what the org switches in the tests probe. Amounts
 * are checked with compareTo, so scale differences such as 150 against 150.00 do not matter.
 */
package kd.taxc.itp.gaap;

import static kd.taxc.itp.Session.list;
import static kd.taxc.itp.Session.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.itp.Session;
import standin.FormView;
import standin.Journal;
import standin.Store;
import standin.Tasks;

/** The GAAP jobs: account sets, subject maps, the calculation, its tasks and the difference bill. */
public class GaapJobsTest {

    @Before
    public void seed() {
        // Account set 101 is enabled on books 41/42 for orgs 1 and 2. Set 102 reuses that book
        // pair, 103 reuses org 1, and 104 shares neither. The balances give org 1 book 41 account
        // 11 the values 100 and 50 in 2024 and 999 in 2023, book 42 account 21 the value 120, and
        // org 2 the value 7.
        Session.start(1000, 1, "{"
                + "bos_org:[{id:1,number:'ORG1'},{id:2,number:'ORG2'},{id:3,number:'ORG3'},{id:4,number:'ORG4'}],"
                + "bd_accountbook:[{id:41},{id:42},{id:43},{id:44},{id:45},{id:46}],"
                + "bd_accounttable:[{id:31},{id:32},{id:33},{id:34}],"
                + "bd_account:[{id:11,number:'1001',accounttable:31,enable:'1'},{id:12,number:'1002',accounttable:31,enable:'1'},"
                + "  {id:21,number:'1001',accounttable:32,enable:'1'}],"
                + "tctb_datasource_peek_rule:[{id:900,billno:'RULE-CIT-WP'}],"
                + "tctb_custom_datasource:[{id:500,enable:'1',entityname:'bd_balance',peekrule:[{fbasedataid:900}],"
                + "  entryentity:[{id:5001,fieldname:'endamount',isamount:true},{id:5002,isamount:false}]}],"
                + "standin_permission:[{user:1000,orgview:'10',org:1},{user:1000,orgview:'10',org:2},"
                + "  {user:1000,entity:'itp_gaap_accountset',permitem:'4715a0df000000ac',org:2},"
                + "  {user:1000,entity:'itp_gaap_difference',permitem:'4730fc9f000025ae',org:1}],"
                + "itp_gaap_accountset:[{id:101,number:'AS-001',groupaccount:41,localaccount:42,groupsubjects:31,localsubjects:32,"
                + "    enable:true,checkmodify:true,entryentity:[{org:1},{org:2}]},"
                + "  {id:102,number:'AS-002',groupaccount:41,localaccount:42,enable:false,entryentity:[{org:3}]},"
                + "  {id:103,number:'AS-003',groupaccount:43,localaccount:44,enable:false,entryentity:[{org:1}]},"
                + "  {id:104,number:'AS-004',groupaccount:45,localaccount:46,enable:false,checkmodify:true,entryentity:[{org:3}]}],"
                + "itp_gaap_subject:[{id:201,number:'SM-001',groupsubjects:31,localsubjects:32,issame:false,enable:'1',"
                + "    entryentity:[{groupsubjectsid:11,localsubjectsid:21,compareform:500,comparefield:5001}]},"
                + "  {id:202,number:'SM-002',groupsubjects:31,localsubjects:32,issame:false,enable:'0',entryentity:[]},"
                + "  {id:203,number:'SM-003',groupsubjects:31,localsubjects:33,issame:false,enable:'0',entryentity:[]}],"
                + "bd_balance:[{org:1,book:41,account:11,period:'2024-03-01',endamount:'100'},{org:1,book:41,account:11,period:'2024-09-01',endamount:'50'},"
                + "  {org:1,book:42,account:21,period:'2024-09-01',endamount:'120'},{org:1,book:41,account:11,period:'2023-12-01',endamount:'999'},"
                + "  {org:2,book:41,account:11,period:'2024-05-01',endamount:'7'}],"
                + "itp_gaap_difference:[{id:7002,billno:'GAAP-0002',org:2,kjnd:'2024-01-01'}],"
                + "itp_gaap_differencedetail:[{id:7003,gid:7002,groupamount:'1'}],"
                + "tctb_task_monitor_detail:[{taxorg:2,skssqq:'2025-01-01',taskappid:'itp',taskdefine:'2XQ+1WYTB9YN',status:'BEGIN'}]}");
    }

    @Test
    public void enableAccountSetsRefusesSharedBooksAndOrgs() {
        FormView list = list("itp_gaap_accountset");
        list.select(Arrays.asList(102L, 103L));
        Journal.take();
        // A refused enable returns null and logs one message with both failures joined by a
        // newline, then cancels; 102 stays disabled.
        assertEquals(null, list.operate("enable"));
        assertEquals(Arrays.asList("[itp_gaap_accountset list] message: 编号AS-002启用失败,集团账簿、本地账簿的组合只能存在一个可用的方案。\n"
                + "编号AS-003启用失败，核算组织ORG1已存在一个可用的方案。", "[itp_gaap_accountset list] operation enable cancelled"), Journal.take());
        assertFalse(Store.get().findById(102).getBoolean("enable"));
        list.select(Arrays.asList(104L));
        assertTrue(list.operate("enable").isSuccess());
        assertTrue(Store.get().findById(104).getBoolean("enable"));
    }

    @Test
    public void editAccountSetLocksCheckWithoutPermissionAndOffersFreeOrgs() {
        FormView view = open("itp_gaap_accountset", 104L);
        // Org 1 lacks the account-set permission, so checkmodify shows FALSE although 104 stores
        // true, and the model is not marked as changed.
        assertEquals(Boolean.FALSE, view.getModel().getValue("checkmodify"));
        assertFalse(view.getModel().isDataChanged());
        Journal.take();
        view.lookup("org", 0);
        // The org lookup drops orgs 3, 1 and 2, which the account sets hold, and keeps only the
        // viewable orgs 1 and 2, so nothing is offered.
        assertEquals(Arrays.asList("[itp_gaap_accountset] lookup org filters [id not in [3, 1, 2], id in [1, 2]] offers []"), Journal.take());
        RequestContext.get().setOrgId(2);
        assertEquals(Boolean.TRUE, open("itp_gaap_accountset", 104L).getModel().getValue("checkmodify"));
    }

    @Test
    public void enableSubjectMapsRefusesARepeatedTablePair() {
        FormView list = list("itp_gaap_subject");
        // Map 202 repeats the 31/32 table pair of enabled map 201, so the list enable is refused;
        // 203 pairs 31 with 33 and enables.
        list.select(Arrays.asList(202L, 203L));
        Journal.take();
        assertEquals(null, list.operate("enable"));
        assertTrue(Journal.take().contains("[itp_gaap_subject list] error: SM-002启用失败，已存在相同的集团科目表和本地科目表映射记录。"));
        list.select(Arrays.asList(203L));
        assertTrue(list.operate("enable").isSuccess());
        assertTrue(Store.get().findById(203).getBoolean("enable"));
    }

    @Test
    public void editSubjectMapFiltersLookupsAndConfirmsTableChanges() {
        FormView view = open("itp_gaap_subject", 201L);
        assertEquals(Boolean.FALSE, view.getEnabled("groupsubjects"));
        // The compare field lookup is limited to the amount entries of row 0's data source 500:
        // 5001 and not 5002. With no data source it does not open.
        assertEquals("[itp_gaap_subject] lookup comparefield filters [id in [5001]] offers [5001]", lookup(view, "comparefield"));
        view.getModel().setValue("compareform", null, 0);
        assertEquals("[itp_gaap_subject] lookup comparefield not opened", lookup(view, "comparefield"));
        assertTrue(lookup(view, "compareform").endsWith("offers [500]"));
        view.getModel().setValue("issame", true);
        assertTrue(lookup(view, "groupsubjectsid").endsWith("offers [12]"));

        // For a new map, changing the group table after a row exists asks first. Cancel puts 31
        // back; OK on the local table change keeps the row but clears its group subject. After the
        // save, issame is locked.
        view = open("itp_gaap_subject", null);
        view.getModel().setValue("number", "SM-004");
        view.getModel().setValue("groupsubjects", 31L);
        view.getModel().setValue("localsubjects", 32L);
        view.getModel().setValue("groupsubjectsid", 11L, view.getModel().createNewEntryRow("entryentity"));
        view.getModel().setValue("groupsubjects", 34L);
        view.answer("Cancel");
        assertEquals(31L, ((DynamicObject) view.getModel().getValue("groupsubjects")).getLong("id"));
        view.getModel().setValue("localsubjects", 33L);
        view.answer("OK");
        assertEquals(1, view.getModel().getEntryRowCount("entryentity"));
        assertEquals(null, view.getModel().getValue("groupsubjectsid", 0));
        assertTrue(view.operate("save").isSuccess());
        assertEquals(Boolean.FALSE, view.getEnabled("issame"));
    }

    /** The last line a row-0 lookup of the field shows. */
    private static String lookup(FormView view, String field) {
        // The journal is drained first so the returned line belongs to this lookup.
        Journal.take();
        view.lookup(field, 0);
        List<String> lines = Journal.take();
        return lines.get(lines.size() - 1);
    }

    @Test
    public void calculateRefusesCalculatedYearsAndDispatchesEachOrgOnce() {
        FormShowParameter dialog = new FormShowParameter();
        dialog.setFormId("itp_gaap_calculate");
        FormView view = FormView.open(dialog, list("itp_gaap_difference"));
        // The org field opens holding the session org 1.
        assertEquals("[#1]", Journal.show(view.getModel().getValue("org")));
        view.getModel().setValue("kjnd", DateUtils.stringToDate("2024-01-01"));
        view.getModel().setValue("org", new Long[]{1L, 2L});
        Journal.take();
        // Org 2 already has bill GAAP-0002 for 2024, so the whole run is refused, naming the bill,
        // and a calculation failed entry is logged.
        assertEquals(null, view.operate("sure"));
        assertEquals("[itp_gaap_calculate] error: 已存在计算完成的GAAP差异，编号：GAAP-0002，请重新选择计算范围。", Journal.take().get(0));
        assertEquals("计算失败。", Store.get().rows("standin_operationlog").get(0).getString("description"));

        view.getModel().setValue("org", new Long[]{1L});
        view.operate("sure");
        // A second press for the same org and year adds no second job; the queued job's third
        // element carries the parameter map with orgIds [1].
        view.operate("sure");
        assertEquals(1, Store.get().jobs().size());
        assertEquals(Arrays.asList(1L), ((Map<?, ?>) Store.get().jobs().get(0)[2]).get("orgIds"));
        view.getModel().setValue("kjnd", DateUtils.stringToDate("2025-01-01"));
        view.getModel().setValue("org", new Long[]{2L});
        Journal.take();
        // Org 2 has a BEGIN monitor row for 2025, so no job is queued, yet the list still shows
        // the success message.
        view.operate("sure");
        assertEquals("a running org is left out", 1, Store.get().jobs().size());
        assertEquals("[itp_gaap_difference list] success: 操作成功，已触发后台计算任务。", Journal.take().get(0));
    }

    @Test
    public void backgroundRunWritesTheDifferenceAndClosesTheMonitor() {
        Map<String, Object> params = new HashMap<>();
        params.put("orgIds", Collections.singletonList(1L));
        params.put("kjqj", "2024-01-01");
        // The bill is row 1, after seeded 7002. groupamount 150 is 100 + 50 from org 1 book 41 in
        // 2024, and the 2023 value of 999 is left out. The difference is 30 = 150 - 120 (book 42).
        // A new monitor row ends as SUCCESS.
        Tasks.dispatch("kd.taxc.itp.business.task.GaapDifferenceTask", params, 1000L);
        Tasks.runQueued();
        DynamicObject bill = Store.get().rows("itp_gaap_difference").get(1);
        assertEquals("GAAP-ORG1-2024", bill.getString("billno"));
        DynamicObject detail = Store.get().rows("itp_gaap_differencedetail").get(1);
        assertEquals(bill.getLong("id"), detail.getLong("gid"));
        assertEquals(0, new BigDecimal("150").compareTo(detail.getBigDecimal("groupamount")));
        assertEquals(0, new BigDecimal("30").compareTo(detail.getBigDecimal("differenceamount")));
        assertEquals("SUCCESS", Store.get().rows("tctb_task_monitor_detail").get(1).getString("status"));

        // Recalculation replaces the detail with a new row of the same difference, so the count
        // stays at two with a different pk.
        open("itp_gaap_difference", bill.getPkValue()).operate("recalc");
        List<DynamicObject> details = Store.get().rows("itp_gaap_differencedetail");
        assertEquals(2, details.size());
        assertEquals(0, new BigDecimal("30").compareTo(details.get(1).getBigDecimal("differenceamount")));
        assertFalse(detail.getPkValue().equals(details.get(1).getPkValue()));
    }

    @Test
    public void differenceBillListsItsRowsAndRecalculatesWithPermission() {
        FormView view = open("itp_gaap_difference", 7002L);
        assertTrue(Journal.take().contains("[itp_gaap_difference] billlistap shows [7003]"));
        view.operate("recalc");
        List<DynamicObject> details = Store.get().rows("itp_gaap_differencedetail");
        assertEquals(1, details.size());
        // For bill 7002 of org 2 the only balance is 7 on book 41 with nothing on the local book,
        // so the difference is 7.
        assertEquals(0, new BigDecimal("7").compareTo(details.get(0).getBigDecimal("differenceamount")));
        assertTrue(Journal.take().contains("[itp_gaap_difference] billlistap shows [" + details.get(0).getPkValue() + "]"));
        // In org 1 the recalc button is left untouched (null); in org 2, which lacks the
        // difference permission, it is hidden.
        assertEquals(null, view.getVisible("recalc"));
        RequestContext.get().setOrgId(2);
        assertEquals(Boolean.FALSE, open("itp_gaap_difference", 7002L).getVisible("recalc"));
    }

    @Test
    public void appBlacklistTaskAddsItsRowsOnceAfterTheCutoff() {
        // Two runs leave only two rows, so the second run adds none.
        Tasks.run("1", "kd.taxc.itp.business.task.ItpAddAppblackTask", new HashMap<>(), 1000L);
        Tasks.run("2", "kd.taxc.itp.business.task.ItpAddAppblackTask", new HashMap<>(), 1000L);
        List<DynamicObject> rows = Store.get().rows("bos_app_blacklist");
        assertEquals(2, rows.size());
        assertEquals("itp", rows.get(0).getString("appnum"));
        assertEquals(1474718311714764568L, rows.get(1).getLong("id"));
    }
}
