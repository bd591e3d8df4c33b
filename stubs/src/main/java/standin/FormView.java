// The stand-in's form view (DESIGN §3): opens a bill, form or list with the plug-ins the registry
// names and fires their hooks in the host's order; runs operations, lookups, confirms and close
// callbacks; records what the user would see in the Journal.
package standin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.LoadDataEventArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.list.ControlFilters;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class FormView implements IListView {

    private static final List<FormView> OPEN = new ArrayList<>();
    /** Set while an operation run behind the licence check opens its forms behind it too. */
    private static boolean opensBehindLicenceCheck;

    private final FormShowParameter showParameter;
    private final String entityId;
    private final boolean list;
    private final FormView parent;
    private final String pageId = String.valueOf(Store.get().newId());
    private final DataModel model;
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new HashMap<>();
    private final PageCache pageCache = new PageCache();
    private final Map<String, Boolean> enabled = new HashMap<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private final ControlFilters controlFilters = new ControlFilters();
    private final Map<String, FormView> embedded = new HashMap<>();
    /** The header values as the user last saw them, so that updateView shows only what code changed. */
    private final Map<String, String> shown = new HashMap<>();
    private ConfirmCallBackListener pendingConfirm;
    private boolean closed;

    private FormView(FormShowParameter showParameter, String entityId, boolean list, FormView parent) {
        this.showParameter = showParameter;
        this.entityId = entityId;
        this.list = list;
        this.parent = parent;
        this.model = new DataModel(this, new DynamicObject(entityId));
    }

    /** The form last opened and not closed, or null. */
    public static FormView current() {
        return OPEN.isEmpty() ? null : OPEN.get(OPEN.size() - 1);
    }

    /** The open form whose opener waits for its close under this action id. */
    public static FormView opened(String actionId) {
        for (int i = OPEN.size() - 1; i >= 0; i--) {
            FormView view = OPEN.get(i);
            if (view.showParameter.getCloseCallBack() != null
                    && actionId.equals(view.showParameter.getCloseCallBack().getActionId())) {
                return view;
            }
        }
        throw new IllegalStateException("no open form for " + actionId);
    }

    /** Forgets every open form (a new script or test). */
    public static void reset() {
        OPEN.clear();
    }

    /** Opens a bill (new without a pk) or, for a list show parameter, a list. */
    public static FormView open(FormShowParameter parameter, FormView parent) {
        return open(parameter, parent, null);
    }

    /** As above; a new bill starts from the given data (a copy) when there is one. */
    static FormView open(FormShowParameter parameter, FormView parent, DynamicObject initialData) {
        return open(parameter, parent, initialData, parent != null && opensBehindLicenceCheck);
    }

    /** Opens a form starting behind the licence check: preOpenForm, where the licence plug-in refuses, is not run. */
    public static FormView openBehindLicenceCheck(FormShowParameter parameter) {
        return open(parameter, null, null, true);
    }

    private static FormView open(FormShowParameter parameter, FormView parent, DynamicObject initialData, boolean behindLicenceCheck) {
        boolean list = parameter instanceof ListShowParameter;
        String entity = list ? ((ListShowParameter) parameter).getBillFormId() : parameter.getFormId();
        FormView view = new FormView(parameter, entity, list, parent);
        if (list) {
            ((ListShowParameter) parameter).getShowParameter().getCustomParams()
                    .forEach(parameter.getCustomParams()::putIfAbsent);
        }
        Object pk = parameter.getPkId();
        boolean stored = !list && !Values.isEmpty(pk);
        if (stored) {
            DynamicObject data = BusinessDataServiceHelper.loadSingle(pk, entity);
            if (data == null) {
                throw new IllegalArgumentException("no " + entity + " with id " + pk);
            }
            view.model.setData(data);
        } else if (initialData != null) {
            view.model.setData(initialData);
        } else if (!list) {
            view.model.getDataEntity().getValues().putAll(Registry.get().defaults(entity));
        }
        for (String className : list ? Registry.get().listPlugins(entity) : Registry.get().formPlugins(entity)) {
            AbstractFormPlugin plugin = Registry.create(className);
            plugin.setView(view);
            view.plugins.add(plugin);
        }
        Journal.add(view.tag() + "opened " + (list ? "list" : stored ? "#" + pk : "new")
                + (parameter.getCustomParams().isEmpty() ? "" : " params " + parameter.getCustomParams())
                + (list && ((ListShowParameter) parameter).getListFilterParameter().getFilter() != null
                        ? " filter " + ((ListShowParameter) parameter).getListFilterParameter().getFilter() : "")
                + (parameter.getOpenStyle().getShowType() == null ? "" : " as " + parameter.getOpenStyle().getShowType())
                + (behindLicenceCheck ? " behind the licence check" : ""));
        PreOpenFormEventArgs preOpen = new PreOpenFormEventArgs(parameter);
        if (!behindLicenceCheck) {
            view.plugins.forEach(p -> p.preOpenForm(preOpen));
        }
        if (preOpen.isCancel()) {
            Journal.add(view.tag() + "not opened" + (preOpen.getCancelMessage() == null ? "" : ": " + preOpen.getCancelMessage()));
            return null;
        }
        OPEN.add(view);
        EventObject e = new EventObject(view);
        view.plugins.forEach(AbstractFormPlugin::initialize);
        view.plugins.forEach(p -> p.registerListener(e));
        if (stored) {
            LoadDataEventArgs load = new LoadDataEventArgs(view.model);
            view.plugins.forEach(p -> p.loadData(load));
            view.plugins.forEach(p -> p.afterLoadData(e));
        } else {
            view.plugins.forEach(p -> p.afterCreateNewData(e));
        }
        if (list) {
            view.initFilters();
        }
        view.plugins.forEach(p -> p.beforeBindData(e));
        view.plugins.forEach(p -> p.afterBindData(e));
        view.model.setDataChanged(false);
        view.loadBillLists();
        return view;
    }

    /** The list's common filter columns from the registry, their defaults taken as the filter. */
    private void initFilters() {
        FilterContainerInitEvent event = new FilterContainerInitEvent();
        for (String field : Registry.get().listFilters(entityId)) {
            event.getCommonFilterColumns().add(new CommonFilterColumn(field));
        }
        FilterContainerInitArgs args = new FilterContainerInitArgs(event);
        listPlugins().forEach(p -> p.filterContainerInit(args));
        for (FilterColumn column : event.getCommonFilterColumns()) {
            if (!column.getDefaultValues().isEmpty()) {
                setFilter(column.getFieldName(), new ArrayList<>(column.getDefaultValues()));
            }
            if (((CommonFilterColumn) column).isMustInput()) {
                Journal.add(tag() + "filter " + column.getFieldName() + " must be filled");
            }
        }
    }

    private List<AbstractListPlugin> listPlugins() {
        List<AbstractListPlugin> out = new ArrayList<>();
        for (AbstractFormPlugin p : plugins) {
            if (p instanceof AbstractListPlugin) {
                out.add((AbstractListPlugin) p);
            }
        }
        return out;
    }

    /** A list filter value, as a user picks it; a reference's name or number column filters by its id. */
    public void setFilter(String field, List<Object> values) {
        String key = field.replaceFirst("\\.(name|number)$", ".id");
        controlFilters.setFilter(key, values);
        Journal.add(tag() + "filter " + key + " = " + values);
    }

    /** Opens a bill from the list (new, copy of the focused row, or the focused row). */
    private void showBill(String key) {
        BillShowParameter bill = new BillShowParameter();
        bill.setFormId(entityId);
        DynamicObject data = null;
        Object focus = getFocusRowPkId();
        if (("modify".equals(key) || "view".equals(key)) && focus != null) {
            bill.setPkId(focus);
            bill.setBillStatus("view".equals(key) ? OperationStatus.VIEW : OperationStatus.EDIT);
        } else if ("copy".equals(key) && focus != null) {
            data = Store.get().findById(Values.toLong(focus));
            data.getValues().remove("id");
            data.getValues().values().stream().filter(v -> v instanceof DynamicObjectCollection)
                    .forEach(v -> ((DynamicObjectCollection) v).forEach(r -> r.getValues().remove("id")));
        }
        BeforeShowBillFormEvent event = new BeforeShowBillFormEvent(this, bill);
        listPlugins().forEach(p -> p.beforeShowBill(event));
        open(bill, this, data);
    }

    /** Loads the embedded bill lists: their filter, then each SetFilterListener's, over the entity the registry names. */
    private void loadBillLists() {
        for (Map.Entry<String, Control> e : controls.entrySet()) {
            if (e.getValue() instanceof BillList) {
                BillList billList = (BillList) e.getValue();
                SetFilterEvent evt = new SetFilterEvent(billList);
                if (billList.getFilter() != null) {
                    evt.getQFilters().add(billList.getFilter());
                }
                billList.getSetFilterListeners().forEach(l -> l.setFilter(evt));
                Journal.add(tag() + e.getKey() + " shows " + ids(Registry.get().refEntity(entityId, e.getKey()), evt.getQFilters()));
            }
        }
    }

    /** The rows a list shows: its show parameter's list filter, its filter values and each list plug-in's setFilter. */
    private void showRows() {
        SetFilterEvent evt = new SetFilterEvent(this);
        listPlugins().forEach(p -> p.setFilter(evt));
        List<QFilter> filters = listFilters((ListShowParameter) showParameter);
        filters.addAll(evt.getQFilters());
        controlFilters.getFilters().forEach((field, values) -> filters.add(new QFilter(field, "in", values)));
        Journal.add(tag() + "shows " + ids(entityId, filters));
    }

    /** The filters of a list's or lookup's show parameter. */
    private static List<QFilter> listFilters(ListShowParameter parameter) {
        List<QFilter> filters = new ArrayList<>(parameter.getListFilterParameter().getQFilters());
        if (parameter.getListFilterParameter().getFilter() != null) {
            filters.add(parameter.getListFilterParameter().getFilter());
        }
        return filters;
    }

    /** The ids of the entity's rows that the filters let through. */
    private static List<Object> ids(String entity, List<QFilter> filters) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject row : Queries.load(entity, filters.toArray(new QFilter[0]), "id")) {
            ids.add(row.getPkValue());
        }
        return ids;
    }

    /** Shows a page inside this form (not the form later steps act on) with the given plug-in. */
    FormView embed(String formId, AbstractFormPlugin plugin) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        FormView page = new FormView(parameter, formId, false, this);
        plugin.setView(page);
        page.plugins.add(plugin);
        embedded.put(page.pageId, page);
        return page;
    }

    String tag() {
        return "[" + entityId + (list ? " list" : "") + "] ";
    }

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    public Boolean getEnabled(String key) {
        return enabled.get(key);
    }

    public Boolean getVisible(String key) {
        return visible.get(key);
    }

    public boolean isClosed() {
        return closed;
    }

    /** Selects list rows by primary key (the first is the focused row). */
    public void select(List<?> pks) {
        selectedRows.clear();
        for (Object pk : pks) {
            selectedRows.add(new ListSelectedRow(Values.toLong(pk)));
        }
    }

    // ---- user actions ----

    /** A toolbar click: beforeItemClick, then the operation the registry binds to the item. */
    public void click(String itemKey) {
        String operation = Registry.get().itemOperation(entityId, itemKey);
        BeforeItemClickEvent evt = new BeforeItemClickEvent(this, itemKey, operation);
        plugins.forEach(p -> p.beforeItemClick(evt));
        if (evt.isCancel()) {
            Journal.add(tag() + "click " + itemKey + " cancelled");
        } else if (operation != null) {
            invokeOperation(operation);
        }
    }

    /** Opens the lookup of a reference field (entry field when row >= 0). */
    public void lookup(String field, int row) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_listf7");
        parameter.setLookUp(true);
        parameter.setBillFormId(Registry.get().refEntity(entityId, field));
        String entry = model.entryOf(field);
        if (row >= 0 && entry != null) {
            model.setEntryCurrentRowIndex(entry, row);
        }
        BeforeF7SelectEvent evt = new BeforeF7SelectEvent(getControl(field), () -> field, row, parameter);
        Control control = controls.get(field);
        if (control instanceof BasedataEdit) {
            for (BeforeF7SelectListener listener : ((BasedataEdit) control).getBeforeF7SelectListeners()) {
                listener.beforeF7Select(evt);
            }
        }
        if (evt.isCancel()) {
            Journal.add(tag() + "lookup " + field + " not opened");
            return;
        }
        List<QFilter> filters = listFilters(parameter);
        String offered = parameter.getBillFormId() == null ? "" : " offers " + ids(parameter.getBillFormId(), filters);
        Journal.add(tag() + "lookup " + field + " filters " + filters + offered);
    }

    /** The answer to the pending confirm; OK arrives as Yes. */
    public void answer(String answer) {
        ConfirmCallBackListener confirm = pendingConfirm;
        if (confirm == null) {
            throw new IllegalStateException("no confirm is open");
        }
        pendingConfirm = null;
        MessageBoxResult result = "Yes".equalsIgnoreCase(answer) || "OK".equalsIgnoreCase(answer)
                ? MessageBoxResult.Yes : "No".equalsIgnoreCase(answer) ? MessageBoxResult.No : MessageBoxResult.Cancel;
        MessageBoxClosedEvent evt = new MessageBoxClosedEvent(this, confirm.getCallBackId(), result);
        new ArrayList<>(plugins).forEach(p -> p.confirmCallBack(evt));
    }

    /** Closes this form, handing the return data to its opener's close callback. */
    public void closeWith(Object returnData) {
        close();
        CloseCallBack callBack = showParameter.getCloseCallBack();
        if (callBack != null && callBack.getPlugin() instanceof AbstractFormPlugin) {
            ((AbstractFormPlugin) callBack.getPlugin()).closedCallBack(
                    new ClosedCallBackEvent(this, callBack.getActionId(), returnData));
        }
    }

    /** Runs an operation as the form would: beforeDoOperation, the operation, afterDoOperation. */
    public OperationResult operate(String key) {
        return operate(key, false);
    }

    /**
     * Runs an operation behind the licence check: a plug-in whose beforeDoOperation holds the check
     * runs only the part after it (BehindLicenceCheck).
     */
    public OperationResult operateBehindLicenceCheck(String key) {
        return operate(key, true);
    }

    /** As operateBehindLicenceCheck; a form the operation opens (a list row's bill, a linked bill) opens behind the licence check too. */
    public OperationResult operateOpeningBehindLicenceCheck(String key) {
        opensBehindLicenceCheck = true;
        try {
            return operate(key, true);
        } finally {
            opensBehindLicenceCheck = false;
        }
    }

    private OperationResult operate(String key, boolean behindLicenceCheck) {
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(FormOperate.of(key));
        if (list) {
            before.setListSelectedData(selectedRows);
        }
        for (AbstractFormPlugin p : plugins) {
            java.lang.reflect.Method licensed = behindLicenceCheck ? BehindLicenceCheck.method(p, "beforeDoOperation") : null;
            if (licensed == null) {
                p.beforeDoOperation(before);
            } else {
                BehindLicenceCheck.call(licensed, p, before);
            }
        }
        if (before.isCancel()) {
            Journal.add(tag() + "operation " + key + " cancelled");
            return null;
        }
        return runOperation(key);
    }

    /** The operation's own work and afterDoOperation, without beforeDoOperation. */
    public OperationResult runOperation(String key) {
        if ("close".equals(key)) {
            close();
            return new OperationResult();
        }
        if (list && ("new".equals(key) || "copy".equals(key) || "modify".equals(key) || "view".equals(key))) {
            OperationResult shown = new OperationResult();
            AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(this, key, shown);
            showBill(key);
            plugins.forEach(p -> p.afterDoOperation(after));
            return shown;
        }
        // A dynamic form's operations have no data of their own to work on; its plug-ins do the work.
        boolean dynamic = Registry.get().dynamicForm(entityId);
        DynamicObject[] objects = list
                ? BusinessDataServiceHelper.load(selectedRows.getPrimaryKeyValues(),
                        kd.bos.servicehelper.MetadataServiceHelper.getDataEntityType(entityId))
                : dynamic ? new DynamicObject[0] : new DynamicObject[]{model.getDataEntity()};
        OperationResult result = Operations.execute(key, entityId, objects, OperateOption.create());
        if ("refresh".equals(key)) {
            loadBillLists();
            if (list) {
                showRows();
            }
        }
        if (result.isSuccess() && !dynamic) {
            Journal.add(tag() + "operation " + key + " done" + (list ? " on " + result.getSuccessPkIds()
                    : "save".equals(key) ? ", id " + model.getDataEntity().getPkValue() : ""));
            if (!list && "save".equals(key)) {
                model.setDataChanged(false);
            }
        } else if (!result.isSuccess()) {
            result.getErrors().forEach(m -> Journal.add(tag() + "operation " + key + " failed: " + m));
        }
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(this, key, result);
        plugins.forEach(p -> p.afterDoOperation(after));
        return result;
    }

    // ---- IFormView ----

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public String getEntityId() {
        return entityId;
    }

    @Override
    public String getFormId() {
        return list ? showParameter.getFormId() : entityId;
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return showParameter;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getControl(String key) {
        return (T) controls.computeIfAbsent(key, k -> {
            Control c = Registry.create(Registry.get().controlType(entityId, k));
            c.setKey(k);
            return c;
        });
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            enabled.put(key, enable);
            Journal.add(tag() + (Boolean.TRUE.equals(enable) ? "enabled " : "disabled ") + key);
        }
    }

    @Override
    public void setVisible(Boolean show, String... keys) {
        for (String key : keys) {
            visible.put(key, show);
            Journal.add(tag() + (Boolean.TRUE.equals(show) ? "shown " : "hidden ") + key);
        }
    }

    @Override
    public void showErrorNotification(String message) {
        Journal.add(tag() + "error: " + message);
    }

    @Override
    public void showTipNotification(String message) {
        Journal.add(tag() + "tip: " + message);
    }

    @Override
    public void showSuccessNotification(String message) {
        Journal.add(tag() + "success: " + message);
    }

    @Override
    public void showMessage(String message) {
        Journal.add(tag() + "message: " + message);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        pendingConfirm = listener;
        Journal.add(tag() + "confirm (" + options + "): " + message);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type,
            ConfirmCallBackListener listener, Map<Integer, String> buttonNames) {
        pendingConfirm = listener;
        Map<String, String> buttons = new java.util.LinkedHashMap<>();
        for (MessageBoxResult result : MessageBoxResult.values()) {
            if (buttonNames.containsKey(result.getValue())) {
                buttons.put(result.name(), buttonNames.get(result.getValue()));
            }
        }
        Journal.add(tag() + "confirm (" + options + " " + buttons + "): " + message);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
        showConfirm(message, options, listener);
    }

    @Override
    public IFormView getView(String pageId) {
        return embedded.get(pageId);
    }

    @Override
    public <T> T getService(Class<T> type) {
        return type.cast(new FormViewPluginProxy(plugins));
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        open(parameter, this);
    }

    @Override
    public void invokeOperation(String operationKey) {
        operate(operationKey);
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        Journal.add(tag() + key + " metadata " + metadata);
    }

    /** Records a header value as shown to the user; true when it differs from what was shown before. */
    boolean shown(String key, Object value) {
        String text = Journal.show(value);
        return !java.util.Objects.equals(shown.put(key, text), text);
    }

    @Override
    public void updateView(String key) {
        if (shown(key, model.getValue(key))) {
            Journal.add(tag() + key + " = " + Journal.show(model.getValue(key)));
        }
    }

    @Override
    public void updateView() {
    }

    @Override
    public void close() {
        closed = true;
        OPEN.remove(this);
        Journal.add(tag() + "closed");
    }

    // ---- IListView ----

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    @Override
    public ControlFilters getControlFilters() {
        return controlFilters;
    }

    @Override
    public Object getFocusRowPkId() {
        return selectedRows.isEmpty() ? null : selectedRows.get(0).getPrimaryKeyValue();
    }
}
