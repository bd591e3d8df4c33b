/*
 * Runs the fixed-row fetch engine for a group pre-declaration comparison and returns its single
 * result in a list. When customEvent is regetdata, the fresh result is merged with the data
 * already stored before cell data is added, so re-fetching builds on the saved result.
 */
package kd.taxc.itp.business.jtysbthanrule;

import java.util.Collections;
import java.util.List;

import kd.taxc.bdtaxr.business.rulefetch.RuleFetchServiceImpl;
import kd.taxc.bdtaxr.common.dto.rulefetch.RuleFetchMainDto;
import kd.taxc.bdtaxr.common.rule.dto.RuleEngineParamDto;

/**
 * 集团预申报比对固定行取数：执行取数引擎，重新取数时与已存取数结果合并，并保存取数结果
 */
public class ItpJtThanDraftCalculateServiceImpl {

    public List<RuleFetchMainDto> calculateRuleAccess(RuleEngineParamDto paramDto) {
        RuleFetchMainDto ruleFetchMainDto = new ItpJtThanDraftEngineServiceImpl().businessHandler(paramDto);
        RuleFetchServiceImpl ruleFetchService = new RuleFetchServiceImpl();
        // Any other customEvent value, or none, skips the merge and uses the engine result as is.
        if ("regetdata".equals(paramDto.getExtendParams().get("customEvent"))) {
            ruleFetchMainDto = ruleFetchService.mergeData(ruleFetchMainDto, ruleFetchService.queryAllMainDataFromDb(ruleFetchMainDto), true, true);
        }
        ruleFetchService.addCellData(ruleFetchMainDto);
        return Collections.singletonList(ruleFetchMainDto);
    }
}
