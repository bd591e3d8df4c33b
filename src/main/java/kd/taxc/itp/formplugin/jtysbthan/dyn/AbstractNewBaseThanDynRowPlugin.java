/*
 * Builds the rows of a dynamic report table for a tax comparison form. It finds the enabled leaf
 * fetch items of the subclass's business type, loads any values already stored for them, and turns
 * each item into a numbered row map whose keys join a row prefix, the row number and a column
 * name. It then runs the rule engine over those items, writes the computed amounts into the
 * "#jtysbbd_sds" and "#jtysbbd_hjs" cells of the matching rows, and saves the rule results. query
 * is the entry point: getAllCellValue, queryCellValue and handleNotExistDataFetchItem produce the
 * starting values, while calculateRuleAccess, setCellDynamicUniqueValue, mergeData and
 * calculateRuleAccessResultByFetchEntity prepare and apply the amounts. The row numbers given in
 * buildDynMap are what links the rows to the later amount lookup, so the order of the result list
 * must not change between those two steps.
 */
package kd.taxc.itp.formplugin.jtysbthan.dyn;

import com.google.common.collect.ImmutableBiMap;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.taxc.bdtaxr.business.rulefetch.RuleFetchServiceImpl;
import kd.taxc.bdtaxr.common.dto.rulefetch.RuleFetchCardDto;
import kd.taxc.bdtaxr.common.dto.rulefetch.RuleFetchCellSummaryDto;
import kd.taxc.bdtaxr.common.dto.rulefetch.RuleFetchMainDto;
import kd.taxc.bdtaxr.common.refactor.template.dynamic.DynamicRowService;
import kd.taxc.bdtaxr.common.refactor.template.plugin.AbstractDynamicListBasePlugin;
import kd.taxc.bdtaxr.common.rule.dto.RuleEngineParamDto;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.json.JsonUtil;
import kd.taxc.bdtaxr.common.vo.BussinessParamsVo;
import kd.taxc.itp.business.fetchitem.FetchItemsBussiness;
import kd.taxc.itp.business.jtysbthanrule.ItpJtThanDynCalculateServiceImpl;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;

/**
 * Subclasses supply only the business type through getAccessProjectBizType. Everything else is
 * shared here, including reading the extend-param keys taxsystem, templateId, comparisontype,
 * customEvent, identityColumnMap, sdsdyjts and the sbbid keys.
 */
public abstract class AbstractNewBaseThanDynRowPlugin extends AbstractDynamicListBasePlugin {
    private static final Log logger = LogFactory.getLog(AbstractNewBaseThanDynRowPlugin.class);
    /**
     * Maps each fetch entry name to the column suffix it fills. buildDynMap picks each key out
     * separately, so the HashMap's iteration order has no effect.
     */
    private static Map<String,String> fetchEntryAndReportItemMapping =  new HashMap<>(12);

    static {
        // 取数分录与报表列后缀的对应关系
        fetchEntryAndReportItemMapping.put("entryentity","#jtysbbd_sds");
        fetchEntryAndReportItemMapping.put("entryentity1","#jtysbbd_hjs");
    }
    @Override
    public List<Map<String, Object>> query(BussinessParamsVo bussinessParamsVo) {
        // Passes the subclass's business type on, so buildDynMap receives the same value that it
        // also reads for itself.
        AccessProjectBizTypeEnum accessProjectBizType = this.getAccessProjectBizType();
        return buildDynMap(bussinessParamsVo,accessProjectBizType);
    }

    /**
     * 获取采集项目的业务类型
     * @return AccessProjectBizTypeEnum 获取BI模型取数计算所需要的业务配置类型
     */
    protected abstract AccessProjectBizTypeEnum getAccessProjectBizType();

