// Stand-in for the tax base module's dynamic-row plug-in base, written from this project's calls:
// the rows of one dynamic row (query), or of all the plug-in's dynamic rows at once.
package kd.taxc.bdtaxr.common.refactor.template.plugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;
import kd.taxc.bdtaxr.common.vo.BussinessParamsVo;

public abstract class AbstractDynamicListBasePlugin {

    public abstract List<Map<String, Object>> query(BussinessParamsVo bussinessParamsVo);

    public List<DynamicRowModel> globalDynrowQuery(BussinessParamsVo bussinessParamsVo) {
        return new ArrayList<>();
    }
}
