/*
 * Builds a rule-fetch result view from the jtthan access configuration entity. businessHandler
 * gets the access config records matched to each org and the inherited per-org fetched amounts,
 * then rolls them up with handleBuildRuleFetchMainDto. handleBuildRuleAccessDetailDto overrides
 * the inherited hook that turns one config record into per-entry lists of detail DTOs with rebuilt
 * filter JSON. The roll-up makes one card per org, config and entry, and merges cards into cell
 * summaries keyed by project ID plus entry name. The accessConfigEntityName set in the constructor
 * is shared state, read by the metadata lookups and stored on every new cell summary.
 */
package kd.taxc.itp.business.jtysbthanrule;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.property.EntryProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.taxc.bdtaxr.business.rule.RuleAccessConfigService;
import kd.taxc.bdtaxr.common.dto.rulefetch.RuleFetchCardDto;
import kd.taxc.bdtaxr.common.dto.rulefetch.RuleFetchCellSummaryDto;
import kd.taxc.bdtaxr.common.dto.rulefetch.RuleFetchDetailDto;
import kd.taxc.bdtaxr.common.dto.rulefetch.RuleFetchMainDto;
import kd.taxc.bdtaxr.common.rule.dto.RuleAccessDetailDto;
import kd.taxc.bdtaxr.common.rule.dto.RuleEngineParamDto;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

import org.apache.commons.lang3.ObjectUtils;

/**
 * Reuses the draft engine's flow but swaps in its own config entity name and the rule-fetch access
 * config service.
 */
public class ItpJtThanDynEngineServiceImpl extends ItpJtThanDraftEngineServiceImpl {

    /**
     * 设置配置实体名称
     */
    public ItpJtThanDynEngineServiceImpl(){
        // Set at construction so the field probing in handleBuildRuleAccessDetailDto and the cell
        // summaries use this entity, not the parent's.
        accessConfigEntityName =  "itp_jtthan_accessconfig";
    }

    /**
     * Hands the parent's getRuleFetchBusiness() result to the inherited engine as its access
     * config service.
     */
    @Override
    protected RuleAccessConfigService registerRuleAccessConfigService() {
        //jtthan规则取数
        return getRuleFetchBusiness();
    }

    /**
     * Runs three steps in order: match configs per org, fetch each org's amounts against those
     * configs, then build the view. The fetch needs the matched map, and the view needs the fetch
     * result.
     */
    public RuleFetchMainDto businessHandler(RuleEngineParamDto engineParamDto) {
        // This instance is replaced by the one built below, so the returned DTO takes its period
        // start from the originalSkssqq extend parameter, not from getSkssqq().
        RuleFetchMainDto ruleFetchMainDto = new RuleFetchMainDto(engineParamDto.getTaxOrgId(), engineParamDto.getSkssqq(),engineParamDto.getSkssqz(),engineParamDto.getTemplateId(),
                engineParamDto.getDraftPurpose());
        //根据规则引擎参数，获取所有组织对应的规则取数配置数据
        Map<Long, List<DynamicObject>> orgMatchAccessConfigMap = this.getAllOrgMatchAccessConfigMap(engineParamDto);
        //获取成员组织在特征条件范围内对应的取数金额
        //(含规则取数配置、过滤前取数明细行)
        ruleFetchMainDto = this.handleBuildRuleFetchMainDto(engineParamDto,
                this.getAllOrgAccessAmount(engineParamDto,orgMatchAccessConfigMap));
        return ruleFetchMainDto;
    }