    /**
     *
     * @param bussinessParamsVo
     * @param accessProjectBizTypeEnum 采集项目的业务类型
     * @return
     */
    public List<Map<String,Object>> buildDynMap(BussinessParamsVo bussinessParamsVo, AccessProjectBizTypeEnum accessProjectBizTypeEnum) {
        // The business type is read again here and used for the fetch item query and the log,
        // while the parameter supplies row prefixes and column marks. Both must therefore be the
        // same constant, as query ensures.
        AccessProjectBizTypeEnum accessProjectBizType = this.getAccessProjectBizType();
        logger.info("AccessProjectBizTypeEnum:{}",accessProjectBizType);
        // The string form of taxsystem must be a number. It selects which fetch items are loaded.
        long taxSystem = Long.parseLong(bussinessParamsVo.getExtendParams().get("taxsystem").toString());
        //1.取出本次申报需要填写的项目id集合
        List<String> fetchItemIds = queryFetchItemIds(accessProjectBizType.getNumber(), taxSystem);
        // With no fetch items there are no rows and no rule run, so nothing is saved.
        if (CollectionUtils.isEmpty(fetchItemIds)) {
            return new ArrayList<>();
        }
        Map<String, Map<String, String>> allCellValue = getAllCellValue(bussinessParamsVo,accessProjectBizTypeEnum,fetchItemIds);
        List<Map<String,Object>> result = new ArrayList<>(allCellValue.size());
        int index = 1;
        // Rows are numbered in the iteration order of the HashMap returned by getAllCellValue, not
        // by item id. Entries not in fetchItemIds are skipped without using up a number. Numbering
        // starts at 1 and must match the counter in calculateRuleAccessResultByFetchEntity, which
        // walks result in the same order.
        for(Map.Entry<String, Map<String, String>> row : allCellValue.entrySet()) {
            if(fetchItemIds.contains(row.getKey())) {
                Map<String, Object> rowCellValues = new HashMap<>(row.getValue().size());
                for(Map.Entry<String,String> cellValue : row.getValue().entrySet()) {
                    // The prefix is dynRowNo cut before its last "1": for "dqsds_zsxcy_cyxm#1" it
                    // is "dqsds_zsxcy_cyxm#". Column jtysbbd_jts of the third kept row therefore
                    // becomes "dqsds_zsxcy_cyxm#3#jtysbbd_jts". Every enum constant's row number
                    // ends in "#1", which this cut relies on.
                    rowCellValues.put(accessProjectBizTypeEnum.getDynRowNo().substring(0, accessProjectBizTypeEnum.getDynRowNo().lastIndexOf("1"))+ index + "#"+cellValue.getKey(),cellValue.getValue());
                }
                result.add(rowCellValues);
                index++;
            }
        }
        Long templateId = (Long) bussinessParamsVo.getExtendParams().get("templateId");
        Long taxSystemId = Long.parseLong((String) bussinessParamsVo.getExtendParams().get("taxsystem"));
        Long orgId = Long.parseLong(bussinessParamsVo.getOrgId());
        Date startDate = bussinessParamsVo.getStartDate();
        Date endDate = bussinessParamsVo.getEndDate();
        // Ids are converted to Longs here. The same list later filters the summaries that are
        // saved on a refetch.
        List<Long> fids = fetchItemIds.stream().mapToLong(fetchItemId -> Long.parseLong(fetchItemId)).boxed().collect(Collectors.toList());
        DynamicObjectCollection fetchItemByIds = FetchItemsBussiness.getFetchItemByIds(fids);
        //获取取数关系的计算信息
        RuleFetchMainDto ruleFetchMainDto = null;
        // The rule run and everything after it, including the save, happen only when item records
        // are found for the ids.
        if (ObjectUtils.isNotEmpty(fetchItemByIds) ) {
            ruleFetchMainDto = calculateRuleAccess(orgId, templateId, taxSystemId, startDate, endDate, fetchItemByIds);
            // Unique values are set before mergeData, because the refetch merge tells summaries
            // apart by them.
            if (ObjectUtils.isNotEmpty(ruleFetchMainDto)) {
                // 根据入参 以及动态列配置集合重新设置 RuleFetchSummary中的dynamicUniqueValue
                setCellDynamicUniqueValue(ruleFetchMainDto, bussinessParamsVo);
                //获取 入参自定义事件
                String customEvent = getCustomEvent(bussinessParamsVo);
                // Stored on the DTO before mergeData and addCellData receive it.
                ruleFetchMainDto.setCustomEvent(customEvent);
                // 重新取数 需要单独处理数据
                if ("regetdata".equals(customEvent)) {
                    logger.info("动态行重新取数 数据合并开始：{}", ruleFetchMainDto.getRuleFetchCellSummaryList() == null ? 0 : ruleFetchMainDto.getRuleFetchCellSummaryList().size());
                    // 处理合并问题
                    ruleFetchMainDto = mergeData(ruleFetchMainDto);
                    // 判断当前行数据来源需要单独设置
                    if(ObjectUtils.isNotEmpty(ruleFetchMainDto) && ObjectUtils.isNotEmpty(ruleFetchMainDto.getRuleFetchCellSummaryList())) {
                        // After the merge, each summary with no fetch entry is given one based on
                        // how its report item ends: "sds" maps to entryentity and "hjs" to
                        // entryentity1. The entry is set to an empty string instead when the
                        // summary has a unique value, an empty rule table, rule id and rule item,
                        // exactly one card and a last amount of zero.
                        // calculateRuleAccessResultByFetchEntity matches entry names exactly, so
                        // such a summary falls into neither fetch entry. A report item ending in
                        // neither suffix is left unchanged.
                        ruleFetchMainDto.getRuleFetchCellSummaryList().stream().forEach(cell-> {
                            if (ObjectUtils.isEmpty(cell.getFetchEntryentity())) {
                                if (ObjectUtils.isNotEmpty(cell.getReportItem())
                                    && cell.getReportItem().endsWith("sds")) {
                                    if(ObjectUtils.isNotEmpty(cell.getDynamicUniqueValue())
                                        && "".equals(cell.getRuleTable())
                                        && "".equals(cell.getRuleId())
                                        && "".equals(cell.getRuleItem())
                                        && ObjectUtils.isNotEmpty(cell.getLastAmount())
                                        && cell.getRuleFetchCardList().size() == 1
                                        && cell.getLastAmount().compareTo(BigDecimal.ZERO) == 0
                                    ) {
                                        cell.setFetchEntryentity("");
                                    } else {
                                        cell.setFetchEntryentity("entryentity");
                                    }
                                }
                                if (ObjectUtils.isNotEmpty(cell.getReportItem())
                                    && cell.getReportItem().endsWith("hjs")) {
                                    if(ObjectUtils.isNotEmpty(cell.getDynamicUniqueValue())
                                        && "".equals(cell.getRuleTable())
                                        && "".equals(cell.getRuleId())
                                        && "".equals(cell.getRuleItem())
                                        && ObjectUtils.isNotEmpty(cell.getLastAmount())
                                        && cell.getRuleFetchCardList().size() == 1
                                        && cell.getLastAmount().compareTo(BigDecimal.ZERO) == 0
                                    ) {
                                        cell.setFetchEntryentity("");
                                    } else {
                                        cell.setFetchEntryentity("entryentity1");
                                    }
                                }
                            }
                        });
                    }
                    logger.info("动态行重新取数 数据合并结束：{}", ruleFetchMainDto.getRuleFetchCellSummaryList() == null ? 0 : ruleFetchMainDto.getRuleFetchCellSummaryList().size());
                }
                // A comparisontype of "hjbd" (compared without case) skips the entryentity fill,
                // and "sdbd" in the next block skips the entryentity1 fill. Any other value fills
                // both, and a refetch always fills both. Each loop scans the mapping for a single
                // key, so its body runs at most once.
                if (!("hjbd".equalsIgnoreCase(bussinessParamsVo.getExtendParams().get("comparisontype").toString())) || "regetdata".equals(customEvent)) {
                    if (ObjectUtils.isNotEmpty(fetchEntryAndReportItemMapping)) {
                        Set<Map.Entry<String, String>> entries = fetchEntryAndReportItemMapping.entrySet();
                        // The lambda needs an effectively final copy, because mergeData may have
                        // reassigned ruleFetchMainDto.
                        RuleFetchMainDto finalRuleFetchMainDto = ruleFetchMainDto;
                        entries.stream().forEach(entry -> {
                            if ("entryentity".equals(entry.getKey())) {
                                calculateRuleAccessResultByFetchEntity(result, finalRuleFetchMainDto, accessProjectBizTypeEnum, entry.getKey(), entry.getValue(), customEvent);
                            }
                        });
                    }
                }
                if (!("sdbd".equalsIgnoreCase(bussinessParamsVo.getExtendParams().get("comparisontype").toString())) || "regetdata".equals(customEvent)) {
                    if (ObjectUtils.isNotEmpty(fetchEntryAndReportItemMapping)) {
                        Set<Map.Entry<String, String>> entries = fetchEntryAndReportItemMapping.entrySet();
                        RuleFetchMainDto finalRuleFetchMainDto1 = ruleFetchMainDto;
                        entries.stream().forEach(entry -> {
                            if ("entryentity1".equals(entry.getKey())) {
                                calculateRuleAccessResultByFetchEntity(result, finalRuleFetchMainDto1, accessProjectBizTypeEnum, entry.getKey(), entry.getValue(), customEvent);
                            }
                        });
                    }
                }
            }
            //保存取数结果
            if (ObjectUtils.isNotEmpty(ruleFetchMainDto) && ruleFetchMainDto.getRuleFetchCellSummaryList().size() > 0) {
                // On a refetch, only summaries whose rule item parses to one of this run's fetch
                // item ids are saved. Summaries without a rule item are dropped, including those
                // matched earlier through the third part of their unique value. A non-numeric rule
                // item makes Long.parseLong throw.
                if ("regetdata".equals(getCustomEvent(bussinessParamsVo))) {
                    List<RuleFetchCellSummaryDto> cellSummaryDtoList = new ArrayList<>(12);
                    ruleFetchMainDto.getRuleFetchCellSummaryList().stream().forEach(x -> {
                        if (ObjectUtils.isNotEmpty(x.getRuleItem()) && fids.contains(Long.parseLong(x.getRuleItem()))) {
                            cellSummaryDtoList.add(x);
                        }
                    });
                    ruleFetchMainDto.setRuleFetchCellSummaryList(cellSummaryDtoList);
                }
                RuleFetchServiceImpl ruleFetchService = new RuleFetchServiceImpl();
                List<RuleFetchCellSummaryDto> ruleFetchCellSummaryList = ruleFetchMainDto.getRuleFetchCellSummaryList();
                logger.info("ruleFetchCellSummaryList:{}", ruleFetchCellSummaryList.size());
                // The cards are gathered only for the log line below; addCellData receives the
                // whole DTO.
                List<RuleFetchCardDto> ruleFetchCardDtoList = new ArrayList<>(12);
                for (RuleFetchCellSummaryDto ruleFetchCellSummaryDto : ruleFetchCellSummaryList) {
                    if (ObjectUtils.isNotEmpty(ruleFetchCellSummaryDto.getRuleFetchCardList())) {
                        ruleFetchCardDtoList.addAll(ruleFetchCellSummaryDto.getRuleFetchCardList());
                    }
                }
                logger.info("ruleFetchCellSummaryDto : {}", JsonUtil.toJson(ruleFetchCardDtoList));
                //保存取数结果
                ruleFetchService.addCellData(ruleFetchMainDto);
                logger.info("ruleFetchCellSummaryList save success");
            }
        }
        // Rows are returned whether or not the rule run or the save took place. Cells with no
        // computed amount keep the values loaded by getAllCellValue.
        return result;
    }

