// The base module's declaration report page as the stand-in plays it (DESIGN §1): a declaration
// edit form (its plug-in a UnifiedDeclareReportEditAdapter) shows the report of the adapter's
// template type in an embedded page. The page's cache holds the shown cells ("showData") and the
// edited cells and remarks; the form's cache holds the page id ("declarepageid"), the report as a
// DeclareResponseModel under "<org><start><end><tax system><account-set type>_declareData", its
// fixed cells ("fixValuecache") and template id. A save writes the form's header to the
// declaration's main row (tpo_declare_main_tsd) and the shown cells to its detail rows.
package standin;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.db.table.tctb.YbnsrService;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.declare.model.response.DeclareResponseModel;
import kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.formplugin.taxdeclare.TaxDeclarePlugin;
import kd.taxc.bdtaxr.formplugin.taxdeclare.helper.UnifiedDeclareReportEditAdapter;

public final class DeclarePages {

    private static final String MAIN = "tpo_declare_main_tsd";
    private static final String DETAIL = "tpo_declare_detail_tsd";
    /** Header fields kept under another name in the main row; the others keep their names. */
    private static final Map<String, String> MAIN_FIELDS = new HashMap<>();
    static {
        MAIN_FIELDS.put("taxationsys", "taxsystem");
        MAIN_FIELDS.put("zt_type", "accountsettype");
        MAIN_FIELDS.put("number", "billno");
        MAIN_FIELDS.put("comment", "remarks");
    }

    private DeclarePages() {
    }

    /** The form's plug-in that adapts it to declaration editing. */
    public static UnifiedDeclareReportEditAdapter adapter(IFormView view) {
        for (IFormPlugin plugin : view.getService(FormViewPluginProxy.class).getPlugIns()) {
            if (plugin instanceof UnifiedDeclareReportEditAdapter) {
                return (UnifiedDeclareReportEditAdapter) plugin;
            }
        }
        throw new IllegalStateException(view.getEntityId() + " has no UnifiedDeclareReportEditAdapter plug-in");
    }

    /** The header's declaration keys as a filter on the main table: tax system, account-set type, and the adjust flag and comparison type where the form has them. */
    public static QFilter mainQueryParams(IFormView view) {
        DynamicObject header = view.getModel().getDataEntity();
        QFilter filter = new QFilter("taxsystem", "=", header.getLong("taxationsys.id")).and("accountsettype", "=", header.getString("zt_type"));
        for (String key : new String[]{"isadjustperiod", "comparisontype"}) {
            if (header.containsProperty(key)) {
                filter.and(key, "=", header.get(key));
            }
        }
        return filter;
    }

    /** The stored declaration of the form's template type, org and period, or null. */
    public static DynamicObject declareMain(IFormView view, Long orgId, Date start, Date end) {
        return YbnsrService.queryMultiDeclareMain(MAIN, orgId, adapter(view).getTemplateType(), DateUtils.format(start),
                DateUtils.format(end), mainQueryParams(view));
    }

    /** Shows the report in a new embedded page: the stored cells (refresh off and a stored declaration) or a report built anew. */
    @SuppressWarnings("unchecked")
    public static void show(IFormView view, Long orgId, Date start, Date end, Boolean refresh, String customEvent) {
        String type = adapter(view).getTemplateType();
        DynamicObject header = view.getModel().getDataEntity();
        DynamicObject stored = declareMain(view, orgId, start, end);
        Map<String, String> cells = new TreeMap<>();
        Object templateId;
        if (!Boolean.TRUE.equals(refresh) && stored != null) {
            for (DynamicObject cell : QueryServiceHelper.query(DETAIL, "cellnumber,value", new QFilter[]{new QFilter("entryid", "=", stored.getPkValue())})) {
                cells.put(cell.getString("cellnumber"), cell.getString("value"));
            }
            templateId = stored.getString("templateid");
        } else {
            DeclareRequestModel model = new DeclareRequestModel();
            model.setTemplateType(type);
            model.setOrgId(orgId);
            model.setTaxationsys(header.getLong("taxationsys.id"));
            model.setSkssqq(DateUtils.format(start));
            model.setSkssqz(DateUtils.format(end));
            model.setRefresh(Boolean.TRUE.equals(refresh));
            model.setCustomEvent(customEvent);
            model.getBusinessMap().put("accountsettype", header.getString("zt_type"));
            model.getBusinessMap().put("taxsystem", header.getString("taxationsys.id"));
            if (header.containsProperty("comparisontype")) {
                model.getBusinessMap().put("comparisontype", header.getString("comparisontype"));
            }
            model.getExtendParams().put("accountsettype", header.getString("zt_type"));
            model.getExtendParams().put("isadjustperiod", header.getBoolean("isadjustperiod") ? "1" : "0");
            DeclareReports.Report report = DeclareReports.build(model);
            // Fixed cells ("row#column") come with the business map, dynamic rows' cells with the rows.
            report.business.forEach((key, value) -> {
                if (key.contains("#")) {
                    cells.put(key, value);
                }
            });
            cells.putAll(report.cells);
            templateId = model.getTemplateId();
        }
        FormView page = ((FormView) view).embed(type, new TaxDeclarePlugin());
        TreeUtils.putCache(page.getPageCache(), "showData", cells);
        for (String key : new String[]{"updata_cellid", "updata_cellid_save", "remark_data"}) {
            TreeUtils.putCache(page.getPageCache(), key, new HashMap<>());
        }
        IPageCache cache = view.getPageCache();
        cache.put("declarepageid", page.getPageId());
        cache.put("templateid", templateId == null ? null : templateId.toString());
        DeclareResponseModel response = new DeclareResponseModel();
        response.setData(cells);
        TreeUtils.putCache(cache, orgId + DateUtils.format(start) + DateUtils.format(end) + header.getLong("taxationsys.id")
                + header.getString("zt_type") + "_declareData", response);
        Map<String, String> fixed = new TreeMap<>();
        cells.forEach((key, value) -> {
            if (key.split("#").length == 2) {
                fixed.put(key, value);
            }
        });
        TreeUtils.putCache(cache, "fixValuecache", fixed);
        Journal.add("[" + view.getEntityId() + "] report " + type + (stored != null && !Boolean.TRUE.equals(refresh) ? " of #" + stored.getPkValue() : " built")
                + (customEvent == null ? "" : " (" + customEvent + ")") + ", " + cells.size() + " cells");
    }

