package kd.taxc.itp.business.provision;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 计提事项合计金额计算
 */
public interface TaxesTotalCalculationService {

    /**
     * 按扩展参数计算底稿的合计金额
     *
     * @param draftDynamicObject 草稿表对象
     * @param extendParams 扩展参数
     * @return 合计金额
     */
    BigDecimal getTaxesTotal(DynamicObject draftDynamicObject, Map<String, Object> extendParams);
}