    /**
     * Gives each summary that has a rule item a unique value, built from its row number, the
     * identity columns configured for that row number in identityColumnMap, and the rule item
     * placed in every identity column whose name ends in "xm" (which includes "bbxm"). Summaries
     * without a rule item keep whatever unique value they already had.
     */
    private void setCellDynamicUniqueValue(RuleFetchMainDto ruleFetchMainDto, BussinessParamsVo bussinessParamsVo) {
        if (ObjectUtils.isEmpty(ruleFetchMainDto) || ObjectUtils.isEmpty(ruleFetchMainDto.getRuleFetchCellSummaryList())) {
            return;
        }
        Map identityColumnMap = (Map) bussinessParamsVo.getExtendParams().get("identityColumnMap");
        AccessProjectBizTypeEnum accessProjectBizType = this.getAccessProjectBizType();
        for (RuleFetchCellSummaryDto dto : ruleFetchMainDto.getRuleFetchCellSummaryList()) {
            String ruleItem = dto.getRuleItem();
            String dynRowNo = accessProjectBizType.getDynRowNo();
            if (ObjectUtils.isEmpty(ruleItem) || !ObjectUtils.isNotEmpty(dynRowNo)) {
                continue;
            }
            // With no columns configured the text is empty, and "".split(",") yields one empty
            // string. The array is therefore never empty, the row map stays empty, and
            // getDynamicUniqueValue is still called with it.
            String columnsText = identityColumnMap.containsKey(dynRowNo) ? identityColumnMap.get(dynRowNo).toString() : "";
            String[] columns = columnsText.split(",");
            if (ObjectUtils.isNotEmpty(columns)) {
                Map<String, String> rowDataMap = new HashMap<>(12);
                for (String col : columns) {
                    if (ObjectUtils.isNotEmpty(col) && (col.endsWith("bbxm") || col.endsWith("xm"))){
                        rowDataMap.put(col, ruleItem);
                    }
                }
				/* 取数结果要填到多个行的不同列时，仅凭项目列无法识别行，
				   此时需要这里动态拼接上实体对应的列后缀，以便后续重新取数的数据合并能正确区分*/
				if(ObjectUtils.isNotEmpty(dto.getFetchEntryentity())) {
					// dynRowNo is reassigned at the start of each loop pass, so the suffix never
					// accumulates. The identityColumnMap lookup above has already used the
					// unsuffixed key. For example, "dqsds_zsxcy_cyxm#1" with entryentity becomes
					// "dqsds_zsxcy_cyxm#1#jtysbbd_sds".
					if("entryentity".equals(dto.getFetchEntryentity())){
						dynRowNo+="#jtysbbd_sds";
					}else if("entryentity1".equals(dto.getFetchEntryentity())){
						dynRowNo+="#jtysbbd_hjs";
					}
				}
                String dynamicUniqueValue = DynamicRowService.getDynamicUniqueValue(dynRowNo, rowDataMap, columnsText);
                dto.setDynamicUniqueValue(dynamicUniqueValue);
            }
        }
    }

