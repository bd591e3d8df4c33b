/*
 * Runs the fixed-cell draft fetch engine once per call and folds in the stored results when the
 * user re-fetches. It then saves the cells and returns the single result as a one-element list.
 */
package kd.taxc.itp.business.rule;

import java.util.Collections;
import java.util.List;

import kd.taxc.bdtaxr.business.rulefetch.RuleFetchServiceImpl;
import kd.taxc.bdtaxr.common.dto.rulefetch.RuleFetchMainDto;
import kd.taxc.bdtaxr.common.rule.dto.RuleEngineParamDto;

/**
 * 底稿固定单元格取数：执行取数引擎，重新取数时与已存取数结果合并，并保存取数结果
 */
public class ItpDraftCalculateServiceImpl {

    public List<RuleFetchMainDto> calculateRuleAccess(RuleEngineParamDto paramDto) {
        RuleFetchMainDto ruleFetchMainDto = new ItpDraftEngineServiceImpl().businessHandler(paramDto);
        RuleFetchServiceImpl ruleFetchService = new RuleFetchServiceImpl();
        // A missing customEvent gives null and skips the merge, so only the regetdata event
        // combines the fresh result with the rows already in the database.
        if ("regetdata".equals(paramDto.getExtendParams().get("customEvent"))) {
            ruleFetchMainDto = ruleFetchService.mergeData(ruleFetchMainDto, ruleFetchService.queryAllMainDataFromDb(ruleFetchMainDto), true, true);
        }
        ruleFetchService.addCellData(ruleFetchMainDto);
        return Collections.singletonList(ruleFetchMainDto);
    }
}
