package kd.taxc.itp.business.baseinfo;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.itp.business.fetchitem.FetchItemsBussiness;

import org.apache.commons.lang3.ObjectUtils;

public class ItpFirstConfirmDysdsPlanBussiness {

    /**
     * Returns a flag per fetch item, keyed "<fetchitemId>_fdy": "1" when the item's plan period
     * covers skssqq, otherwise "0".
     */
    public static Map<String,String> loadItpFirstConfirmDysdsPlanByOrgAndTaxationsysId(Long orgId,Long taxationsysId, Date skssqq,Date skssqz){
        Map<String,String> resultMap = new HashMap<>(16);
        // These fixed items and every fetch item of the taxation system start at "0", so callers
        // always find a key even without any plan.
        resultMap.put("1544973714876405763_fdy","0");
        resultMap.put("1544973716989985792_fdy","0");
        resultMap.put("1544973714876405761_fdy","0");
        resultMap.put("1544973714876056577_fdy","0");
        resultMap.put("1544973714876405762_fdy","0");
        resultMap.put("1544973714876056578_fdy","0");
        resultMap.put("1544973718390883330_fdy","0");
        resultMap.put("1544973716101142528_fdy","0");
        resultMap.put("1544973716981946369_fdy","0");
        resultMap.put("1777705564327943168_fdy","0");

        List<Long> fetchItems = FetchItemsBussiness.getFetchItems(taxationsysId);
        if(ObjectUtils.isNotEmpty(fetchItems)){
            for(Long fid:fetchItems){
                resultMap.put(fid+"_fdy","0");
            }
        }
        // Without an org or both period bounds, only the all-"0" defaults are returned.
        if(ObjectUtils.isEmpty(orgId) || ObjectUtils.isEmpty(skssqq) || ObjectUtils.isEmpty(skssqz)){
            return resultMap;
        }

        //如果同期
        if(skssqq.getTime() == skssqz.getTime()){
            skssqq = DateUtils.getFirstDateOfMonth(skssqq);
        }

        //查询有没有特殊设置当前组织
        DynamicObject[] dynamicObjects = loadItpFirstConfirmDysdsPlanJhByTaxationsysAndOrg(orgId,taxationsysId);
        // Plans set for this org take precedence; global plans are consulted only when the org has
        // none.
        if(ObjectUtils.isNotEmpty(dynamicObjects)){
            //特殊设置的逻辑
            for(DynamicObject dynamicObject : dynamicObjects){
                DynamicObjectCollection entryentityItem = dynamicObject.getDynamicObjectCollection("entryentity_item");
                if(!ObjectUtils.isNotEmpty(entryentityItem)){
                    continue;
                }
                for(DynamicObject entryentity : entryentityItem){
                    String fetchitemId = entryentity.getString("fetchitem.id");
                    Date period = entryentity.getDate("period");
                    if(!ObjectUtils.isNotEmpty(period)){
                        // An entry without a period always yields "0", overriding any earlier
                        // value for that item.
                        resultMap.put(fetchitemId+"_fdy","0");
                        continue;
                    }
                    //如果在有效期内
                    if(skssqq.getTime() >= period.getTime() && skssqq.getTime() < DateUtils.getFirstDateOfYear(DateUtils.addYear(period,1)).getTime()){
                        resultMap.put(fetchitemId+"_fdy","1");
                    }else{
                        resultMap.put(fetchitemId+"_fdy","0");
                    }
                }
            }
        }else{
            //没有特殊设置的取全局设置
            DynamicObject[] plans = loadItpFirstConfirmDysdsPlanJhByTaxationsysAndOrg(null,taxationsysId);
            if(ObjectUtils.isNotEmpty(plans)){
                for(DynamicObject dynamicObject : plans){
                    DynamicObjectCollection entryentityOrg = dynamicObject.getDynamicObjectCollection("entryentity_org");
                    // Only plans with no org rows count as global; org-specific plans are skipped
                    // here.
                    if(!ObjectUtils.isEmpty(entryentityOrg)){
                        continue;
                    }
                    DynamicObjectCollection entryentityItem = dynamicObject.getDynamicObjectCollection("entryentity_item");
                    if(!ObjectUtils.isNotEmpty(entryentityItem)){
                        continue;
                    }
                    for(DynamicObject entryentity : entryentityItem){
                        String fetchitemId = entryentity.getString("fetchitem.id");
                        Date period = entryentity.getDate("period");
                        if(!ObjectUtils.isNotEmpty(period)){
                            resultMap.put(fetchitemId+"_fdy","0");
                            continue;
                        }
                        //如果在有效期内
                        if(skssqq.getTime() >= period.getTime() && skssqq.getTime() < DateUtils.getFirstDateOfYear(DateUtils.addYear(period,1)).getTime()){
                            resultMap.put(fetchitemId+"_fdy","1");
                        }else{
                            resultMap.put(fetchitemId+"_fdy","0");
                        }
                    }
                }
            }
        }
        return resultMap;
    }

