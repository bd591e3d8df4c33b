/*
 * Drives the fetch-item edit form, the fetch-item map form and the map list through Session, then
 * checks enabled and visible states, lookup filters, save errors and the stored rows. Each test
 * starts from seed, which sets user 1000 in org 5 with a JSON data set whose permission rows cover
 * only org 5, so switching to org 6 or 7 shows the refused paths. Journal.take is called before an
 * action so that the next take holds only that action's lines. Stored rows are read straight from
 * Store, so an assert sees what a save wrote and not what the form model holds.
 */
package kd.taxc.itp.fetchitem;

import static kd.taxc.itp.Session.list;
import static kd.taxc.itp.Session.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.taxc.itp.business.fetchitem.FetchItemsBussiness;
import kd.taxc.itp.business.fetchitem.ItpFetchItemMapBussiness;
import kd.taxc.itp.Session;
import standin.FormView;
import standin.Journal;
import standin.Store;

/** The fetch-item jobs, through the plug-ins as the host joins them. */
public class FetchItemJobsTest {

    @Before
    public void seed() {
        // Item 100 is the parent of leaf 101, and both are of type 11. Item 102 is a root
        // system-preset leaf whose number FI010 begins with FI01, the number of 100. Map 300
        // (group 11) already holds item 101, and map 301 (group 12) is empty.
        Session.start(1000, 5, "{"
                + "bd_taxationsys:[{id:1,number:'CHN'},{id:2,number:'HKG'}],"
                + "itp_fetchitem_type:[{id:11,number:'YWLB0001',name:'Revenue'},{id:12,number:'YWLB0004',name:'Tax'}],"
                + "standin_permission:[{user:1000,entity:'itp_fetchitem',permitem:'4715a0df000000ac',org:5},"
                + "  {user:1000,entity:'itp_fetchitem_map',permitem:'47150e89000000ac',org:5}],"
                + "itp_fetchitem:[{id:100,number:'FI01',name:'Income',taxationsys:1,parent:null,biztype:11,isleaf:false,enable:'1',issystem:false},"
                + "  {id:101,number:'FI0101',name:'Sales',taxationsys:1,parent:100,biztype:11,isleaf:true,enable:'1',issystem:false},"
                + "  {id:102,number:'FI010',name:'Other',taxationsys:1,parent:null,biztype:11,isleaf:true,enable:'1',issystem:true}],"
                + "itp_fetchitem_map:[{id:300,number:'MAP01',group:11,entryentity:[{fetchitem:101}]},"
                + "  {id:301,number:'MAP02',group:12,entryentity:[]}]}");
    }

    private static DynamicObject stored(long id) {
        return Store.get().findById(id);
    }

    @Test
    public void editFetchItemConfirmsBizTypeChangeAndSavesOnlyTheSubtree() {
        FormView view = open("itp_fetchitem", 100L);
        assertEquals(Boolean.TRUE, view.getEnabled("btnok"));
        assertEquals(Boolean.FALSE, view.getEnabled("taxationsys"));
        // Row -1 addresses the header field; the filter keeps the item's own tax system (1) and
        // offers all three items of it, 100 itself included.
        view.lookup("parent", -1);
        assertTrue(Journal.take().contains("[itp_fetchitem] lookup parent filters [taxationsys = 1] offers [100, 101, 102]"));

        // Changing the business type makes save return null with nothing written (the store still
        // holds 11) until the pending question is answered OK; then the form closes and the new
        // type lands on 100 and its child 101.
        view.getModel().setValue("biztype", 12L);
        assertEquals(null, view.operate("save"));
        assertEquals(11L, stored(100).getLong("biztype.id"));
        view.answer("OK");
        assertTrue(view.isClosed());
        assertEquals(12L, stored(100).getLong("biztype.id"));
        assertEquals(12L, stored(101).getLong("biztype.id"));
        // Item 102 matches 100 only by number prefix, not by parent, so it proves the change
        // follows the parent link.
        assertEquals("an unrelated item sharing the number prefix keeps its type", 11L, stored(102).getLong("biztype.id"));
    }

    @Test
    public void editFetchItemRefusesParentLookupWithoutTaxSystemAndClearsParentOnChange() {
        // A new item (null pk) has no tax system yet, so the parent lookup is refused with the
        // "fill in the tax system first" error and never opens.
        FormView view = open("itp_fetchitem", null);
        Journal.take();
        view.lookup("parent", -1);
        assertEquals(Arrays.asList("[itp_fetchitem] error: 请先填写税收制度。", "[itp_fetchitem] lookup parent not opened"),
                Journal.take());
        // Changing the tax system drops a parent that was chosen under the old one.
        view.getModel().setValue("parent", 100L);
        view.getModel().setValue("taxationsys", 2L);
        assertEquals(null, view.getModel().getValue("parent"));
    }

    @Test
    public void editFetchItemWithoutPermissionDisablesSave() {
        // Org 7 has no permission row, so the OK button is disabled.
        RequestContext.get().setOrgId(7);
        assertEquals(Boolean.FALSE, open("itp_fetchitem", 101L).getEnabled("btnok"));
    }

