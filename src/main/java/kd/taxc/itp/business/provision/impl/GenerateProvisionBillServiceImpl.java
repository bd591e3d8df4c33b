/*
 * Builds provision-bill requests for a batch of tax drafts and reports the outcome per draft id:
 * the TRUE map holds drafts that succeeded and the FALSE map holds failures with a localized
 * message. Drafts are loaded, provision rules are fetched for each draft's org, tax system, tax
 * type and template type, and each draft is sent down one of two paths. Drafts whose org/template
 * key has a rule DTO with non-empty rules go through createRequestParam, which fetches amounts per
 * rule and sums them per draft and item; the rest go through the configuration path, which matches
 * the template's provision items against enabled items of the draft's tax system. Both paths
 * append parameter maps built by createParamsMap to one shared request list and record
 * billno-to-id pairs in one shared draftMap. The whole list is serialized to JSON and sent in a
 * single dispatch call, and each bill number in a successful reply is mapped back through draftMap
 * into the success map.
 */
package kd.taxc.itp.business.provision.impl;

import com.google.common.collect.ImmutableBiMap;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.declare.model.result.BaseResult;
import kd.taxc.bdtaxr.common.dto.ProvisionRuleAmountDto;
import kd.taxc.bdtaxr.common.dto.ProvisionRuleFetchDto;
import kd.taxc.bdtaxr.common.dto.ProvisionRuleQueryDto;
import kd.taxc.bdtaxr.common.dto.ProvisionRuleResultDto;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.provision.ProvisionRuleDataServiceHelper;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.itp.business.papers.ItpDraftBussiness;
import kd.taxc.itp.business.provision.GenerateProvisionBillService;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;

/**
 * 查询底稿数据并生成计提单
 */
