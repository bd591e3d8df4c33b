/*
 * Validates a save of an access configuration: each record must have at least one detail row
 * across its two entry tables, and within each table the combination of data source, amount field
 * and filter condition may appear only once. Rows whose data type is JSFLQS or CYSLDSQS must also
 * carry a nonzero VAT rate. The two tables go through the same steps, one on the plain field names
 * and one on the names ending in 1. Errors are added per record, the audited-figure table first
 * and the settlement table second.
 */
package kd.taxc.itp.opplugin.baseinfo.accessconfig;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.taxc.bdtaxr.common.enums.DataType;

import org.apache.commons.lang3.ObjectUtils;

public class ItpJtThanAccessConfigSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // The validator keeps no fields; all checking state lives in local lists per record, so
        // records in one batch never affect each other.
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                for (ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {
                    DynamicObject dataEntity = extendedDataEntity.getDataEntity();
                    DynamicObjectCollection entryentity = dataEntity.getDynamicObjectCollection("entryentity");
                    DynamicObjectCollection entryentity1 = dataEntity.getDynamicObjectCollection("entryentity1");
                    // A record is rejected only when both tables are empty; a record with rows in
                    // just one table goes on, and the loop over the empty table runs zero times.
                    if (ObjectUtils.isEmpty(entryentity) && ObjectUtils.isEmpty(entryentity1)) {
                        //没有维护明细
                        this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("没有维护取数明细，请维护。","ItpJtThanAccessConfigSaveOp_0","taxc-itp",new Object[0]));
                        // Skipping the rest keeps a record with no rows at all from also producing
                        // duplicate or rate messages.
                        continue;
                    }
                    //取数明细数据源+过滤条件+金额字段组合不能重复
                    List<String> combiUniList = new ArrayList<>();
                    for (int i = 0; i < entryentity.size(); i++) {
                        DynamicObject entry = entryentity.get(i);
                        // The key is the plain concatenation of data source, amount field and
                        // condition JSON in that order, so two rows with the same table T, field F
                        // and condition produce equal keys and the second row is reported.
                        String combiUni = entry.getString("table") + entry.getString("amountfield") + entry.getString("conditionjson");
                        // A duplicate is reported but not added again and its rate is not checked;
                        // the loop carries on, so every later duplicate in the table also yields a
                        // message.
                        if (combiUniList.contains(combiUni)) {
                            //过滤条件、金额字段、数据源重复，请至少修改一项
                            this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("“过滤条件”、“金额字段”、“数据源”的组合值重复，请至少修改一项。","ItpJtThanAccessConfigSaveOp_1","taxc-itp",new Object[0]));
                        } else {
                            combiUniList.add(combiUni);
                            // 指定数据类型下增值税税率不能为0
                            String dataType = entry.getString("datatype");
                            // compareTo is used rather than equals so that a rate stored as 0.00
                            // still counts as zero; the row number shown is the index plus one, so
                            // the third row reads 3.
                            if ((dataType.equals(DataType.JSFLQS.getCode()) || dataType.equals(DataType.CYSLDSQS.getCode())) && BigDecimal.ZERO.compareTo(entry.getBigDecimal("vatrate")) == 0) {
                                this.addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("审定数取数明细第%s行增值税税率需大于0。","ItpJtThanAccessConfigSaveOp_2","taxc-itp",new Object[0]),i + 1));
                            }
                        }
                    }
                    // The second table gets its own key list, so a row that matches a row in the
                    // first table is not a duplicate.
                    List<String> combiUniList1 = new ArrayList<>();
                    for (int i = 0; i < entryentity1.size(); i++) {
                        DynamicObject entry = entryentity1.get(i);
                        String combiUni = entry.getString("table1") + entry.getString("amountfield1") + entry.getString("conditionjson1");
                        if (combiUniList1.contains(combiUni)) {
                            //过滤条件、金额字段、数据源重复，请至少修改一项
                            this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("“过滤条件”、“金额字段”、“数据源”的组合值重复，请至少修改一项。","ItpJtThanAccessConfigSaveOp_1","taxc-itp",new Object[0]));
                        } else {
                            combiUniList1.add(combiUni);
                            // 指定数据类型下增值税税率不能为0
                            String dataType = entry.getString("datatype1");
                            if ((dataType.equals(DataType.JSFLQS.getCode()) || dataType.equals(DataType.CYSLDSQS.getCode())) && BigDecimal.ZERO.compareTo(entry.getBigDecimal("vatrate1")) == 0) {
                                this.addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("汇缴数取数明细第%s行增值税税率需大于0。","ItpJtThanAccessConfigSaveOp_3","taxc-itp",new Object[0]),i + 1));

                            }
                        }
                    }
                }
            }
        });
    }
}
