/*
 * Save operation for fetch items, which form a tree addressed by dotted long numbers and carry a
 * tax system and a business type. Before saving, a validator compares each item with its stored
 * copy and its parent: the tax system may not change once saved, an item must match its parent's
 * tax system and business type, and a saved system-preset item may only change its business type.
 * In beginOperationTransaction each saved item's business type is then pushed down to every item
 * whose long number starts with the item's own plus a dot, and those items are saved in one batch.
 */
package kd.taxc.itp.opplugin.baseinfo.fetchitem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.utils.ObjectUtils;
import kd.taxc.itp.business.fetchitem.FetchItemsBussiness;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * @Description 取数项目保存op
 */
public class FetchItemSaveOp extends AbstractOperationServicePlugIn {

    private static final String ISLEAF ="isleaf";

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // 获取当前保存的数据包
        DynamicObject[] dataEntities = e.getDataEntities();
        //修改集合
        List<DynamicObject> modifyDynamicObjects = new ArrayList<>(8);
        //取数项目id数组
        List<Long> fetchitemList = new ArrayList<>(12);
        //业务类别id数组
        List<Long> fetchitemTypeList = new ArrayList<>(12);
        // Keyed by id and holding the business type from the incoming data, which is the value
        // pushed down to descendants.
        Map<Long,Long> fetchitemtypeMap = new HashMap<>(16);
        for (DynamicObject fetchItem : dataEntities) {
            fetchitemList.add(fetchItem.getLong("id"));
            fetchitemtypeMap.put(fetchItem.getLong("id"), fetchItem.getLong("biztype.id"));
        }
        //获取当前取数项目
        DynamicObjectCollection fetchItems = FetchItemsBussiness.getFetchItemByIds(fetchitemList);
        if (ObjectUtils.isEmpty(fetchItems)) {
            return;
        }

        Map<Long, String> longnumberMap = new HashMap<>(16);
        for (DynamicObject fetchitem : fetchItems) {
            longnumberMap.put(fetchitem.getLong("id"), fetchitem.getString("longnumber"));
            // The business types gathered here from the reloaded items select the candidates
            // fetched next.
            fetchitemTypeList.add(fetchitem.getLong("biztype.id"));
        }

        //按业务类别获取取数项目
        DynamicObject[] itemsByBiztype = FetchItemsBussiness.getFetchItemsIsLeafByBiztype(fetchitemTypeList);

        for (DynamicObject fetchitem : fetchItems) {
            // 业务类别
            long fetchitemtypeId = fetchitemtypeMap.get(fetchitem.getLong("id"));
            String longnumber = longnumberMap.get(fetchitem.getLong("id"));

            // With no candidates there is nothing to update for any item, so the outer loop stops.
            if (ObjectUtils.isEmpty(itemsByBiztype)) {
                break;
            }
            for (DynamicObject candidate : itemsByBiztype) {
                long candidateBiztypeId = candidate.getLong("biztype.id");
                String candidateLongnumber = candidate.getString("longnumber");
                // A candidate without a long number cannot be placed in the tree and is skipped.
                if (ObjectUtils.isEmpty(candidateLongnumber)) {
                    continue;
                }
                //如果当前是父节点则修改所有子节点的业务类别
                if (fetchitem.getLong("id") != candidate.getLong("id") &&
                        candidateLongnumber.startsWith(longnumber + ".") &&
                        candidateBiztypeId != fetchitemtypeId) {
                    // The dot in the prefix test keeps siblings apart: for item 001.002, candidate
                    // 001.002.005 matches but 001.0021 does not. The item itself is excluded by
                    // id, and a descendant already on the new type is left out so that only real
                    // changes are saved.
                    candidate.set("biztype",fetchitemtypeId);
                    modifyDynamicObjects.add(candidate);
                }
            }
        }

