/*
 * Builds the data rows for a tax template's dynamic rows from fetch-rule engine results and
 * earlier declarations, and saves the engine's cell results. Both entry points call
 * batchFetchDynRowListWithCache, which checks the parameters and then looks up the cache. On a
 * miss it loads the prior-year and prior-period declarations, queries the fetch items and runs the
 * rule engine. It then tags each cell with a dynamic unique value, merges with stored data on
 * "regetdata", builds one list per dynamic row, caches the map and persists the cells. The
 * RuleFetchMainDto is shared and changed in place: setCellDynamicUniqueValue and setReportItem
 * write into its cell summaries, and addCellData then saves them.
 */
package kd.taxc.itp.formplugin.fetchdata;

import com.google.common.collect.ImmutableBiMap;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.taxc.bdtaxr.business.rulefetch.RuleFetchServiceImpl;
import kd.taxc.bdtaxr.common.annotation.GlobalDynamicRowPluginFlag;
import kd.taxc.bdtaxr.common.dto.rulefetch.RuleFetchCardDto;
import kd.taxc.bdtaxr.common.dto.rulefetch.RuleFetchCellSummaryDto;
import kd.taxc.bdtaxr.common.dto.rulefetch.RuleFetchMainDto;
import kd.taxc.bdtaxr.common.refactor.formula.cache.CacheUtils;
import kd.taxc.bdtaxr.common.refactor.template.dynamic.DynamicRowService;
import kd.taxc.bdtaxr.common.refactor.template.plugin.AbstractDynamicListBasePlugin;
import kd.taxc.bdtaxr.common.rule.dto.RuleEngineParamDto;
import kd.taxc.bdtaxr.common.tctb.common.util.ObjectUtils;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;
import kd.taxc.bdtaxr.common.util.UUID;
import kd.taxc.bdtaxr.common.util.json.JsonUtil;
import kd.taxc.bdtaxr.common.vo.BussinessParamsVo;
import kd.taxc.itp.business.fetchdata.ItpFetchDataBussiness;
import kd.taxc.itp.business.papers.ItpMultiDataQueryBussiness;
import kd.taxc.itp.business.rule.ItpDraftDynCalculateServiceImpl;

import org.apache.commons.collections.CollectionUtils;

@GlobalDynamicRowPluginFlag
public class ItpDynamicRowListFetchPlugin extends AbstractDynamicListBasePlugin {
    private static final Log logger = LogFactory.getLog(ItpDynamicRowListFetchPlugin.class);

    /**
     * Extend-param key for the tax system id; its value must be a String, because it is read with
     * Long.parseLong.
     */
    public static final String TAX_SYSTEM = "taxsystem";
    /**
     * Extend-param key for the template id; its value must already be a Long, because it is cast
     * directly.
     */
    public static final String TEMPLATE_ID = "templateId";

    /**
     * Computes or reuses every dynamic row at once, then returns only the row named by the
     * "dynRowNo" extend param. That param is required, since toString is called on it. A row
     * number that is not in the map gives an empty list.
     */
    @Override
    public List<Map<String, Object>> query(BussinessParamsVo bussinessParamsVo) {
        Map<String, List<Map<String, Object>>> fetchItemListMap = batchFetchDynRowListWithCache(bussinessParamsVo);
        String dynRowNo = bussinessParamsVo.getExtendParams().get("dynRowNo").toString();
        return fetchItemListMap.get(dynRowNo) == null ? new ArrayList<>() : fetchItemListMap.get(dynRowNo);
    }

    /**
     * Uses the same cached batch as query, but returns every dynamic row, each wrapped in a
     * DynamicRowModel tagged with the template id.
     */
    @Override
    public List<DynamicRowModel> globalDynrowQuery(BussinessParamsVo bussinessParamsVo) {
        Map<String, List<Map<String, Object>>> fetchItemListMap = batchFetchDynRowListWithCache(bussinessParamsVo);
        Long templateId = (Long) bussinessParamsVo.getExtendParams().get(TEMPLATE_ID);
        return buildGlobalDynRow(templateId, fetchItemListMap);
    }

