/*
 * Builds the jtysbbd_jts formulas for rows of the dqsds_jnsejm_xm family. It reuses the base id
 * collection and configuration maps, and replaces buildFormula so that most rows just read their
 * own P parameter. Only rows whose "#dqsds_bbxm" value is one fixed id can be forced to 0 by the
 * form's dqsds_ynsdse jtysbbd_jts total.
 */
package kd.taxc.itp.formplugin.jtysbthan.customformula;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;

public class ItpThanDynamicJnseJtsCustomFormulaPlugin extends AbstractItpThanDynamicCustomFormulaPlugin {

    @Override
    public String getDyndynRowNo() {
        return "dqsds_jnsejm_xm";
    }

    /**
     * Walks the same row as the base class, the one numbered family plus "#1". Each row index i
     * gives the key dqsds_jnsejm_xm#(i+1)#jtysbbd_jts.
     */
    @Override
    public void buildFormula(List<DynamicRowModel> dynList, Map<String, String> entryentityMap, Map<String, String> entryentity1Map, Map<String, FormulaVo> resultMap, String customEvent, DeclareRequestModel requestModel) {
        String dyndynRowNo = getDyndynRowNo();
        if (ObjectUtils.isEmpty(dyndynRowNo)) {
            return;
        }
        // An empty list when the business map or "tempRuleFetchAdjustData" is missing.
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

                            String baseFormulavokey = dyndynRowNo + "#" + (i + 1);
                            FormulaVo vo = new FormulaVo();
                            vo.setFormulaType("1");
                            String formulavokey = baseFormulavokey + "#jtysbbd_jts";
                            vo.setFormulaKey(formulavokey);
                            String formulavo = "";
                            // On "regetdata", a key listed in the adjust list yields its P
                            // parameter only when customevent is 2 and 0 otherwise. That check
                            // comes before the fixed-id check.
                            if ("regetdata".equals(customEvent)) {
                                if (org.apache.commons.lang3.ObjectUtils.isNotEmpty(adjustList) && adjustList.contains(formulavokey)) {
                                    formulavo = "if({P[customevent]} == 2,{P[" + dyndynRowNo + "_" + formulavokey + "]},0)";
                                } else if ("1779061472333143040".equals(nextValue)) {
                                    if (entryentity1Map.containsKey(nextValue)) {
                                        // The parameter name is the family, "_", then the key; for
                                        // example "dqsds_jnsejm_xm_dqsds_jnsejm_xm#1#jtysbbd_jts".
                                        // Unlike the hjs formulas, this one has no comparisontype
                                        // guard.
                                        formulavo = "{P[" + dyndynRowNo + "_" + formulavokey + "]}";
                                    } else {
                                        // Without entryentity1 rows, a dqsds_ynsdse jtysbbd_jts
                                        // total of 0 or less gives 0. Otherwise, for example with
                                        // a total of 50, the row's parameter is passed through.
                                        formulavo = "if({Q[dqsds_ynsdse#jtysbbd_jts]} <= 0,0,{P[" + dyndynRowNo + "_" + formulavokey + "]})";
                                    }
                                } else {
                                    // Ids other than the fixed one take the parameter directly,
                                    // whatever their configuration says.
                                    formulavo = "{P[" + dyndynRowNo + "_" + formulavokey + "]}";
                                }
                            } else {
                                // Outside "regetdata" the adjust list is ignored, and the same
                                // fixed-id and configuration branches apply.
                                if ("1779061472333143040".equals(nextValue)) {
                                    if (entryentity1Map.containsKey(nextValue)) {
                                        formulavo = "{P[" + dyndynRowNo + "_" + formulavokey + "]}";
                                    } else {
                                        formulavo = "if({Q[dqsds_ynsdse#jtysbbd_jts]} <= 0,0,{P[" + dyndynRowNo + "_" + formulavokey + "]})";
                                    }
                                } else {
                                    formulavo = "{P[" + dyndynRowNo + "_" + formulavokey + "]}";
                                }
                            }
                            vo.setFormula(formulavo);
                            resultMap.put(formulavokey, vo);
                        }
                    }
                }
            }
        }
    }

}