        if (CollectionUtils.isNotEmpty(modifyDynamicObjects)){
            // Descendants are saved during the operation's transaction, together with the items
            // being saved.
            SaveServiceHelper.save(modifyDynamicObjects.toArray(new DynamicObject[0]));
        }
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.getValidators().add(new AbstractValidator() {
            @Override
            public void validate() {
                for (ExtendedDataEntity dataEntity : this.dataEntities) {
                    DynamicObject fetchItem = dataEntity.getDataEntity();
                    //dbFetchItem==null代表是新增数据,否则是修改数据
                    DynamicObject dbFetchItem = QueryServiceHelper.queryOne(
                        "itp_fetchitem", "name,number,taxationsys,parent,issystem,biztype"
                        , new QFilter[] {new QFilter("id", "=", fetchItem.get("id"))});
                    // Missing references become "0", so the string comparisons below never meet
                    // null and an empty reference on both sides still counts as equal.
                    String taxId = fetchItem.getDynamicObject("taxationsys") == null ? "0"
                        : fetchItem.getDynamicObject("taxationsys").getString("id");
                    String biztypeId = fetchItem.getDynamicObject("biztype") == null ? "0"
                        : fetchItem.getDynamicObject("biztype").getString("id");
                    DynamicObject parent = fetchItem.getDynamicObject("parent");
                    String parentId = parent==null ? "0":parent.getString("id");
                    DynamicObject parentTaxationSys = parent==null ? null:parent.getDynamicObject("taxationsys");
                    DynamicObject parentBizType = parent==null ? null:parent.getDynamicObject("biztype");
                    String parentTaxId = parentTaxationSys == null ? "0":parentTaxationSys.getString("id");
                    String parentBiztypeId = parentBizType == null ? "0":parentBizType.getString("id");
                    //1、校验税制是否可以修改
                    if (dbFetchItem != null){
                        String dbTaxId = dbFetchItem.getString("taxationsys");
                        // This comparison runs only for stored items, so a new item may take any
                        // tax system.
                        if (!taxId.equals(dbTaxId)){
                            this.addErrorMessage(dataEntity,ResManager.loadKDString("取数项目新增后，税收制度不可修改。","FetchItemSaveOp_0","taxc-itp",new Object[0]));
                        }
                    }
                    //2、获取父级，校验父级税制、业务类别与当前是否一致
                    if (parent != null) {
                        // A top-level item has no parent and skips both checks; otherwise each
                        // mismatch is reported as its own message.
                        if (!taxId.equalsIgnoreCase(parentTaxId)) {
                            this.addErrorMessage(dataEntity, ResManager.loadKDString("上级项目税制与税收制度不匹配。", "FetchItemSaveOp_1", "taxc-itp", new Object[0]));
                        }
                        if (!biztypeId.equalsIgnoreCase(parentBiztypeId)) {
                            this.addErrorMessage(dataEntity, ResManager.loadKDString("当前取数项目业务类别与上级不一致，请先修改上级。", "FetchItemSaveOp_2", "taxc-itp", new Object[0]));
                        }
                    }
                    //3、已保存的系统预设项目只能修改业务类别
                    boolean isSystem = fetchItem.getBoolean("issystem");
                    // Business type is left out of the comparison below, so it is the only one of
                    // these fields a saved preset item may change.
                    if (isSystem && dbFetchItem != null) {
                        String number = fetchItem.getString("number");
                        String name = fetchItem.getString("name");
                        String dbNumber = dbFetchItem.getString("number");
                        String dbName = dbFetchItem.getString("name");
                        String dbTaxId = dbFetchItem.getString("taxationsys");
                        String dbParentId = dbFetchItem.getString("parent");
                        if (!(StringUtils.equals(name,dbName) && StringUtils.equals(number,dbNumber)
                                && StringUtils.equals(taxId,dbTaxId) && StringUtils.equals(parentId,dbParentId))) {
                            this.addErrorMessage(dataEntity,ResManager.loadKDString("系统预设的数据只能修改业务类别。","FetchItemSaveOp_3","taxc-itp",new Object[0]));
                        }
                    }
                }
            }
        });
    }
}