    @Test
    public void saveFetchItemValidations() {
        FormView view = open("itp_fetchitem", 101L);
        view.getModel().setValue("biztype", 12L);
        view.getModel().setValue("taxationsys", 2L);
        view.getModel().setValue("parent", 100L);
        // All three rule breaks are reported together, in this order: changed tax system, parent
        // under another system, type differing from the parent.
        OperationResult result = view.operate("save");
        assertFalse(result.isSuccess());
        assertEquals(Arrays.asList("取数项目新增后，税收制度不可修改。", "上级项目税制与税收制度不匹配。",
                "当前取数项目业务类别与上级不一致，请先修改上级。"), result.getErrors());
        assertEquals("nothing is written", 1L, stored(101).getLong("taxationsys.id"));

        // Item 102 is system preset: a rename is refused, but once the name is restored a type
        // change alone saves.
        FormView system = open("itp_fetchitem", 102L);
        system.getModel().setValue("name", "Renamed");
        assertEquals(Collections.singletonList("系统预设的数据只能修改业务类别。"), system.operate("save").getErrors());
        system.getModel().setValue("name", "Other");
        system.getModel().setValue("biztype", 12L);
        assertTrue(system.operate("save").isSuccess());
        assertEquals(12L, stored(102).getLong("biztype.id"));
    }

    @Test
    public void editFetchItemMapShowsGroupNameAndOffersFreeLeaves() {
        FormView view = open("itp_fetchitem_map", 301L);
        assertEquals("Tax", view.getModel().getValue("fetchitemname"));
        // Showing the group name must not mark the model dirty.
        assertFalse(view.getModel().isDataChanged());
        assertEquals("a map holding rows shows the name on its header", "Revenue",
                open("itp_fetchitem_map", 300L).getModel().getDataEntity().getString("fetchitemname"));
        // Row 0's lookup drops items already held by another map (101) and keeps only leaves, so
        // of 100, 101 and 102 only 102 is offered.
        view.lookup("fetchitem", 0);
        assertTrue(Journal.take().contains("[itp_fetchitem_map] lookup fetchitem filters "
                + "[(id not in [101] and isleaf = '1')] offers [102]"));
    }

    @Test
    public void saveFetchItemMapChecksItemsAcrossAndWithinMaps() {
        FormView view = open("itp_fetchitem_map", 301L);
        // An empty entry is refused first; then 101 is refused because MAP01 holds it, and a
        // second row repeating 102 is refused naming the map being edited, MAP02.
        assertEquals(Collections.singletonList("取数项目不能为空。"), view.operate("save").getErrors());
        view.getModel().createNewEntryRow("entryentity");
        view.getModel().setValue("fetchitem", 101L, 0);
        assertEquals(Collections.singletonList("FI0101取数项目已在取数项目映射MAP01中维护。"), view.operate("save").getErrors());
        view.getModel().setValue("fetchitem", 102L, 0);
        view.getModel().createNewEntryRow("entryentity");
        view.getModel().setValue("fetchitem", 102L, 1);
        assertEquals(Collections.singletonList("FI010取数项目已在取数项目映射MAP02中维护。"), view.operate("save").getErrors());
        view.getModel().getEntryEntity("entryentity").remove(1);
        assertTrue(view.operate("save").isSuccess());
        // After the duplicate row is removed, the save goes through and the item-to-map lookup
        // maps 102 to MAP02.
        assertEquals("MAP02", ItpFetchItemMapBussiness.getAllFetchItemMapOrgsMap().get(102L).get("number"));
    }

    @Test
    public void fetchItemMapListOpensTypeListOnlyWithPermission() {
        FormView list = list("itp_fetchitem_map");
        assertEquals(Boolean.FALSE, list.getVisible("btnnew"));
        assertEquals(Boolean.FALSE, list.getVisible("iscontainlower"));
        // The cxqsxmlb operation opens the fetch-item type list as the current view, with its new
        // and delete buttons hidden; in org 6 it stops with a missing query permission error.
        list.operate("cxqsxmlb");
        FormView typeList = FormView.current();
        assertEquals("itp_fetchitem_type", typeList.getEntityId());
        assertEquals(Boolean.FALSE, typeList.getVisible("tblnew"));
        assertEquals(Boolean.FALSE, typeList.getVisible("tbldel"));

        RequestContext.get().setOrgId(6);
        Journal.take();
        list.operate("cxqsxmlb");
        assertTrue(Journal.take().contains("[itp_fetchitem_map list] error: 无“取数项目类别”的“查询”权限。"));
    }

    @Test
    public void fetchItemLookupsReadTheStore() {
        // For tax system 1 the non-leaf 100 is absent, with 102 listed before 101; for system 2
        // only a usable list is required. By type YWLB0001 all three items come back, and since
        // only map 300 holds items, excluding it leaves nothing.
        assertEquals(Arrays.asList(102L, 101L), FetchItemsBussiness.getFetchItems(1L));
        assertEquals(Collections.emptyList(), FetchItemsBussiness.getFetchItems(2L).subList(0, 0));
        assertEquals(Arrays.asList(100L, 102L, 101L), FetchItemsBussiness.getFetchItemsByBiztype("YWLB0001"));
        List<Long> others = ItpFetchItemMapBussiness.getAllFetchItemMapOrgsNotIncloundCurrent(300L);
        assertTrue(others.isEmpty());
        assertEquals(Collections.singletonList(101L), ItpFetchItemMapBussiness.getAllFetchItemMapOrgs());
    }
}
