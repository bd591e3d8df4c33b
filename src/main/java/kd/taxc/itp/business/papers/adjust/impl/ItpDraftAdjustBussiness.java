/*
 * Picks the audited group comparison document that a draft is checked against and runs every
 * registered adjustment service on it. The services write the row values they produce into the
 * caller's result map. adjust routes the operation type to doAdjust or cancelAdjust. Both first
 * call queryCompareMainDraft, which looks up the draft id, fetches status "C" comparison documents
 * for the year before the period end, stores a document count on the vo through setSize, and
 * returns the chosen document or null. Services run in enum declaration order and share one result
 * map. getBeforeAdjustDataReportKeyList lists the row keys whose pre-adjustment values the A105070
 * service saves.
 */
package kd.taxc.itp.business.papers.adjust.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.itp.business.papers.ItpMultiDataQueryBussiness;
import kd.taxc.itp.business.papers.ProvisionDeclarationComparisonBusiness;
import kd.taxc.itp.business.papers.adjust.ItpDraftAdjustService;
import kd.taxc.itp.business.papers.adjust.vo.QueryBussinessVo;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 年初企业所得税草稿调整处理类
 */
public class ItpDraftAdjustBussiness {

    private static Log logger = LogFactory.getLog(ItpDraftAdjustBussiness.class);

    /**
     * Each constant holds one service instance, created when the enum is initialised and reused by
     * every call. values() returns the constants in declaration order, which is the order in which
     * adjustments and cancellations are applied.
     */
    enum ItpDraftAdjustEnum{
        ADJUST_TAX_LOSS(new ItpDraftTaxLossAdjustServiceImpl()),
        ADJUST_ZCYCGL_KMBKS(new ItpDraftKmbksAdjustServiceImpl()),
        ADJUST_SECOND_DRAFT(new ItpSecondDraftFixAdjustServiceImpl()),
        ADJUST_ZCYCGL_DYNROWNO(new ItpDraftDynrownoAdjustServiceImpl()),
        ADJUST_GYXJZZC(new ItpDraftGyxjzzcAdjustServiceImpl()),
        ADJUST_SEDM(new ItpDraftSedmAdjustServiceImpl()),//税额抵免
        ;

        private ItpDraftAdjustService adjustService;

        ItpDraftAdjustEnum(ItpDraftAdjustService adjustService) {
            this.adjustService = adjustService;
        }
    }

    /**
     * "adjustncs" must match exactly, while "canceladjust" is matched ignoring case. Any other
     * operation type leaves result untouched.
     */
    public void adjust(Map<String,String> result,QueryBussinessVo vo, String operationType){
        if("adjustncs".equals(operationType)){
            doAdjust(result, vo, operationType);
        }
        if ("canceladjust".equalsIgnoreCase(operationType)) {
            cancelAdjust(result, vo, operationType);
        }
    }

    /***
     * 实际的调整方法，result中key是要调整的行次，value是调整之后的值
     * @param result 返回需要调整的行次值的结果
     * @param vo 包含草稿的信息
     * @param operationType 操作类型
     */
    public void doAdjust(Map<String, String> result, QueryBussinessVo vo, String operationType) {
        // A null document means nothing matched, so no service runs and result stays as it was
        // passed in.
        DynamicObject dynamicObject = queryCompareMainDraft(vo, operationType);
        if (ObjectUtils.isNotEmpty(dynamicObject)) {
            ItpDraftAdjustEnum[] values = ItpDraftAdjustEnum.values();
            if (ObjectUtils.isNotEmpty(values)) {
                for (ItpDraftAdjustEnum value : values) {
                    // Each service decides for itself whether it applies, and all of them write
                    // into the same result map. When two services put the same key, the later enum
                    // constant's value wins.
                    if (value.adjustService.checkIsNeedAdjust(vo, dynamicObject)) {
                        value.adjustService.doAdjust(result, vo, dynamicObject);
                    }
                }
            }
        }
    }

    /*****
     * 取消调整
     * @param result 返回需要还原的行次值的结果
     * @param vo 包含草稿信息
     * @param operationType 操作类型
     */
    public void cancelAdjust(Map<String, String> result, QueryBussinessVo vo, String operationType) {
        DynamicObject dynamicObject = queryCompareMainDraft(vo, operationType);
        if (ObjectUtils.isNotEmpty(dynamicObject)) {
            ItpDraftAdjustEnum[] values = ItpDraftAdjustEnum.values();
            if (ObjectUtils.isNotEmpty(values)) {
                for (ItpDraftAdjustEnum value : values) {
                    if (value.adjustService.checkIsNeedCancelAdjust(vo, dynamicObject)) {
                        value.adjustService.cancelAdjust(result, vo, dynamicObject);
                    }
                }
            }
        }
    }

