/*
 * Reuses the private-first access-config matching of ItpJtThanAccessConfigServiceImpl, but points
 * it at the draft rule entity and the income sharing plan entity.
 */
package kd.taxc.itp.business.rule;

import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;
import kd.taxc.itp.business.jtysbthanrule.ItpJtThanAccessConfigServiceImpl;

/**
 * 底稿取数规则访问配置实现类：匹配方式同集团预申报比对，私有配置优先，其余项目取共享方案的公共配置
 */
public class ItpDraftAccessConfigServiceImpl extends ItpJtThanAccessConfigServiceImpl {

    /**
     * 构造方法
     */
    public ItpDraftAccessConfigServiceImpl() {
        this.accessConfigEntityName = "itp_accessconfig";
        // Built from accessConfigEntityName, so the name must be assigned on the line above first.
        this.accessConfigSelectFields = MetadataUtil.getAllSubFieldString(accessConfigEntityName);

        this.sharingplanEntityName = "itp_income_shardingplan";
        this.sharingplanSelectFields = MetadataUtil.getAllSubFieldString(sharingplanEntityName) + "," + sharingPlan_Rule_AccessProject;
    }
}
