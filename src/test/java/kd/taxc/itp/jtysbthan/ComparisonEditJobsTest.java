/*
 * Exercises the comparison edit form, whose licence check refuses it on a plain open or operation,
 * by using the open and operate variants that go behind that check. edit fills the header in the
 * order org, tax system, account set type, then period start and end, and each value drives the
 * header logic before the next one is set. seed gives user 1 in org 100 tax systems 1 and 2, one
 * sdbd bill 6001 for 2024 in status A whose row is flagged as adjusted, and the app parameter
 * jtsdshjsbd set to fkbd. Later tests swap that parameter or seed more rows to reach other
 * branches.
 */
package kd.taxc.itp.jtysbthan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.taxc.itp.Session;
import standin.FormView;
import standin.Host;
import standin.Journal;
import standin.Store;

/** The comparison edit form, opened and operated behind the licence check that always refuses. */
public class ComparisonEditJobsTest {

    /**
     * Prefix of every journal line the edit form writes.
     */
    private static final String E = "[itp_accrualdec_than_edit] ";

    /**
     * Header fields shared by each seeded comparison bill: org 100, tax system 1, calendar year
     * 2024.
     */
    private static final String BILL = "org:100,taxsystem:1,accountsettype:'bdzt',templatetype:'jtysbbd_bd',skssqq:'2024-01-01',skssqz:'2024-12-31'";

    @Before
    public void seed() {
        Session.start(1, 100, "{bos_org:[{id:100}],bd_taxationsys:[{id:1,enable:'1'},{id:2,enable:'1'}],"
                + "tctb_taxc_main:[{id:8100,org:100,taxationsys:1,enable:'1'}],"
                + "standin_permission:[{id:8200,user:1,entity:'itp_accrualdec_than_edit',permitem:'4715a0df000000ac',org:100}],"
                + "tpo_template:[{id:1560025098721903616,templatetype:'jtysbbd_bd',effectdate:'2020-01-01',invaliddate:'2030-12-31'}],"
                + "tpo_declare_main_tsd:[{id:6001,billno:'BD-2024-01',comparisontype:'sdbd',billstatus:'A'," + BILL + ",entryentity:[{isadjuest:'yes'}]}]}");
        Host.params(JSON.parseObject("{itp:{'100':{jtsdshjsbd:'fkbd'}}}"));
    }