    /**
     * Makes one model per map entry and turns each cell value into a String with
     * ObjectUtils.getStringByType. For example, an entry with two row maps becomes a model with
     * two String maps. A null map gives an empty list.
     */
    private List<DynamicRowModel> buildGlobalDynRow(Long templateId, Map<String, List<Map<String, Object>>> fetchItemListMap) {
        List<DynamicRowModel> list = new ArrayList<>(8);
        if (null == fetchItemListMap) {
            return list;
        }
        for (Map.Entry<String, List<Map<String, Object>>> entry : fetchItemListMap.entrySet()) {
            DynamicRowModel dynamicRowModel = new DynamicRowModel();
            dynamicRowModel.setTemplateId(templateId);
            dynamicRowModel.setDynRowNo(entry.getKey());
            List<Map<String, String>> rowList = new ArrayList<>(8);
            entry.getValue().stream().forEach(row -> {
                // An anonymous HashMap subclass whose initializer block copies every key of the
                // source row, with the value converted to a String.
                rowList.add(new HashMap<String, String>(16) {
                    {
                        for (Map.Entry<String, Object> rowEntry : row.entrySet()) {
                            put(rowEntry.getKey(), ObjectUtils.getStringByType(rowEntry.getValue()));
                        }
                    }
                });
            });
            dynamicRowModel.setRowList(rowList);
            list.add(dynamicRowModel);
        }
        return list;
    }

