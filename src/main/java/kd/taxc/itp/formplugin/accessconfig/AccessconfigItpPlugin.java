/*
 * Backs the tax fetch configuration bill form: it sets the caption, fills in a default
 * organization and rule type, keeps the name in step with the chosen access project, and narrows
 * each F7 lookup list. On a new bill, afterCreateNewData picks the organization, either from the
 * "orgid" custom parameter or from the user's permitted tax organizations. afterBindData then
 * applies one-shot rule-type flags left in the parent page cache. Later, beforeF7Select builds its
 * filters from the current model values, so the taxation system and organization must be set
 * before an access project can be picked.
 */
package kd.taxc.itp.formplugin.accessconfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.itp.business.taxationsys.ItpTaxationsysCommonBusiness;
import kd.taxc.itp.business.taxorg.ItpTaxOrgCommonBusiness;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 取数配置
 *
 */
public class AccessconfigItpPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {
    /**
     * Model field keys and page-cache keys shared by the handlers below; the rule type holds
     * either "public" or PRIVATE.
     */
    private static final String TABLE = "table";
    private static final String TAXATION_SYS = "taxationsys";
    private static final String ACCESS_PROJECT = "accessproject";
    private static final String TBL_SHARE = "tblshare";
    private static final String TBL_PRIUSE = "tblpriuse";
    private static final String RULE_TYPE = "ruletype";
   /**
    * ONE is both the parent page-cache flag value and the value matched on the fetch item enable
    * field.
    */
   private static final String ONE = "1";
   private static final String PRIVATE = "private";

   /**
    * Fetch item ids always added to the excluded set in the access project lookup.
    */
   private final static List<Long> FIXED_EXCLUDED_IDS = Arrays.asList(1544973714876405763L,1544973716101142528L,1544973716989985792L,
           1544973716981946369L,1544973714876405761L,1544973714876056577L,1544973714876405762L,1544973714876056578L,
           1544973718390883330L,1779061472333143040L,1544976651065366530L);

    /**
     * 绑定监听
     */
    @Override
    public void registerListener(EventObject e) {
        // F7选择之前监听
        BasedataEdit org = this.getControl("org");
        // Only controls registered here reach beforeF7Select; amountfield is registered but has no
        // branch there, so its list opens unfiltered.
        org.addBeforeF7SelectListener(this);
        BasedataEdit accessproject = this.getControl("accessproject");
        accessproject.addBeforeF7SelectListener(this);
        BasedataEdit table = this.getControl("table");
        table.addBeforeF7SelectListener(this);
        BasedataEdit taxationsys = this.getControl(TAXATION_SYS);
        taxationsys.addBeforeF7SelectListener(this);
        BasedataEdit amountfield = this.getControl("amountfield");
        amountfield.addBeforeF7SelectListener(this);
    }
    /**
     * 打开表单前添加标题
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        e.getFormShowParameter().setCaption(ResManager.loadKDString("取数配置","AccessconfigItpPlugin_0", "taxc-itp", new Object[0]));
    }

    /**
     * 字段变化监听
     *
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        if(TAXATION_SYS.equals(name)){
            this.getModel().setValue(ACCESS_PROJECT,null);
        }else if (ACCESS_PROJECT.equalsIgnoreCase(name)
                 ){
            // Only the first change set entry is read; the name copies the selected project's name
            // and is cleared when the project is removed.
            DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
            if (newValue!=null){
                this.getModel().setValue("name",newValue.getString("name"));
            }else {
                this.getModel().setValue("name",null);
            }
        }
    }

    /**
     * The parent page-cache flags are removed once applied, so a later form opened from the same
     * parent does not inherit them; if both are "1", the private check runs second and wins.
     */
    @Override
    public void afterBindData(EventObject e){
        //父页面缓存标记了共享时，设置“共享”
        if (StringUtils.equalsIgnoreCase(this.getView().getParentView().getPageCache().get(TBL_SHARE), ONE)){
            getModel().setValue(RULE_TYPE,"public");
            this.getView().getParentView().getPageCache().remove(TBL_SHARE);
        }
        //父页面缓存标记了专用时，设置“专用”
        if (StringUtils.equalsIgnoreCase(this.getView().getParentView().getPageCache().get(TBL_PRIUSE), ONE)){
            getModel().setValue(RULE_TYPE,PRIVATE);
            this.getView().getParentView().getPageCache().remove(TBL_PRIUSE);
        }

        //带入默认值后重置数据变更标记
        this.getModel().setDataChanged(false);
    }