    /**
     * Returns an empty string when customEvent is absent, so the "regetdata" comparisons never see
     * null.
     */
    private String getCustomEvent(BussinessParamsVo bussinessParamsVo) {
        return bussinessParamsVo.getExtendParams().getOrDefault("customEvent","").toString();
    }

    /**
     * Builds a map from fetch item id to amount for one fetch entry. It then writes each amount
     * into the rows of result whose item column holds that id, under the given column suffix, and
     * records that cell as the summary's report item. A refetch uses lastAmount as it is, while a
     * normal run uses the rounded amount.
     */
    public void calculateRuleAccessResultByFetchEntity(List<Map<String, Object>> result, RuleFetchMainDto ruleFetchMainDto, AccessProjectBizTypeEnum accessProjectBizTypeEnum, String fetchEntity, String suffix, String customEvent) {
        Map<Long, BigDecimal> calculateRuleAccessResult = new HashMap<>(16);
        // 重新取数的时候需要从ruleFetchCellSummaryList上的ruleItem取map
        if ("regetdata".equals(customEvent)) {
            if (ObjectUtils.isNotEmpty(ruleFetchMainDto) && ObjectUtils.isNotEmpty(ruleFetchMainDto.getRuleFetchCellSummaryList())) {
                for (RuleFetchCellSummaryDto summaryDto:ruleFetchMainDto.getRuleFetchCellSummaryList()) {
                    if (ObjectUtils.isNotEmpty(fetchEntity) && fetchEntity.equals(summaryDto.getFetchEntryentity())) {
                        if (ObjectUtils.isNotEmpty(summaryDto.getRuleItem())) {
                            Long ruleKey = ObjectUtils.isNotEmpty(summaryDto.getRuleItem()) ? Long.parseLong(summaryDto.getRuleItem()) : 0L;
                            // A later summary with the same id replaces an earlier one, and
                            // lastAmount is stored unrounded.
                            calculateRuleAccessResult.put(ruleKey,summaryDto.getLastAmount());
                        } else if (ObjectUtils.isNotEmpty(summaryDto.getDynamicUniqueValue())) {
                            // 处理 没有ruleItem的情况
                            String dynamicUniqueValue = summaryDto.getDynamicUniqueValue();
                            // Without a rule item, the id is taken from the third part of the
                            // unique value when it has exactly three "#"-separated parts; for
                            // example "a#b#42" gives 42. Any other shape is skipped, and a
                            // non-numeric third part makes parseLong throw.
                            String[] split = dynamicUniqueValue.split("#");
                            if (ObjectUtils.isNotEmpty(split) && split.length == 3) {
                                calculateRuleAccessResult.put(Long.parseLong(split[2]),summaryDto.getLastAmount());
                            }
                        }
                    }
                }
            }
        } else {
            // Summaries without a ruleItem (an empty entry of a config) are skipped. Each ruleItem
            // may appear only once per fetch entry, because Collectors.toMap throws on a duplicate
            // key. Amounts are rounded HALF_UP to two places (12.345 becomes 12.35), and a null
            // amount becomes 0.
            calculateRuleAccessResult = ruleFetchMainDto.getRuleFetchCellSummaryList().stream()
                .filter(summary -> fetchEntity.equals(summary.getFetchEntryentity()) && ObjectUtils.isNotEmpty(summary.getRuleItem()))
                .collect(Collectors.toMap(cell -> Long.parseLong(cell.getRuleItem()),
                    cell -> cell.getAmount() ==null? BigDecimal.ZERO : cell.getAmount().setScale(2,RoundingMode.HALF_UP)));

        }
        // If there are no amounts for this entry, no row is touched.
        if (ObjectUtils.isEmpty(calculateRuleAccessResult)) {
            return;
        }
        logger.info("得到取数计算结果：{}",JsonUtil.toJson(calculateRuleAccessResult));
        Iterator<Map<String, Object>> iterator = result.iterator();
        int i = 0;
        // Same prefix as in buildDynMap. i is increased before each read, so the first row is 1,
        // matching the numbering given there.
        String bbxPrefix = accessProjectBizTypeEnum.getDynRowNo().substring(0, accessProjectBizTypeEnum.getDynRowNo().lastIndexOf("1"));
        while (iterator.hasNext()) {
            i++;
            Map<String, Object> next = iterator.next();
            // The id column is hard-coded as dqsds_bbxm, which equals reportItemMark for every
            // enum constant. A row without that column looks up id 0.
            Long bbxmId = ObjectUtils.isNotEmpty(next.get(bbxPrefix + i + "#dqsds_bbxm"))
                    ? Long.parseLong(next.get(bbxPrefix + i + "#dqsds_bbxm").toString()) : 0L;
            if (calculateRuleAccessResult.containsKey(bbxmId)) {
                // For example, with suffix "#jtysbbd_sds", row 2 of dqsds_zsxcy_cyxm gets the key
                // "dqsds_zsxcy_cyxm#2#jtysbbd_sds", which replaces the value getAllCellValue put
                // in that column. The "#jtysbbd_hjs" key is added fresh.
                next.put(bbxPrefix + i + suffix, calculateRuleAccessResult.get(bbxmId));
                setReportItem(next.get(bbxPrefix + i + "#dqsds_bbxm").toString(), bbxPrefix + i + suffix, ruleFetchMainDto, fetchEntity);
            }
        }
    }

