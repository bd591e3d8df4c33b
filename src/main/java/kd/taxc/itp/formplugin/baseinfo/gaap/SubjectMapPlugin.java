/*
 * Drives the edit form of a subject-mapping bill. Its header holds a group subject table, a local
 * subject table and the issame flag, and its grid "entryentity" has rows that pair a group
 * subject, a local subject, a compare form and a compare field. The plugin narrows the F7 pickers
 * for those four row fields and switches must-input on the two tables when issame changes. It
 * locks the tables and issame once a bill is saved or reopened. Changing either table while rows
 * hold data asks for confirmation, and confirmCallBack either clears the grid or puts the old
 * value back. The page cache shares "_change" flags and the previous table values between
 * showConfirmTips and confirmCallBack.
 */
package kd.taxc.itp.formplugin.baseinfo.gaap;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.itp.business.taxorg.ItpTaxOrgCommonBusiness;

/**
 * @Describe 科目映射表
 */
public class SubjectMapPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {
	/**
	 * Compared with the string form of the bill id, so an id of 0 marks a bill that has not been
	 * saved yet.
	 */
	private static final String ZERO = "0";
	private static final String SAVE = "save";
	private static final String TRUE = "true";
	/**
	 * Page cache keys whose values are the strings "true" or "false"; "false" marks the next
	 * change of that table as a restore from confirmCallBack that must not prompt again.
	 */
	private static final String GROUPSUBJECTS_CHANGE = "groupsubjects_change";
	private static final String LOCALSUBJECTS_CHANGE = "localsubjects_change";
	private static final String ISSAME = "issame";
	private static final String ISSAME_CHANGE = "issame_change";

	@Override
	public void registerListener(EventObject e) {
		// All four controls share this plugin as their F7 listener, so beforeF7Select must branch
		// on these same four keys.
		super.registerListener(e);
		BasedataEdit groupsubjectsid = this.getControl("groupsubjectsid");
		groupsubjectsid.addBeforeF7SelectListener(this);
		BasedataEdit localsubjectsid = this.getControl("localsubjectsid");
		localsubjectsid.addBeforeF7SelectListener(this);
		BasedataEdit compareform = this.getControl("compareform");
		compareform.addBeforeF7SelectListener(this);
		BasedataEdit comparefield = this.getControl("comparefield");
		comparefield.addBeforeF7SelectListener(this);
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		// 设置编辑框是否为必录项
		setEditIsView();
		Long id = this.getModel().getDataEntity().getLong("id");
		// Any id other than 0 is an existing bill being edited.
		if (!ZERO.equalsIgnoreCase(String.valueOf(id))) {// 修改
			long orgId = RequestContext.get().getOrgId();
			// 获取当前组织拥有的企业主体权限
			List<Long> allPermOrgs = ItpTaxOrgCommonBusiness.getAllPermOrgs(this.getView(),
					"4715a0df000000ac");
			// 当前组织，不包含在拥有权限的企业主体中
			if (!allPermOrgs.contains(orgId)) {
				// If the current org is in the returned list, checkmodify keeps its loaded value.
				this.getModel().setValue("checkmodify", false);// 校验按钮为否
			}
			// On an existing bill both tables and issame are locked, so the saved mapping rows
			// cannot be orphaned by a table change.
			this.getView().setEnable(false, ISSAME, "groupsubjects", "localsubjects");
		}
		// Setting the flags to "true" on every bind makes the first user change of each table go
		// through the confirmation path.
		getPageCache().put(GROUPSUBJECTS_CHANGE, TRUE);
		getPageCache().put(LOCALSUBJECTS_CHANGE, TRUE);
		getPageCache().put(ISSAME_CHANGE, TRUE);
		// Clears the dirty state left by the setValue and cache writes above, so binding alone
		// does not count as a user edit.
		getModel().setDataChanged(false);
	}

	@Override
	public void afterLoadData(EventObject e) {
		// 高度自适应分录列表
		Map<String, Object> map = new HashMap<>(2);
		map.put("heightLimit", false);
		this.getView().updateControlMetadata("entryentity", map);
	}

