/*
 * Recomputes two fixed second-draft cells of the declared-versus-draft comparison result from one
 * draft's dynamic rows, and writes the new values into the caller's result map. doAdjust and
 * cancelAdjust run the same two queries on the TSD001 declare detail table. The first finds the
 * draft's #dqsds_bbxm cells whose value is a key of dynRowAndSecondDraftFixRowMap; the second
 * reads those same rows in a column picked from the comparison type. doAdjust adds each read value
 * to a base parsed from the FIXVALUECACHE entry of the parent page cache, and cancelAdjust
 * subtracts it from the child cache's showData value, both rounding half-up to two places.
 */
package kd.taxc.itp.business.papers.adjust.impl;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.declare.model.response.DeclareResponseModel;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils;
import kd.taxc.itp.business.papers.adjust.vo.QueryBussinessVo;

/**
 * @Description 用于处理已申报数与草稿比对结果表专用版第二次鉴别数问题
 */
public class ItpSecondDraftFixAdjustServiceImpl extends AbstractItpDraftAdjustService {

    private static Log logger = LogFactory.getLog(ItpSecondDraftFixAdjustServiceImpl.class);


    /**
     * Comparison type codes read from the draft's comparisontype field; any other code keeps the
     * default column #jtysbbd_rtacyxj.
     */
    private static final String SDBD = "sdbd";
    private static final String HJBD = "hjbd";
    /**
     * Value of vo.getSize() at which an hjbd comparison uses #jtysbbd_rtacyxj instead of
     * #jtysbbd_hjtz.
     */
    private static final int TWO = 2;

    /**
     * Key in the parent page cache of a JSON object that maps fixed-row cell keys to the base
     * values doAdjust adds to.
     */
    private static final String FIXVALUECACHE = "fixValuecache";




    /**
     * Maps each dynamic-row item value, as stored in a #dqsds_bbxm cell, to the fixed-row cell key
     * written into result. Its key set filters the first query and its values limit
     * getSecondDraftFixRowNeedRtaValue; it is filled once here and only read afterwards.
     */
    private static Map<String,String> dynRowAndSecondDraftFixRowMap = new HashMap<>(3);
    static {
        dynRowAndSecondDraftFixRowMap.put("1544973716989985792","ggxcfjs_jyqndljjzkce#je");
        dynRowAndSecondDraftFixRowMap.put("1544973716981946369","zgjyjfjs_yqndjzkce#zgjyjfjs_je");
    }