    /**
     * Points every summary of the given fetch entry whose rule item equals xmId, ignoring case, at
     * the cell just filled, so the saved summary carries its coordinate. Summaries matched through
     * their unique value have no rule item and are not updated.
     */
    private void setReportItem(String xmId, String coordinate, RuleFetchMainDto fetchMainDto, String fetchEntity) {
        if (fetchMainDto == null) {
            return;
        }
        List<RuleFetchCellSummaryDto> ruleFetchCellSummaryList = fetchMainDto.getRuleFetchCellSummaryList();
        if (ruleFetchCellSummaryList == null) {
            return;
        }
        for (RuleFetchCellSummaryDto summaryDto: ruleFetchCellSummaryList) {
            if (xmId.equalsIgnoreCase(summaryDto.getRuleItem()) && fetchEntity.equals(summaryDto.getFetchEntryentity())) {
                summaryDto.setReportItem(coordinate);
            }
        }
    }

    /**
     *
     * @param bizTypeNumber 待查询的采集项目业务类型编码
     * @param taxationSys 待查询的采集项目的征管品种
     * @return java.util.List<java.lang.String> 采集项目id集合
     */
    public List<String> queryFetchItemIds(String bizTypeNumber, Long taxationSys) {
        //查询启用的、指定征管品种和业务类型且为叶子节点的采集项目Id
        QFilter queryFilter = new QFilter("enable", "=", Boolean.TRUE)
                .and("taxationsys", "=", taxationSys)
                .and("biztype.number", "=", bizTypeNumber)
                .and("isleaf", "=", Boolean.TRUE);
        // Ids are read as strings because this class keys rows and stored values by string ids.
        DynamicObjectCollection collection = QueryServiceHelper.query("itp_fetchitem", "id", new QFilter[]{queryFilter});
        return collection.stream().map(row -> row.getString("id")).collect(Collectors.toList());
    }



