/*
 * Reads tax system base data: the ids of all enabled systems, and the id, number and name of one
 * system looked up by its number.
 */
package kd.taxc.itp.business.taxationsys;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 税收制度公共查询
 */
public class ItpTaxationsysCommonBusiness {

    private static final String BD_TAXATIONSYS = "bd_taxationsys";

    /**
     * 可用的税收制度
     * @return 税收制度id
     */
    public static List<Long> queryValidTaxationsys() {
        // Only rows with enable = '1' are returned, ascending by id. The result is an empty list
        // when no system is enabled.
        return QueryServiceHelper.query(BD_TAXATIONSYS, "id", new QFilter[]{new QFilter("enable", "=", "1")}, "id")
                .stream().map(o -> o.getLong("id")).collect(Collectors.toList());
    }

    /**
     * 根据编码查询税收制度
     * @param number 编码
     * @return 税收制度(id,number,name), 不存在时为null
     */
    public static DynamicObject querySingleTaxAtionsysByNum(String number) {
        return QueryServiceHelper.queryOne(BD_TAXATIONSYS, "id,number,name", new QFilter[]{new QFilter("number", "=", number)});
    }
}