    /**
     * 构建过滤前取数明细行
     * orgId:组织ID
     * engineParamDto:规则引擎参数
     * accessConfig:规则取数配置数据
     * 方法返回值(组织在规则配置行中对应的取数结果):
     * key:分录标识
     * value:规则取数详情
     */
    @Override
    protected Map<String, List<RuleAccessDetailDto>> handleBuildRuleAccessDetailDto(Long orgId,
                                                                                    RuleEngineParamDto engineParamDto,
                                                                                    DynamicObject accessConfig) {
        /**
         * 存储规则配置行包含的：规则明细配置项对应的取数结果
         */
        Map<String,List<RuleAccessDetailDto>> map = new HashMap<>(1);
        // Each entry property of the config record becomes one map entry from the entry name to
        // one detail DTO per row. An empty entry still gives an empty list, and a record with no
        // entry property gives an empty map. The period dates are read once and shared by every
        // detail.
        Date skssqq = engineParamDto.getSkssqq();
        Date skssqz = engineParamDto.getSkssqz();
        //取出配置主表数据字典
        DataEntityPropertyCollection properties = accessConfig.getDataEntityType().getProperties();
        properties.stream().forEach(property->{
            //只处理分录字段，非分录字段则跳过
            if( property instanceof EntryProp){
                String name = property.getName();
                //分录标识后缀
                String suffix = name.substring(entryentity.length());
                DynamicObjectCollection collection = accessConfig.getDynamicObjectCollection(name);
                //规则明细配置项对应的取数详情列表
                List<RuleAccessDetailDto> detailList = new ArrayList<>(8);
                //分录是否配置了税率字段
                IDataEntityProperty vatRateProperty = MetadataServiceHelper.getDataEntityType(accessConfigEntityName).findProperty(vatrate + suffix);
                //分录是否配置了基础资料类型字段
                IDataEntityProperty baseDataTypeProperty = MetadataServiceHelper.getDataEntityType(accessConfigEntityName).findProperty("basedatatype" + suffix);
                // Whether the basedatatype field exists is checked once per entry against the
                // entity metadata. It picks which of the three ways below resolves the amount
                // field entity and number.
                Boolean isContainBasedatatype = false;
                if(null != baseDataTypeProperty){
                    isContainBasedatatype = true;
                }
                for(DynamicObject row:collection){
                    String bizName = row.getString(bizname + suffix);
                    //判断是否有基础资料类型字段，如果有并值为tctb_datasource_entry，则表示数据来源路径
                    String amountFieldEntity = "";
                    String amountFieldNum = "";
                    // Stays the data-source entry type for path rows and for entries without a
                    // basedatatype field. Only base data rows replace it with their own type.
                    String baseDataType = "tctb_datasource_entry";
                    // Two cases when the field exists. If the type is the data-source entry, the
                    // amount field points at a path record. Otherwise it points at a base data
                    // record of that type.
                    if(isContainBasedatatype){
                        //判断基础资料类型是否是取数路径
                        if(StringUtil.equalsIgnoreCase(row.getString("basedatatype" + suffix),"tctb_datasource_entry")){
                            //通过路径查询取数
                            DynamicObject amountObject = BusinessDataServiceHelper.loadSingleFromCache(row.getDynamicObject(amountfield + suffix).get("id"), "tctb_datasource_entry",
                                    "fieldsubname,fieldname");
                            // Entity and field number come from the path record, which is loaded
                            // from cache by the amount field's id with only fieldsubname and
                            // fieldname selected.
                            amountFieldEntity = amountObject.getString("fieldsubname");
                            amountFieldNum = amountObject.getString("fieldname");
                        }else //不是取数路径，就是基础资料，通过basedatatype去查询基础资料
                        {
                            // For base data, the entity is the basedatatype value itself, and the
                            // "field number" is the selected record's id as a string.
                            amountFieldEntity = row.getString("basedatatype" + suffix);
                            amountFieldNum = row.getDynamicObject(amountfield + suffix).getString("id");
                            baseDataType = row.getString("basedatatype" + suffix);
                        }

                    }else{
                        // Without a basedatatype field, the amount field object itself carries
                        // fieldsubname and fieldname.
                        amountFieldEntity = row.getDynamicObject(amountfield + suffix).getString("fieldsubname");
                        amountFieldNum = row.getDynamicObject(amountfield + suffix).getString("fieldname");
                    }
                    // Read from the amount field in all three cases, so every row needs its amount
                    // field filled.
                    Long amountFieldId = row.getDynamicObject(amountfield + suffix).getLong("id");
                    String dataDirection = row.getString(datadirection + suffix);
                    String absoluteB = row.getString(absolute + suffix);
                    String filterCondition = row.getString(filtercondition + suffix);
                    String dataType = row.getString(datatype + suffix);
                    Long dataSourceId = row.getDynamicObject(ftable+suffix).getLong("id");
                    String advancedConf = row.getString(advancedconf +suffix);
                    String conditionJsonS = row.getString(conditionjson +suffix);
                    // vatRate stays null when the entity has no vatrate field for this suffix, so
                    // a missing property is never read.
                    String advancedConfJson = row.getString(advancedconfjson +suffix);
                    //仅在配置了税率字段时读取税率
                    BigDecimal vatRate = null != vatRateProperty ? row.getBigDecimal(vatrate +suffix) : null;
                    //单条取数条件封装
                    RuleAccessDetailDto detailDto = new RuleAccessDetailDto(accessConfig,orgId, skssqq, skssqz,
                            bizName, dataSourceId, amountFieldId, dataDirection, absoluteB, filterCondition, dataType,
                            advancedConf, conditionJsonS,advancedConfJson,amountFieldEntity,amountFieldNum,vatRate,baseDataType);
                    //存入取数结果
                    detailList.add(detailDto);
                }
                // Keyed by the full entry name, not the suffix. The roll-up filters these keys by
                // the entryentity prefix and stores them as each summary's entry key.
                map.put(name,detailList);
            }
        });

        // A second pass after every entry is collected. buildFilter gets each detail's condition
        // JSON, its base data type and the template ID, and the result replaces the JSON on the
        // same DTO, so the returned map holds the rebuilt filters.
        for (Map.Entry<String, List<RuleAccessDetailDto>> entry : map.entrySet()) {
            List<RuleAccessDetailDto> list = entry.getValue();
            for (RuleAccessDetailDto fetchDetailDto : list) {
                //基础资料类型
                String baseDataType = fetchDetailDto.getBaseDataType();
                //取数项过滤条件
                String conditionJson = buildFilter(fetchDetailDto.getConditionJson(),baseDataType,engineParamDto.getTemplateId());
                //设置取数项过滤条件
                fetchDetailDto.setConditionJson(conditionJson);
            }
        }
        return map;
    }

