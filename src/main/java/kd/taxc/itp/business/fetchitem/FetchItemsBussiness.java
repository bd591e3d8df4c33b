/*
 * Read-only lookups over itp_fetchitem that return ids, flattened query rows or loaded entity
 * objects, all sorted by number ascending where a sort is given. The id-list methods start from an
 * empty list, so no match returns an empty list rather than null. The methods differ in which of
 * the enable, leaf and tax-system conditions they apply.
 */
package kd.taxc.itp.business.fetchitem;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.ObjectUtils;

public class FetchItemsBussiness {

    /** 获取启用的叶子节点ID
     * Description :按taxationsys过滤，按number排序
     * @param taxSystemId taxSystemId
     * @return List<Long>
     */
    public static List<Long> getFetchItems(Long taxSystemId){
        List<Long> resultList = new ArrayList<>(12);
        // Items with no tax system, stored as null or 0, count as shared, so for tax system 5 the
        // query returns items of 5 plus items with null or 0.
        QFilter qFilter = new QFilter("taxationsys", "is null", null).or(new QFilter("taxationsys", "=", 0L));
        QFilter taxSysFilter = new QFilter("taxationsys", "=", taxSystemId).or(qFilter);
        QFilter fetchItemsFilter = new QFilter("isleaf", "=", Boolean.TRUE).and(
                new QFilter("enable", "=", "1")).and(taxSysFilter);
        DynamicObjectCollection fetchItems = QueryServiceHelper.query("itp_fetchitem",
                "id,number,name,taxationsys,biztype.number", new QFilter[]{fetchItemsFilter},
                "number asc");
        if (ObjectUtils.isNotEmpty(fetchItems)) {
            resultList.addAll(fetchItems.stream().map(o -> o.getLong("id"))
                    .collect(Collectors.toList()));
        }
        return resultList;
    }

    /**
     * 据提数类型获取提数模板
     * @param biztype biztype
     * @return List<Long>
     */
    public static List<Long> getFetchItemsByBiztype(String biztype){
        List<Long> resultList = new ArrayList<>(12);
        // Matches on the business type's number, with no enable, leaf or tax-system condition.
        QFilter qFilter = new QFilter("biztype.number", "=", biztype);
        DynamicObjectCollection fetchItems = QueryServiceHelper.query("itp_fetchitem",
                "id,number,name,taxationsys,biztype.number", new QFilter[]{qFilter},
                "number asc");
        if (ObjectUtils.isNotEmpty(fetchItems)) {
            resultList.addAll(fetchItems.stream().map(o -> o.getLong("id"))
                    .collect(Collectors.toList()));
        }
        return resultList;
    }

    /**
     * 根据提数类型获取提数模板
     * @param biztypeList biztypeList
     * @return DynamicObject[]
     */
    public static DynamicObject[] getFetchItemsIsLeafByBiztype(List<Long> biztypeList){
        // Selects by business type id only; neither isleaf nor enable is filtered, and full entity
        // objects with longnumber are loaded.
        QFilter qFilter = new QFilter("biztype.id", "in", biztypeList);
        return BusinessDataServiceHelper.load("itp_fetchitem",
                "id,number,name,taxationsys,biztype,longnumber", new QFilter[]{qFilter},
                "number asc");
    }

    /**
     * 根据ID获取提数项目，不区分是否启用
     * @param ids 提数项目id
     * @return DynamicObjectCollection
     */
    public static DynamicObjectCollection getFetchItemByIds(List<Long> ids){
        // Returns enabled and disabled items alike, with the business type's number and id
        // flattened into each row.
        QFilter idQfilter = new QFilter("id", "in", ids);
        return QueryServiceHelper.query("itp_fetchitem",
                "id,number,name,taxationsys,biztype.number,biztype.id,longnumber",
                new QFilter[]{idQfilter},"number asc");
    }

    /**
     * 根据ID获取启用的提数项目
     *  @param ids 提数项目id
     * @return DynamicObjectCollection
     */
    public static DynamicObjectCollection getFetchItemEnableByIds(List<Long> ids){
        QFilter idQfilter = new QFilter("id", "in", ids);
        // The enable condition is appended to the id filter before the query, so only enabled
        // items among the ids come back.
        idQfilter.and("enable", "=", "1");
        return QueryServiceHelper.query("itp_fetchitem",
            "id,number,name,taxationsys,biztype.number,biztype.id,longnumber",
            new QFilter[]{idQfilter},"number asc");
    }

    /**
     * 根据提取项目编码获取，如果提取项目编码被禁用则不加载
     * @param numberList 提取项目编码
     * @return DynamicObject[]
     */
    public static DynamicObject[] loadFetchItemsByNumberList(List<String> numberList){
        // Loads only the number field, and only for enabled items, so a disabled or unknown number
        // simply has no element in the result.
        return BusinessDataServiceHelper.load("itp_fetchitem","number",
            new QFilter[]{new QFilter("number","in",numberList).and("enable", "=", "1")});
    }

}