public class GenerateProvisionBillServiceImpl implements GenerateProvisionBillService {
    /**
     * Success values are empty strings and failure values are messages; both inner maps are placed
     * in the result before the empty-input check, so a null or empty id list returns two empty
     * maps without any query.
     */
    @Override
    public Map<Boolean, Map<Long, String>> generateProvisionBill(List<Long> draftIdList) {
        // Shared accumulator of request parameter maps; the rule path fills it inside
        // createRequestParam and the configuration path fills it below, and it is sent as one JSON
        // array at the end.
        ArrayList<Object> requestParamList = new ArrayList<>(12);
        Map<Boolean, Map<Long, String>> responseMap = new HashMap<>(16);
        Map<Long, String> successMap = new HashMap<>(16);
        Map<Long, String> failMap = new HashMap<>(16);
        responseMap.put(Boolean.TRUE, successMap);
        responseMap.put(Boolean.FALSE, failMap);

        if (ObjectUtils.isEmpty(draftIdList)) {
            return responseMap;
        }

        // 底稿billno和id 对应map
        Map<String, Long> draftMap = new HashMap(12);

        // 查询底稿
        DynamicObject[] draftObjects = ItpDraftBussiness.queryDraftInfo(draftIdList);

        // 获取计提规则
        List<ProvisionRuleResultDto> provisionRuleResultDtoList = getRuleMaps(draftObjects);

        // Keyed as orgId + "_" + templateTypeId, e.g. org 100 with template type "sdsjt_jt" gives
        // "100_sdsjt_jt"; it stays empty when the rule lookup returns nothing, which sends every
        // draft to the configuration path.
        Map<String, List<ProvisionRuleResultDto>> ruleMaps = new HashMap<>(16);

        // Every rule object of every DTO, keyed by rule id; the merge function keeps the first
        // copy when the same rule comes back for several drafts, since Collectors.toMap throws on
        // duplicate keys without one.
        Map<Long, DynamicObject> ruleIdMap = new HashMap<>(16);
        if (ObjectUtils.isNotEmpty(provisionRuleResultDtoList)) {
            // 底稿上的组织/模板 对应计提规则map
            ruleMaps.putAll(provisionRuleResultDtoList.stream().collect(Collectors.groupingBy(
                    record -> record.getOrgId() + "_" + record.getTemplateType())));
            ruleIdMap.putAll(provisionRuleResultDtoList.stream().map(ProvisionRuleResultDto::getRules)
                    .flatMap(Collection::stream)
                    .collect(Collectors.toMap(record -> record.getLong("id"), record -> record, (k1, k2) -> k1)));
        }

        // 有可用计提规则的底稿走按规则取数的逻辑，其他的底稿走配置方式
        List<DynamicObject> draftByJtruleList = new ArrayList<>(12);
        List<DynamicObject> draftNoByJtruleList = new ArrayList<>(12);

        // A draft joins the rule path only if its org/template key is present and at least one DTO
        // under that key has non-empty rules; a key whose DTOs all carry empty rules falls through
        // to the configuration path.
        for (DynamicObject draftRow : draftObjects) {
            String orgId = draftRow.getString("org.id");
            String templateNumber = draftRow.getString("templatetype.id");
            if (ruleMaps.containsKey(orgId + "_" + templateNumber)) {
                List<ProvisionRuleResultDto> ruleResultList = ruleMaps.get(orgId + "_" + templateNumber);
                boolean flag = false;
                if (ObjectUtils.isNotEmpty(ruleResultList)) {
                    for (ProvisionRuleResultDto dto : ruleResultList) {
                        if (ObjectUtils.isEmpty(dto.getRules())) {
                            continue;
                        }
                        flag = true;
                        break;
                    }
                }
                if (flag) {
                    draftByJtruleList.add(draftRow);
                    continue;
                }
            }
            draftNoByJtruleList.add(draftRow);
        }

        // 生成规则方式
        Map<Long, String> requestParam = createRequestParam(draftByJtruleList, requestParamList, draftMap, ruleMaps, ruleIdMap);

        // 配置方式
        if (ObjectUtils.isNotEmpty(draftNoByJtruleList)) {
            // 所有的底稿所属税制
            List<Long> taxSystemList = Arrays.stream(draftObjects).
                    map(draft -> draft.getLong("taxsystem.id")).distinct().collect(Collectors.toList());
            // Item numbers come from the enum matching each draft's template number; templates
            // without an enum add nothing.
            Set<String> provisionItemSet = new HashSet<>();
            Arrays.stream(draftObjects).forEach(row -> {
                TemplateProvisionItemEnum itemEnum = TemplateProvisionItemEnum.getEnumByTemplate(row.getString("templateid.number"));
                if (null != itemEnum) {
                    Arrays.stream(itemEnum.getProvisionItems(row)).forEach(item -> provisionItemSet.add(item));
                }
            });

            // 查询所有可用的计提事由
            QFilter enableQ = new QFilter("enable", "=", Boolean.TRUE);
            QFilter taxSystemQ = new QFilter("taxsystem", "in", taxSystemList);
            QFilter numberQ = new QFilter("number", "in", provisionItemSet);
            // The three filters are combined, so only enabled items whose number is wanted and
            // whose tax system belongs to one of the drafts are returned.
            DynamicObjectCollection provisionItemCol = QueryServiceHelper.query("itp_proviston_item", "id,number,taxtype,taxsystem", new QFilter[]{enableQ, numberQ, taxSystemQ});

            // 计提事项按税制分组映射
            // 外围key是taxsystem,value是计提事项编码 -> [id, taxtype]的map，这里使用嵌套Map+forEach实现
            Map<String, Map<String, Long[]>> waitGenerateProvisionMap = new HashMap<>(16);
            // Value arrays are [item id, tax type id]; createParamsMap reads index 0 as
            // provistonitem and index 1 as taxtype. A later row with the same tax system and
            // number overwrites the earlier one.
            provisionItemCol.stream().forEach(row -> {
                String taxSystemKey = row.getString("taxsystem");
                String number = row.getString("number");
                Long id = row.getLong("id");
                Long taxType = row.getLong("taxtype");
                if (waitGenerateProvisionMap.containsKey(taxSystemKey)) {
                    waitGenerateProvisionMap.get(taxSystemKey).put(number, new Long[]{id, taxType});
                } else {
                    Map<String, Long[]> map = new HashMap<>(16);
                    map.put(number, new Long[]{id, taxType});
                    waitGenerateProvisionMap.put(taxSystemKey, map);
                }
            });

            // 另外一种实现方式：使用guava的bimap
            Map<String, ImmutableBiMap<String, Long[]>> biMap = provisionItemCol.stream().collect(
                    Collectors.toMap(row -> row.getString("taxsystem"), row -> ImmutableBiMap.of(row.getString("number"), new Long[]{row.getLong("id"),
                            row.getLong("taxtype")}), (k1, k2) -> k2));

            // Each configuration-path draft's bill number is recorded here so the bill numbers in
            // the dispatch reply can be mapped back to draft ids (createRequestParam records the
            // rule-path drafts).
            for (DynamicObject draftRow : draftNoByJtruleList) {
                Long draftId = draftRow.getLong("id");
                String draftBillNo = draftRow.getString("billno");
                draftMap.put(draftBillNo, draftId);
                // 底稿所在的税制
                String taxSystem = draftRow.getString("taxsystem.id");
                // 底稿模版编号
                String templateNumber = draftRow.getString("templateid.number");
                // A draft whose tax system has no available item gets the _3 failure message and
                // produces no request.
                if (waitGenerateProvisionMap.containsKey(taxSystem)) {
                    // 本条底稿对应事项
                    Map<String, Long[]> waitProvisionItemMap = waitGenerateProvisionMap.get(taxSystem);
                    TemplateProvisionItemEnum itemEnum = TemplateProvisionItemEnum.getEnumByTemplate(templateNumber);
                    if (null != itemEnum) {
                        String[] provisionItems = itemEnum.getProvisionItems(draftRow);
                        // noAppear is cleared by the first matching item; a missing or -1 account
                        // org sets the failure flag and stops the loop, but maps already added for
                        // earlier items of the same draft stay in the request list. Example: items
                        // ["A","B"] with only "B" available and account org 5 give one request and
                        // no failure; with account org -1 they give the _0 failure and no request.
                        boolean noAppear = true;// 是否不走计提事项
                        boolean notFindAccoutOrg = false;// 是否存在找不到或者多个核算组织——则提示
                        for (String provisionItem : provisionItems) {
                            if (waitProvisionItemMap.containsKey(provisionItem)) {
                                ProvisionItemEnum provisionItemEnum = ProvisionItemEnum.getEnumByProvisionItem(provisionItem);
                                Long accountOrg = provisionItemEnum.getAccountOrg(draftRow);
                                if (null == accountOrg || -1L == accountOrg) {
                                    notFindAccoutOrg = true;
                                    noAppear = false;
                                    break;
                                }
                                // The [id, taxType] array for this item number supplies the item
                                // and tax type of the request.
                                requestParamList.add(createParamsMap(waitProvisionItemMap.get(provisionItem), provisionItemEnum, draftRow));
                                noAppear = false;
                            }
                        }
                        if (notFindAccoutOrg) {
                            failMap.put(draftId, String.format(ResManager.loadKDString("%s：找不到或存在多个委托的核算组织，请检查。", "GenerateProvisionBillServiceImpl_0", "taxc-itp", new Object[0]), draftBillNo));
                        }
                        if (noAppear) {
                            failMap.put(draftId, String.format(ResManager.loadKDString("%s：找不到可用的计提事项，请检查。", "GenerateProvisionBillServiceImpl_1", "taxc-itp", new Object[0]), draftBillNo));
                        }
                    } else {
                        // The enum lookup by template number failed, so the message names both the
                        // bill number and the unsupported template number.
                        failMap.put(draftId, String.format(ResManager.loadKDString("%1$s：底稿的模板编号%2$s暂不支持生成计提单。", "GenerateProvisionBillServiceImpl_2", "taxc-itp", new Object[0]), draftBillNo, templateNumber));
                    }
                } else {
                    failMap.put(draftId, String.format(ResManager.loadKDString("%s：税收制度不支持或找不到可用的计提事项，请检查。", "GenerateProvisionBillServiceImpl_3", "taxc-itp", new Object[0]), draftBillNo));
                }
            }
        }
        // 生成规则方式中找不到核算组织的底稿，填充错误提示
        if (ObjectUtils.isNotEmpty(requestParam)) {
            for (DynamicObject draftRow : draftObjects) {
                if (requestParam.containsKey(draftRow.getLong("id"))) {
                    failMap.put(draftRow.getLong("id"), String.format(ResManager.loadKDString("%s：找不到或存在多个委托的核算组织，请检查。", "GenerateProvisionBillServiceImpl_0", "taxc-itp", new Object[0]), draftRow.getString("billno")));
                }
            }
        }
        // The dispatch runs even if every draft failed, in which case an empty JSON array is sent.
        String jsonString = SerializationUtils.toJsonString(requestParamList);
        String responseJson = ItpProvisionDispatchServiceHelper.dispatch(jsonString);
        BaseResult data = SerializationUtils.fromJsonString(responseJson, BaseResult.class);
        // Only an OK code is read; each reply element is a map whose keys are bill numbers and
        // whose values are ignored. A draft that produced a request but whose bill number is
        // absent from the reply ends up in neither map, and a rule-path draft can appear in both
        // maps when one item was sent and another lacked an account org.
        if (data.getCode().equals(BaseResult.OK)) {
            List<Map<String, String>> responses = (List<Map<String, String>>) data.getData();
            responses.stream().forEach(rowMap -> {
                for (Map.Entry<String, String> entry : rowMap.entrySet()) {
                    String billNo = entry.getKey();
                    successMap.put(draftMap.get(billNo), "");
                }
            });
        }
        return responseMap;
    }


