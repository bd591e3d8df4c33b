/*
 * Runs the dynamic-row fetch engine for a group pre-declaration comparison and wraps its one
 * result in a list, with no merging or saving here.
 */
package kd.taxc.itp.business.jtysbthanrule;

import java.util.Collections;
import java.util.List;

import kd.taxc.bdtaxr.common.dto.rulefetch.RuleFetchMainDto;
import kd.taxc.bdtaxr.common.rule.dto.RuleEngineParamDto;

/**
 * 集团预申报比对动态行取数：执行动态行取数引擎，合并与保存由动态行插件完成
 */
public class ItpJtThanDynCalculateServiceImpl {

    public List<RuleFetchMainDto> calculateRuleAccess(RuleEngineParamDto paramDto) {
        return Collections.singletonList(new ItpJtThanDynEngineServiceImpl().businessHandler(paramDto));
    }
}
