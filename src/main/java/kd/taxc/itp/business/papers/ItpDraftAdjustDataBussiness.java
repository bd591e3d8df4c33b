/*
 * Stores a draft's pre-adjustment values in itp_draft_undoinfo, one row per report key holding
 * draftid, reportkey and value. saveBeforeAdjustData first removes the draft's earlier rows for
 * the standard key list and then inserts the new ones. The delete methods remove rows by key, and
 * the query methods read them back either as raw rows or as a key-to-value map.
 */
package kd.taxc.itp.business.papers;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.utils.ObjectUtils;
import kd.taxc.itp.business.papers.adjust.impl.ItpDraftAdjustBussiness;

public class ItpDraftAdjustDataBussiness {
    public final static String ITP_DRAFT_UNDOINFO = "itp_draft_undoinfo";
    /**
     * 保存调整前的值
     *
     * @param draftId 草稿id
     * @param dataMap 保存的数据
     * @return
     */
    public static boolean saveBeforeAdjustData(Long draftId, Map<String, BigDecimal> dataMap) {
        // An empty or null map writes nothing and still reports success.
        if (ObjectUtils.isEmpty(dataMap)) {
            return true;
        }
        //先删除已有的调整前的值,重新写入
        if(isExistAdjustData(draftId)){
            deleteBeforeAdjustData(draftId,ItpDraftAdjustBussiness.getBeforeAdjustDataReportKeyList());
        }
        //重新写入的
        List<DynamicObject> dynamicObjectList = new ArrayList<>(8);
        dataMap.entrySet().forEach(data -> {
            String dataKey=data.getKey();
            BigDecimal dataValue=data.getValue();
            DynamicObject object= BusinessDataServiceHelper.newDynamicObject(ITP_DRAFT_UNDOINFO);
            object.set("draftid",draftId);
            object.set("reportkey", dataKey);
            object.set("value",dataValue);
            dynamicObjectList.add(object);
        });
        // All rows are saved in one call, and true is returned without checking the save result.
        SaveServiceHelper.save(dynamicObjectList.toArray(new DynamicObject[dynamicObjectList.size()]));
        return true;
    }
    /**
     * 删除调整前的值
     *
     * @param draftId 草稿id
     * @param dataMap 删除的数据
     * @return
     */
    public static boolean deleteBeforeAdjustData(Long draftId, Map<String, BigDecimal> dataMap) {
        if (ObjectUtils.isEmpty(dataMap)) {
            return true;
        }
        // Only the keys are collected; the map values play no part in the delete.
        List<String> deleteList = new ArrayList<>(12);
        dataMap.entrySet().forEach(data -> {
            String dataKey=data.getKey();
            deleteList.add(dataKey);
        });
        return deleteBeforeAdjustData(draftId,deleteList);
    }


    /**
     * 删除调整前的值
     *
     * @param draftId    草稿id
     * @param deleteList 删除数据key值list
     * @return
     */
    public static boolean deleteBeforeAdjustData(Long draftId, List<String> deleteList) {
        // A null draft id or an empty key list returns false without touching the database, while
        // the map overload returns true for an empty map.
        if (ObjectUtils.isEmpty(draftId) || ObjectUtils.isEmpty(deleteList)) {
            return false;
        }
        int delete = DeleteServiceHelper.delete(ITP_DRAFT_UNDOINFO,
                new QFilter[]{new QFilter("draftid", "=", draftId).and("reportkey", "in", deleteList)});
        // Any non-negative count, including zero rows deleted, counts as success.
        if (delete >= 0) {
            return true;
        }
        return false;
    }

    /**
     * 查询调整前的值,返回Map格式
     *
     * @param draftId    草稿id
     * @param dataKeyList 要查询项目key值
     * @return
     */
    public static Map<String, BigDecimal> queryBeforeAdjustDataConvertMap(Long draftId, List<String> dataKeyList) {
        Map<String, BigDecimal> resultMap = new HashMap<>(16);
        // queryBeforeAdjustData returns null for an empty key list, which the emptiness check
        // below turns into an empty map. If a key appears in several rows, the last row read wins.
        DynamicObjectCollection dynamicObjects = queryBeforeAdjustData(draftId, dataKeyList);
        if (ObjectUtils.isNotEmpty(dynamicObjects)) {
            for (DynamicObject data : dynamicObjects) {
                resultMap.put(data.getString("reportkey"), data.getBigDecimal("value"));
            }
        }
        return resultMap;
    }

    /**
     * 查询调整前的值
     *
     * @param draftId    草稿id
     * @param dataKeyList 要查询项目key值
     * @return
     */
    public static DynamicObjectCollection queryBeforeAdjustData(Long draftId, List<String> dataKeyList) {
        // Returns null rather than an empty collection here, so direct callers must check for it.
        if (ObjectUtils.isEmpty(dataKeyList)) {
            return null;
        }
        return QueryServiceHelper.query(ITP_DRAFT_UNDOINFO,
                "id,draftid,reportkey,value",
                new QFilter[]{new QFilter("draftid", "=", draftId).and("reportkey", "in", dataKeyList)});
    }


    /**
     * 判断该草稿是否已保存调整前的值
     * @param draftId
     * @return
     */
    public static boolean isExistAdjustData(Long draftId){
        // Matches any row of the draft, whatever its key.
        return QueryServiceHelper.exists(ITP_DRAFT_UNDOINFO, new QFilter[]{new QFilter("draftid", "=", draftId)});
    }

}
