/*
 * Loads the comparison sharing plans from ItpJtThanSharePlanConstant.ENTITYNAME with the fields in
 * QUERYFIELD, either as a batch by id or as a single plan.
 */
package kd.taxc.itp.business.sharedplan;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.itp.common.constant.ItpJtThanSharePlanConstant;

/**
 * 计提与申报比对取数共享方案
 */
public class ItpJtThanSharingPlanBussiness {

    /**
     * 按id查询共享方案（含共享规则与共享组织分录），ids为null时查询全部方案，按编号排序
     */
    public static DynamicObject[] queryItpJtThanSharePlanByIds(List<Long> ids) {
        // A null list adds no filter and so loads every plan; a non-null list is matched with in.
        QFilter[] filters = ids == null ? new QFilter[0] : new QFilter[]{new QFilter(ItpJtThanSharePlanConstant.ID, "in", ids)};
        // Sorted by plan number, so callers receive plans in number order.
        return BusinessDataServiceHelper.load(ItpJtThanSharePlanConstant.ENTITYNAME, ItpJtThanSharePlanConstant.QUERYFIELD, filters, ItpJtThanSharePlanConstant.NUMBER);
    }

    public static DynamicObject queryItpJtThanSharePlanById(Long id) {
        return BusinessDataServiceHelper.loadSingle(ItpJtThanSharePlanConstant.ENTITYNAME, ItpJtThanSharePlanConstant.QUERYFIELD,
                new QFilter[]{new QFilter(ItpJtThanSharePlanConstant.ID, "=", id)});
    }
}
