/*
 * Sums one column over the dynamic rows of a draft for the fetch items of the given business
 * types, optionally narrowed by conditions and multiplied by a tax rate. Each ConditionObject
 * filters the fetch item ids in turn, so every condition has to hold for an item to stay. The
 * remaining ids pick the cells to add. The tax-rate step runs last, on the whole sum.
 */
package kd.taxc.itp.business.provision.impl;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.itp.business.provision.ConditionObject;

/**
 * 从底稿动态行取值：按业务类别取数项目，满足条件的动态行指定列合计
 */
public class TaxesTotalFromDynRowCellValueServiceImpl extends AbstractTaxesTotalCalculationServiceImpl {
    @Override
    @SuppressWarnings("unchecked")
    public BigDecimal getTaxesTotal(DynamicObject draftDynamicObject, Map<String, Object> extendParams) {
        List<String> fetchItemIds = getFetchItemIds((List<String>) extendParams.get(BIZTYPENUMBERS), draftDynamicObject);
        // 按条件筛选取数项目：条件草稿中取数项目所在动态行的条件列的值（无值按0）须满足条件
        if (extendParams.containsKey(CONDITIONS)) {
            for (ConditionObject condition : (List<ConditionObject>) extendParams.get(CONDITIONS)) {
                Map<String, BigDecimal> valueMap = getDynRowFetchItemIdColumnValueMap(condition.getDraftId(), fetchItemIds,
                        condition.getDynRowNos(), condition.getColumnDimension());
                // Items missing from valueMap count as zero. Example with LESS_THAN and
                // compareValue 1, ids [a, b] and values {a=5}: a fails (5 < 1 is false) and b
                // passes (0 < 1), leaving [b].
                fetchItemIds = fetchItemIds.stream().filter(id -> condition.getCondition()
                        .checkCondition(valueMap.getOrDefault(id, BigDecimal.ZERO), condition.getCompareValue()))
                        .collect(Collectors.toList());
            }
        }
        // Reducing from ZERO makes an empty result give 0 instead of failing.
        BigDecimal total = getDynamicRowCellBigDecimalValue(draftDynamicObject, fetchItemIds,
                (List<String>) extendParams.get(DYNROWNOS), (String) extendParams.get(COLUMNDIMENSION))
                .stream().reduce(BigDecimal.ZERO, BigDecimal::add);
        // The flag may be a Boolean or a String. toString followed by parseBoolean accepts either,
        // and any text other than true, in any case, skips the multiply.
        if (extendParams.containsKey(ISMULTIPLYTAXRATE) && Boolean.parseBoolean(extendParams.get(ISMULTIPLYTAXRATE).toString())) {
            if (extendParams.containsKey(TAXRATE)) {
                // Sets the inherited taxRate field before the multiply. Without a TAXRATE key, the
                // field keeps the value it already had on this instance.
                taxRate = (BigDecimal) extendParams.get(TAXRATE);
            }
            total = getMultiplyByTaxRateValue(total);
        }
        return total;
    }
}