    /**
     * 将所有组织的取数结果转成规则取数结果视图封装
     *@param engineParamDto 规则引擎参数
     *@param allOrgAccessResult 所有组织的取数结果
     */
    @Override
    protected RuleFetchMainDto handleBuildRuleFetchMainDto(RuleEngineParamDto engineParamDto, List<Map<Long, List<Map<String, List<RuleAccessDetailDto>>>>> allOrgAccessResult) {
        //使用扩展参数中的原始所属期起
        Date originalSkssqq = (Date) engineParamDto.getExtendParams().get("originalSkssqq");
        // Makes two passes over the fetch result. The first collects project IDs so their report
        // items can be looked up in one call. The second builds cards and merges them into cell
        // summaries. The (Date) cast needs originalSkssqq in the extend params, and an absent key
        // gives a null period start on the main DTO and on every detail.
        RuleFetchMainDto ruleFetchMainDto = new RuleFetchMainDto(engineParamDto.getTaxOrgId(), originalSkssqq,engineParamDto.getSkssqz(),
                engineParamDto.getTemplateId(), engineParamDto.getDraftPurpose());
        // 存储规则配置关联报表项目ID
        Set<String> accessProjectIdList = new HashSet<>();
        // 遍历规则配置关联报表项目所有ID
        allOrgAccessResult.stream().forEach(orgMap->{
            // Nesting is: list of maps, org ID to a list of per-config results, each mapping an
            // entry name to its details.
            orgMap.entrySet().stream().forEach(orgEntry->{
                orgEntry.getValue().stream().forEach(ruleRow->{
                    ruleRow.entrySet().stream().forEach(accessDetailList -> {
                        accessDetailList.getValue().forEach(detailDto -> {
                            // The set drops duplicates, so each project is looked up once even
                            // though every detail of a config carries the same config object.
                            accessProjectIdList.add(detailDto.getAccessConfigObject().getString(accessConfig_ProjectId));
                        });
                    });
                });
            });
        });

        // 查询规则配置关联报表项目列表信息
        Map<String, String> rowColumnAccessProjectMap = getReportItemAccessProjectMap(engineParamDto, accessProjectIdList);
        // 存储每行每列的规则取数合计金额集合
        Map<String,RuleFetchCellSummaryDto> cellSummaryDtoMap = new HashMap<>();
        allOrgAccessResult.stream().forEach(orgMap->{
            orgMap.entrySet().stream().forEach(orgEntry->{
                // The org ID goes onto every card built from this org's results.
                Long orgId = orgEntry.getKey();
                List<Map<String, List<RuleAccessDetailDto>>> singleOrgAllAccessResultList = orgEntry.getValue();
                List<RuleFetchCellSummaryDto> ruleFetchCellSummaryList = new ArrayList<>();
                ruleFetchMainDto.getRuleFetchCellSummaryList().addAll(ruleFetchCellSummaryList);
                //遍历对应组织取数结果（当前组织）
                for(Map<String, List<RuleAccessDetailDto>> singleAccessConfigResultMap : singleOrgAllAccessResultList){
                    // Only keys starting with entryentity are summarized. Other keys are skipped.
                    singleAccessConfigResultMap.entrySet()
                            .stream()
                            .filter(entry->entry.getKey().startsWith(entryentity)).forEach(entry->{
                                //--------------------------------准备存入过滤前规则行取数清单对应的数据----------------------------------------------------------------
                                //取出规则配置明细项对应取数结果
                                List<RuleAccessDetailDto> accessDetailDtoList = entry.getValue();
                                //存储前端规则行取数清单明细数据
                                List<RuleFetchDetailDto> ruleFetchDetailDtoList = new ArrayList<>(accessDetailDtoList.size());
                                //规则明细配置项对应的取数结果的合计
                                BigDecimal sumFetchAmount = BigDecimal.ZERO;
                                // Two running totals per entry, fetched and original. For details
                                // of 10 and 5 fetched, sumFetchAmount is 15. Each detail's amount
                                // must be non-null, because BigDecimal.add throws on null.
                                BigDecimal sumOriginAmount = BigDecimal.ZERO;
                                // 规则明细配置项对应的取数配置记录
                                DynamicObject accessConfigObject = null;
                                //遍历行规则明细配置项对应的取数结果
                                for(RuleAccessDetailDto accessDetailDto: accessDetailDtoList){
                                    // Takes the config object from the first detail only. All
                                    // details in one list come from one config record, so that is
                                    // enough. An empty list leaves it null, and the IDs and names
                                    // below become empty strings.
                                    if(ObjectUtils.isEmpty(accessConfigObject)){
                                        accessConfigObject = accessDetailDto.getAccessConfigObject();
                                    }
                                    //将行规则明细配置项对应的取数结果存入规则取数DTO，以便规则取数DTO封装到规则取数主DTO
                                    RuleFetchDetailDto fetchDetailDto = new RuleFetchDetailDto(accessDetailDto.getSkssqq(), accessDetailDto.getSkssqz(),
                                            accessDetailDto.getBizName(), accessDetailDto.getDataSource(), accessDetailDto.getAmountField(),
                                            accessDetailDto.getBaseDataType(), accessDetailDto.getFetchType(), accessDetailDto.getFetchDirection(),
                                            accessDetailDto.getFetchAmount(), accessDetailDto.getOriginAmount(), accessDetailDto.getAbsolute(),
                                            accessDetailDto.getFilterCondition(), entry.getKey());
                                    // Every detail shows the original period start, matching the
                                    // main DTO.
                                    fetchDetailDto.setSkssqq(originalSkssqq);
                                    fetchDetailDto.setConditionJson(accessDetailDto.getConditionJson());
                                    ruleFetchDetailDtoList.add(fetchDetailDto);
                                    //累加规则明细配置项对应的取数结果
                                    sumFetchAmount = sumFetchAmount.add(accessDetailDto.getFetchAmount());
                                    sumOriginAmount = sumOriginAmount.add(accessDetailDto.getOriginAmount());
                                }
                                //***************************************************************************************************************
                                //---------------------------------------准备存入过滤前一行取数清单对应数据-----------------------------------------------------------------
                                //规则配置数据为空时，以下各项取空字符串
                                //规则配置ID
                                String ruleId = ObjectUtils.isNotEmpty(accessConfigObject) ? accessConfigObject.getString("id") : "";
                                //规则配置名称
                                String ruleName = ObjectUtils.isNotEmpty(accessConfigObject) ? accessConfigObject.getString("name") : "";
                                //规则配置的关联项目名称
                                String projectName = ObjectUtils.isNotEmpty(accessConfigObject) ? accessConfigObject.getString(accessConfig_ProjectName) : "";
                                //规则配置的关联项目ID
                                String projectId = ObjectUtils.isNotEmpty(accessConfigObject) ? accessConfigObject.getString(accessConfig_ProjectId) : "";
                                //封装成前端行数据
                                RuleFetchCardDto cardDto = new RuleFetchCardDto(ruleName, ruleId,
                                        ruleName, orgId, sumFetchAmount);
                                //将前端当前行的取数结果设置成合计，全额取数
                                cardDto.setTotalAmount(cardDto.getAmount());
                                // The card's amount and total are both the entry's fetched sum,
                                // and it carries every detail line behind that sum.
                                cardDto.getRuleFetchDetailList().addAll(ruleFetchDetailDtoList);
                                //填充规则行取数清单对应规则取数结果单元格合计
                                //--------------------------------准备存入过滤前每行每列规则合计清单对应的数据----------------------------------------------------------------
                                if(ObjectUtils.isNotEmpty(cellSummaryDtoMap.get(projectId + entry.getKey()))){
                                    RuleFetchCellSummaryDto cellSummaryDto = cellSummaryDtoMap.get(projectId + entry.getKey());
                                    cellSummaryDto.getRuleFetchCardList().add(cardDto);
                                    //累加规则配置明细项对应取数结果的合计
                                    cellSummaryDto.setAmount(cellSummaryDto.getAmount().add(sumFetchAmount));
                                    //累加对应取数结果的合计
                                    cellSummaryDto.setOriginAmount(cellSummaryDto.getOriginAmount().add(sumOriginAmount));
                                    // lastAmount follows the merged amount. A cell at 15 that
                                    // gains a card of 5 ends with amount and lastAmount both at
                                    // 20.
                                    cellSummaryDto.setLastAmount(cellSummaryDto.getAmount());
                                    // Rule IDs build up joined by "#": a cell first made by rule A
                                    // and then hit by rule B reads "A#B".
                                    cellSummaryDto.setRuleId( cellSummaryDto.getRuleId() + "#" + ruleId);
                                    // 如果同一规则配置记录的取数结果已经存在，则不添加取数结果
                                    List<RuleFetchCellSummaryDto> cellSummaryList = ruleFetchMainDto.getRuleFetchCellSummaryList();
                                    // The check keeps each merged summary in the main list only
                                    // once.
                                    if(!cellSummaryList.contains(cellSummaryDto)){
                                        ruleFetchMainDto.getRuleFetchCellSummaryList().add(cellSummaryDto);
                                    }
                                }else{
                                    List<RuleFetchCardDto> ruleFetchCardList = new ArrayList<>();
                                    ruleFetchCardList.add(cardDto);
                                    // The report item comes from the first-pass lookup. A project
                                    // missing from that map gives null here.
                                    RuleFetchCellSummaryDto cellSummaryDto = new RuleFetchCellSummaryDto(
                                            accessConfigEntityName,ruleId,projectId,rowColumnAccessProjectMap.get(projectId),
                                            sumFetchAmount, sumOriginAmount,entry.getKey());
                                    cellSummaryDto.setLastAmount(cellSummaryDto.getAmount());
                                    cellSummaryDto.getRuleFetchCardList().addAll(ruleFetchCardList);
                                    ruleFetchMainDto.getRuleFetchCellSummaryList().add(cellSummaryDto);
                                    // Registered under the merge key so later entries for the same
                                    // project and entry add into this summary and don't make a new
                                    // one.
                                    cellSummaryDtoMap.put(projectId + entry.getKey(),cellSummaryDto);
                                }
                    });
                }
            });
        });
        // Holds one summary per distinct project-and-entry key, each with its cards and their
        // detail lines.
        return ruleFetchMainDto;
    }

    /**
     *获取所有组织匹配的规则取数配置
     *key:组织ID
     *value:组织匹配的规则取数配置数据
     */
    @Override
    public Map<Long, List<DynamicObject>> getAllOrgMatchAccessConfigMap(RuleEngineParamDto engineParamDto){
        //获取规则配置数据
        Map<Long, List<DynamicObject>> allOrgMatchAccessConfigMap = super.getAllOrgMatchAccessConfigMap(engineParamDto);

        // Returns the parent's map unchanged: org ID to its matched config records.
        return allOrgMatchAccessConfigMap;
    }



}