    /**
     * 将要打开F7选择
     *
     * @param evt F7选择事件
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String name = evt.getProperty().getName();
        if (StringUtils.equalsIgnoreCase(name,"org")) {
            // A null result is replaced by an empty list, so the "in" filter is always built from
            // a list and never from null.
            List<Long> allTaxOrgs= ItpTaxOrgCommonBusiness.queryTaxcOrgIdWithPerm(this.getView());//通过权限检查的组织
            List<Long> orgList = new ArrayList<>();
            if (allTaxOrgs!=null) {
                orgList = allTaxOrgs;
            }
            QFilter idFilter = new QFilter("id","in", orgList);
            ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
            // The same filter goes on both the tree and the list panes, so neither shows
            // organizations outside the permitted set.
            formShowParameter.getTreeFilterParameter().getQFilters().add(idFilter);
            formShowParameter.getListFilterParameter().getQFilters().add(idFilter);
        }else if (ACCESS_PROJECT.equalsIgnoreCase(name)){
            Set<Long> oldAccessConfigs = new HashSet<>(12);
            DynamicObject taxationsys = (DynamicObject)this.getModel().getValue(TAXATION_SYS);
            // The project lookup depends on both the taxation system and the organization; it is
            // cancelled with a message until both are filled.
            if (taxationsys == null) {
                this.getView()
                        .showErrorNotification(ResManager.loadKDString("请先填写税收制度。","AccessconfigItpPlugin_1", "taxc-itp", new Object[0]));
                evt.setCancel(true);
                return;
            }
            DynamicObject org = (DynamicObject)this.getModel().getValue("org");
            if (org == null) {
                this.getView()
                        .showErrorNotification(ResManager.loadKDString("请先填写创建组织。","AccessconfigItpPlugin_3", "taxc-itp", new Object[0]));
                evt.setCancel(true);
                return;
            }
            //当前组织、税收制度、规则类型下已有的取数配置
            QFilter accessconfigFilter = new QFilter("org", "=", org.getLong("id"))
                    .and(new QFilter(TAXATION_SYS, "=", taxationsys.getLong("id")))
                    .and(new QFilter(RULE_TYPE, "=", this.getModel().getValue(RULE_TYPE)));
            // For private rules, projects already used by a configuration with the same
            // organization, system and rule type are hidden. For example, with org A, system S,
            // private, and an existing config for project P, P is excluded; public rules allow
            // reuse.
            if (PRIVATE.equals(this.getModel().getValue(RULE_TYPE))){//专用规则排除已配置的取数项目
                DynamicObjectCollection accessconfig = QueryServiceHelper.query("itp_accessconfig", "id,number,name,taxationsys,accessproject.id",new QFilter[] {accessconfigFilter});
                Set<Long> oldAccessConfigSet = accessconfig.stream().map(m -> m.getLong("accessproject.id")).collect(Collectors.toSet());
                if (!ObjectUtils.isEmpty(oldAccessConfigSet)){
                    oldAccessConfigs.addAll(oldAccessConfigSet);
                }
            }
            //固定排除的取数项目
            oldAccessConfigs.addAll(FIXED_EXCLUDED_IDS);
            //当前税收制度下启用的末级取数项目
            QFilter filter = new QFilter(TAXATION_SYS, "=", taxationsys.getLong("id"))
                    .and(new QFilter("isleaf", "=", true))
                    .and(new QFilter("enable", "=", ONE));
            if (PRIVATE.equals(this.getModel().getValue(RULE_TYPE))){
                // The "not in" restriction is applied only to private rules, so public rules list
                // every enabled leaf item of the system.
                filter.and(new QFilter("id", "not in", oldAccessConfigs));
            }

            DynamicObjectCollection query = QueryServiceHelper.query("itp_fetchitem", "id", new QFilter[]{filter});
            Set<Long> ids = query.stream().map(m -> m.getLong("id")).collect(Collectors.toSet());
            //追加未绑定税收制度的取数项目
            QFilter qFilter = new QFilter(TAXATION_SYS, "is null", null).or(new QFilter(TAXATION_SYS, "=", 0L));
            DynamicObjectCollection noTaxSystemListFetchItems = QueryServiceHelper.query("itp_fetchitem", "id,number,name", new QFilter[] { qFilter });
            Set<Long> noTaxSystemListFetchItemIds = noTaxSystemListFetchItems.stream().map(m -> m.getLong("id")).collect(Collectors.toSet());
            // Used and fixed ids are also removed from the unbound items; for public rules, only
            // the fixed ids are in the set here.
            noTaxSystemListFetchItemIds.removeAll(oldAccessConfigs);
            ids.addAll(noTaxSystemListFetchItemIds);
            ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
            // The final lookup shows the union of the system's eligible items and the remaining
            // unbound items, on both panes.
            formShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id","in",ids));
            formShowParameter.getTreeFilterParameter().getQFilters().add(new QFilter("id","in",ids));
        }else  if (StringUtils.equalsIgnoreCase(name,TABLE)){
            //按取数规则RULE-CIT-WP过滤
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("tctb_datasource_peek_rule", "id", new QFilter[] {
                    new QFilter("billno", "=","RULE-CIT-WP")});
            // If the peek rule record is missing, the id falls back to 0 and the table filter
            // matches only peek rule id 0.
            Long id = dynamicObject==null ? 0 : dynamicObject.getLong("id");
            QFilter peekrule = new QFilter("peekrule.fbasedataid", "=",id);
            ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
            formShowParameter.getListFilterParameter().getQFilters().add(peekrule);
        }else if (StringUtils.equalsIgnoreCase(name,TAXATION_SYS)){
            QFilter qFilter = new QFilter("enable","=", true);
            List<Long> validTaxationsys = ItpTaxationsysCommonBusiness.queryValidTaxationsys();
            // Only taxation systems that are enabled and also returned by queryValidTaxationsys
            // are listed.
            qFilter.and("id","in",validTaxationsys);
            ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
            formShowParameter.getListFilterParameter().getQFilters().add(qFilter);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // 创建组织
        Object orgid = customParams.get("orgid");
        // An org id passed by the caller takes priority over the default organization.
        if (!ObjectUtils.isEmpty(orgid)) {
            getModel().setValue("org", orgid);
        }
        // The default is used only when no "orgid" parameter was passed at all.
        if (orgid==null) {
            // 默认组织
            final String defaultOrg = getDefaultOrg();
            // getDefaultOrg returns null when the user has no permitted tax organization; the org
            // stays empty and an error is shown.
            if (StringUtils.isEmpty(defaultOrg)) {
                this.getView()
                        .showErrorNotification(ResManager.loadKDString("当前没有可用的税务组织，请前往基础资料进行配置或联系管理员。","AccessconfigItpPlugin_4", "taxc-itp", new Object[0]));
            } else {
                this.getModel().setValue("org", Long.parseLong(defaultOrg));
            }
        }
    }

    /**
     * 默认组织
     *
     * @return 默认组织id，无可用组织时返回null
     */
    private  String getDefaultOrg() {
        // 优先取当前组织
        final String currOrgId = String.valueOf(RequestContext.get().getOrgId());
        // The current organization is chosen if it is permitted, otherwise the first permitted
        // one. For example, current 100 with permitted [200,100] gives "100"; permitted [200]
        // gives "200"; an empty list gives null.
        List<Long> allTaxOrgs = ItpTaxOrgCommonBusiness.queryTaxcOrgIdWithPerm(this.getView());
        if (!CollectionUtils.isEmpty(allTaxOrgs)
                && allTaxOrgs.contains(Long.parseLong(currOrgId))) {
            return currOrgId;
        }
        // 无当前组织优先取用户有权限的第一条
        if (!ObjectUtils.isEmpty(allTaxOrgs)) {
            return allTaxOrgs.get(0).toString();
        }
        return null;
    }
}
