/*
 * Selects the access configurations that apply to an org for the itp_jtthan rule entities. The
 * constructor sets the inherited entity names and select lists that every query method reads.
 * queryMatchAccessConfig loads the org's enabled private configs and keeps one per access project.
 * It then loads the org's sharing-plan rows, drops any whose access project already has a private
 * config, and loads the enabled public configs whose id is among the remaining rule ids. Private
 * configs come first in the merged result, followed by public ones.
 */
package kd.taxc.itp.business.jtysbthanrule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.business.rule.impl.AbstractRuleAccessConfigService;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

import org.apache.commons.lang3.ObjectUtils;

/**
 * 规则访问配置接口实现类
 */
public class ItpJtThanAccessConfigServiceImpl extends AbstractRuleAccessConfigService {
    /**
     * Only querySharingPlanAccessConfig writes to this logger, to record query time and the ids it
     * returned.
     */
    private static Log logger = LogFactory.getLog(ItpJtThanAccessConfigServiceImpl.class);

    /**
     * 构造方法
     */
    public ItpJtThanAccessConfigServiceImpl() {
        this.accessConfigEntityName = "itp_jtthan_accessconfig";
        this.accessConfigSelectFields = MetadataUtil.getAllSubFieldString(accessConfigEntityName);

        this.sharingplanEntityName = "itp_jtthan_shardingplan";
        // The sharing-plan select list adds the sharingPlan_Rule_AccessProject field to the
        // entity's own fields so that each row's access project can be read during matching.
        this.sharingplanSelectFields = MetadataUtil.getAllSubFieldString(sharingplanEntityName) + "," + sharingPlan_Rule_AccessProject;
    }

    /**
     * 查询匹配的访问配置
     * @param orgId 核算主体
     * @param accessWhereFilter 访问配置字段过滤条件
     * @param sharingPlanWhereFilter 规则共享方案字段过滤条件
     * @return 匹配的访问配置
     */
    @Override
    public List<DynamicObject> queryMatchAccessConfig(Long orgId, QFilter accessWhereFilter, QFilter sharingPlanWhereFilter) {
        //查询私有访问配置
        List<DynamicObject> privateAccessConfigList = queryPrivateAccessConfig(orgId, accessWhereFilter);

        //获取企业私有访问配置中有效的访问项目ID
        List<DynamicObject> noRepeatPrivateAccessConfigList = privateAccessConfigList.stream()
                .filter(distinctByKey(row -> row.getLong(accessConfig_ProjectId))).collect(Collectors.toList());
        // distinctByKey keeps the first private config in load order for each project id, so a
        // second config for the same project is left out of the result.
        List<Long> privateAccessProjectIds = noRepeatPrivateAccessConfigList.stream().map(row -> row.getLong(accessConfig_ProjectId)).collect(Collectors.toList());

        //查询规则共享方案
        List<DynamicObject> sharingPlanList = querySharingPlanAccessConfig(orgId, sharingPlanWhereFilter);

        //获取未被私有访问配置访问项目的规则ID
        List<Long> publicRuleIds = sharingPlanList.stream()
                .filter(row -> !privateAccessProjectIds.contains(row.getLong(sharingPlan_Rule_AccessProject)))
                .filter(distinctByKey(row -> row.getLong(sharingPlan_Rule_AccessProject)))
                .map(o -> o.getLong(sharingPlan_Rule))
                .collect(Collectors.toList());

        //查询公共访问配置
        List<DynamicObject> publicAccessConfigList = new ArrayList<>();
        // Before this point, sharing-plan rows are filtered so that a private config overrides
        // sharing for its project, and only the first row per access project is kept. With a
        // private config for project A and rows (A, r1), (B, r2), (B, r3), publicRuleIds is [r2].
        // The query is skipped when no ids remain, which leaves the public list empty.
        if (ObjectUtils.isNotEmpty(publicRuleIds)) {
            // Rule ids from the sharing plan are matched against config ids, then narrowed to
            // public configs that pass the inherited enable filters ANDed onto accessIdQ.
            QFilter accessIdQ = new QFilter("id", QCP.in, publicRuleIds);
            QFilter publicFilter = new QFilter(accessConfig_RuleType, QCP.equals, "public");
            List<QFilter> list = buildEnableQfilter(accessConfigEntityName);
            list.stream().forEach(o -> accessIdQ.and(o));
            DynamicObject[] collection = BusinessDataServiceHelper.load(accessConfigEntityName,
                    accessConfigSelectFields, new QFilter[]{accessIdQ, publicFilter});
            if (ObjectUtils.isNotEmpty(collection)) {
                Collections.addAll(publicAccessConfigList, collection);
            }
        }

        //将公共和私有访问配置合并
        List<DynamicObject> allAccessConfigList = new ArrayList<>();
        // The private configs are added before the public ones, so callers walking the list in
        // order meet the org's own configs first.
        allAccessConfigList.addAll(noRepeatPrivateAccessConfigList);
        allAccessConfigList.addAll(publicAccessConfigList);

        return allAccessConfigList;
    }

    @Override
    public List<DynamicObject> queryPrivateAccessConfig(Long orgId, QFilter accessWhereFilter) {
        // accessWhereFilter goes straight into the filter array, so it is applied together with
        // the org, enable and private conditions.
        List<DynamicObject> list = new ArrayList<>(16);
        QFilter orgQ = new QFilter(accessConfig_Org, QCP.equals, orgId);
        QFilter privateFilter = new QFilter(accessConfig_RuleType, QCP.equals, "private");
        List<QFilter> enableQList=buildEnableQfilter(accessConfigEntityName);
        // The enable conditions are ANDed onto orgQ in place, so orgQ carries both the org and
        // enable state.
        enableQList.stream().forEach(o -> orgQ.and(o));
        DynamicObject[] privateAccessConfigList = BusinessDataServiceHelper.load(accessConfigEntityName,
                accessConfigSelectFields, new QFilter[]{orgQ, accessWhereFilter, privateFilter});
        if (ObjectUtils.isNotEmpty(privateAccessConfigList)) {
            Collections.addAll(list, privateAccessConfigList);
        }
        return list;
    }

    @Override
    public List<DynamicObject> querySharingPlanAccessConfig(Long orgId, QFilter sharingPlanWhereFilter) {
        long startTime = System.currentTimeMillis();
        List<DynamicObject> list = new ArrayList<>();
        QFilter orgQ = new QFilter(sharingPlan_Org, QCP.equals, orgId);
        // Without a sharingPlanWhereFilter, every enabled sharing plan of the org is returned.
        if (ObjectUtils.isNotEmpty(sharingPlanWhereFilter)) {
            orgQ.and(sharingPlanWhereFilter);
        }
        List<QFilter> enableQList=buildEnableQfilter(sharingplanEntityName);
        enableQList.stream().forEach(o -> orgQ.and(o));
        DynamicObjectCollection sharingPlanList = QueryServiceHelper.query(sharingplanEntityName, sharingplanSelectFields,
                new QFilter[]{orgQ});
        // An empty result returns the empty list early, so nothing is logged.
        if (ObjectUtils.isEmpty(sharingPlanList)) {
            return list;
        }
        sharingPlanList.stream().forEach(o->list.add(o));
        // The row ids are joined with commas only for the log line below.
        List<String> ids = list.stream().map(row-> row.getString("id")).collect(Collectors.toList());
        logger.info("querySharingPlanAccessConfig[time = {}ms,org = {},pkId = {}]",
                System.currentTimeMillis() - startTime, orgId, StringUtil.join(ids, ","));
        return list;
    }

}
