/*
 * Computes a draft's tax total from cell values: it reads a prior-year cell, returns zero when an
 * optional condition on that value fails, then reads the draft's own cell, optionally multiplies
 * it by a tax rate and optionally negates it.
 */
package kd.taxc.itp.business.provision.impl;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.bdtaxr.common.utils.ObjectUtils;
import kd.taxc.itp.common.enums.CellValueCalConditionEnum;

/**
 * 从底稿单元格取值
 */
public class TaxesTotalFromCellValueServiceImpl extends AbstractTaxesTotalCalculationServiceImpl{
    @Override
    public BigDecimal getTaxesTotal(DynamicObject draftDynamicObject, Map<String, Object> extendParams) {
        // Without cellNumber the result is zero before any cell is read.
        if(!extendParams.containsKey("cellNumber")){
            return BigDecimal.ZERO;
        }

        String cellNumber = extendParams.get("cellNumber").toString();
        String preyearcellnumber = extendParams.get("preyearcellnumber").toString();
        // A missing or empty prior-year draft id defaults to "-1" so that Long.parseLong still
        // succeeds.
        String preyeardraftId = extendParams.containsKey("preyeardraftId") && ObjectUtils.isNotEmpty(extendParams.get("preyeardraftId")) ? extendParams.get("preyeardraftId").toString() : "-1";
        //上年金额
        BigDecimal filtercellValue = getCellValue(Long.parseLong(preyeardraftId), preyearcellnumber);
        if(extendParams.containsKey("condition")) {

            CellValueCalConditionEnum calCondition = (CellValueCalConditionEnum) extendParams.get("condition");
            // The condition compares the prior-year value against zero; a failed check gives zero
            // without reading the current cell.
            if(ObjectUtils.isNotEmpty(calCondition) && !calCondition.checkCondition(filtercellValue, BigDecimal.ZERO)){
                return BigDecimal.ZERO;
            }
        }

        BigDecimal cellValue = getCellValue(draftDynamicObject.getLong("id"), cellNumber);

        if(extendParams.containsKey("isMultiplyTaxRate") && Boolean.parseBoolean(extendParams.get("isMultiplyTaxRate").toString())){
            if(extendParams.containsKey("taxRate")){
                // taxRate is set on the inherited field just before the multiplication; without a
                // taxRate key the field keeps its current value.
                taxRate= (BigDecimal) extendParams.get("taxRate");
            }
            cellValue = getMultiplyByTaxRateValue(cellValue);
        }

        if(extendParams.containsKey("isReverse") && Boolean.parseBoolean(extendParams.get("isReverse").toString())){
            // Negation comes after any rate multiplication, e.g. 120 becomes -120.
            cellValue = BigDecimal.ZERO.subtract(cellValue);
        }

        return cellValue;
    }
}
