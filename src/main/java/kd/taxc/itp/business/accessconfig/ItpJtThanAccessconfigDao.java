/*
 * Reads group comparison fetch configurations from itp_jtthan_accessconfig by id as plain query
 * rows rather than loaded business objects.
 */
package kd.taxc.itp.business.accessconfig;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ItpJtThanAccessconfigDao {

    private static final String ITP_JTTHAN_ACCESSCONFIG = "itp_jtthan_accessconfig";

    /**
     * 根据id查询集团比对取数配置
     * @param ids id
     * @param selectFields 查询字段
     * @return DynamicObjectCollection
     */
    public static DynamicObjectCollection queryItpJtThanAccessconfigJhByIds(List<Long> ids, String selectFields) {
        // Ids with no record are simply absent from the result, and selectFields decides which
        // columns each row carries.
        return QueryServiceHelper.query(ITP_JTTHAN_ACCESSCONFIG, selectFields, new QFilter[]{new QFilter("id", "in", ids)});
    }
}