    /**
     * Builds one request map from a [item id, tax type id] array, the item enum and the draft;
     * account org, entry date and total come from the enum, and the rule path overwrites total
     * afterwards with its summed amount. coins is fixed at 1, and taxarea is a fixed constant when
     * the draft's tax system id equals 1 and 0 otherwise.
     */
    private Map<String, Object> createParamsMap(Long[] provisionItemArray, ProvisionItemEnum provisionItemEnum, DynamicObject draftDynmicObject) {
        Map<String, Object> map = new HashMap<>(16);
        map.put("coins", 1);
        map.put("provistonitem", provisionItemArray[0]);
        map.put("taxorg", draftDynmicObject.getLong("org.id"));
        map.put("taxsystem", draftDynmicObject.getLong("taxsystem.id"));
        map.put("taxtype", provisionItemArray[1]);
        map.put("startdate", draftDynmicObject.get("skssqq"));
        map.put("enddate", draftDynmicObject.get("skssqz"));
        map.put("taxarea", ObjectUtils.isNotEmpty(draftDynmicObject.getLong("taxsystem.id")) && 1 == draftDynmicObject.getLong("taxsystem.id") ? 1708040530098667520L : 0);
        map.put("entitynumber", draftDynmicObject.getString("billno"));
        // Ledger code "jtzt" maps to the localized group-ledger label and "bdzt" to the
        // local-ledger label, both case-insensitively; any other value, including null, leaves
        // accountsettype null.
        String accountsetType = draftDynmicObject.getString("accountsettype");
        //账簿类型 ：本地/集团
        String accountsetTypeValue = null;
        if (StringUtil.equalsAnyIgnoreCase(accountsetType, "jtzt")) {
            accountsetTypeValue = ResManager.loadKDString("集团账簿", "GenerateProvisionBillServiceImpl_4", "taxc-itp", new Object[0]);
        } else if (StringUtil.equalsAnyIgnoreCase(accountsetType, "bdzt")) {
            accountsetTypeValue = ResManager.loadKDString("本地账簿", "GenerateProvisionBillServiceImpl_5", "taxc-itp", new Object[0]);
        }
        map.put("accountsettype", accountsetTypeValue);
        map.put("sourcedrafttype", draftDynmicObject.getString("templatetype.name"));
        map.put("entitytype", "tpo_declare_main_tsd");
        map.put("accountorg", provisionItemEnum.getAccountOrg(draftDynmicObject));
        map.put("entrydate", provisionItemEnum.getEntryDate(draftDynmicObject));
        map.put("total", provisionItemEnum.getTotal(draftDynmicObject));
        // Creator and modifier are both the current user of the request context, so this must run
        // inside a request with a context.
        map.put("creator", RequestContext.get().getCurrUserId());
        map.put("modifier", RequestContext.get().getCurrUserId());
        return map;
    }


