// Stand-in for the tax base module's formula plug-in base, written from this project's calls: the
// formulas that replace a report's cell formulas, by cell key.
package kd.taxc.bdtaxr.common.refactor.template.plugin;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;

public abstract class AbstractDynamicCustomFormulaPlugin {

    public Map<String, FormulaVo> queryByDeclareRequestModel(DeclareRequestModel requestModel, List<DynamicRowModel> dynList) {
        return new HashMap<>();
    }
}
