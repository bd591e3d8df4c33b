/*
 * Builds the inputs for fixed-row fetch on this declaration from the rule engine and from fixed
 * lookup tables. getFetchConfigParams finds the base template, limits the engine's access and
 * sharing-plan filters to the given fetch items, runs the draft calculation and flattens each cell
 * summary into a report-item-to-amount map. getFetchAccessconfigList asks the dynamic engine
 * service for the access configs matched to the declaring org, and getFetchAccessconfigMap turns
 * those into "projectId_entryName" flags. getFetchAccessconfigList reads the template id from the
 * request model, which getFetchConfigParams sets when it finds a template. The fixed tables share
 * the same six item ids and the entry names "entryentity" and "entryentity1".
 */
package kd.taxc.itp.business.fetchdata;

import com.google.common.collect.ImmutableBiMap;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.dto.rulefetch.RuleFetchMainDto;
import kd.taxc.bdtaxr.common.enums.DeclareServiceEnum;
import kd.taxc.bdtaxr.common.rule.dto.RuleEngineParamDto;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.utils.string.StringUtil;
import kd.taxc.bdtaxr.common.vo.TemplateVo;
import kd.taxc.itp.business.jtysbthanrule.ItpJtThanDraftCalculateServiceImpl;
import kd.taxc.itp.business.jtysbthanrule.ItpJtThanDynEngineServiceImpl;

import org.apache.commons.lang3.ObjectUtils;

public class ItpJtThanFetchDataBussiness {

    /**
     * 需要关联提数的adjust
     * @return List<String>
     */
    public static List<String> getAdjustList(){
        // Arrays.asList gives a fixed-size list, so callers cannot add or remove elements; the
        // literal "0" elements sit among the report-item strings and are returned as they stand.
        return  Arrays.asList("dqsds_sqlr_bd#jtysbbd_sds","dqsds_sqlr_bd#jtysbbd_hjs","dqsds_sqlr_jt#jtysbbd_sds",
                "dqsds_sqlr_jt#jtysbbd_hjs","dqsds_sedm#jtysbbd_sds","dqsds_sedm#jtysbbd_hjs",
                "dqsds_ynsds#jtysbbd_sds_adjust","0","dqsds_ynsds#jtysbbd_hjs_adjust","0",
                "dqsds_yqndknbks#jtysbbd_sds_adjust","0","dqsds_yqndknbks#jtysbbd_hjs_adjust","0",
                "dqsds_bnmbks#jtysbbd_sds_adjust","0","dqsds_bnmbks#jtysbbd_hjs_adjust","0"
        );
    }

    /**
     * 调用计算引擎接口获取提数
     * @param requestModel 申报参数
     * @param idList idList
     * @return Map<String, String>
     */
    public static Map<String, String> getFetchConfigParams(DeclareRequestModel requestModel , List<Long> idList) {
        Map<String, String> businessMap = new HashMap<>(16);
        // The period bounds are parsed with the explicit "yyyy-MM-dd" pattern and the org id is
        // passed as a string; the untyped result is cast to TemplateVo.
        TemplateVo templateVo = (TemplateVo) DeclareServiceEnum.getMethod(DeclareServiceEnum.GET_BASE_TEMPLATE,
            requestModel.getModelId(), requestModel.getTemplateType(), String.valueOf(requestModel.getOrgId()),
            DateUtils.stringToDate2(requestModel.getSkssqq(), "yyyy-MM-dd"),
            DateUtils.stringToDate2(
                requestModel.getSkssqz(), "yyyy-MM-dd"));

        if (ObjectUtils.isNotEmpty(templateVo)) {
            // Writing the template id and base template back onto the request model lets later
            // steps that read the model, such as getFetchAccessconfigList, use the same template.
            requestModel.setTemplateId(templateVo.getTemplateId());
            requestModel.setBaseTemplate(templateVo.getTemplate());
        } else {
            // Without a base template the engine is never called and the request model is left
            // unchanged, so the caller gets an empty map.
            return businessMap;
        }
        Long templateId = templateVo.getTemplateId();
        ItpJtThanDraftCalculateServiceImpl itpCalculateService = new ItpJtThanDraftCalculateServiceImpl();

        Long taxationsysId = requestModel.getTaxationsys();
        // Two filters start from the same tax-system condition because access configs match on
        // "accessproject" while sharing plans match on the nested "ruleentity.rule.accessproject"
        // path.
        QFilter accessWhereFilter = new QFilter("taxationsys","=",taxationsysId);
        QFilter sharingPlanWhereFilter = new QFilter("taxationsys","=",taxationsysId);
        QFilter inIdfilter = new QFilter("id", "in", idList);
        // Looking the ids up in itp_fetchitem keeps only ids that exist there, so an unknown id in
        // idList adds nothing to either filter.
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper
            .query("itp_fetchitem", "id",
                new QFilter[] {inIdfilter});
        List<Long> projectIdList = dynamicObjectCollection.stream()
            .map(o -> o.getLong("id")).collect(Collectors.toList());
        accessWhereFilter.and(new QFilter("accessproject", "in", projectIdList));
        sharingPlanWhereFilter.and(new QFilter("ruleentity.rule.accessproject", "in", projectIdList));
        Long taxTypeId = 3L;
        Map<String, Object> extendsMap = new HashMap<>(16);
        extendsMap.put("customEvent", requestModel.getCustomEvent());
        // The original period start is passed separately because the engine's start date below is
        // moved back to the first day of that year; for a third-quarter period the engine computes
        // from the start of the year, while "originalSkssqq" still holds the quarter's first day.
        extendsMap.put("originalSkssqq", DateUtils.stringToDate2(requestModel.getSkssqq()));
        // Tax type id 3 and the scene key "sbjtThan" are fixed here and repeated in
        // getFetchAccessconfigList.
        RuleEngineParamDto dto = new RuleEngineParamDto(requestModel.getOrgId(),taxTypeId,DateUtils.getFirstDateOfYear(DateUtils.stringToDate2(requestModel.getSkssqq())),
            DateUtils.stringToDate2(requestModel.getSkssqz()),
            templateId,accessWhereFilter,sharingPlanWhereFilter, extendsMap, "sbjtThan");

        List<RuleFetchMainDto> list = itpCalculateService.calculateRuleAccess(dto);
        // When several cells carry the same report item, the later one overwrites the earlier, so
        // the last cell in engine order decides the value.
        list.stream().forEach(row -> {
            //1.获取提数
            row.getRuleFetchCellSummaryList().forEach(cell -> {
                if (StringUtil.isNotEmpty(cell.getReportItem())) {
                    // A null amount becomes the string "null" through String.valueOf.
                    BigDecimal amount = "regetdata".equals(requestModel.getCustomEvent()) ? cell.getLastAmount() : cell.getAmount();
                    businessMap.put(cell.getReportItem(), String.valueOf(amount));
                }
            });
        });
        return businessMap;
    }