    /**
     * Builds one entry per "<taxationsysId>_<orgId>" or "<taxationsysId>_gloable", holding number,
     * planid and a fetchitem-id-to-period map.
     */
    public static Map<String,Map<String,Object>> loadItpFirstConfirmDysdsPlanByTaxationsysIds(List<Long> taxationsysIds, List<Long> excludeIdList){
        Map<String,Map<String,Object>> resultMap = new HashMap<>(12);
        DynamicObject[] dynamicObjects = loadItpFirstConfirmDysdsPlanByTaxationsys(taxationsysIds, excludeIdList);
        if(ObjectUtils.isNotEmpty(dynamicObjects)){
            for(DynamicObject dynamicObject :dynamicObjects){
                String taxationsysId = dynamicObject.getString("taxationsys.id");

                DynamicObjectCollection entryentity_org = dynamicObject.getDynamicObjectCollection("entryentity_org");
                DynamicObjectCollection items = dynamicObject.getDynamicObjectCollection("entryentity_item");
                if(ObjectUtils.isNotEmpty(entryentity_org)){
                    for(DynamicObject org:entryentity_org){
                        String mapkey = taxationsysId+"_"+org.getString("org.id");
                        if(!resultMap.containsKey(mapkey)){
                            resultMap.put(mapkey,new HashMap<>(16));
                        }
                        Map<String,Object> map = new HashMap<>(16);
                        for(DynamicObject item : items) {
                            map.put(item.getString("fetchitem.id"),item.getDate("period"));
                        }
                        // For an org key that several plans share, the last plan processed
                        // overwrites the earlier one's values.
                        resultMap.get(mapkey).put("number",dynamicObject.getString("billno"));
                        resultMap.get(mapkey).put("fetchitems",map);
                        resultMap.get(mapkey).put("planid",dynamicObject.getString("id"));
                    }
                }else{
                    //全局设置的
                    String mapkey = taxationsysId+"_gloable";
                    // For a global key, the first plan processed wins and later global plans are
                    // ignored.
                    if(!resultMap.containsKey(mapkey)){
                        resultMap.put(mapkey,new HashMap<>(16));
                        Map<String,Object> map = new HashMap<>(16);
                        for(DynamicObject item:items){
                            map.put(item.getString("fetchitem.id"),item.getDate("period"));
                        }
                        resultMap.get(mapkey).put("fetchitems",map);
                        resultMap.get(mapkey).put("number",dynamicObject.getString("billno"));
                        resultMap.get(mapkey).put("planid",dynamicObject.getString("id"));
                    }
                }
            }
        }
        return resultMap;
    }

    public static DynamicObjectCollection queryItpFirstConfirmDysdsPlanJhByIds(List<Long> ids){
        return ItpFirstConfirmDysdsPlanDao.queryItpFirstConfirmDysdsPlanJhByIds(ids, QUERYFIELD);
    }

    public static DynamicObject loadItpFirstConfirmDysdsPlanById(Long id){
        return ItpFirstConfirmDysdsPlanDao.loadItpFirstConfirmDysdsPlanById(id, QUERYFIELD);
    }

    public static DynamicObject[] loadItpFirstConfirmDysdsPlanByIds(List<Long> ids){
        return ItpFirstConfirmDysdsPlanDao.loadItpFirstConfirmDysdsPlanByIds(ids, QUERYFIELD);
    }

    public static DynamicObject[] loadItpFirstConfirmDysdsPlanByTaxationsys(List<Long> taxationsysIds, List<Long> excludeIdList){
        return ItpFirstConfirmDysdsPlanDao.loadItpFirstConfirmDysdsPlanByTaxationsys(taxationsysIds, excludeIdList,QUERYFIELD);
    }

    public static DynamicObject[] loadItpFirstConfirmDysdsPlanJhByTaxationsysAndOrg(Long orgId, Long taxationsysId){
        return ItpFirstConfirmDysdsPlanDao.loadItpFirstConfirmDysdsPlanJhByTaxationsysAndOrg(orgId, taxationsysId,QUERYFIELD);
    }

    /**
     * Every load in this class uses this field list, so callers can read only these fields and
     * entries.
     */
    private final static String QUERYFIELD = "id,billno,name,taxationsys,taxationsys.id,entryentity_org,entryentity_org.org,entryentity_item,entryentity_item.fetchitem,entryentity_item.period";

}
