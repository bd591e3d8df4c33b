// Stand-in for the tax base module's rule access-config service, written from this project's
// calls: which access configs apply to an org.
package kd.taxc.bdtaxr.business.rule;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public interface RuleAccessConfigService {

    List<DynamicObject> queryMatchAccessConfig(Long orgId, QFilter accessWhereFilter, QFilter sharingPlanWhereFilter);

    List<DynamicObject> queryPrivateAccessConfig(Long orgId, QFilter accessWhereFilter);

    List<DynamicObject> querySharingPlanAccessConfig(Long orgId, QFilter sharingPlanWhereFilter);
}