    /**
     * Unlike getFetchConfigParams, this keeps only enabled access configs and uses idList
     * directly, without checking it against itp_fetchitem; the extra parameters carry only
     * "originalSkssqq" in an immutable map. The result is the org's entry from the engine map, so
     * it is null when no config matches that org.
     */
    public static List<DynamicObject> getFetchAccessconfigList(DeclareRequestModel requestModel , List<Long> idList) {

        Long templateId = requestModel.getTemplateId();
        Long taxSystemId = requestModel.getTaxationsys();
        Long orgId = requestModel.getOrgId();
        Date startDate = DateUtils.stringToDate2(requestModel.getSkssqq());
        Date endDate = DateUtils.stringToDate2(requestModel.getSkssqz());

        QFilter accessWhereFilter = new QFilter("taxationsys", "=", taxSystemId).and(new QFilter(
            "enable", "=", Boolean.TRUE)).and(new QFilter("accessproject","in",idList));
        QFilter sharingPlanWhereFilter =  new QFilter("taxationsys", "=", taxSystemId);
        sharingPlanWhereFilter.and(new QFilter("ruleentity.rule.accessproject", "in", idList));

        RuleEngineParamDto ruleEngineParamDto = new RuleEngineParamDto(orgId,3L,
            DateUtils.getFirstDateOfYear(startDate),endDate,templateId,accessWhereFilter,
            sharingPlanWhereFilter, ImmutableBiMap.of("originalSkssqq",startDate),"sbjtThan");

        ItpJtThanDynEngineServiceImpl engineService = new ItpJtThanDynEngineServiceImpl();
        Map<Long, List<DynamicObject>> allOrgMatchAccessConfigMap = engineService.getAllOrgMatchAccessConfigMap(ruleEngineParamDto);

        return allOrgMatchAccessConfigMap.get(requestModel.getOrgId());
    }

    /**
     * fixRow提数是否存在配置信息
     * @param requestModel 申报数据
     * @return Map<String, String>
     */
    public static Map<String, String> getFetchAccessconfigMap(DeclareRequestModel requestModel , List<Long> idList){
        // Flags which entry tables of each matched access config hold rows, for example
        // "1544976649957721088_entryentity1" → "1" when that project's config has at least one row
        // in entryentity1; these keys have the same shape as those in
        // getReportItemAccessProjectMap and getFixrowFetchParamKey.
        Map<String, String> resultMap = new HashMap<>(12);
        //提取计算引擎的配置信息
        List<DynamicObject> accessconfigList = getFetchAccessconfigList(requestModel,idList);
        if(ObjectUtils.isNotEmpty(accessconfigList)){
            //实体字段信息
            DataEntityPropertyCollection properties = accessconfigList.get(0).getDataEntityType().getProperties();
            for(DynamicObject accessConfig : accessconfigList){
                // A null config yields an empty project id, so its keys begin with "_".
                String projectId = ObjectUtils.isNotEmpty(accessConfig) ? accessConfig.getString("accessproject.id") : "";
                properties.stream().forEach(property->{
                    // Only entry properties are collection-valued, so other fields are skipped; an
                    // empty entry adds no key rather than a "0".
                    if(property instanceof EntryProp){
                        String name = property.getName();
                        DynamicObjectCollection collection = accessConfig.getDynamicObjectCollection(name);
                        if(ObjectUtils.isNotEmpty(collection)){
                            resultMap.put(projectId+"_"+name, "1");
                        }
                    }

                });
            }
        }

        return resultMap;
    }