    /**
     * One query DTO per draft in array order, with no de-duplication of drafts that share org, tax
     * system, tax type and template type; the helper's data is returned as is, so the caller
     * checks it for emptiness.
     */
    public List<ProvisionRuleResultDto> getRuleMaps(DynamicObject[] draftObjects) {
        List<ProvisionRuleQueryDto> queryDtoList = new ArrayList<>(draftObjects.length);
        for (DynamicObject draftObject : draftObjects) {
            ProvisionRuleQueryDto dto = new ProvisionRuleQueryDto();
            dto.setOrgId(draftObject.getLong("org.id"));
            dto.setTaxationsysId(draftObject.getLong("taxsystem.id"));
            dto.setTaxtype(draftObject.getLong("taxtype.id"));
            dto.setTemplateType(draftObject.getString("templatetype.id"));
            queryDtoList.add(dto);
        }
        TaxResult<List<ProvisionRuleResultDto>> provisionRules = ProvisionRuleDataServiceHelper.getProvisionRules(queryDtoList);
        return provisionRules.getData();
    }

    /**
     * 创建生成规则方式的请求参数
     */
    private Map<Long, String> createRequestParam(List<DynamicObject> draftByJtruleList, ArrayList<Object> requestParamList, Map<String, Long> draftMap, Map<String, List<ProvisionRuleResultDto>> ruleMaps, Map<Long, DynamicObject> ruleIdMap) {
        // Keys are draft ids whose built request had no usable account org; values are empty
        // strings, and the caller only checks the keys.
        HashMap<Long, String> resultMap = new HashMap<>(2);
        // 按规则实现生成的底稿集合为空，直接返回
        if (ObjectUtils.isEmpty(draftByJtruleList)){
            return resultMap;
        }

        List<ProvisionRuleFetchDto> fetchDtoList = new ArrayList<>();
        Map<Long, DynamicObject> draftIdMap = new HashMap<>(draftByJtruleList.size());
        // 集团方式的底稿
        Set<Long> jtDraftIds = new HashSet<>(draftByJtruleList.size());
        for (DynamicObject draftObject : draftByJtruleList) {
            draftIdMap.put(draftObject.getLong("id"), draftObject);
            String templatetype = draftObject.getString("templatetype.id");
            // 获取到集团方式的底稿后，要特殊处理
            if (StringUtil.equalsAnyIgnoreCase(templatetype,
                    "sdsjt_jt") || StringUtil.equalsAnyIgnoreCase(templatetype, "sdsjt_bd")) {
                jtDraftIds.add(draftObject.getLong("id"));
            }
            String key = draftObject.getString("org.id") + "_" + templatetype;
            // Records the bill number so the dispatch reply can be mapped back to this draft id.
            draftMap.put(draftObject.getString("billno"), draftObject.getLong("id"));

            // 获取到底稿上 组织ID + 模板 匹配已经配置好的计提规则
            List<ProvisionRuleResultDto> ruleResultDtoList = ruleMaps.get(key);
            // 有可用的计提规则
            if (CollectionUtils.isNotEmpty(ruleResultDtoList)) {
                // One fetch DTO per pair of draft and rule id: a draft with two rule DTOs of two
                // rule ids each yields four fetch DTOs, each carrying the draft id, org, period
                // start and end dates and the template type as reporttype.
                for (ProvisionRuleResultDto ruleResultDto : ruleResultDtoList) {
                    List<Long> ruleIds = ruleResultDto.getRuleIds();
                    for(Long ruleId : ruleIds)
                    {
                        // 封装参数
                        ProvisionRuleFetchDto fetchDto = new ProvisionRuleFetchDto();
                        fetchDto.setId(draftObject.getLong("id"));
                        fetchDto.setOrgId(draftObject.getLong("org.id"));
                        fetchDto.setStartDate(draftObject.getDate("skssqq"));
                        fetchDto.setEndDate(draftObject.getDate("skssqz"));
                        fetchDto.setRuleId(ruleId);
                        if (ObjectUtils.isEmpty(fetchDto.getExtendParams())) {
                            fetchDto.setExtendParams(new HashMap<>(16));
                        }
                        // 底稿类型
                        fetchDto.getExtendParams().put("reporttype", templatetype);
                        fetchDtoList.add(fetchDto);
                    }
                }
            }
        }

        // 数据提取
        TaxResult<List<ProvisionRuleAmountDto>> amountResultList = ProvisionRuleDataServiceHelper.getProvisionRuleAmount(fetchDtoList);

        List<ProvisionRuleAmountDto> resultList = amountResultList.getData();
        Map<String, String> ruleNameMap = new HashMap<>(16);
        if (CollectionUtils.isNotEmpty(resultList)) {
            Map<String, BigDecimal> amountMap = new HashMap<>(16);
            Map<String, String> jtsxMap = new HashMap<>(16);
            Map<Long, DynamicObject> itemMap = new HashMap<>(16);

            // Amounts are grouped by draftId + "_" + itemId, so rules pointing at the same item on
            // one draft are summed. Example: rules R1 and R2 both map item 7 on draft 42 with 100
            // and 50, giving key "42_7" with 150. Rules absent from ruleIdMap or lacking a
            // provision item are skipped.
            for (ProvisionRuleAmountDto amountDto : resultList) {
                DynamicObject rule = ruleIdMap.get(amountDto.getRuleId());
                if (rule == null || rule.get("provistonitem") == null) continue;
                DynamicObject item = rule.getDynamicObject("provistonitem");
                long itemId = item.getLong("id");
                itemMap.put(itemId, item);
                Long draftId = amountDto.getId();

                String key = draftId + "_" + itemId;
                BigDecimal fetchAmount = amountDto.getFetchAmount();
                // Under the "NTE-ZERO" condition a zero amount is skipped; if every rule for a key
                // is zero, the key never enters amountMap and no request is built for it.
                if ("NTE-ZERO".equals(rule.getString("generatecondition")) && fetchAmount.compareTo(BigDecimal.ZERO) == 0) {
                    continue;
                }
                BigDecimal total = amountMap.computeIfAbsent(key, e -> BigDecimal.ZERO);
                total = total.add(fetchAmount);
                amountMap.put(key, total);
                // The item number and rule name kept per key are those of the last contributing
                // rule.
                jtsxMap.put(key, rule.getString("provistonitem.number"));
                ruleNameMap.put(key, rule.getString("name"));
            }

            for (Map.Entry<String, BigDecimal> entry : amountMap.entrySet()) {
                String key = entry.getKey();
                // Both parts are numeric ids, so a valid key splits into exactly two parts; any
                // other shape is skipped.
                String[] split = key.split("_");
                if (split.length == 2) {
                    long draftId = Long.parseLong(split[0]);
                    long itemId = Long.parseLong(split[1]);
                    BigDecimal amount = entry.getValue();
                    // Same [item id, tax type id] layout as the configuration path, with the tax
                    // type taken from the rule's item object.
                    Long[] provisionItemArray = new Long[]{itemId, itemMap.get(itemId).getLong("taxtype.id")};
                    DynamicObject draft = draftIdMap.get(draftId);
                    if (draft != null) {
                        String jtsx = jtsxMap.get(key);
                        if (ObjectUtils.isEmpty(jtsx)) {
                            continue;
                        }
                        // When the item number has no enum, non-group drafts choose by rule name:
                        // a name containing the localized "审计" gives DEFAULT_JTBDSJSX, one
                        // containing "汇缴" gives DEFAULT_JTBDHJSX, and any other name defaults to
                        // DEFAULT_JTBDSJSX. A rule with no name is dropped.
                        ProvisionItemEnum provisionItemEnum = ProvisionItemEnum.getEnumByProvisionItem(jtsx);
                        // Group-template drafts with no enum for their item number use
                        // DEFAULT_JTSX; the rule-name choice applies only to the others.
                        if (ObjectUtils.isEmpty(provisionItemEnum)) {
                            if (jtDraftIds.contains(draftId)) {
                                provisionItemEnum = ProvisionItemEnum.DEFAULT_JTSX;
                            } else {
                                String name = ruleNameMap.get(key);
                                if (ObjectUtils.isEmpty(name)) {
                                    continue;
                                }
                                if (name.contains(ResManager.loadKDString("审计","GenerateProvisionBillServiceImpl_6","taxc-itp", new Object[0]))) {
                                    provisionItemEnum = ProvisionItemEnum.DEFAULT_JTBDSJSX;
                                } else if (name.contains(ResManager.loadKDString("汇缴","GenerateProvisionBillServiceImpl_7","taxc-itp", new Object[0]))) {
                                    provisionItemEnum = ProvisionItemEnum.DEFAULT_JTBDHJSX;
                                }
                                if (ObjectUtils.isEmpty(provisionItemEnum)) {
                                    provisionItemEnum = ProvisionItemEnum.DEFAULT_JTBDSJSX;
                                }
                            }
                        }
                        if (ObjectUtils.isEmpty(provisionItemEnum)) {
                            continue;
                        }
                        Map<String, Object> paramsMap = createParamsMap(provisionItemArray, provisionItemEnum, draft);
                        // Replaces the enum's total with the summed fetched amount for this draft
                        // and item.
                        paramsMap.put("total", amount);
                        // A missing, empty or -1 account org marks the draft for the failure
                        // message and keeps this map out of the request; other items of the same
                        // draft can still be sent.
                        if (!paramsMap.containsKey("accountorg") || ObjectUtils.isEmpty(paramsMap.get("accountorg")) || -1L == (long) paramsMap.get("accountorg")) {
                            resultMap.put(draftId, "");
                        }else {
                            requestParamList.add(paramsMap);
                        }
                    }
                }
            }
        }
        return resultMap;
    }
}