	public void beforeF7Select(BeforeF7SelectEvent evt) {
		String name = evt.getProperty().getName();
		if ("groupsubjectsid".equalsIgnoreCase(name)) {
			ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
			// With issame on, group subjects already used in any row are hidden, so each group
			// subject can be mapped only once; rows holding ids 101 and 102 give the filter id
			// not_in [101, 102].
			boolean isSame = this.getModel().getDataEntity().getBoolean(ISSAME);
			if (isSame) {
				DynamicObjectCollection entryRows = this.getModel().getEntryEntity("entryentity");
				List<String> lids = new ArrayList<>(12);
				for (DynamicObject entryRow : entryRows) {
					if (entryRow.get("groupsubjectsid") != null) {
						String lid = entryRow.getDynamicObject("groupsubjectsid").getString("id");
						lids.add(lid);
					}
				}
				if (lids.size() > 0) {
					// 排除当前选择的数据
					QFilter qFilter = new QFilter("id", QCP.not_in, lids);
					// setFilter replaces the list filter, while the tree filter gets the exclusion
					// appended, and no filter is added when the list is empty.
					listShowParameter.getListFilterParameter().setFilter(qFilter);
					listShowParameter.getTreeFilterParameter().getQFilters().add(qFilter);// 树形结构
				}
			}
			// 启用状态并且是该集团科目表下的科目
			QFilter enadbleFilter = new QFilter("enable", QCP.equals, "1");
			// Limits the picker to subjects of the group table chosen in the header.
			QFilter jtQfilter = new QFilter("accounttable", QCP.equals, this.getModel().getValue("groupsubjects"));
			listShowParameter.getListFilterParameter().getQFilters().add(enadbleFilter);
			listShowParameter.getListFilterParameter().getQFilters().add(jtQfilter);
			listShowParameter.getTreeFilterParameter().getQFilters().add(enadbleFilter);
			listShowParameter.getTreeFilterParameter().getQFilters().add(jtQfilter);
		} else if ("localsubjectsid".equalsIgnoreCase(name)) {
			ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
			// Only one local subject can be picked per row.
			listShowParameter.setMultiSelect(false);
			DynamicObjectCollection entryRows = this.getModel().getEntryEntity("entryentity");
			List<String> lids = new ArrayList<>(12);
			// The current row's group subject is compared with each row's by number, ignoring
			// case, and the local subjects of matching rows are hidden; for rows (G1,L1), (G1,L2),
			// (G2,L3) and a current row on G1, L1 and L2 are hidden and L3 stays. Rows with no
			// group subject match only when the current one is empty too.
			for (DynamicObject entryRow : entryRows) {
				// 防止本币科目为空，如果选中的集团科目为空，则在分录内查到集团科目为空，对应的本币科目
				if ((this.getModel().getValue("groupsubjectsid") == null && entryRow.get("groupsubjectsid") == null)
						|| (entryRow.getDynamicObject("groupsubjectsid") != null
								&& this.getModel().getValue("groupsubjectsid") != null
								&& ((DynamicObject) this.getModel().getValue("groupsubjectsid")).getString("number")
										.equalsIgnoreCase(entryRow.getDynamicObject("groupsubjectsid").getString("number")))) {
					if (entryRow.getDynamicObject("localsubjectsid") != null) {
						String lid = entryRow.getDynamicObject("localsubjectsid").getString("id");
						lids.add(lid);
					}
				}
			}
			if (lids.size() > 0) {
				// 排除当前选择的数据
				QFilter qFilter = new QFilter("id", QCP.not_in, lids);
				listShowParameter.getListFilterParameter().setFilter(qFilter);
				listShowParameter.getTreeFilterParameter().getQFilters().add(qFilter);
			}
			// 启用状态并且是该本币科目表下的科目
			QFilter enadbleFilter = new QFilter("enable", QCP.equals, "1");
			// Limits the picker to subjects of the local table chosen in the header.
			QFilter bdQfilter = new QFilter("accounttable", QCP.equals, this.getModel().getValue("localsubjects"));
			listShowParameter.getListFilterParameter().getQFilters().add(enadbleFilter);
			listShowParameter.getTreeFilterParameter().getQFilters().add(enadbleFilter);
			listShowParameter.getListFilterParameter().getQFilters().add(bdQfilter);
			listShowParameter.getTreeFilterParameter().getQFilters().add(bdQfilter);
		} else if ("compareform".equalsIgnoreCase(name)) {
			// Fetches only the id of the single peek-rule record whose billno is "RULE-CIT-WP".
			DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(
					"tctb_datasource_peek_rule", "id", new QFilter[] {
							new QFilter("billno", QCP.equals, "RULE-CIT-WP") });
			QFilter rulesQfilter;
			// 数据取数规则
			if (dynamicObject != null) {
				rulesQfilter = new QFilter("peekrule.fbasedataid", QCP.in, dynamicObject.getLong("id"));
			} else {
				// With no such rule, an equals-0 condition is used instead of leaving the compare
				// form picker without a rule filter.
				rulesQfilter = new QFilter("peekrule.fbasedataid", QCP.equals, 0);
			}
			// and() folds the enable condition into the same filter object, so both conditions
			// reach setFilter together.
			rulesQfilter.and("enable", QCP.equals, "1");// 启用状态
			// 比对表单按取数规则筛选
			ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
			listShowParameter.setMultiSelect(false);
			listShowParameter.getListFilterParameter().setFilter(rulesQfilter);
		} else if ("comparefield".equalsIgnoreCase(name)) {
			// The compare field choices depend on the compare form already picked in the row.
			Object obj = this.getModel().getValue("compareform");
			if (obj != null) {
				DynamicObject compareForm = (DynamicObject) obj;
				long id = compareForm.getLong("id");
				DynamicObject datasource = BusinessDataServiceHelper.loadSingle("tctb_custom_datasource",
						"bizname,entityname,entryentity.bizsubname,entryentity.isamount",
						new QFilter[] {
								new QFilter("id", QCP.equals, id) });
				List<Long> ids = new ArrayList<>(12);
				if (datasource != null) {
					DynamicObjectCollection entryRows = (DynamicObjectCollection) datasource
							.get("entryentity");
					for (DynamicObject entryRow : entryRows) {
						// Only datasource entry rows flagged isamount are collected, by their
						// entry id; a null flag is skipped.
						if ((entryRow.get("isamount") != null) && entryRow.getBoolean("isamount")) {
							ids.add(entryRow.getLong("id"));
						}
					}
				}
				// The in filter is built even when ids stays empty because the datasource was not
				// found or had no isamount rows.
				QFilter qFilter = new QFilter("id", QCP.in, ids);
				ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
				listShowParameter.setMultiSelect(false);
				listShowParameter.getListFilterParameter().setFilter(qFilter);
			} else {
				// Without a compare form the picker is not opened and the user is told to pick one
				// first.
				evt.setCancel(true);
				this.getView().showErrorNotification(
						ResManager.loadKDString("请先选择比对表单。", "SubjectMapPlugin_0", "taxc-itp", new Object[0]));
			}
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String name = e.getProperty().getName();
		if ("issame".equalsIgnoreCase(name)) {
			setEditIsView();
		} else if ("groupsubjects".equalsIgnoreCase(name)) {
			// Only the first entry of the change set is read for the old value.
			Object oldValue = e.getChangeSet()[0].getOldValue();
			showConfirmTips(name, oldValue);
		} else if ("localsubjects".equalsIgnoreCase(name)) {
			Object oldValue = e.getChangeSet()[0].getOldValue();
			showConfirmTips(name, oldValue);
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs evt) {
		super.afterDoOperation(evt);
		// Runs only for a successful operation, and of those only save locks the fields.
		if (evt.getOperationResult() != null && evt.getOperationResult().isSuccess()) {
			String key = evt.getOperateKey();
			if (SAVE.equalsIgnoreCase(key)) {
				this.getView().setEnable(Boolean.FALSE, new String[] { "groupsubjects", "localsubjects", ISSAME });
			}
		}
	}

	/**
	 * 根据集团科目是否与本地科目相同设置编辑框是否为必录项
	 */
	private void setEditIsView() {
		boolean isSame = (Boolean) this.getModel().getValue(ISSAME);
		FieldEdit localsubjects = this.getControl("localsubjects");
		FieldEdit groupsubjects = this.getControl("groupsubjects");
		// When issame is on, neither table is required; when it is off, both are.
		if (isSame) {
			groupsubjects.setMustInput(false);
			localsubjects.setMustInput(false);
		} else {
			groupsubjects.setMustInput(true);
			localsubjects.setMustInput(true);
		}
	}

	/**
	 * 提示保存弹框
	 * 
	 * @param fieldKey
	 * @param oldValue
	 */
	private void showConfirmTips(String fieldKey, Object oldValue) {
		if (StringUtils.equalsIgnoreCase(fieldKey, "groupsubjects")) {
			// A "true" flag means a user edit: the old value is cached as a string, empty for
			// null, and the confirm shows only if the grid has data. Otherwise the edit stands
			// without a prompt.
			if (TRUE.equalsIgnoreCase(getPageCache().get(GROUPSUBJECTS_CHANGE))) {
				getPageCache().put("groupsubjects", oldValue == null ? "" : ((DynamicObject) oldValue).getString("id"));
				ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener(fieldKey, this);
				if (hasEntryRows()) {
					this.getView().showConfirm(
							ResManager.loadKDString("修改“集团科目表”，将清空科目映射中的数据，确认要修改吗？", "SubjectMapPlugin_1",
									"taxc-itp", new Object[0]),
							MessageBoxOptions.OKCancel, confirmCallBackListener);
				}
			} else {
				// A "false" flag means this change is the restore done by confirmCallBack, so the
				// flag is reset to "true" and no dialog is shown.
				getPageCache().put(GROUPSUBJECTS_CHANGE, TRUE);
			}
		} else if (StringUtils.equalsIgnoreCase(fieldKey, "localsubjects")) {
			if (TRUE.equalsIgnoreCase(getPageCache().get(LOCALSUBJECTS_CHANGE))) {
				getPageCache().put("localsubjects", oldValue == null ? "" : ((DynamicObject) oldValue).getString("id"));
				ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener(fieldKey, this);
				if (hasEntryRows()) {
					this.getView().showConfirm(
							ResManager.loadKDString("修改“本地科目表”，将清空科目映射中的数据，确认要修改吗？", "SubjectMapPlugin_2",
									"taxc-itp", new Object[0]),
							MessageBoxOptions.OKCancel, confirmCallBackListener);
				}
			} else {
				getPageCache().put(LOCALSUBJECTS_CHANGE, TRUE);
			}
		}
	}

	/**
	 * 分录中是否存在数据（判断是否有非空的行）
	 * 
	 * @return
	 */
	private boolean hasEntryRows() {
		int size = this.getModel().getEntryRowCount("entryentity");
		// More than one row always counts as data. A single row counts only if one of the four row
		// fields, read without a row index, is non-null.
		if (size > 1) {
			return true;
		} else if ((size == 1) && ((getModel().getValue("groupsubjectsid") != null)
				|| (getModel().getValue("localsubjectsid") != null) || (getModel().getValue("compareform") != null)
				|| (getModel().getValue("comparefield") != null))) {
			return true;
		} else {
			return false;
		}
	}

	/*
	 * 信息提示框回调，新增分录行
	 */
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		// The callback id is the field key given to ConfirmCallBackListener in showConfirmTips.
		if ("groupsubjects".equals(messageBoxClosedEvent.getCallBackId())) {
			if (messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
				// Confirming clears every row and then adds one blank row, so the grid is never
				// left empty.
				getModel().deleteEntryData("entryentity");
				getModel().createNewEntryRow("entryentity");
			} else {
				// The flag must be set to "false" before setValue, because setValue fires
				// propertyChanged and then showConfirmTips, which would otherwise prompt again for
				// the restore.
				getPageCache().put(GROUPSUBJECTS_CHANGE, "false");
				getModel().setValue("groupsubjects", getPageCache().get("groupsubjects"));
			}
		} else if ("localsubjects".equals(messageBoxClosedEvent.getCallBackId())) {
			if (messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
				getModel().deleteEntryData("entryentity");
				getModel().createNewEntryRow("entryentity");
			} else {
				getPageCache().put(LOCALSUBJECTS_CHANGE, "false");
				getModel().setValue("localsubjects", getPageCache().get("localsubjects"));
				// Cancelling a local table change also turns issame off if it was on, and that
				// change in turn makes both tables required through propertyChanged.
				if (getModel().getDataEntity().getBoolean(ISSAME)){
					getModel().setValue(ISSAME,false);
				}
			}
		}
	}
	
}
