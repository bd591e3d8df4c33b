package kd.taxc.itp.gaap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import standin.FormView;
import standin.Host;
import standin.Journal;
import standin.Store;

/** The GAAP jobs: account sets, subject maps, the calculation, its tasks and the difference bill. */
public class GaapJobsTest {

    @Before
    public void seed() {
        Store.reset();
        FormView.reset();
        RequestContext context = new RequestContext();
        context.setCurrUserId(1000);
        context.setOrgId(1);
        RequestContext.set(context);
        Host.seed(JSON.parseObject("{"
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
                + "  {id:203,number:'SM-003',groupsubjects:31,localsubjects:33,issame:false,enable:'0',entryentity:[]}]}"));
        Journal.take();
    }

    private static FormView open(String entity, Object pk) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(entity);
        parameter.setPkId(pk);
        return FormView.open(parameter, null);
    }

    private static FormView list(String entity) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(entity);
        return FormView.open(parameter, null);
    }

    @Test
    public void enableAccountSetsRefusesSharedBooksAndOrgs() {
        FormView list = list("itp_gaap_accountset");
        list.select(Arrays.asList(102L, 103L));
        Journal.take();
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
        assertEquals(Boolean.FALSE, view.getModel().getValue("checkmodify"));
        assertFalse(view.getModel().isDataChanged());
        Journal.take();
        view.lookup("org", 0);
        assertEquals(Arrays.asList("[itp_gaap_accountset] lookup org filters [id not in [3, 1, 2], id in [1, 2]] offers []"), Journal.take());
        RequestContext.get().setOrgId(2);
        assertEquals(Boolean.TRUE, open("itp_gaap_accountset", 104L).getModel().getValue("checkmodify"));
    }

    @Test
    public void enableSubjectMapsRefusesARepeatedTablePair() {
        FormView list = list("itp_gaap_subject");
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
        assertEquals("[itp_gaap_subject] lookup comparefield filters [id in [5001]] offers [5001]", lookup(view, "comparefield"));
        view.getModel().setValue("compareform", null, 0);
        assertEquals("[itp_gaap_subject] lookup comparefield not opened", lookup(view, "comparefield"));
        assertTrue(lookup(view, "compareform").endsWith("offers [500]"));
        view.getModel().setValue("issame", true);
        assertTrue(lookup(view, "groupsubjectsid").endsWith("offers [12]"));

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
        Journal.take();
        view.lookup(field, 0);
        List<String> lines = Journal.take();
        return lines.get(lines.size() - 1);
    }
}
