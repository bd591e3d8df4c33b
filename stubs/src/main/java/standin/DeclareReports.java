// The base module's declaration-report engine as the stand-in plays it (DESIGN §1): for a report's
// template type it finds the base template, runs the InitParams, dynamic-row and formula plug-ins
// the registry names ("reports") and keeps the report's parameters, row cells and formulas for the
// caller. Formulas are kept as text, not evaluated; nothing is saved.
package standin;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.taxc.bdtaxr.common.annotation.GlobalDynamicRowPluginFlag;
import kd.taxc.bdtaxr.common.declare.initparam.InitParams;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.enums.DeclareServiceEnum;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;
import kd.taxc.bdtaxr.common.refactor.template.plugin.AbstractDynamicCustomFormulaPlugin;
import kd.taxc.bdtaxr.common.refactor.template.plugin.AbstractDynamicListBasePlugin;
import kd.taxc.bdtaxr.common.tctb.common.util.ObjectUtils;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;
import kd.taxc.bdtaxr.common.util.UUID;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.vo.BussinessParamsVo;
import kd.taxc.bdtaxr.common.vo.TemplateVo;

public final class DeclareReports {

    private DeclareReports() {
    }

    /** A built report: its business parameters and business map, row cells ("row#n#column") and formulas by cell. */
    public static final class Report {
        public final Map<String, String> params = new TreeMap<>();
        public final Map<String, String> business = new TreeMap<>();
        public final Map<String, String> cells = new TreeMap<>();
        public final Map<String, String> formulas = new TreeMap<>();
    }

    /** Builds the report of the model's template type; the model gets the base template and the parameters. */
    public static Report build(DeclareRequestModel model) {
        JSONObject template = Registry.get().report(model.getTemplateType());
        if (template == null) {
            throw new IllegalArgumentException("no report template " + model.getTemplateType());
        }
        Date start = DateUtils.stringToDate2(model.getSkssqq());
        Date end = DateUtils.stringToDate2(model.getSkssqz());
        TemplateVo base = (TemplateVo) DeclareServiceEnum.getMethod(DeclareServiceEnum.GET_BASE_TEMPLATE, model.getModelId(),
                model.getTemplateType(), String.valueOf(model.getOrgId()), start, end);
        if (base != null) {
            model.setTemplateId(base.getTemplateId());
            model.setBaseTemplate(base.getTemplate());
        }
        Report report = new Report();
        if (template.containsKey("initParams")) {
            InitParams init = Registry.create(template.getString("initParams"));
            report.params.putAll(init.buildBizParam(model));
            model.getBusinessMap().putAll(report.params);
        }
        Map<String, Object> extend = new HashMap<>(model.getBusinessMap());
        extend.putAll(model.getExtendParams());
        extend.put("templateId", model.getTemplateId());
        extend.put("taxsystem", String.valueOf(model.getTaxationsys()));
        extend.put("cacheId", UUID.randomUUID());
        if (model.getCustomEvent() != null) {
            extend.put("customEvent", model.getCustomEvent());
        }
        Map<String, Object> identityColumns = new HashMap<>();
        JSONArray dynamicRows = template.getJSONArray("dynamicRows");
        for (int i = 0; dynamicRows != null && i < dynamicRows.size(); i++) {
            identityColumns.putAll(dynamicRows.getJSONObject(i).getJSONObject("rows"));
        }
        extend.put("identityColumnMap", identityColumns);
        List<DynamicRowModel> dynList = new ArrayList<>();
        for (int i = 0; dynamicRows != null && i < dynamicRows.size(); i++) {
            AbstractDynamicListBasePlugin plugin = Registry.create(dynamicRows.getJSONObject(i).getString("plugin"));
            Map<String, List<Map<String, String>>> global = new LinkedHashMap<>();
            boolean isGlobal = plugin.getClass().isAnnotationPresent(GlobalDynamicRowPluginFlag.class);
            if (isGlobal) {
                plugin.globalDynrowQuery(new BussinessParamsVo(String.valueOf(model.getOrgId()), start, end, new HashMap<>(extend)))
                        .forEach(row -> global.put(row.getDynRowNo(), row.getRowList()));
            }
            for (String dynRowNo : dynamicRows.getJSONObject(i).getJSONObject("rows").keySet()) {
                List<Map<String, String>> rows = global.get(dynRowNo);
                if (!isGlobal) {
                    Map<String, Object> rowExtend = new HashMap<>(extend);
                    rowExtend.put("dynRowNo", dynRowNo);
                    rows = new ArrayList<>();
                    for (Map<String, Object> row : plugin.query(new BussinessParamsVo(String.valueOf(model.getOrgId()), start, end, rowExtend))) {
                        Map<String, String> text = new HashMap<>();
                        row.forEach((key, value) -> text.put(key, ObjectUtils.getStringByType(value)));
                        rows.add(text);
                    }
                }
                DynamicRowModel dyn = new DynamicRowModel();
                dyn.setTemplateId(model.getTemplateId());
                dyn.setDynRowNo(dynRowNo);
                dyn.setRowList(rows == null ? new ArrayList<>() : rows);
                dynList.add(dyn);
                for (int n = 0; n < dyn.getRowList().size(); n++) {
                    for (Map.Entry<String, String> cell : dyn.getRowList().get(n).entrySet()) {
                        String[] parts = cell.getKey().split("#");
                        report.cells.put(parts.length > 2 ? cell.getKey() : parts[0] + "#" + (n + 1) + "#" + parts[parts.length - 1], cell.getValue());
                    }
                }
            }
        }
        JSONArray formulas = template.getJSONArray("formulas");
        for (int i = 0; formulas != null && i < formulas.size(); i++) {
            AbstractDynamicCustomFormulaPlugin plugin = Registry.create(formulas.getString(i));
            for (FormulaVo formula : plugin.queryByDeclareRequestModel(model, dynList).values()) {
                report.formulas.put(formula.getFormulaKey(), formula.getFormula());
            }
        }
        report.business.putAll(model.getBusinessMap());
        return report;
    }
}
