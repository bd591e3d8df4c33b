/*
 * Builds the jtysbbd_hjs formulas for rows of the dqsds_jnsejm_xm family. It reuses the base id
 * collection and configuration maps, and replaces buildFormula so that rows whose "#dqsds_bbxm"
 * value is one of two fixed ids get an extra condition on the form's dqsds_ynsdse total. Apart
 * from that extra branch, the keys and the adjust-list handling match the base class.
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

public class ItpThanDynamicJnseCustomFormulaPlugin extends AbstractItpThanDynamicCustomFormulaPlugin {

    @Override
    public String getDyndynRowNo() {
        return "dqsds_jnsejm_xm";
    }

    /**
     * Follows the base loop: only the row numbered family plus "#1" is read, and each row index i
     * gives the key dqsds_jnsejm_xm#(i+1)#jtysbbd_hjs. Only the formula chosen for the two fixed
     * ids differs.
     */
    @Override
    public void buildFormula(List<DynamicRowModel> dynList, Map<String, String> entryentityMap, Map<String, String> entryentity1Map, Map<String, FormulaVo> resultMap, String customEvent, DeclareRequestModel requestModel) {

        String dyndynRowNo = getDyndynRowNo();
        if (ObjectUtils.isEmpty(dyndynRowNo)) {
            return;
        }
        // An empty list when the business map or "tempRuleFetchAdjustData" is missing, so the
        // adjust check below never matches.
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
                            String formulavokey = baseFormulavokey + "#jtysbbd_hjs";
                            vo.setFormulaKey(formulavokey);
                            String formulavo = "";
                            // On "regetdata", membership in the adjust list takes precedence over
                            // both the fixed-id check and the configuration check.
                            if ("regetdata".equals(customEvent)) {
                                if (org.apache.commons.lang3.ObjectUtils.isNotEmpty(adjustList) && adjustList.contains(formulavokey)) {
                                    formulavo = "if({P[customevent]} == 2,{P[" + dyndynRowNo + "_" + formulavokey + "]},0)";
                                } else if ("1779061472333143040".equals(nextValue) || "1987844922304239616".equals(nextValue)) {
                                    if (entryentity1Map.containsKey(nextValue)) {
                                        // A configuration with entryentity1 rows reads the
                                        // parameter dqsds_jnsejm_xm_ plus the key, for example
                                        // "dqsds_jnsejm_xm_dqsds_jnsejm_xm#2#jtysbbd_hjs". This
                                        // gives 0 when comparisontype is 'sdbd'.
                                        formulavo = "if({P[comparisontype]}=='sdbd',0,{P[" + dyndynRowNo + "_" + formulavokey + "]})";
                                    } else {
                                        // Without entryentity1, the row's jtysbbd_sds cell is used
                                        // only while the dqsds_ynsdse jtysbbd_hjs total is
                                        // positive. For example, a total of 0 gives 0, and a total
                                        // of 100 passes the row value through.
                                        formulavo = "if({P[comparisontype]}=='sdbd',0,if({Q[dqsds_ynsdse#jtysbbd_hjs]} > 0,{Q[" + baseFormulavokey + "#jtysbbd_sds]},0))";
                                    }
                                } else {
                                    if (entryentity1Map.containsKey(nextValue)) {
                                        formulavo = "if({P[comparisontype]}=='sdbd',0,{P[" + dyndynRowNo + "_" + formulavokey + "]})";
                                    } else {
                                        // Other ids fall back to the row's jtysbbd_sds cell, which
                                        // is the key ItpThanDynamicJnseSdsCustomFormulaPlugin
                                        // builds under.
                                        formulavo = "if({P[comparisontype]}=='sdbd',0,{Q[" + baseFormulavokey + "#jtysbbd_sds]})";
                                    }
                                }
                            } else {
                                // Outside "regetdata" the adjust list is ignored, and the fixed-id
                                // and configuration branches are the same as above.
                                if ("1779061472333143040".equals(nextValue) || "1987844922304239616".equals(nextValue)) {
                                    if (entryentity1Map.containsKey(nextValue)) {
                                        formulavo = "if({P[comparisontype]}=='sdbd',0,{P[" + dyndynRowNo + "_" + formulavokey + "]})";
                                    } else {
                                        formulavo = "if({P[comparisontype]}=='sdbd',0,if({Q[dqsds_ynsdse#jtysbbd_hjs]} > 0,{Q[" + baseFormulavokey + "#jtysbbd_sds]},0))";
                                    }
                                } else {
                                    if (entryentity1Map.containsKey(nextValue)) {
                                        formulavo = "if({P[comparisontype]}=='sdbd',0,{P[" + dyndynRowNo + "_" + formulavokey + "]})";
                                    } else {
                                        formulavo = "if({P[comparisontype]}=='sdbd',0,{Q[" + baseFormulavokey + "#jtysbbd_sds]})";
                                    }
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
