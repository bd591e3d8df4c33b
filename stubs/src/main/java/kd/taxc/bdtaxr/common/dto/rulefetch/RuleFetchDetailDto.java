// Stand-in for the tax base module's fetch detail, written from this project's calls: how one amount
// of a rule card was fetched (kept with the card, shown in its log).
package kd.taxc.bdtaxr.common.dto.rulefetch;

import java.math.BigDecimal;
import java.util.Date;

public class RuleFetchDetailDto {

    public Date skssqq;
    public Date skssqz;
    public String bizName;
    public Long dataSource;
    public Long amountField;
    public String baseDataType;
    public String fetchType;
    public String fetchDirection;
    public BigDecimal fetchAmount;
    public BigDecimal originAmount;
    public String absolute;
    public String filterCondition;
    public String conditionJson;
    public String fetchEntryentity;

    public RuleFetchDetailDto(Date skssqq, Date skssqz, String bizName, Long dataSource, Long amountField, String baseDataType,
                              String fetchType, String fetchDirection, BigDecimal fetchAmount, BigDecimal originAmount,
                              String absolute, String filterCondition) {
        this.skssqq = skssqq;
        this.skssqz = skssqz;
        this.bizName = bizName;
        this.dataSource = dataSource;
        this.amountField = amountField;
        this.baseDataType = baseDataType;
        this.fetchType = fetchType;
        this.fetchDirection = fetchDirection;
        this.fetchAmount = fetchAmount;
        this.originAmount = originAmount;
        this.absolute = absolute;
        this.filterCondition = filterCondition;
    }

    public RuleFetchDetailDto(Date skssqq, Date skssqz, String bizName, Long dataSource, Long amountField, String baseDataType,
                              String fetchType, String fetchDirection, BigDecimal fetchAmount, BigDecimal originAmount,
                              String absolute, String filterCondition, String fetchEntryentity) {
        this(skssqq, skssqz, bizName, dataSource, amountField, baseDataType, fetchType, fetchDirection, fetchAmount, originAmount,
                absolute, filterCondition);
        this.fetchEntryentity = fetchEntryentity;
    }

    public void setSkssqq(Date skssqq) {
        this.skssqq = skssqq;
    }

    public void setConditionJson(String conditionJson) {
        this.conditionJson = conditionJson;
    }
}
