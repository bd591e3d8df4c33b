/*
 * Reads fetch-item allocation records from itp_fetchitem_map, each listing assigned fetch items in
 * its "entryentity" rows, and derives the assigned item ids as a list or as a map back to the
 * owning record. Every derived method reloads all records through loadAllFetchItemMap, so each
 * call issues a full query.
 */
package kd.taxc.itp.business.fetchitem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.utils.ObjectUtils;

public class ItpFetchItemMapBussiness {

    private static final String ITP_FETCHITEM_MAP = "itp_fetchitem_map";
    /**
     * Including "entryentity.fetchitem" loads the entry rows with their fetch item, which the
     * methods below read as "fetchitem.id".
     */
    private static final  String SELECT_FIELDS =
            "id,number,group,description,entryentity,entryentity.fetchitem";


    /**
     * 获取所有提取项目分配
     * @return DynamicObject[]
     */
    public static DynamicObject[] loadAllFetchItemMap(){

        // The "id != 0" condition selects every record with a non-zero id.
        return BusinessDataServiceHelper.load(ITP_FETCHITEM_MAP, SELECT_FIELDS,
                new QFilter[]{new QFilter("id","!=",0L)});

    }

    /**
     * 根据id获取
     * @param id ,id
     * @return DynamicObject
     */
    public static DynamicObject loadFetchItemMapById(Long id){

        return BusinessDataServiceHelper.loadSingle(ITP_FETCHITEM_MAP, SELECT_FIELDS,
                new QFilter[]{new QFilter("id","=",id)});

    }


    /**
     * 获取所有提取项目分配中的提数项目id
     * @return List<Long>
     */
    public static List<Long> getAllFetchItemMapOrgs() {
        // An item assigned in several records or rows appears once per assignment, so the list can
        // hold duplicates.
        List<Long> resultList = new ArrayList<>(12);
        DynamicObject[] dynamicObjects = loadAllFetchItemMap();
        if (ObjectUtils.isEmpty(dynamicObjects)) {
            return resultList;
        }
        for (DynamicObject dynamicObject : dynamicObjects) {
            DynamicObjectCollection dynamicObjectCollection =
                    dynamicObject.getDynamicObjectCollection("entryentity");
            if (ObjectUtils.isEmpty(dynamicObjectCollection)) {
                continue;
            }
            for (DynamicObject obj : dynamicObjectCollection) {
                resultList.add(obj.getLong("fetchitem.id"));
            }
        }
        return resultList;
    }

    /**
     * 获取所有提取项目分配中的提数项目id对应的分配id和编码
     * @return Map<Long, Map<String, String>>
     */
    public static Map<Long/*提数项目id*/, Map<String/*提数分录对应的id和number*/, String>> getAllFetchItemMapOrgsMap() {
        // If one item id is assigned in several records, the record read last overwrites the
        // earlier ones in the map.
        Map<Long, Map<String, String>> resultMap = new HashMap<>(16);
        DynamicObject[] dynamicObjects = loadAllFetchItemMap();
        if (ObjectUtils.isEmpty(dynamicObjects)) {
            return resultMap;
        }
        for (DynamicObject dynamicObject : dynamicObjects) {
            DynamicObjectCollection dynamicObjectCollection =
                dynamicObject.getDynamicObjectCollection("entryentity");
            if (ObjectUtils.isEmpty(dynamicObjectCollection)) {
                continue;
            }
            String number = dynamicObject.getString("number");
            // Both id and number are kept as strings so they fit the string-valued inner map.
            String id = dynamicObject.getString("id");

            for (DynamicObject obj : dynamicObjectCollection) {
                // Each row gets its own inner map, though all rows of one record hold the same id
                // and number.
                Map<String, String> tempMap = new HashMap<>(2);
                tempMap.put("number",number);
                tempMap.put("id",id);
                //提数项目id对应分配的id和number
                resultMap.put(obj.getLong("fetchitem.id"), tempMap);
            }
        }
        return resultMap;
    }

    /**
     * 获取除开本身的所有提取项目分配中的提数项目id
     * @param id ,id
     * @return List<Long>
     */
    public static List<Long> getAllFetchItemMapOrgsNotIncloundCurrent(Long id) {
        List<Long> resultList = new ArrayList<>(12);
        DynamicObject[] dynamicObjects = loadAllFetchItemMap();
        if (ObjectUtils.isEmpty(dynamicObjects)) {
            return resultList;
        }
        for (DynamicObject dynamicObject : dynamicObjects) {
            // Skips the record whose id equals the given one, so the result lists the items
            // assigned in all other records.
            if(id==dynamicObject.getLong("id")){
                continue;
            }
            DynamicObjectCollection dynamicObjectCollection =
                dynamicObject.getDynamicObjectCollection("entryentity");
            if (ObjectUtils.isEmpty(dynamicObjectCollection)) {
                continue;
            }
            for (DynamicObject obj : dynamicObjectCollection) {
                resultList.add(obj.getLong("fetchitem.id"));
            }
        }
        return resultList;
    }



}