    /**
     * 批量获取动态行列表并存入缓存
     *
     * @param bussinessParamsVo 组织、时间和扩展参数
     * @return 键值对列表，其中键为动态行编号，值为动态行对应的数据列表
     * 一次性计算所有动态行，并将结果放入缓存，缓存命中时直接返回。
     */
    private Map<String, List<Map<String, Object>>> batchFetchDynRowListWithCache(BussinessParamsVo bussinessParamsVo) {

        // Result keyed by dynRowNo. On failed validation it is returned empty and is not cached.
        Map<String, List<Map<String, Object>>> result = new HashMap<>(8);
        Map<String, Object> extendParams = bussinessParamsVo.getExtendParams();
        // 0.校验参数
        if (bussinessParamsVo.getStartDate() == null || bussinessParamsVo.getEndDate() == null
                || extendParams.get(TEMPLATE_ID) == null || extendParams.get(TAX_SYSTEM) == null
                || bussinessParamsVo.getOrgId() == null) {
            return result;
        }

        // 1.初始化参数
        Long templateId = (Long) extendParams.get(TEMPLATE_ID);
        Long taxSystemId = Long.parseLong((String) extendParams.get(TAX_SYSTEM));
        Long orgId = Long.parseLong(bussinessParamsVo.getOrgId());
        Date startDate = bussinessParamsVo.getStartDate();
        Date endDate = bussinessParamsVo.getEndDate();
        // A missing prior-year or prior-period declaration id becomes -1, and that value is still
        // passed to queryHistoryDeclareByDraftId.
        Long preyearendsbbid = kd.taxc.bdtaxr.common.utils.ObjectUtils.isEmpty(extendParams.get("preyearendsbbid")) ? -1 : Long.parseLong(extendParams.get("preyearendsbbid").toString());
        Long preperiodsbbid = kd.taxc.bdtaxr.common.utils.ObjectUtils.isEmpty(extendParams.get("preperiodsbbid")) ? -1 : Long.parseLong(extendParams.get("preperiodsbbid").toString());

        // Cache key. Without a "cacheId" param a fresh random key is used, so results are shared
        // between calls only when callers pass the same cacheId.
        String cacheId = bussinessParamsVo.getExtendParams().get("cacheId") == null ? UUID.randomUUID() : bussinessParamsVo.getExtendParams().get("cacheId").toString();
        // Locks on this plugin instance, so the cache check, the computation and the put run as
        // one step. Concurrent callers on the same instance with the same cacheId get the first
        // caller's result.
        synchronized (this) {
            Map<String, List<Map<String, Object>>> cacheResult = (Map<String, List<Map<String, Object>>>) CacheUtils.get(cacheId);
            // On a cache hit the whole map is returned as is, and the engine call and persistence
            // are both skipped.
            if (cacheResult != null) {
                return cacheResult;
            }
            logger.info("当期动态行取数参数[组织：{},模板id:{},税收制度:{}, 时间:{} - {}]", orgId, templateId, taxSystemId, startDate, endDate);
            // 2.查询上期年申报数据
            HashMap<String, List<Map<String, Object>>> preYearEndDeclare = ItpMultiDataQueryBussiness.queryHistoryDeclareByDraftId(preyearendsbbid);
            // 3.查询同年上期申报数据
            HashMap<String, List<Map<String, Object>>> prePeriodDeclareInSameYear = ItpMultiDataQueryBussiness.queryHistoryDeclareByDraftId(preperiodsbbid);
            // 4.获取所有取数项目
            String accountsettype = bussinessParamsVo.getExtendParams().containsKey("accountsettype") ? bussinessParamsVo.getExtendParams().get("accountsettype").toString() : "";

            // Loads the same fetch items that later get split per dynamic row by biztype, so their
            // order also sets the row order.
            DynamicObjectCollection fetchItems = getFetchItems(taxSystemId, accountsettype);
            // 5.计算取数规则取数结果
            RuleFetchMainDto ruleFetchMainDto = calculateRuleAccess(orgId, templateId, taxSystemId, startDate, endDate, fetchItems);
            // Stores the event on the DTO before tagging and merging, so both can see it.
            ruleFetchMainDto.setCustomEvent(getCustomEvent(bussinessParamsVo));
            //动态行新增动态唯一标识
            setCellDynamicUniqueValue(fetchItems, ruleFetchMainDto, bussinessParamsVo);

            // For a re-fetch, the fresh engine results are combined with data already stored for
            // the same conditions, and the merged DTO replaces the fresh one.
            if ("regetdata".equals(getCustomEvent(bussinessParamsVo))) {
                logger.info("动态行重新取数 数据合并开始：{}", ruleFetchMainDto.getRuleFetchCellSummaryList() == null ? 0 : ruleFetchMainDto.getRuleFetchCellSummaryList().size());
                ruleFetchMainDto = mergeData(ruleFetchMainDto);
                logger.info("动态行重新取数 数据合并结束：{}", ruleFetchMainDto.getRuleFetchCellSummaryList() == null ? 0 : ruleFetchMainDto.getRuleFetchCellSummaryList().size());
            }
            // Amount per fetch item id, read later by getDynListMapByDynRowNo.
            Map<Long, BigDecimal> calculateRuleAccessResult = new HashMap<>(16);
            if ("regetdata".equals(getCustomEvent(bussinessParamsVo))) {
                if (kd.taxc.bdtaxr.common.utils.ObjectUtils.isNotEmpty(ruleFetchMainDto) && kd.taxc.bdtaxr.common.utils.ObjectUtils.isNotEmpty(ruleFetchMainDto.getRuleFetchCellSummaryList())) {
                    for (RuleFetchCellSummaryDto dto : ruleFetchMainDto.getRuleFetchCellSummaryList()) {
                        // Cells with a rule item are keyed by that id and carry the merged
                        // lastAmount, without rounding.
                        if (kd.taxc.bdtaxr.common.utils.ObjectUtils.isNotEmpty(dto.getRuleItem())) {
                            Long ruleKey = kd.taxc.bdtaxr.common.utils.ObjectUtils.isNotEmpty(dto.getRuleItem()) ? Long.parseLong(dto.getRuleItem()) : 0L;
                            calculateRuleAccessResult.put(ruleKey, dto.getLastAmount());
                        } else if (kd.taxc.bdtaxr.common.utils.ObjectUtils.isNotEmpty(dto.getDynamicUniqueValue())) {
                            String dynamicUniqueValue = dto.getDynamicUniqueValue();
                            String[] split = dynamicUniqueValue.split("#");
                            if (kd.taxc.bdtaxr.common.utils.ObjectUtils.isNotEmpty(split) && split.length == 3) {
                                calculateRuleAccessResult.put(Long.parseLong(split[2]), dto.getLastAmount());
                            }
                        }
                    }
                }
            } else {
                // Normal fetch: keyed by rule item id, with the amount rounded to 2 places HALF_UP
                // and a null amount taken as zero. For example, 12.345 becomes 12.35. On a
                // duplicate id the later cell wins.
                calculateRuleAccessResult = ruleFetchMainDto.getRuleFetchCellSummaryList().stream().collect(Collectors.toMap(cell -> Long.parseLong(cell.getRuleItem()), cell -> cell.getAmount() == null ? BigDecimal.ZERO : cell.getAmount().setScale(2, RoundingMode.HALF_UP), (k1, k2) -> k2));
            }

            logger.info("得到取数计算结果：{}", JsonUtil.toJson(calculateRuleAccessResult));
            // 6.获取每个动态行的取数列表
            Map<String, String> dynRowBizTypeMap = ItpFetchDataBussiness.getDynRowBizTypeMap(accountsettype);
            for (Map.Entry<String, String> entry : dynRowBizTypeMap.entrySet()) {
                String dynRowNo = entry.getKey();

                // 获取该动态行的取数项目列表
                List<DynamicObject> fetchItemsByBizType = fetchItems.stream().
                        filter(m -> dynRowBizTypeMap.get(dynRowNo).equalsIgnoreCase(m.getString("biztype.number")))
                        .collect(Collectors.toList());

                // A row with no matching items still gets an entry, so query returns an empty list
                // for it rather than null.
                if (CollectionUtils.isEmpty(fetchItemsByBizType)) {
                    result.put(dynRowNo, new ArrayList<>());
                    continue;
                }

                List<Map<String, Object>> mapList = getDynListMapByDynRowNo(dynRowNo, fetchItemsByBizType, ruleFetchMainDto, calculateRuleAccessResult, preYearEndDeclare, prePeriodDeclareInSameYear, bussinessParamsVo);
                result.put(dynRowNo, mapList);
            }

            // 7.结果存入缓存
            CacheUtils.put(cacheId, result);

            logger.info("获取所有动态行计算结果：{}", JsonUtil.toJson(result));

            //存储取数数据
            if (ruleFetchMainDto.getRuleFetchCellSummaryList().size() > 0) {
                RuleFetchServiceImpl ruleFetchService = new RuleFetchServiceImpl();
                List<RuleFetchCellSummaryDto> ruleFetchCellSummaryList = ruleFetchMainDto.getRuleFetchCellSummaryList();
                logger.info("ruleFetchCellSummaryList:{}", ruleFetchCellSummaryList.size());
                List<RuleFetchCardDto> ruleFetchCardDtoList = new ArrayList<>(12);
                for (RuleFetchCellSummaryDto ruleFetchCellSummaryDto : ruleFetchCellSummaryList) {
                    if (kd.taxc.bdtaxr.common.utils.ObjectUtils.isNotEmpty(ruleFetchCellSummaryDto.getRuleFetchCardList())) {
                        ruleFetchCardDtoList.addAll(ruleFetchCellSummaryDto.getRuleFetchCardList());
                    }
                }
                logger.info("ruleFetchCellSummaryDto : {}", JsonUtil.toJson(ruleFetchCardDtoList));
                ruleFetchService.addCellData(ruleFetchMainDto);
                logger.info("ruleFetchCellSummaryList save success");
            }
            return result;
        }

    }

