/*
 * Builds cell formulas for one dynamic-row family of a declaration form, keyed by cell key and
 * handed back to the caller. queryByDeclareRequestModel collects the id held in each row's
 * "#dqsds_bbxm" cell across six row families, loads access configurations for those ids, and
 * records which configurations have non-empty "entryentity" and "entryentity1" collections.
 * buildFormula then reads those maps and emits one FormulaVo per row of the family named by
 * getDyndynRowNo. Subclasses choose the family and may replace buildFormula to emit other cells or
 * other branching. checkIsAdjust works on its own and marks adjusted keys in a parameter map.
 */
package kd.taxc.itp.formplugin.jtysbthan.customformula;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;
import kd.taxc.bdtaxr.common.refactor.template.plugin.AbstractDynamicCustomFormulaPlugin;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;
import kd.taxc.itp.business.fetchdata.ItpJtThanFetchDataBussiness;

/**
 * Base for the row-family plugins: subclasses supply getDyndynRowNo and may override buildFormula,
 * the config lookup or the entry handling.
 */
public abstract class AbstractItpThanDynamicCustomFormulaPlugin extends AbstractDynamicCustomFormulaPlugin {

    /**
     * Returns an empty map when the request has no extend parameters or there are no dynamic rows.
     * extendParams is only tested for emptiness here and is not read further.
     */
    public Map<String, FormulaVo> queryByDeclareRequestModel(DeclareRequestModel requestModel, List<DynamicRowModel> dynList) {
        Map<String, FormulaVo> resultMap = new HashMap<>(12);
        Map<String, Object> extendParams = requestModel.getExtendParams();
        if (ObjectUtils.isEmpty(extendParams)) {
            return resultMap;
        }

        if (ObjectUtils.isEmpty(dynList)) {
            return resultMap;
        }

        List<Long> idList = new ArrayList<>(12);
        for (DynamicRowModel dyn : dynList) {
            String dynRowNo = dyn.getDynRowNo();
            // The prefix test accepts all six families, not only the one this subclass builds
            // formulas for, so ids from every family go into one lookup; for example
            // "dqsds_jnsejm_xm#1" matches.
            if (dynRowNo.startsWith("dqsds_gaaptz_cyxm") || dynRowNo.startsWith("dqsds_yjxcy_cyxm") || dynRowNo.startsWith("dqsds_zsxcy_cyxm") || dynRowNo.startsWith("dqsds_jnsejm_xm") || dynRowNo.startsWith("dqsds_jwsedm_xm") || dynRowNo.startsWith("dqsds_gaapyc_cyxm")) {
                List<Map<String, String>> rowList = dyn.getRowList();
                if (ObjectUtils.isEmpty(rowList)) {
                    continue;
                }
                for (Map<String, String> row : rowList) {
                    Set<Map.Entry<String, String>> entries = row.entrySet();
                    Iterator<Map.Entry<String, String>> iterator = entries.iterator();
                    while (iterator.hasNext()) {
                        Map.Entry<String, String> next = iterator.next();
                        String nextKey = next.getKey();
                        // Only the first key ending in "#dqsds_bbxm" in each row map is taken
                        // because of the break. Its value must parse as a long, otherwise
                        // Long.parseLong throws and the whole query fails.
                        if (!ObjectUtils.isEmpty(nextKey) && nextKey.endsWith("#dqsds_bbxm")) {
                            idList.add(Long.parseLong(next.getValue()));
                            break;
                        }
                    }
                }
            }
        }
        // Goes through the overridable lookup method so a subclass can change where configurations
        // come from.
        List<DynamicObject> dynamicObjects = getAllOrgMatchAccessConfigMap(requestModel, idList);


        Map<String, String> entryentityMap = new HashMap<>(12);
        Map<String, String> entryentity1Map = new HashMap<>(12);
        Map<String, String> rateMap = new HashMap<>(12);
        // The maps are filled in place and are keyed by configuration id as a string, so they can
        // be matched against the row cell values later.
        dealwithEntrytity(entryentityMap, entryentity1Map, rateMap, dynamicObjects);

        buildFormula(dynList, entryentityMap, entryentity1Map, resultMap, requestModel.getCustomEvent(), requestModel);

        return resultMap;
    }

