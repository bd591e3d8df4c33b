// Stand-in for the tax base module's report-parameter hook, written from this project's calls: a
// report template's class that gives the business parameters of a report being built.
package kd.taxc.bdtaxr.common.declare.initparam;

import java.util.HashMap;
import java.util.Map;

import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;

public interface InitParams {

    default Map<String, String> buildBizParam(DeclareRequestModel requestModel) {
        return new HashMap<>();
    }
}