    /**
     * Missing "customEvent" is treated as an empty string, so only an exact "regetdata" takes the
     * merge path.
     */
    private String getCustomEvent(BussinessParamsVo bussinessParamsVo) {
        return bussinessParamsVo.getExtendParams().getOrDefault("customEvent", "").toString();
    }

    /**
     * 根据动态行编码获取动态行的数据
     *
     * @param dynRowNo                      动态行编码
     * @param fetchItemsByBizType           取数项目
     * @param ruleFetchMainDto              取数规则计算结果
     * @param calculateRuleAccessResult     取数结果
     * @param preYearEndDeclare             上期年申报数据
     * @param prePeriodDeclareInSameYear    同年上期申报数据
     * @param bussinessParamsVo             组织、时间和扩展参数
     * @return 动态行的数据
     */
    private List<Map<String, Object>> getDynListMapByDynRowNo(String dynRowNo, List<DynamicObject> fetchItemsByBizType, RuleFetchMainDto ruleFetchMainDto,
                                                              Map<Long, BigDecimal> calculateRuleAccessResult, HashMap<String, List<Map<String, Object>>> preYearEndDeclare,
                                                              HashMap<String, List<Map<String, Object>>> prePeriodDeclareInSameYear, BussinessParamsVo bussinessParamsVo) {
        // One map per fetch item, in fetch-item order. The map's index in this list is the row
        // index used in report items and sequence numbers.
        List<Map<String, Object>> mapList = new ArrayList<>(16);
        for (DynamicObject fetchItem : fetchItemsByBizType) {
            Long xmId = fetchItem.getLong("id");
            BigDecimal cellValue;
            // Items with no computed amount show zero.
            cellValue = calculateRuleAccessResult.get(xmId) == null ? BigDecimal.ZERO : calculateRuleAccessResult.get(xmId);

            HashMap<String, Object> map = new HashMap<>(8);
            // 名称规则：动态行编码#字段标识
            String prefix = dynRowNo.split("#")[0];
            if (dynRowNo.startsWith("zcycgl_")) {
                map.put(prefix + "#zcycgl_bbxm", xmId);
                map.put(prefix + "#zcycgl_bnbd_zdqs", cellValue);
                // 更新取数规则的表格字段标识
                setReportItem(xmId, mapList, prefix, "zcycgl_bnbd_zdqs", ruleFetchMainDto);
                // 上期年度申报数
                BigDecimal snqnjts = getCellValue(xmId, preYearEndDeclare.get(dynRowNo), prefix + "#zcycgl_bbxm", prefix + "#zcycgl_bnbd_hj");
                map.put(prefix + "#zcycgl_snqnjts", snqnjts);
                // These two rows get fixed zero opening-balance cells instead of values looked up
                // from declarations.
                if ("zcycgl_gaap_yjxcy_cyxm#1".equalsIgnoreCase(dynRowNo)) {
                    map.put(prefix + "#zcycgl_ncye_tz", BigDecimal.ZERO);
                    map.put(prefix + "#zcycgl_ncye_hjje", BigDecimal.ZERO);
                } else if ("zcycgl_yjxcy_cyxm#1".equalsIgnoreCase(dynRowNo)) {
                    map.put(prefix + "#zcycgl_ncye_snmye", BigDecimal.ZERO);
                    map.put(prefix + "#zcycgl_ncye_tz", BigDecimal.ZERO);
                } else if ("zcycgl_gaap_zsxcy_cyxm#1".equalsIgnoreCase(dynRowNo) || "zcycgl_zsxcy_cyxm#1".equalsIgnoreCase(dynRowNo)) {
                    // 上年年末
                    BigDecimal ncyeSnmye = getCellValue(xmId, preYearEndDeclare.get(dynRowNo), prefix + "#zcycgl_bbxm", prefix + "#zcycgl_qmye");
                    map.put(prefix + "#zcycgl_ncye_snmye", ncyeSnmye);
                    // 本年初余额-调整金额
                    BigDecimal ncyeTz = getCellValue(xmId, prePeriodDeclareInSameYear.get(dynRowNo), prefix + "#zcycgl_bbxm", prefix + "#zcycgl_ncye_tz");
                    map.put(prefix + "#zcycgl_ncye_tz", ncyeTz);
                    // 上年年末余额及本年变动合计
                    BigDecimal dysds_qmye = BigDecimal.ZERO;
                    BigDecimal dysds_snqnjit = BigDecimal.ZERO;
                    if ("zcycgl_gaap_zsxcy_cyxm#1".equalsIgnoreCase(dynRowNo)) {
                        dysds_qmye = getCellValue(xmId, preYearEndDeclare.get("dysds_gaapzsxcy_sh_xm#1"), "dysds_gaapzsxcy_sh_xm#dysds_bbxm", "dysds_gaapzsxcy_sh_xm#dysds_qmye");
                        dysds_snqnjit = getCellValue(xmId, preYearEndDeclare.get("dysds_gaapzsxcy_sh_xm#1"), "dysds_gaapzsxcy_sh_xm#dysds_bbxm", "dysds_gaapzsxcy_sh_xm#dysds_bnbd_hj");
                    } else if ("zcycgl_zsxcy_cyxm#1".equalsIgnoreCase(dynRowNo)) {
                        dysds_qmye = getCellValue(xmId, preYearEndDeclare.get("dysds_zsxcy_sh_xm#1"), "dysds_zsxcy_sh_xm#dysds_bbxm", "dysds_zsxcy_sh_xm#dysds_qmye");
                        dysds_snqnjit = getCellValue(xmId, preYearEndDeclare.get("dysds_zsxcy_sh_xm#1"), "dysds_zsxcy_sh_xm#dysds_bbxm", "dysds_zsxcy_sh_xm#dysds_bnbd_hj");
                    }
                    map.put(prefix + "#zcycgl_dysds_snnmye", dysds_qmye);
                    map.put(prefix + "#dysds_snqnjit", dysds_snqnjit);
                    // 未确认部分的上年年末余额及本年变动合计
                    BigDecimal dysdswqr_qmye = BigDecimal.ZERO;
                    BigDecimal dysdswqr_snqnjit = BigDecimal.ZERO;
                    if ("zcycgl_gaap_zsxcy_cyxm#1".equalsIgnoreCase(dynRowNo)) {
                        dysdswqr_qmye = getCellValue(xmId, preYearEndDeclare.get("dqsdswqr_gaapzsxcy_sh_xm#1"), "dqsdswqr_gaapzsxcy_sh_xm#dysds_bbxm", "dqsdswqr_gaapzsxcy_sh_xm#dysds_qmye");
                        dysdswqr_snqnjit = getCellValue(xmId, preYearEndDeclare.get("dqsdswqr_gaapzsxcy_sh_xm#1"), "dqsdswqr_gaapzsxcy_sh_xm#dysds_bbxm", "dqsdswqr_gaapzsxcy_sh_xm#dysds_bnbd_hj");
                    } else if ("zcycgl_zsxcy_cyxm#1".equalsIgnoreCase(dynRowNo)) {
                        dysdswqr_qmye = getCellValue(xmId, preYearEndDeclare.get("dysdswqr_zsxcy_sh_xm#1"), "dysdswqr_zsxcy_sh_xm#dysds_bbxm", "dysdswqr_zsxcy_sh_xm#dysds_qmye");
                        dysdswqr_snqnjit = getCellValue(xmId, preYearEndDeclare.get("dysdswqr_zsxcy_sh_xm#1"), "dysdswqr_zsxcy_sh_xm#dysds_bbxm", "dysdswqr_zsxcy_sh_xm#dysds_bnbd_hj");
                    }
                    map.put(prefix + "#zcycgl_dysdswqr_snnmye", dysdswqr_qmye);
                    map.put(prefix + "#dysdswqr_snqnjit", dysdswqr_snqnjit);
                }
                // 本年变动-调整
                BigDecimal bnbdTz = getCellValue(xmId, prePeriodDeclareInSameYear.get(dynRowNo), prefix + "#zcycgl_bbxm", prefix + "#zcycgl_bnbd_tz");
                map.put(prefix + "#zcycgl_bnbd_tz", bnbdTz);
            } else if ("dqsds_jnsejm_xm#1".equals(dynRowNo) || "dqsds_jwsedm_xm#1".equals(dynRowNo)) {
                map.put(prefix + "#dqsds_bbxm", xmId);
                map.put(prefix + "#dqsds_bndb_zdqs", cellValue);
                setReportItem(xmId, mapList, prefix, "dqsds_bndb_zdqs", ruleFetchMainDto);
                // 上期年度申报数
                BigDecimal snqnjts = getCellValue(xmId, preYearEndDeclare.get(dynRowNo), prefix + "#dqsds_bbxm", prefix + "#dqsds_hj");
                map.put(prefix + "#dqsds_snqnjts", snqnjts);
                // The adjustment is carried over from the same-year prior-period declaration,
                // matched by dqsds_bbxm.
                BigDecimal bnbdTz = getCellValue(xmId, prePeriodDeclareInSameYear.get(dynRowNo), prefix + "#dqsds_bbxm", prefix + "#dqsds_bndb_tz");
                map.put(prefix + "#dqsds_bndb_tz", bnbdTz);

            } else if (dynRowNo.startsWith("sjjs_")) {
                map.put(prefix + "#sjjs_xm", xmId);
                map.put(prefix + "#sjjs_je", cellValue);
                // Also called before the add, so the report item's index matches this row.
                setReportItem(xmId, mapList, prefix, "sjjs_je", ruleFetchMainDto);
                if ("sjjs_dqsdsfy_zmtzxm#1".equals(dynRowNo) || "sjjs_dysdsfy_zmtzxm#1".equals(dynRowNo)) {
                    // Sequence number is the section number plus this row's 1-based position. For
                    // example, the second item gives "3.2".
                    map.put(prefix + "#sjjs_seq", "3." + (mapList.size() + 1));
                } else if ("sjjs_yjhyjsds_zmtzxm#1".equals(dynRowNo)) {
                    map.put(prefix + "#sjjs_seq", "4." + (mapList.size() + 1));
                }
            }
            // Rows outside the three families above still add an entry, but it is an empty map.
            mapList.add(map);
        }
        return mapList;
    }