    @Override
    public void doAdjust(Map<String, String> result, QueryBussinessVo vo, DynamicObject dynamicObject) {

        // A LIKE with a leading % matches cell numbers ending in #dqsds_bbxm, and only cells
        // holding one of the two map keys count, so the draft's other dynamic rows are ignored.
        QFilter filter1 = new QFilter("cellnumber","like","%#dqsds_bbxm")
                .and("entryid","=",dynamicObject.getLong("id"))
                .and("value","in",dynRowAndSecondDraftFixRowMap.keySet());
        //所有动态行对应第二次鉴别数的单元格位置
        DynamicObjectCollection dataCollection = QueryServiceHelper.query(MultiTableEnum.TSD001.getDeclareDetailTabled(),
                "cellnumber,value", new QFilter[] {filter1});
        //动态行调整的具体列
        String columnDimension = "#jtysbbd_rtacyxj";
        // sdbd uses #jtysbbd_sjtz; hjbd uses #jtysbbd_rtacyxj when size is 2 and #jtysbbd_hjtz
        // otherwise, so for hjbd vo.getSize() must be non-null or intValue throws
        // NullPointerException.
        if (SDBD.equals(dynamicObject.getString("comparisontype"))) {
            columnDimension = "#jtysbbd_sjtz";
        } else if (HJBD.equals(dynamicObject.getString("comparisontype"))) {
            if(vo.getSize().intValue() == TWO){
                columnDimension = "#jtysbbd_rtacyxj";
            }else{
                columnDimension = "#jtysbbd_hjtz";
            }

        }
        //历年损益需要调整的固定行对应的动态行
        logger.info("========setSecondDraftFixValueByDynamicRowValue======auditedDeclareThanDraft::key:" + vo.getSize() + "==========auditedDeclareThanDraft::value:" + dynamicObject + "===============columnDimension:" + columnDimension);
        Map<String,String> cellNumberIdMap = new HashMap<>(16);
        for (DynamicObject object : dataCollection) {
            String cellNumber = object.getString("cellnumber");
            // Swaps the #dqsds_bbxm suffix for the chosen column and keeps the row prefix, e.g.
            // r7#dqsds_bbxm under sdbd becomes r7#jtysbbd_sjtz, remembering which map key that row
            // carries.
            cellNumberIdMap.put(cellNumber
                    .substring(0,cellNumber.length()-"#dqsds_bbxm".length())+columnDimension
                    ,object.getString("value"));
        }
        // A dynamic row with no stored cell in the chosen column returns nothing here, so its
        // fixed cell is left out of result.
        QFilter filter2 = new QFilter("entryid","=",dynamicObject.getLong("id"))
                .and("cellnumber","in",cellNumberIdMap.keySet());
        DynamicObjectCollection queryData = QueryServiceHelper.query(MultiTableEnum.TSD001.getDeclareDetailTabled(),
                "cellnumber,value", new QFilter[] {filter2});
        // The base is the FIXVALUECACHE snapshot rather than the result map, so repeating doAdjust
        // with an unchanged snapshot gives the same value instead of adding twice.
        Map<String, String> secondDraftFixMapFromDataBase = getSecondDraftFixMapFromDataBase(vo);
        queryData.forEach(row->{
            String id = cellNumberIdMap.get(row.getString("cellnumber"));
            String cellKey = dynRowAndSecondDraftFixRowMap.get(id);
            String oldValueString = secondDraftFixMapFromDataBase.get(cellKey);
            // A missing or empty base counts as zero; a non-numeric base throws from
            // checkStringCovertDecimal.
            BigDecimal oldValue = checkStringCovertDecimal(oldValueString) ? new BigDecimal(oldValueString):BigDecimal.ZERO;
            // Example: base 100.00 plus dynamic value 20.005 is 120.005, rounded half-up to
            // 120.01. A non-numeric dynamic value throws NumberFormatException, and if two dynamic
            // rows carry the same item value, the later one overwrites the earlier in result
            // instead of both being added.
            String newValue = oldValue.add(new BigDecimal(row.getString("value")))
                    .setScale(2, BigDecimal.ROUND_HALF_UP).toString();
            result.put(cellKey,newValue);
        });
    }

    /**
     * Reverses doAdjust by subtracting the dynamic value. The base here is the value currently
     * shown (showData), not the FIXVALUECACHE copy. The column is chosen as in doAdjust.
     */
    @Override
    public void cancelAdjust(Map<String, String> result, QueryBussinessVo vo, DynamicObject dynamicObject) {

        QFilter filter1 = new QFilter("cellnumber","like","%#dqsds_bbxm")
                .and("entryid","=",dynamicObject.getLong("id"))
                .and("value","in",dynRowAndSecondDraftFixRowMap.keySet());
        //所有动态行对应第二次鉴别数的单元格位置
        DynamicObjectCollection dataCollection = QueryServiceHelper.query(MultiTableEnum.TSD001.getDeclareDetailTabled(),
                "cellnumber,value", new QFilter[] {filter1});
        //动态行调整的具体列
        String columnDimension = "#jtysbbd_rtacyxj";
        if (SDBD.equals(dynamicObject.getString("comparisontype"))) {
            columnDimension = "#jtysbbd_sjtz";
        } else if (HJBD.equals(dynamicObject.getString("comparisontype"))) {
            if(vo.getSize().intValue() == TWO){
                columnDimension = "#jtysbbd_rtacyxj";
            }else{
                columnDimension = "#jtysbbd_hjtz";
            }

        }
        //历年损益需要调整的固定行对应的动态行
        logger.info("========setSecondDraftFixValueByDynamicRowValue======auditedDeclareThanDraft::key:" + vo.getSize() + "==========auditedDeclareThanDraft::value:" + dynamicObject + "===============columnDimension:" + columnDimension);
        Map<String,String> cellNumberIdMap = new HashMap<>(16);
        for (DynamicObject object : dataCollection) {
            String cellNumber = object.getString("cellnumber");
            cellNumberIdMap.put(cellNumber
                    .substring(0,cellNumber.length()-"#dqsds_bbxm".length())+columnDimension
                    ,object.getString("value"));
        }
        QFilter filter2 = new QFilter("entryid","=",dynamicObject.getLong("id"))
                .and("cellnumber","in",cellNumberIdMap.keySet());
        DynamicObjectCollection queryData = QueryServiceHelper.query(MultiTableEnum.TSD001.getDeclareDetailTabled(),
                "cellnumber,value", new QFilter[] {filter2});
        // Keys absent from the cached response model get no base here and fall back to zero below.
        Map<String, String> secondDraftFixMap = getSecondDraftFixRowNeedRtaValue(vo);
        queryData.forEach(row->{
            String id = cellNumberIdMap.get(row.getString("cellnumber"));
            String cellKey = dynRowAndSecondDraftFixRowMap.get(id);
            String oldValueString = secondDraftFixMap.get(cellKey);
            BigDecimal oldValue = checkStringCovertDecimal(oldValueString) ? new BigDecimal(oldValueString):BigDecimal.ZERO;
            // Example: shown 120.01 minus dynamic value 20.00 gives 100.01.
            String newValue = oldValue.subtract(new BigDecimal(row.getString("value")))
                    .setScale(2, BigDecimal.ROUND_HALF_UP).toString();
            result.put(cellKey,newValue);
        });
    }


