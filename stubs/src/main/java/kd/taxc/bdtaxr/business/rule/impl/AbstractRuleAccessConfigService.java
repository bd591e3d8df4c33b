// Stand-in for the tax base module's access-config service base, written from this project's
// calls: the entity names the subclass sets, the field keys of configs and sharing plans, and the
// helpers it uses.
package kd.taxc.bdtaxr.business.rule.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Predicate;

import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.business.rule.RuleAccessConfigService;

public abstract class AbstractRuleAccessConfigService implements RuleAccessConfigService {

    protected static final String accessConfig_Org = "org";
    protected static final String accessConfig_RuleType = "ruletype";
    protected static final String accessConfig_ProjectId = "accessproject.id";
    protected static final String accessConfig_ProjectName = "accessproject.name";
    protected static final String sharingPlan_Org = "orgentity.org";
    protected static final String sharingPlan_Rule = "ruleentity.rule";
    protected static final String sharingPlan_Rule_AccessProject = "ruleentity.rule.accessproject";

    protected String accessConfigEntityName;
    protected String accessConfigSelectFields;
    protected String sharingplanEntityName;
    protected String sharingplanSelectFields;

    /** Keeps the first row of each key. */
    protected static <T> Predicate<T> distinctByKey(Function<? super T, ?> key) {
        Map<Object, Boolean> seen = new ConcurrentHashMap<>();
        return t -> seen.putIfAbsent(key.apply(t), Boolean.TRUE) == null;
    }

    /** The conditions an enabled row of the entity meets. */
    protected List<QFilter> buildEnableQfilter(String entity) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("enable", "=", "1"));
        return filters;
    }
}