    /**
     * 根据税收制度和账套类型查询取数项目
     *
     * @param taxSystemId    税收制度id
     * @param accountsettype 账套类型
     * @return 取数项目列表
     */
    private DynamicObjectCollection getFetchItems(Long taxSystemId, String accountsettype) {
        // 查询所有动态行业务类型对应的取数项目
        Map<String, String> dynRowBizTypeMap = ItpFetchDataBussiness.getDynRowBizTypeMap(accountsettype);
        Collection<String> values = dynRowBizTypeMap.values();
        // Items with no tax system, or with 0, count as shared by every tax system.
        QFilter qFilter = new QFilter("taxationsys", "is null", null).or(new QFilter("taxationsys", "=", 0L));
        QFilter taxSysFilter = new QFilter("taxationsys", "=", taxSystemId).or(qFilter);
        // Only enabled leaf items are returned.
        QFilter fetchItemsFilter = new QFilter("isleaf", "=", Boolean.TRUE).and(new QFilter("enable", "=", "1")).and(new QFilter("biztype.number", "in", values)).and(taxSysFilter);
        // Sorted by number ascending, which fixes row order and the sjjs_seq numbers.
        DynamicObjectCollection fetchItems = QueryServiceHelper.query("itp_fetchitem", "id,number,name,taxationsys,biztype.number", new QFilter[]{fetchItemsFilter}, "number asc");
        logger.info("获取所有相关取数项目条数：{}", CollectionUtils.isEmpty(fetchItems) ? 0 : fetchItems.size());
        return fetchItems;
    }