    /**
     * 获取表格中的全部数值
     * @param businessParamsVo
     * @param accessProjectBizTypeEnum
     * @param fetchItemIds
     * @return
     */
    public Map<String,Map<String,String>> getAllCellValue(BussinessParamsVo businessParamsVo, AccessProjectBizTypeEnum accessProjectBizTypeEnum, List<String> fetchItemIds) {
        // Returns one value map per item id, keyed by id, and gives every id in fetchItemIds an
        // entry. Stored rows come from queryCellValue and missing ids get zero defaults; putAll
        // lets stored values replace the defaults. Rows stored for ids outside fetchItemIds are
        // returned as well, and buildDynMap drops them.
        Map<String, Object> extendParams = businessParamsVo.getExtendParams();
        //获取已填写过的金额 Map<reportItem,Map<reportColumn,value>>
        if("hjbd".equalsIgnoreCase(extendParams.get("comparisontype").toString())) {
            // For "hjbd", the stored jts, sds and item columns are read unchanged from the
            // curyearsdbdsbbid record, and none of the sds rules below apply.
            Map<String, Map<String, String>> cellValues = querySdbdCellValue(businessParamsVo, accessProjectBizTypeEnum);
            Map<String, Map<String, String>> noneDataValues = handleNotExistDataFetchItem(fetchItemIds, cellValues, accessProjectBizTypeEnum,Stream.of(accessProjectBizTypeEnum.getReportItemMark(), "jtysbbd_jts", "jtysbbd_sds").collect(Collectors.toList()));
            noneDataValues.putAll(cellValues);
            return noneDataValues;
        }
        // Otherwise values come from the preyearendsbbid record, or from entry id 0 when that key
        // is absent. Cells ending in dqsds_hj are read as jtysbbd_jts, and the item cell keeps its
        // mark.
        long sbbid = extendParams.containsKey("preyearendsbbid") ? Long.parseLong(extendParams.get("preyearendsbbid").toString()) : 0L;
        Map<String, String> columnDimensionMap = new HashMap<>(2);
        columnDimensionMap.put("dqsds_hj","jtysbbd_jts");
        columnDimensionMap.put("dqsds_bbxm",accessProjectBizTypeEnum.getReportItemMark());
        Map<String, Map<String, String>> cellValues = queryCellValue(sbbid, accessProjectBizTypeEnum, accessProjectBizTypeEnum.getDynRowNo(), columnDimensionMap);
        Map<String, Map<String, String>> noneDataValues = handleNotExistDataFetchItem(fetchItemIds, cellValues, accessProjectBizTypeEnum,Stream.of(accessProjectBizTypeEnum.getReportItemMark(), "jtysbbd_jts").collect(Collectors.toList()));
        noneDataValues.putAll(cellValues);
        Map<String, Map<String, String>> thirteenDraftCellValues = new HashMap<>(12);
        // The thirteenSbbid record is queried only when sdsdyjts is "2".
        if (checkSdsIsFetchDataFromThirteen(extendParams)) {
            long thirteenSbbid = Long.parseLong(extendParams.get("thirteenSbbid").toString());
            thirteenDraftCellValues.putAll(queryCellValue(thirteenSbbid, accessProjectBizTypeEnum, accessProjectBizTypeEnum.getDynRowNo(), columnDimensionMap));
        }
        // jtysbbd_sds is then set for each row. "1" copies the row's own jts. "2" takes the jts of
        // the same item from the thirteenSbbid record, or "0.00" if that record lacks the item.
        // Any other value gives "0".
        for(Map.Entry<String, Map<String, String>> cellValue : noneDataValues.entrySet()) {
            String sdsValue = BigDecimal.ZERO.toString();
            if (checkSdsIsEqualToJts(extendParams)) {
                sdsValue = cellValue.getValue().get("jtysbbd_jts");
            } else if (checkSdsIsFetchDataFromThirteen(extendParams)) {
                sdsValue = thirteenDraftCellValues.containsKey(cellValue.getKey()) ? thirteenDraftCellValues.get(cellValue.getKey()).get("jtysbbd_jts") :"0.00";
            }
            cellValue.getValue().put("jtysbbd_sds",sdsValue);
        }
        return noneDataValues;
    }