    /**
     * @Description 获取已申报 草稿对比 结果表右侧 第二次鉴别数 行对应的当前值
     * @Param vo 请求参数
     * @Return java.util.Map<java.lang.String , java.lang.String> key 存在节点id 例如 zgjyjfjs_yqndjzkce
     * value 为具体 行对应的值
     */
    private Map<String, String> getSecondDraftFixRowNeedRtaValue(QueryBussinessVo vo) {
        String cacheKey = vo.getCacheKey();
        IPageCache childPagecache = vo.getChildrenPagecache();
        // showData in the child cache supplies the values, while the DeclareResponseModel cached
        // in the parent cache under vo.getCacheKey() only decides which keys are included.
        Map<String, String> showAllMap = TreeUtils.getCache(childPagecache, "showData", Map.class);
        DeclareResponseModel responseModel = TreeUtils.getCache(vo.getiPageCache(), cacheKey, DeclareResponseModel.class);
        Map<String, String> dataMap = responseModel.getData();
        Set<Map.Entry<String, String>> entries = dataMap.entrySet();
        Collection<String> values = dynRowAndSecondDraftFixRowMap.values();
        Map<String, String> fixrowRtaMap = new HashMap<>(3);
        entries.stream().forEach(entry -> {
            // Keeps only the fixed-row cell keys named in dynRowAndSecondDraftFixRowMap, so the
            // map holds at most two entries.
            if (values.contains(entry.getKey())) {
                String value = StringUtils.isEmpty(showAllMap.get(entry.getKey())) ? "0.00" : showAllMap.get(entry.getKey());
                fixrowRtaMap.put(entry.getKey(), value);
            }
        });
        return fixrowRtaMap;
    }


    /**
     * Reads the FIXVALUECACHE JSON from the parent page cache, not from a query; an absent or
     * empty entry yields an empty map, making every doAdjust base zero.
     */
    private Map<String,String> getSecondDraftFixMapFromDataBase(QueryBussinessVo vo){
        Map<String, String> map = new HashMap<>(3);
        if(!ObjectUtils.isEmpty(vo.getiPageCache().get(FIXVALUECACHE))){
            map = JSONObject.parseObject(vo.getiPageCache().get(FIXVALUECACHE),Map.class);
        }
        return map;
    }

    /**
     * @Description 校验是否为数字
     * @Param [string]
     * @Return boolean
     */
    private boolean checkStringCovertDecimal(String string) {
        // Null or empty returns false so the caller uses zero, but a present non-numeric string
        // throws KDBizException with a localized message, aborting the whole adjustment.
        if (StringUtils.isEmpty(string)) {
            return false;
        }
        try {
            new BigDecimal(string);
            return true;
        } catch (NumberFormatException e) {
            throw new KDBizException(ResManager.loadKDString("数据类型错误。", "ItpSecondDraftFixAdjustServiceImpl_0", "taxc-itp"));
        }
    }
}