    /**
     * 计算取数规则取数结果
     *
     * @param orgId           组织id
     * @param templateId      模板id
     * @param taxSystemId     税收制度id
     * @param startDate       开始时间
     * @param endDate         结束时间
     * @param fetchItems      取数项目
     * @return 取数结果
     */
    private RuleFetchMainDto calculateRuleAccess(Long orgId, Long templateId, Long taxSystemId, Date startDate, Date endDate, DynamicObjectCollection fetchItems) {
        RuleFetchMainDto ruleFetchMainDto = new RuleFetchMainDto();
        if (CollectionUtils.isEmpty(fetchItems)) {
            return ruleFetchMainDto;
        }
        // Collects the fetch item ids. The rules and sharing plans are limited to these ids.
        Set<Long> ids = fetchItems.stream().map(m -> m.getLong("id")).collect(Collectors.toSet());
        QFilter accessWhereFilter = new QFilter("taxationsys", "=", taxSystemId).and(new QFilter("enable", "=", Boolean.TRUE)).and(new QFilter("accessproject", "in", ids));
        QFilter sharingPlanWhereFilter = new QFilter("taxationsys", "=", taxSystemId);
        sharingPlanWhereFilter.and(new QFilter("ruleentity.rule.accessproject", "in", ids));

        // Passes the org, the period, the template and both filters to the engine. The start date
        // is also passed as "originalSkssqq".
        RuleEngineParamDto paramDto = new RuleEngineParamDto(orgId, Long.valueOf(3), startDate, endDate, templateId,
                accessWhereFilter, sharingPlanWhereFilter, ImmutableBiMap.of("originalSkssqq", startDate), "sjjt");

        // 引擎计算结果
        try {
            ItpDraftDynCalculateServiceImpl service = new ItpDraftDynCalculateServiceImpl();
            List<RuleFetchMainDto> ruleFetchMainDtoList = service.calculateRuleAccess(paramDto);
            // Only the first result DTO is used.
            return ruleFetchMainDtoList.get(0);
        } catch (Exception e) {
            String exceptionStackTraceMessage = ExceptionUtils.getExceptionStackTraceMessage(e);
            logger.error("动态行取数报错:{}", exceptionStackTraceMessage);
            return ruleFetchMainDto;
        }
    }