    /**
     * Each column name maps to itself, so a cell number ending in jtysbbd_jts, jtysbbd_sds or the
     * item mark keeps that column name.
     */
    public Map<String,Map<String,String>> querySdbdCellValue(BussinessParamsVo businessParamsVo, AccessProjectBizTypeEnum accessProjectBizTypeEnum) {
        long sbbid = Long.parseLong(businessParamsVo.getExtendParams().get("curyearsdbdsbbid").toString());
        Map<String, String> columnDimensionMap = new HashMap<>(3);
        columnDimensionMap.put("jtysbbd_jts","jtysbbd_jts");
        columnDimensionMap.put("jtysbbd_sds","jtysbbd_sds");
        columnDimensionMap.put(accessProjectBizTypeEnum.getReportItemMark(),accessProjectBizTypeEnum.getReportItemMark());
        return queryCellValue(sbbid, accessProjectBizTypeEnum, accessProjectBizTypeEnum.getDynRowNo(), columnDimensionMap);
    }



    /**
     * 查询申报单实体上申报表单对应的取数值
     * @param sbbId 申报表单id
     * @param accessProjectBizType 采集项目业务类型
     * @param dynRowNo 待查询的表格行号
     * @param columnDimensionMap 列单位Map
     * @return Map<String,Map<String,String>> Map<reportItem,Map<reportColumn,value>> 后端封装好的每行或每列维度的对应取数值
     */
    protected Map<String,Map<String,String>> queryCellValue(Long sbbId, AccessProjectBizTypeEnum accessProjectBizType, String dynRowNo, Map<String, String> columnDimensionMap) {
        // Loads the stored cells of one declaration record and row number and groups them by their
        // index field. From each cell it keeps only the first configured key that the cell number
        // ends with, stored under that key's mapped name. Cells matching no key are ignored,
        // though their index still creates a group.
        QFilter queryFilter = new QFilter("entryid", "=", sbbId)
                .and(new QFilter("dynrowno", "=", dynRowNo));
        DynamicObjectCollection collection = QueryServiceHelper.query("tpo_declare_detail_tsd", "index,cellnumber,value", new QFilter[]{queryFilter});
        Map<String,Map<String,String>> dataMap = new HashMap<>(8);
        collection.stream().forEach(row -> {
            //每行或每列维度中的标识，比如行维度时即为项目id
            String index = row.getString("index");
            if(!dataMap.containsKey(index)) {
                Map<String,String> map = new HashMap<>(2);
                dataMap.put(index,map);
            }
            columnDimensionMap.keySet().stream().filter(columnDimension -> row.getString("cellnumber").endsWith(columnDimension))
                    .findFirst().ifPresent(columnDimension -> {
                        dataMap.get(index).put(columnDimensionMap.get(columnDimension),row.getString("value"));
                    });
        });
        // Groups are then re-keyed by the value of their reportItemMark column. Groups lacking
        // that column collapse under a null key. When two groups hold the same item, only the one
        // the HashMap visits last is kept.
        Map<String, Map<String, String>> resultMap = new HashMap<>(dataMap.size());
        dataMap.values().forEach(map -> {
            resultMap.put(map.get(accessProjectBizType.getReportItemMark()), map);
        });
        return resultMap;
    }

    /**
     * 处理查询出的取数值中不存在的项目-金额值为0
     * @param fetchItemIds
     * @param cellValues
     * @return
     */
    protected Map<String,Map<String,String>> handleNotExistDataFetchItem(List<String> fetchItemIds, Map<String, Map<String, String>> cellValues, AccessProjectBizTypeEnum accessProjectBizTypeEnum,List<String> columnDimensions) {
        // Returns only the ids missing from cellValues. Each gets its id in the reportItemMark
        // column and "0" in every other listed column; for columns [dqsds_bbxm, jtysbbd_jts], id
        // "101" yields {dqsds_bbxm=101, jtysbbd_jts=0}. Callers merge the stored rows in
        // afterwards.
        Map<String,Map<String,String>> result = new HashMap<>(8);
        for(String fetchItemId : fetchItemIds) {
            if (!cellValues.containsKey(fetchItemId)) {
                Map<String, String> data = new HashMap<>(columnDimensions.size());
                for(String columnDimension : columnDimensions) {
                    if(columnDimension.equals(accessProjectBizTypeEnum.getReportItemMark())) {
                        data.put(columnDimension, fetchItemId);
                    }else {
                        data.put(columnDimension, BigDecimal.ZERO.toString());
                    }
                }
                result.put(fetchItemId,data);
            }
        }
        return result;
    }



    /**
     * 判断参数sdsdyjts是否为"1"，即sds列取jts列的值
     * @param extendParams
     * @return boolean
     */
    public boolean checkSdsIsEqualToJts(Map<String, Object> extendParams) {
        // Both checks read the same key, so at most one of them is true. The comparison ignores
        // case, and a missing key counts as neither.
        String sdsdyjts = extendParams.containsKey("sdsdyjts") ? extendParams.get("sdsdyjts").toString() : "";
        if ("1".equalsIgnoreCase(sdsdyjts)) {
            return true;
        }
        return false;
    }

    /**
     * 判断参数sdsdyjts是否为"2"，即sds列取自thirteenSbbid对应申报表的jts值
     * @param extendParams
     * @return
     */
    public boolean checkSdsIsFetchDataFromThirteen(Map<String, Object> extendParams) {
        String sdsdyjts = extendParams.containsKey("sdsdyjts") ? extendParams.get("sdsdyjts").toString() : "";
        if ("2".equalsIgnoreCase(sdsdyjts)) {
            return true;
        }
        return false;
    }