    private static FormView edit(String start, String end) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("itp_accrualdec_than_edit");
        FormView view = FormView.openBehindLicenceCheck(parameter);
        view.getModel().setValue("org", 100L);
        view.getModel().setValue("taxationsys", 1L);
        view.getModel().setValue("zt_type", "bdzt");
        view.getModel().setValue("skssqq", start);
        view.getModel().setValue("skssqz", end);
        return view;
    }

    @Test
    public void theGateRefusesTheFormAndEveryOperation() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("itp_accrualdec_than_edit");
        FormView.open(parameter, null);
        assertTrue(Journal.take().get(1).startsWith(E + "not opened: "));
        FormView view = edit("2024-01-01", "2024-03-31");
        try {
            view.operate("save");
        } catch (RuntimeException refused) {
            // The save must throw with the not licensed text; falling through to the
            // AssertionError means the check let it pass.
            assertTrue(refused.getMessage().contains("未获得许可"));
            return;
        }
        throw new AssertionError("the licence check let an operation through");
    }

    @Test
    public void headerSetsYearEndTypeNumberAndLoadsTheReport() {
        FormView view = edit("2025-03-01", "2025-06-30");
        List<String> shown = Journal.take();
        // A period starting in March is widened to end on 2025-12-31. With fkbd the type is sdbd,
        // and 000001 is the number proposed since no bill exists for that year.
        assertTrue(shown.contains(E + "skssqz = 2025-12-31"));
        assertEquals("sdbd", view.getModel().getValue("comparisontype"));
        assertEquals("000001", view.getModel().getValue("number"));
        assertTrue(shown.stream().anyMatch(l -> l.startsWith(E + "report jtysbbd_bd built")));
        view.lookup("org", -1);
        view.lookup("taxationsys", -1);
        List<String> lookups = Journal.take();
        // The org lookup is limited to org 100 and the tax system lookup to the enabled systems 1
        // and 2.
        assertTrue(lookups.contains(E + "lookup org filters [id in [100]] offers [100]"));
        assertTrue(lookups.contains(E + "lookup taxationsys filters [(enable = true and id in [1, 2])] offers [1, 2]"));
        view.getModel().setValue("comparisontype", "hjbd");
        // With separate comparison, hjbd needs an audited sdbd bill for the year first, and none
        // exists for 2025.
        assertTrue(Journal.take().contains(E + "error: 计提与审定数、汇缴数比对参数设置分开比对时，请先生成已审核状态的审定比对类型比对表。"));
    }

    @Test
    public void saveRefusesTakenNumbersOtherTaxSystemsAndMixedComparisonTypes() {
        FormView view = edit("2025-01-01", "2025-12-31");
        view.getModel().setValue("number", "BD-2024-01");
        Journal.take();
        // Number BD-2024-01 is taken by 6001; a 2024 bill on tax system 2 clashes with 6001's
        // system 1.
        view.runOperation("save");
        assertTrue(Journal.take().contains(E + "error: 编号已存在。"));

        view = edit("2024-01-01", "2024-12-31");
        view.getModel().setValue("taxationsys", 2L);
        view.getModel().setValue("number", "BD-2024-09");
        Journal.take();
        view.runOperation("save");
        assertTrue(Journal.take().contains(E + "error: 同一个组织同一比对年度同一比对类型下只能有一个税收制度。"));

        // The stored app parameters are removed before tsbd is set, so the form reads the new
        // value; with tsbd the type becomes sdhjbd.
        Store.get().rows("standin_appparam").forEach(r -> Store.get().delete("standin_appparam", r.getPkValue()));
        Host.params(JSON.parseObject("{itp:{'100':{jtsdshjsbd:'tsbd'}}}"));
        view = edit("2024-01-01", "2024-12-31");
        assertEquals("sdhjbd", view.getModel().getValue("comparisontype"));
        Journal.take();
        view.runOperation("save");
        // Org 100 already has a 2024 comparison bill, so a combined one is refused; for 2025 it
        // saves.
        assertTrue(Journal.take().contains(E + "error: 当前组织已存在计提与申报比对表，不能重复生成。"));

        view = edit("2025-01-01", "2025-12-31");
        view.runOperation("save");
        assertEquals("sdhjbd", Store.get().rows("itp_accrualdec_than_list").get(1).getString("comparisontype"));
    }

    @Test
    public void headerWithoutAnOrgAsksForOne() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("itp_accrualdec_than_edit");
        FormView view = FormView.openBehindLicenceCheck(parameter);
        view.getModel().setValue("taxationsys", 1L);
        view.getModel().setValue("zt_type", "bdzt");
        view.getModel().setValue("skssqq", "2024-01-01");
        view.getModel().setValue("skssqz", "2024-12-31");
        assertTrue(Journal.take().contains(E + "error: 请先选择税务组织。"));
        // Without an org the report page id is never cached.
        assertNull(view.getPageCache().get("declarepageid"));
    }

    @Test
    public void aRejectedOrgIsPutBackWithoutLoadingItsReportAndIsCheckedAgain() {
        // Org 300 exists but the user holds no tax org row for it. Each pick, including the
        // repeat, must be refused, put back to 100 and must not build a report.
        Host.seed(JSON.parseObject("{bos_org:[{id:300}]}"));
        FormView view = edit("2024-01-01", "2024-12-31");
        for (int pick = 0; pick < 2; pick++) {
            Journal.take();
            view.getModel().setValue("org", 300L);
            List<String> shown = Journal.take();
            assertTrue(shown.contains(E + "error: 所选组织不是当前用户可用的税务组织，请重新选择。"));
            assertFalse(shown.stream().anyMatch(l -> l.startsWith(E + "report ")));
            assertEquals(100L, ((DynamicObject) view.getModel().getValue("org")).getLong("id"));
        }
    }

    @Test
    public void unauditAsksOnACalibratedBillRefusesWhileAnHjbdBillExistsThenResetsIt() {
        Host.seed(JSON.parseObject("{tpo_declare_main_tsd:[{id:6002,billno:'BD-2024-02',comparisontype:'hjbd',billstatus:'A'," + BILL + "}]}"));
        FormView view = edit("2024-01-01", "2024-12-31");
        // Audit moves 6001 to C; since its row is flagged adjusted, unaudit asks and cancels until
        // answered.
        view.operateBehindLicenceCheck("audit");
        assertEquals("C", Store.get().findById(6001L).getString("billstatus"));
        Journal.take();
        view.operateBehindLicenceCheck("unaudit");
        assertEquals(Arrays.asList(E + "confirm (OKCancel): 当前比对底稿已完成校准计提操作，反审核后校准状态将重置为未校准。计提底稿的已校准数据不会被回退，"
                + "重新审核后需在计提底稿上再次进行校准年初数操作。确认要反审核吗？", E + "operation unaudit cancelled"), Journal.take());
        try {
            // The Yes answer reruns unaudit as a plain operation, so the licence check throws.
            view.answer("Yes");
            fail("the second pass is an operation, behind the licence check");
        } catch (KDBizException e) {
            assertTrue(e.getMessage().contains("未获得许可"));
        }
        // While hjbd bill 6002 exists the unaudit is refused and 6001 stays C. Once it is deleted,
        // unaudit sets A and resets the adjusted flag to no.
        view.operateBehindLicenceCheck("unaudit");
        assertEquals(Arrays.asList(E + "error: BD-2024-01:计提与审定数、汇缴数比对参数设置分开比对时，请先删除汇缴比对类型比对表。", E + "operation unaudit cancelled"),
                Journal.take());
        assertEquals("C", Store.get().findById(6001L).getString("billstatus"));
        Store.get().delete("tpo_declare_main_tsd", 6002L);
        view.operateBehindLicenceCheck("unaudit");
        assertEquals("A", Store.get().findById(6001L).getString("billstatus"));
        assertEquals("no", Store.get().findById(6001L).getDynamicObjectCollection("entryentity").get(0).getString("isadjuest"));
    }
}