    /**
     * 更新取数规则的表格字段标识
     *
     * @param xmId          取数项目id
     * @param mapList       动态行数据
     * @param prefix        动态行前缀
     * @param suffix        字段标识
     * @param fetchMainDto  取数规则计算结果
     */
    private void setReportItem(Long xmId, List<Map<String, Object>> mapList, String prefix, String suffix, RuleFetchMainDto fetchMainDto) {
        // Writes a report item into every cell summary whose rule item equals xmId, compared as
        // text ignoring case. If several cells share the item, all of them get the same value.
        if (fetchMainDto == null) {
            return;
        }
        List<RuleFetchCellSummaryDto> ruleFetchCellSummaryList = fetchMainDto.getRuleFetchCellSummaryList();
        if (ruleFetchCellSummaryList == null) {
            return;
        }
        for (RuleFetchCellSummaryDto summaryDto : ruleFetchCellSummaryList) {
            if (xmId.toString().equalsIgnoreCase(summaryDto.getRuleItem())) {
                summaryDto.setReportItem(prefix + "#" + (mapList.size() + 1) + "#" + suffix);
            }
        }
    }

    /**
     * Scans the rows in order and returns the numKey value of the first row whose idKey text
     * equals id. A missing list, a missing id, no matching row or a null value all give zero.
     * Non-numeric text makes new BigDecimal throw NumberFormatException.
     */
    private BigDecimal getCellValue(Long id, List<Map<String, Object>> mapList, String idKey, String numKey) {
        if (CollectionUtils.isEmpty(mapList) || id == null) {
            return BigDecimal.ZERO;
        }
        for (Map<String, Object> map : mapList) {
            String rowId = map.get(idKey) == null ? null : map.get(idKey).toString();
            if (id.toString().equalsIgnoreCase(rowId)) {
                return map.get(numKey) == null ? BigDecimal.ZERO : new BigDecimal(map.get(numKey).toString());
            }
        }
        return BigDecimal.ZERO;
    }


    /**
     * Loads every stored record that matches the DTO's conditions and merges it with the freshly
     * computed one. It is protected, so subclasses can change how a re-fetch combines the data.
     */
    protected RuleFetchMainDto mergeData(RuleFetchMainDto ruleFetchMainDto) {
        RuleFetchServiceImpl ruleFetchService = new RuleFetchServiceImpl();
        // 查询该条件下的全部数据
        RuleFetchMainDto queryAllMainDataFromDb = ruleFetchService.queryAllMainDataFromDb(ruleFetchMainDto);

        return ruleFetchService.mergeData(ruleFetchMainDto, queryAllMainDataFromDb, true, true);
    }