    /**
     * 重新取数的数据来源取重新取数的DTO 然后数据合并开始
     * @param ruleFetchMainDto
     */
    protected RuleFetchMainDto mergeData(RuleFetchMainDto ruleFetchMainDto) {
        // 处理合并问题
        RuleFetchServiceImpl ruleFetchService = new RuleFetchServiceImpl();
        // 获取以前的数据合并
        RuleFetchMainDto queryAllMainDataFromDb = ruleFetchService.queryAllMainDataFromDb(ruleFetchMainDto);
        // 合并数据处理
        return ruleFetchService.mergeData(ruleFetchMainDto, queryAllMainDataFromDb,true, true);
    }

/**
 * Runs the rule engine over the given fetch items. Access rules are limited to the tax system, to
 * enabled rules and to these items, and sharing plans are limited to the tax system and to rules
 * of these items. It never returns null: an empty item list, an exception, or an empty engine
 * result (whose get(0) throws and is caught) all yield a newly created DTO. The exception cases
 * also log the stack trace.
 */
private RuleFetchMainDto calculateRuleAccess(Long orgId,
    Long templateId, Long taxSystemId,
    Date startDate, Date endDate, DynamicObjectCollection fetchItems) {
    RuleFetchMainDto ruleFetchMainDto =  new RuleFetchMainDto();
    if (org.apache.commons.collections.CollectionUtils.isEmpty(fetchItems)) {
        return ruleFetchMainDto;
    }
    Set<Long> ids = fetchItems.stream().map(fetchItem -> fetchItem.getLong("id")).collect(Collectors.toSet());
    QFilter accessWhereFilter = new QFilter("taxationsys", "=", taxSystemId)
        .and(new QFilter("enable", "=", Boolean.TRUE))
        .and(new QFilter("accessproject", "in", ids));
    QFilter sharingPlanWhereFilter = new QFilter("taxationsys", "=", taxSystemId);
    sharingPlanWhereFilter.and(new QFilter("ruleentity.rule.accessproject", "in", ids));
    // The period runs from the first day of startDate's year to endDate, and the original
    // startDate is passed separately under "originalSkssqq".
    RuleEngineParamDto paramDto = new RuleEngineParamDto(orgId, 3L,
        DateUtils.getFirstDateOfYear(startDate)
        , endDate, templateId, accessWhereFilter, sharingPlanWhereFilter
        , ImmutableBiMap.of("originalSkssqq", startDate),"sbjtThan"
    );
    try {
        ItpJtThanDynCalculateServiceImpl service = new ItpJtThanDynCalculateServiceImpl();
        List<RuleFetchMainDto> ruleFetchMainDtoList = service.calculateRuleAccess(paramDto);
        // Only the first DTO of the engine's result is used.
        return ruleFetchMainDtoList.get(0);
    } catch (Exception e) {
        String exceptionStackTraceMessage = ExceptionUtils.getExceptionStackTraceMessage(e);
        logger.error("动态行取数报错:{}", exceptionStackTraceMessage);
        return ruleFetchMainDto;
    }
}
    /**
     * Business types for the subclasses. Each holds its type number, used to select fetch items;
     * its dynamic row number, which must end in "1" for the prefix cut; and the name of the column
     * that holds the item id. YWLB0004 and YWLB0006 share one row number.
     */
    enum AccessProjectBizTypeEnum{

        YWLB0001("YWLB0001","dqsds_zsxcy_cyxm#1","dqsds_bbxm"),
        YWLB0002("YWLB0002","dqsds_yjxcy_cyxm#1","dqsds_bbxm"),
        YWLB0003("YWLB0003","dqsds_jnsejm_xm#1","dqsds_bbxm"),
        YWLB0010("YWLB0010","dqsds_jwsedm_xm#1","dqsds_bbxm"),
        YWLB0004("YWLB0004","dqsds_gaaptz_cyxm#1","dqsds_bbxm"),
        YWLB0005("YWLB0005","dqsds_gaapyc_cyxm#1","dqsds_bbxm"),
        YWLB0006("YWLB0006","dqsds_gaaptz_cyxm#1","dqsds_bbxm");

        private String number;

        private String dynRowNo;

        private String reportItemMark;

        AccessProjectBizTypeEnum(String number, String dynRowNo, String reportItemMark) {
            this.number = number;
            this.dynRowNo = dynRowNo;
            this.reportItemMark = reportItemMark;
        }

        public String getNumber() {
            return number;
        }
        public String getDynRowNo() {
            return dynRowNo;
        }
        public String getReportItemMark() {
            return reportItemMark;
        }

        /**
         * Linear search by number; returns null when no constant matches.
         */
        public static AccessProjectBizTypeEnum getEnumByNumber(String number) {
            for (AccessProjectBizTypeEnum bizTypeEnum : AccessProjectBizTypeEnum.values()) {
                if (bizTypeEnum.getNumber().equals(number)) {
                    return bizTypeEnum;
                }
            }
            return null;
        }
    }
}
