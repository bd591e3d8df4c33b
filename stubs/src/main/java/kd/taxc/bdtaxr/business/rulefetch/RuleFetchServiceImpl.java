// Stand-in for the tax base module's fetched-data service, written from this project's calls: the
// fetched cells of an org, period and template are kept in the store (a standin_rulefetch row with
// one "cells" entry row per report cell), read back and merged with a new fetch. The cells a user
// adjusted by hand on a report are rows of standin_rulefetchadjust (org, templateid, skssqq, skssqz,
// reportitem).
package kd.taxc.bdtaxr.business.rulefetch;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.dto.rulefetch.QueryRuleFetchParam;
import kd.taxc.bdtaxr.common.dto.rulefetch.RuleFetchCellSummaryDto;
import kd.taxc.bdtaxr.common.dto.rulefetch.RuleFetchMainDto;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import standin.Values;

public class RuleFetchServiceImpl {

    /** Stores the cells: a cell replaces the stored one that is the same cell. */
    public void addCellData(RuleFetchMainDto main) {
        DynamicObject row = BusinessDataServiceHelper.loadSingle(RuleFetchServiceHandler.MAIN, "id", RuleFetchServiceHandler.keyOf(main));
        if (row == null) {
            row = new DynamicObject(RuleFetchServiceHandler.MAIN);
            Map<String, Object> v = row.getValues();
            v.put("org", main.getOrgId());
            v.put("templateid", main.getTemplateId());
            v.put("skssqq", main.getSkssqq());
            v.put("skssqz", main.getSkssqz());
        }
        DynamicObjectCollection cells = row.getDynamicObjectCollection("cells");
        for (RuleFetchCellSummaryDto cell : main.getRuleFetchCellSummaryList()) {
            cells.removeIf(stored -> same(cell(stored), cell));
            DynamicObject stored = new DynamicObject();
            Map<String, Object> v = stored.getValues();
            v.put("reportitem", cell.getReportItem());
            v.put("ruleitem", cell.getRuleItem());
            v.put("ruleid", cell.getRuleId());
            v.put("ruletable", cell.getRuleTable());
            v.put("amount", cell.getAmount());
            v.put("originamount", cell.getOriginAmount());
            v.put("lastamount", cell.getLastAmount());
            v.put("dynamicuniquevalue", cell.getDynamicUniqueValue());
            v.put("fetchentryentity", cell.getFetchEntryentity());
            cells.add(stored);
        }
        SaveServiceHelper.save(new DynamicObject[]{row});
    }

    /** The same cell: the same fetch item (and detail entry), else the same dynamic unique value, else the same report cell. */
    private static boolean same(RuleFetchCellSummaryDto a, RuleFetchCellSummaryDto b) {
        if (!Values.isEmpty(a.getRuleItem()) || !Values.isEmpty(b.getRuleItem())) {
            return Objects.equals(a.getRuleItem(), b.getRuleItem()) && Objects.equals(a.getFetchEntryentity(), b.getFetchEntryentity());
        }
        if (!Values.isEmpty(a.getDynamicUniqueValue()) || !Values.isEmpty(b.getDynamicUniqueValue())) {
            return Objects.equals(a.getDynamicUniqueValue(), b.getDynamicUniqueValue());
        }
        return Objects.equals(a.getReportItem(), b.getReportItem());
    }

    private static RuleFetchCellSummaryDto cell(DynamicObject stored) {
        RuleFetchCellSummaryDto cell = new RuleFetchCellSummaryDto(stored.getString("ruletable"), stored.getString("ruleid"),
                stored.getString("ruleitem"), stored.getString("reportitem"), stored.getBigDecimal("amount"),
                stored.getBigDecimal("originamount"), stored.getString("fetchentryentity"));
        cell.setLastAmount(stored.getBigDecimal("lastamount"));
        cell.setDynamicUniqueValue(stored.getString("dynamicuniquevalue"));
        return cell;
    }

    /** The stored cells of the result's org, period and template (none when nothing was stored). */
    public RuleFetchMainDto queryAllMainDataFromDb(RuleFetchMainDto main) {
        RuleFetchMainDto db = new RuleFetchMainDto(main.getOrgId(), main.getSkssqq(), main.getSkssqz(), main.getTemplateId(), main.getDraftPurpose());
        DynamicObject row = BusinessDataServiceHelper.loadSingle(RuleFetchServiceHandler.MAIN, "id", RuleFetchServiceHandler.keyOf(main));
        if (row != null) {
            for (DynamicObject stored : row.getDynamicObjectCollection("cells")) {
                db.getRuleFetchCellSummaryList().add(cell(stored));
            }
        }
        return db;
    }

    /**
     * The new fetch joined with the stored cells: a cell in both is the new one (the stored one
     * unless takeNew), and with keepStored the stored cells the new fetch has not follow unchanged.
     */
    public RuleFetchMainDto mergeData(RuleFetchMainDto now, RuleFetchMainDto db, boolean keepStored, boolean takeNew) {
        List<RuleFetchCellSummaryDto> merged = new ArrayList<>();
        for (RuleFetchCellSummaryDto cell : now.getRuleFetchCellSummaryList()) {
            merged.add(takeNew ? cell : db.getRuleFetchCellSummaryList().stream().filter(stored -> same(stored, cell)).findFirst().orElse(cell));
        }
        for (RuleFetchCellSummaryDto stored : db.getRuleFetchCellSummaryList()) {
            if (keepStored && now.getRuleFetchCellSummaryList().stream().noneMatch(cell -> same(cell, stored))) {
                merged.add(stored);
            }
        }
        now.setRuleFetchCellSummaryList(merged);
        return now;
    }

    /** The stored cell of the report cell, or null. */
    public DynamicObject getFetchDetail(QueryRuleFetchParam param) {
        DynamicObject row = BusinessDataServiceHelper.loadSingle(param.getMainId(), RuleFetchServiceHandler.MAIN);
        if (row != null) {
            for (DynamicObject stored : row.getDynamicObjectCollection("cells")) {
                if (param.getReportItem() != null && param.getReportItem().equals(stored.getString("reportitem"))) {
                    return stored;
                }
            }
        }
        return null;
    }

    /** The report cells of the request's org, template and period that a user adjusted by hand. */
    public List<String> queryTempRuleFetchAdjustData(Map<String, Object> params, DeclareRequestModel model) {
        return QueryServiceHelper.query("standin_rulefetchadjust", "reportitem", new QFilter[]{
            new QFilter("org", "=", model.getOrgId()), new QFilter("templateid", "=", model.getTemplateId()),
            new QFilter("skssqq", "=", DateUtils.stringToDate2(model.getSkssqq())),
            new QFilter("skssqz", "=", DateUtils.stringToDate2(model.getSkssqz()))})
            .stream().map(row -> row.getString("reportitem")).collect(Collectors.toList());
    }
}