    /**
     * 固定行提数的提数项目id
     * @return List<Long>
     */
    public static List<Long> getFixedRowFetchDataItemIds(){
        // A new mutable list is built on each call, holding the same six item ids that key the two
        // tables below.
        List<Long> resultList = new ArrayList<>(12);
        resultList.add(1544976649957721088L);
        resultList.add(1544976651065366528L);
        resultList.add(1947992929025288192L);
        resultList.add(2063897845546629120L);
        resultList.add(2063901034677286912L);
        resultList.add(2063902370034627584L);
        return resultList;
    }

    /**
     * 提数项目id_分录标识 对应的报表项
     * @return Map<String, String>
     */
    public static Map<String, String> getReportItemAccessProjectMap(RuleEngineParamDto engineParamDto,
            Set<String> accessProjectIdList){
        Map<String, String> projectIdReportItemMap = new HashMap<>(16);
        // Each item id appears twice: the "_entryentity" key maps to a "jtysbbd_sds" report item
        // and the "_entryentity1" key to a "jtysbbd_hjs" report item, with the sheet name before
        // "#".
        projectIdReportItemMap.put("1544976649957721088_entryentity", "dqsds_sqlr_bd#jtysbbd_sds");
        projectIdReportItemMap.put("1544976651065366528_entryentity", "dqsds_sqlr_jt#jtysbbd_sds");
        projectIdReportItemMap.put("1544976649957721088_entryentity1", "dqsds_sqlr_bd#jtysbbd_hjs");
        projectIdReportItemMap.put("1544976651065366528_entryentity1", "dqsds_sqlr_jt#jtysbbd_hjs");
        projectIdReportItemMap.put("1947992929025288192_entryentity", "dqsds_sedm#jtysbbd_sds");
        projectIdReportItemMap.put("1947992929025288192_entryentity1", "dqsds_sedm#jtysbbd_hjs");
        projectIdReportItemMap.put("2063897845546629120_entryentity", "dqsds_ynsds#jtysbbd_sds");
        projectIdReportItemMap.put("2063897845546629120_entryentity1", "dqsds_ynsds#jtysbbd_hjs");
        projectIdReportItemMap.put("2063901034677286912_entryentity", "dqsds_yqndknbks#jtysbbd_sds");
        projectIdReportItemMap.put("2063901034677286912_entryentity1", "dqsds_yqndknbks#jtysbbd_hjs");
        projectIdReportItemMap.put("2063902370034627584_entryentity", "dqsds_bnmbks#jtysbbd_sds");
        projectIdReportItemMap.put("2063902370034627584_entryentity1", "dqsds_bnmbks#jtysbbd_hjs");
        return projectIdReportItemMap;
    }

    /**
     * 提数项目id_分录标识 对应的固定行提数参数key
     * @return Map<String, String>
     */
    public static Map<String, String> getFixrowFetchParamKey(){
        // Same twelve keys as getReportItemAccessProjectMap; the values are parameter names, with
        // "_hjs" marking the entryentity1 side.
        Map<String, String> resultMap = new HashMap<>(16);
        resultMap.put("1544976649957721088_entryentity", "dqsds_sqlr_bd");
        resultMap.put("1544976649957721088_entryentity1", "dqsds_sqlr_bd_hjs");
        resultMap.put("1544976651065366528_entryentity", "dqsds_sqlr_jt");
        resultMap.put("1544976651065366528_entryentity1", "dqsds_sqlr_jt_hjs");
        resultMap.put("1947992929025288192_entryentity", "dqsds_sedm_sds");
        resultMap.put("1947992929025288192_entryentity1", "dqsds_sedm_hjs");
        resultMap.put("2063897845546629120_entryentity", "dqsds_ynsds_sds");
        resultMap.put("2063897845546629120_entryentity1", "dqsds_ynsds_hjs");
        resultMap.put("2063901034677286912_entryentity", "dqsds_yqndknbks_sds");
        resultMap.put("2063901034677286912_entryentity1", "dqsds_yqndknbks_hjs");
        resultMap.put("2063902370034627584_entryentity", "dqsds_bnmbks_sds");
        resultMap.put("2063902370034627584_entryentity1", "dqsds_bnmbks_hjs");
        return resultMap;
    }
}