    /**
     * 动态行新增动态唯一标识
     *
     * @param fetchItems             取数项目
     * @param ruleFetchMainDto       取数规则计算结果
     * @param bussinessParamsVo      业务参数
     */
    public void setCellDynamicUniqueValue(DynamicObjectCollection fetchItems, RuleFetchMainDto ruleFetchMainDto, BussinessParamsVo bussinessParamsVo) {
        if (kd.taxc.bdtaxr.common.utils.ObjectUtils.isEmpty(ruleFetchMainDto) || kd.taxc.bdtaxr.common.utils.ObjectUtils.isEmpty(ruleFetchMainDto.getRuleFetchCellSummaryList()) || kd.taxc.bdtaxr.common.utils.ObjectUtils.isEmpty(fetchItems)) {
            return;
        }
        if (!bussinessParamsVo.getExtendParams().containsKey("identityColumnMap")) {
            return;
        }
        Map identityColumnMap = (Map) bussinessParamsVo.getExtendParams().get("identityColumnMap");
        //动态行取数项业务类型
        Map<String, String> dynFetchMap = new HashMap<>(16);
        for (DynamicObject fetchitem : fetchItems) {
            String biztype = fetchitem.getString("biztype.number");
            if (kd.taxc.bdtaxr.common.utils.ObjectUtils.isEmpty(biztype)) {
                continue;
            }
            dynFetchMap.put(fetchitem.getString("id"), biztype);
        }

        String accountsettype = bussinessParamsVo.getExtendParams().containsKey("accountsettype") ? bussinessParamsVo.getExtendParams().get("accountsettype").toString() : "";
        //动态行业务类型
        Map<String, String> dynRowBizTypeMap = ItpFetchDataBussiness.getDynamicUniqueValueDynRowBizTypeMap(accountsettype);
        Set<Map.Entry<String, String>> entries = dynRowBizTypeMap.entrySet();
        Map<String, String> dynMap = new HashMap<>(16);
        for (Map.Entry<String, String> entry : entries) {
            // If two rows share a biztype, the one iterated last wins.
            dynMap.put(entry.getValue(), entry.getKey());
        }

        for (RuleFetchCellSummaryDto dto : ruleFetchMainDto.getRuleFetchCellSummaryList()) {
            //取数项目id
            String ruleItem = dto.getRuleItem();
            if (kd.taxc.bdtaxr.common.utils.ObjectUtils.isEmpty(ruleItem)) {
                continue;
            }
            String biztype = dynFetchMap.get(ruleItem);
            String dyn = dynMap.get(biztype);
            if (kd.taxc.bdtaxr.common.utils.ObjectUtils.isNotEmpty(dyn)) {
                // A row with no configured identity columns gives "", which splits to one empty
                // column. That column is filtered out below, leaving rowDataMap empty.
                String identityColumns = identityColumnMap.containsKey(dyn) ? identityColumnMap.get(dyn).toString() : "";
                String[] columns = identityColumns.split(",");
                if (kd.taxc.bdtaxr.common.utils.ObjectUtils.isNotEmpty(columns)) {
                    Map<String, String> rowDataMap = new HashMap<>(12);
                    for (String col : columns) {
                        // Any identity column ending in "xm", which includes those ending in
                        // "bbxm", gets the fetch item id as its value.
                        if (kd.taxc.bdtaxr.common.utils.ObjectUtils.isNotEmpty(col) && (col.endsWith("bbxm") || col.endsWith("xm"))) {
                            rowDataMap.put(col, ruleItem);
                        }
                    }
                    // Appends the row's column suffix from getDynColumnByRow before the value is
                    // built. zcycgl_ and sjjs_ rows use the family prefix, and the two dqsds rows
                    // use their own row number.
                    if (dyn.startsWith("zcycgl_")) {
                        dyn = dyn + ItpFetchDataBussiness.getDynColumnByRow("zcycgl_");
                    } else if (dyn.startsWith("sjjs_")) {
                        dyn = dyn + ItpFetchDataBussiness.getDynColumnByRow("sjjs_");
                    } else if ("dqsds_jnsejm_xm#1".equals(dyn) || "dqsds_jwsedm_xm#1".equals(dyn)) {
                        dyn = dyn + ItpFetchDataBussiness.getDynColumnByRow(dyn);
                    }
                    // This is the value that batchFetchDynRowListWithCache later splits on '#' to
                    // recover the item id when a merged cell has no rule item.
                    String dynamicUniqueValue = DynamicRowService.getDynamicUniqueValue(dyn, rowDataMap, identityColumns);
                    dto.setDynamicUniqueValue(dynamicUniqueValue);
                }
            }
        }

    }


}