    /**
     * The report loaded as loadData does, behind the licence check: where the adapter's
     * beforeOpenDeclarePage holds the check, the part after it (given the header values the hook
     * reads first) must agree; a stored declaration is shown, else a new one built.
     */
    public static void showBehindLicenceCheck(IFormView view) {
        DynamicObject header = view.getModel().getDataEntity();
        Long orgId = header.getLong("org.id");
        Date start = header.getDate("skssqq");
        Date end = header.getDate("skssqz");
        UnifiedDeclareReportEditAdapter adapter = adapter(view);
        java.lang.reflect.Method licensed = BehindLicenceCheck.method(adapter, "beforeOpenDeclarePage");
        if (licensed != null && !(Boolean) BehindLicenceCheck.call(licensed, adapter, orgId, header.getLong("taxationsys.id"),
                header.getString("zt_type"), header.getBoolean("isadjustperiod"), start, end)) {
            return;
        }
        show(view, orgId, start, end, declareMain(view, orgId, start, end) == null, null);
    }

    /** Writes the form's header to the declaration's main row (stored or new, status "A") and the shown cells to its detail rows. */
    @SuppressWarnings("unchecked")
    public static void save(IFormView view) {
        DynamicObject header = view.getModel().getDataEntity();
        DynamicObject main = declareMain(view, header.getLong("org.id"), header.getDate("skssqq"), header.getDate("skssqz"));
        if (main == null) {
            main = new DynamicObject(MAIN);
            main.set("billstatus", "A");
        }
        for (Map.Entry<String, Object> e : header.getValues().entrySet()) {
            if (!"id".equals(e.getKey())) {
                main.set(MAIN_FIELDS.getOrDefault(e.getKey(), e.getKey()), e.getValue());
            }
        }
        main.set("templatetype", adapter(view).getTemplateType());
        main.set("templateid", view.getPageCache().get("templateid"));
        SaveServiceHelper.save(new DynamicObject[]{main});
        Object id = main.getPkValue();
        IFormView page = view.getView(view.getPageCache().get("declarepageid"));
        Map<String, String> cells = page == null ? null : TreeUtils.getCache(page.getPageCache(), "showData", Map.class);
        if (cells != null) {
            DeleteServiceHelper.delete(DETAIL, new QFilter[]{new QFilter("entryid", "=", id)});
            for (Map.Entry<String, String> cell : cells.entrySet()) {
                String[] parts = cell.getKey().split("#");
                DynamicObject row = new DynamicObject(DETAIL);
                row.set("entryid", id);
                // A dynamic row's cell "row#n#column" belongs to the dynamic row "row#1", line n.
                if (parts.length == 3) {
                    row.set("dynrowno", parts[0] + "#1");
                    row.set("index", Integer.valueOf(parts[1]));
                }
                row.set("cellnumber", cell.getKey());
                row.set("value", cell.getValue());
                SaveServiceHelper.save(new DynamicObject[]{row});
            }
        }
        view.getModel().setDataChanged(false);
        Journal.add("[" + view.getEntityId() + "] saved " + MAIN + " #" + id + (cells == null ? "" : ", " + cells.size() + " cells"));
    }
}