    /**
     * Only the dynamic row whose number is exactly the family plus "#1" is processed. Row index i
     * gives the key family#(i+1)#jtysbbd_hjs; for example the third row of dqsds_gaapyc_cyxm gives
     * "dqsds_gaapyc_cyxm#3#jtysbbd_hjs".
     */
    public void buildFormula(List<DynamicRowModel> dynList, Map<String, String> entryentityMap, Map<String, String> entryentity1Map, Map<String, FormulaVo> resultMap, String customEvent, DeclareRequestModel requestModel) {

        String dyndynRowNo = getDyndynRowNo();
        if (ObjectUtils.isEmpty(dyndynRowNo)) {
            return;
        }
        // The adjust list is the JSON list stored under "tempRuleFetchAdjustData" in the business
        // map. It is empty when the map or that key is missing.
        List<String> adjustList = (ObjectUtils.isEmpty(requestModel.getBusinessMap()) || !(requestModel.getBusinessMap().containsKey("tempRuleFetchAdjustData"))) ? new ArrayList<>() : SerializationUtils.fromJsonString(requestModel.getBusinessMap().get("tempRuleFetchAdjustData"), List.class);

        for (DynamicRowModel dyn : dynList) {
            String dynRowNo = dyn.getDynRowNo();
            if ((dyndynRowNo + "#1").equals(dynRowNo)) {
                List<Map<String, String>> rowList = dyn.getRowList();
                if (ObjectUtils.isEmpty(rowList)) {
                    continue;
                }
                for (int i = 0; i < rowList.size(); i++) {
                    Map<String, String> map = rowList.get(i);
                    Set<Map.Entry<String, String>> entries = map.entrySet();
                    Iterator<Map.Entry<String, String>> iterator = entries.iterator();
                    while (iterator.hasNext()) {
                        Map.Entry<String, String> next = iterator.next();
                        String nextKey = next.getKey();
                        if (!ObjectUtils.isEmpty(nextKey) && nextKey.endsWith("#dqsds_bbxm")) {
                            String nextValue = next.getValue();

                            // The row number is one-based, so index 0 becomes "#1".
                            String baseFormulavokey = dyndynRowNo + "#" + (i + 1);
                            FormulaVo vo = new FormulaVo();
                            vo.setFormulaType("1");
                            String formulavokey = baseFormulavokey + "#jtysbbd_hjs";
                            vo.setFormulaKey(formulavokey);
                            String formulavo = "";
                            // On "regetdata", a key found in the adjust list gets a formula that
                            // yields its own P parameter only when customevent is 2 and 0
                            // otherwise. That check comes before the configuration check. Every
                            // other key gets the same two formulas as outside regetdata.
                            if ("regetdata".equals(customEvent)) {
                                if (org.apache.commons.lang3.ObjectUtils.isNotEmpty(adjustList) && adjustList.contains(formulavokey)) {
                                    formulavo = "if({P[customevent]} == 2,{P[" + dyndynRowNo + "_" + formulavokey + "]},0)";
                                } else if (entryentity1Map.containsKey(nextValue)) {
                                    formulavo = "if({P[comparisontype]}=='sdbd',0,{P[" + dyndynRowNo + "_" + formulavokey + "]})";
                                } else {
                                    formulavo = "if({P[comparisontype]}=='sdbd',0,{Q[" + baseFormulavokey + "#jtysbbd_sds]})";
                                }
                            } else {
                                if (entryentity1Map.containsKey(nextValue)) {
                                    formulavo = "if({P[comparisontype]}=='sdbd',0,{P[" + dyndynRowNo + "_" + formulavokey + "]})";
                                } else {
                                    formulavo = "if({P[comparisontype]}=='sdbd',0,{Q[" + baseFormulavokey + "#jtysbbd_sds]})";
                                }
                            }
                            vo.setFormula(formulavo);
                            // If a row map has more than one key ending in "#dqsds_bbxm", each one
                            // writes the same key and the last one iterated wins.
                            resultMap.put(formulavokey, vo);
                        }
                    }
                }
            }
        }
    }

    /**
     * 不同主表返回不同的主表动态行字段 e.g.:dqsds_zsxcy_cyxm
     */
    public abstract String getDyndynRowNo();

    /**
     * Delegates to ItpJtThanFetchDataBussiness.getFetchAccessconfigList with the collected ids.
     */
    public List<DynamicObject> getAllOrgMatchAccessConfigMap(DeclareRequestModel requestModel, List<Long> idList) {
        return ItpJtThanFetchDataBussiness.getFetchAccessconfigList(requestModel, idList);
    }

    /**
     * Configurations with an empty "accessproject.id" are skipped. The others set id to "true" in
     * entryentityMap when entryentity is non-empty, and in entryentity1Map when entryentity1 is
     * non-empty. A repeated id just re-puts the same value, and a null or empty list leaves the
     * maps untouched.
     */
    public void dealwithEntrytity(Map<String, String> entryentityMap, Map<String, String> entryentity1Map, Map<String, String> rateMap, List<DynamicObject> dynamicObjects) {
        if (!ObjectUtils.isEmpty(dynamicObjects)) {
            for (int i = 0; i < dynamicObjects.size(); i++) {
                String id = dynamicObjects.get(i).getString("accessproject.id");
                if (!ObjectUtils.isEmpty(id)) {
                    DynamicObjectCollection entryentity = dynamicObjects.get(i).getDynamicObjectCollection("entryentity");
                    if (!ObjectUtils.isEmpty(entryentity)) {
                        entryentityMap.put(id, "true");
                    }
                    DynamicObjectCollection entryentity1 = dynamicObjects.get(i).getDynamicObjectCollection("entryentity1");
                    if (!ObjectUtils.isEmpty(entryentity1)) {
                        entryentity1Map.put(id, "true");
                    }
                }
            }
        }
    }

    /**
     * For each key in the adjust list from ItpJtThanFetchDataBussiness that also appears in
     * regetAdjustList, puts key + "_adjust" = "1" into param. Nothing changes when that list is
     * empty.
     */
    public void checkIsAdjust(List<String> regetAdjustList, Map<String, String> param) {
        List<String> adjustList = ItpJtThanFetchDataBussiness.getAdjustList();
        if (org.apache.commons.lang3.ObjectUtils.isEmpty(adjustList)) {
            return;
        }
        for (String adjust : adjustList) {
            if (regetAdjustList.contains(adjust)) {
                param.put(adjust + "_adjust", "1");
            }
        }
    }

}