    /**
     * 获取草稿的对比比较的单据且是已审核状态的
     * @param vo
     * @param operationType 操作类型
     * @return
     */
    public DynamicObject queryCompareMainDraft(QueryBussinessVo vo, String operationType) {
        //可调整业务
        String adjustStatus = "adjustncs".equals(operationType) ? "no" : "";
        // Only "adjustncs" yields "no". Every other type, including cancel, yields "" and takes
        // the cancel branch below, which matches documents by this draft id.
        Long draftId = ItpMultiDataQueryBussiness.queryDraftId(vo.getTemplatetype(), vo.getOrgId(), vo.getSkssqq(), vo.getSkssqz(), new QFilter("taxsystem", "=", vo.getTaxsystem()));
        Map.Entry<Integer, DynamicObject> entry = getAuditedDeclareThanDraft(vo, draftId, adjustStatus, "C");
        // The count is stored on vo even when the returned document is null. For example, it is 0
        // after a failed cancel lookup.
        vo.setSize(entry.getKey());
        return entry.getValue();
    }

    /**
     * Returns one map entry pairing a document count with the selected document, which may be
     * null. The map only carries this pair, so findFirst always returns its single entry.
     */
    private Map.Entry<Integer,DynamicObject> getAuditedDeclareThanDraft(QueryBussinessVo vo, Long draftId, String adjustStatus, String status) {
        logger.info("ItpDraftAdjustBussiness getAuditedDeclareThanDraft draftId :{}",draftId);
        logger.info("ItpDraftAdjustBussiness getAuditedDeclareThanDraft adjustStatus :{}",adjustStatus);
        HashMap<Integer, DynamicObject> map = new HashMap<>(16);
        // Comparison documents are taken from the year before the period end date. The template is
        // "jtysbbd_bd" for the "sdsjt_bd" template type and "jtysbbd_jt" for every other type.
        Date yearDate = DateUtils.addYear(vo.getSkssqz(),-1);
        String template = "sdsjt_bd".equals(vo.getTemplatetype()) ? "jtysbbd_bd" : "jtysbbd_jt";
        DynamicObject[] dataCollection = ProvisionDeclarationComparisonBusiness.getData(vo.getTaxsystem(), vo.getOrgId(), vo.getAccounttype(), yearDate, template, status,"");
        if(StringUtils.isEmpty(adjustStatus)){
            //取消调整
            Optional<DynamicObject> dataOptional = Arrays.stream(dataCollection).filter(p -> {
                DynamicObjectCollection entries = p.getDynamicObjectCollection("entryentity");
                return !entries.isEmpty() && entries.get(0).getLong("draftid") == draftId;
            }).findFirst();
            if(dataOptional.isPresent()){
                logger.info("ItpDraftAdjustBussiness getAuditedDeclareThanDraft cancel adjust draftid :{}",draftId);
                // The key is the total number of documents fetched, not the number that matched.
                map.put(dataCollection.length,dataOptional.get());
            }else{
                map.put(0,null);
            }
            return map.entrySet().stream().findFirst().get();
        }
        List<DynamicObject> dataList = new ArrayList<>(dataCollection.length);
        for (DynamicObject dynamicObject : dataCollection) {
            dynamicObject.getDynamicObjectCollection("entryentity");
            dataList.add(dynamicObject);
        }
        if(dataCollection.length > 1 && dataList.size() == 1 && "sdbd".equals(dataList.get(0).getString("comparisontype"))){
            map.put(1,null);
            return map.entrySet().stream().findFirst().get();
        }
        DynamicObject data = null;
        // A single document is used whatever its comparison type. Among several, the "hjbd" one is
        // taken, or null if none is. No documents gives size 0 and a null document.
        if(dataList.size() == 1){
            data = dataList.get(0);
        }else if(dataList.size() > 1){
            // Example: documents typed "sdbd" and "hjbd" give size 2 and the "hjbd" one. Two
            // "sdbd" documents give size 2 and null, so doAdjust applies nothing.
            data = dataList.stream().filter(o -> "hjbd".equals(o.getString("comparisontype"))).findFirst().orElse(null);
        }
        map.put(dataList.size(),data);
        return map.entrySet().stream().findFirst().get();
    }

    /**
     * 收集可操作行次
     * @return
     */
    public static List<String> getBeforeAdjustDataReportKeyList() {
        // Each call builds a new, modifiable list, so callers may change it freely. The three
        // gyxjzzcxekcjs keys are the carry-forward rows handled by the A105070 service.
        return new ArrayList<>(Arrays.asList("preyear5#preyear1","preyear4#preyear1","preyear3#preyear1","preyear2#preyear1",
                "preyear1#preyear1","gyxjzzcxekcjs_qsndkjzjze#gyxjzzcxekcjs_je","gyxjzzcxekcjs_qendkjzjze#gyxjzzcxekcjs_je"
                ,"gyxjzzcxekcjs_qyndkjzjze#gyxjzzcxekcjs_je","preyear1#gndmqynse","preyear1#gnyxdmdzysbtze"));
    }



}
