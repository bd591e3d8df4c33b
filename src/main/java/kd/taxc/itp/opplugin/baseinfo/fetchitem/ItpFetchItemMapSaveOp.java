/*
 * Validates a save of fetch-item mappings so that each fetch item belongs to at most one mapping.
 * A helper supplies, for every fetch item already mapped, the id and number of its mapping. Each
 * record's rows are checked against that map and against the record's own earlier rows, and
 * accepted rows are added to the map. Because the map is shared across the loop, records later in
 * one batch are also checked against earlier ones.
 */
package kd.taxc.itp.opplugin.baseinfo.fetchitem;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.taxc.bdtaxr.common.utils.ObjectUtils;
import kd.taxc.itp.business.fetchitem.ItpFetchItemMapBussiness;

public class ItpFetchItemMapSaveOp extends AbstractOperationServicePlugIn {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        AbstractValidator validator = new AbstractValidator() {
            @Override
            public void validate() {
                this.getOption().getVariables();
                // 取数项目id -> 所属映射的编码和id
                Map<Long, Map<String, String>> allFetchItemMapOrgsMap = ItpFetchItemMapBussiness.getAllFetchItemMapOrgsMap();
                for (ExtendedDataEntity dataEntity : this.dataEntities) {
                    DynamicObjectCollection dynamicObjects = dataEntity.getDataEntity().getDynamicObjectCollection("entryentity");
                    // A mapping with no rows is rejected, and none of its rows are checked.
                    if (ObjectUtils.isEmpty(dynamicObjects)) {
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("取数项目不能为空。", "ItpFetchItemMapSaveOp_1", "taxc-itp", new Object[0]));
                    } else {
                        String mapId = dataEntity.getDataEntity().getString("id");
                        String number = dataEntity.getDataEntity().getString("number");
                        // 用来校验当前单据里是否有重复
                        Map<Long, String> checkMap = new HashMap<>(16);
                        for (DynamicObject obj : dynamicObjects) {
                            // An entry whose mapping id equals this record's id is not a conflict,
                            // so an existing mapping can be saved again with its own items.
                            long fetchItemId = obj.getLong("fetchitem.id");
                            // 取数项目已在其他映射中维护
                            if (allFetchItemMapOrgsMap.containsKey(fetchItemId) && !allFetchItemMapOrgsMap.get(fetchItemId).get("id").equals(dataEntity.getDataEntity().getString("id"))) {
                                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%1$s取数项目已在取数项目映射%2$s中维护。", "ItpFetchItemMapSaveOp_0", "taxc-itp", new Object[0]), obj.getString("fetchitem.number"), allFetchItemMapOrgsMap.get(fetchItemId).get("number")));
                                // Checking stops at the first conflict in a record, so each record
                                // gets at most one message and the rows after it are not added to
                                // the shared map.
                                break;
                            }
                            // 当前单据内取数项目重复
                            if (checkMap.containsKey(fetchItemId)) {
                                // Two rows with the same item in one record are reported with this
                                // record's own number.
                                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%1$s取数项目已在取数项目映射%2$s中维护。", "ItpFetchItemMapSaveOp_0", "taxc-itp", new Object[0]), obj.getString("fetchitem.number"), number));
                                break;
                            }
                            checkMap.put(fetchItemId, "");
                            // 记录到全局映射中，供后续数据校验
                            Map<String, String> tempMap = new HashMap<>(2);
                            tempMap.put("number", number);
                            tempMap.put("id", mapId);
                            // Storing the entry under this record's id means a later record in the
                            // batch that uses the same item fails the check above; item A in
                            // mapping M1 and then in M2 reports M2's row against M1.
                            allFetchItemMapOrgsMap.put(fetchItemId, tempMap);
                        }
                    }
                }
            }
        };
        e.getValidators().add(validator);
    }
}
