// The runner (DESIGN §5): plays the host for one script and prints what a user would see after
// each step. Usage: standin.Host <script.json>
package standin;

import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;

public final class Host {

    private final PrintStream out;
    /** The value the last call returned; "$" as a call's argument passes it on. */
    private static Object returned;

    public Host(PrintStream out) {
        this.out = out;
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: standin.Host <script.json>");
            System.exit(2);
        }
        String text = new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8);
        new Host(System.out).run(JSON.parseObject(text));
    }

    /** Sets up context and data, then runs the steps. */
    public void run(JSONObject script) {
        Store.reset();
        FormView.reset();
        Journal.take();
        JSONObject context = script.getJSONObject("context");
        RequestContext rc = new RequestContext();
        if (context != null) {
            rc.setCurrUserId(context.getLongValue("userId"));
            rc.setOrgId(context.getLongValue("orgId"));
        }
        RequestContext.set(rc);
        JSONObject data = script.getJSONObject("data");
        if (data != null) {
            seed(data);
        }
        JSONObject params = script.getJSONObject("params");
        if (params != null) {
            params(params);
        }
        JSONArray steps = script.getJSONArray("steps");
        for (int i = 0; steps != null && i < steps.size(); i++) {
            JSONObject step = steps.getJSONObject(i);
            out.println("> " + step.toJSONString());
            try {
                step(step);
            } catch (RuntimeException e) {
                Throwable cause = e instanceof UndeclaredThrowable ? e.getCause() : e;
                Journal.add("exception: " + (cause.getMessage() == null ? cause.toString() : cause.getMessage()));
            }
            for (String line : Journal.take()) {
                out.println("  " + line);
            }
        }
    }

    /** Seeds the store: entity name to rows; nested objects are references, arrays of objects entries. */
    public static void seed(JSONObject data) {
        for (Map.Entry<String, Object> e : data.entrySet()) {
            for (Object row : (JSONArray) e.getValue()) {
                Store.get().put(e.getKey(), toObject(e.getKey(), (JSONObject) row));
            }
        }
        // Whole numbers naming a stored row are references, as a set would make them.
        for (String entity : data.keySet()) {
            for (DynamicObject row : Store.get().rows(entity)) {
                references(row);
                Store.get().put(entity, row);
            }
        }
    }

    /** Seeds the app parameters: app to org id to key to value (rows of standin_appparam). */
    public static void params(JSONObject params) {
        for (String app : params.keySet()) {
            JSONObject orgs = params.getJSONObject(app);
            for (String org : orgs.keySet()) {
                orgs.getJSONObject(org).forEach((key, value) -> {
                    DynamicObject row = new DynamicObject("standin_appparam");
                    row.getValues().put("app", app);
                    row.getValues().put("org", Long.valueOf(org));
                    row.getValues().put("key", key);
                    row.getValues().put("value", value);
                    Store.get().put("standin_appparam", row);
                });
            }
        }
    }

    private static void references(DynamicObject row) {
        for (Map.Entry<String, Object> e : row.getValues().entrySet()) {
            if (e.getValue() instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) e.getValue()).forEach(Host::references);
            } else if (e.getValue() instanceof Long) {
                e.setValue(Values.reference(e.getKey(), e.getValue(), null));
            }
        }
    }

    private static DynamicObject toObject(String entity, JSONObject json) {
        DynamicObject obj = new DynamicObject(entity);
        for (Map.Entry<String, Object> e : json.entrySet()) {
            obj.getValues().put(e.getKey(), dated(toValue(e.getValue())));
        }
        return obj;
    }

    private static Object toValue(Object v) {
        if (v instanceof JSONObject) {
            Object id = ((JSONObject) v).get("id");
            return Values.isTextKey(id) ? toObject(null, (JSONObject) v) : DynamicObject.reference(null, ((JSONObject) v).getLongValue("id"));
        }
        if (v instanceof JSONArray) {
            JSONArray a = (JSONArray) v;
            if (!a.isEmpty() && !(a.get(0) instanceof JSONObject)) {
                List<Object> list = new ArrayList<>();
                a.forEach(x -> list.add(toValue(x)));
                return list;
            }
            DynamicObjectCollection rows = new DynamicObjectCollection();
            for (Object row : a) {
                rows.add(toObject(null, (JSONObject) row));
            }
            return rows;
        }
        if (v instanceof Integer) {
            return ((Integer) v).longValue();
        }
        return v;
    }

    /** Text written as a date ("yyyy-MM-dd") is a date, as a date field holds it. */
    private static Object dated(Object v) {
        return v instanceof String && ((String) v).matches("\\d{4}-\\d{2}-\\d{2}") ? Values.toDate(v) : v;
    }

    private FormView view() {
        FormView view = FormView.current();
        if (view == null) {
            throw new IllegalStateException("no form is open");
        }
        return view;
    }

    private void step(JSONObject step) {
        if (step.containsKey("select")) {
            view().select(step.getJSONArray("select"));
        }
        if (step.containsKey("open")) {
            String entity = step.getString("open");
            FormShowParameter parameter;
            if (step.getBooleanValue("list")) {
                ListShowParameter list = new ListShowParameter();
                list.setBillFormId(entity);
                parameter = list;
            } else {
                parameter = new FormShowParameter();
                parameter.setFormId(entity);
                parameter.setPkId(step.getLong("pk"));
            }
            JSONObject params = step.getJSONObject("params");
            if (params != null) {
                parameter.getCustomParams().putAll(params);
            }
            FormView.open(parameter, step.getBooleanValue("parent") ? FormView.current() : null);
        } else if (step.containsKey("openBehindLicenceCheck")) {
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId(step.getString("openBehindLicenceCheck"));
            parameter.setPkId(step.getLong("pk"));
            FormView.openBehindLicenceCheck(parameter);
        } else if (step.containsKey("opBehindLicenceCheck")) {
            if (step.getBooleanValue("opensBehindLicenceCheck")) {
                view().operateOpeningBehindLicenceCheck(step.getString("opBehindLicenceCheck"));
            } else {
                view().operateBehindLicenceCheck(step.getString("opBehindLicenceCheck"));
            }
        } else if (step.containsKey("loadReportBehindLicenceCheck")) {
            DeclarePages.showBehindLicenceCheck(view());
        } else if (step.containsKey("report")) {
            report(step.getString("report"), step.getJSONObject("filter"));
        } else if (step.containsKey("filter")) {
            for (Map.Entry<String, Object> e : step.getJSONObject("filter").entrySet()) {
                view().setFilter(e.getKey(), new ArrayList<>((JSONArray) e.getValue()));
            }
        } else if (step.containsKey("set")) {
            FormView view = view();
            Object value = dated(toValue(step.get("value")));
            String entry = step.getString("entry");
            if (entry == null) {
                view.getModel().setValue(step.getString("set"), value);
            } else {
                int row = step.getIntValue("row");
                DynamicObjectCollection rows = view.getModel().getEntryEntity(entry);
                while (rows.size() <= row) {
                    view.getModel().createNewEntryRow(entry);
                }
                view.getModel().setEntryCurrentRowIndex(entry, row);
                ((DataModel) view.getModel()).change(rows.get(row), step.getString("set"), value, row);
            }
        } else if (step.containsKey("f7")) {
            view().lookup(step.getString("f7"), step.containsKey("row") ? step.getIntValue("row") : -1);
        } else if (step.containsKey("click")) {
            view().click(step.getString("click"));
        } else if (step.containsKey("op")) {
            view().operate(step.getString("op"));
        } else if (step.containsKey("answer")) {
            view().answer(step.getString("answer"));
        } else if (step.containsKey("closed")) {
            FormView view = FormView.opened(step.getString("closed"));
            ListSelectedRowCollection rows = new ListSelectedRowCollection();
            JSONArray pks = step.getJSONArray("select");
            for (int i = 0; pks != null && i < pks.size(); i++) {
                rows.add(new ListSelectedRow(pks.getLong(i)));
            }
            view.closeWith(rows);
        } else if (step.containsKey("task")) {
            if ("queued".equals(step.getString("task"))) {
                Tasks.runQueued();
            } else {
                Map<String, Object> params = new HashMap<>();
                JSONObject given = step.getJSONObject("params");
                if (given != null) {
                    given.forEach((k, v) -> params.put(k, toValue(v)));
                }
                Tasks.run(String.valueOf(Store.get().newId()), step.getString("task"), params, RequestContext.get().getCurrUserId());
            }
        } else if (step.containsKey("call")) {
            returned = call(step.getString("call"), step.getJSONArray("args"));
            Journal.add("returned " + show(returned));
        } else if (step.containsKey("declare")) {
            declare(step);
        } else if (step.containsKey("print")) {
            for (Object entity : step.getJSONArray("print")) {
                for (DynamicObject row : Store.get().rows(entity.toString())) {
                    Journal.add(entity + " " + show(row));
                }
            }
        } else if (!step.containsKey("select")) {
            throw new IllegalArgumentException("unknown step " + step.keySet());
        }
    }

    /** Runs a report query plug-in with the filter a user entered (a stored row's id picks that row) and prints its rows. */
    private static void report(String pluginClass, JSONObject filter) {
        ReportQueryParam param = new ReportQueryParam();
        if (filter != null) {
            filter.forEach((k, v) -> param.getFilter().addFilterItem(k, Values.reference(k, dated(toValue(v)), null)));
        }
        AbstractReportListDataPlugin plugin = Registry.create(pluginClass);
        DataSet rows = plugin.query(param, null);
        String[] fields = rows.getRowMeta().getFieldNames();
        Journal.add("report " + String.join(", ", fields));
        while (rows.hasNext()) {
            Row row = rows.next();
            List<String> values = new ArrayList<>();
            for (int i = 0; i < fields.length; i++) {
                values.add(Journal.show(row.get(i)));
            }
            Journal.add("row " + values);
        }
        rows.close();
    }

    /** Builds the report of a template type for an org and period and prints its parameters, rows and formulas. */
    private static void declare(JSONObject step) {
        DeclareRequestModel model = new DeclareRequestModel();
        model.setTemplateType(step.getString("declare"));
        model.setOrgId(step.getLong("org"));
        model.setTaxationsys(step.getLong("taxationsys"));
        model.setSkssqq(step.getString("skssqq"));
        model.setSkssqz(step.getString("skssqz"));
        model.setRefresh(step.getBooleanValue("refresh"));
        model.setCustomEvent(step.getString("event"));
        if (step.containsKey("accountsettype")) {
            model.getExtendParams().put("accountsettype", step.getString("accountsettype"));
            model.getBusinessMap().put("accountsettype", step.getString("accountsettype"));
        }
        if (step.containsKey("comparisontype")) {
            model.getBusinessMap().put("comparisontype", step.getString("comparisontype"));
        }
        model.getBusinessMap().put("taxsystem", String.valueOf(model.getTaxationsys()));
        model.getExtendParams().put("isadjustperiod", step.getBooleanValue("adjust") ? "1" : "0");
        DeclareReports.Report report = DeclareReports.build(model);
        report.params.forEach((key, value) -> Journal.add("param " + key + " = " + value));
        report.business.forEach((key, value) -> {
            if (!report.params.containsKey(key)) {
                Journal.add("business " + key + " = " + value);
            }
        });
        report.cells.forEach((key, value) -> Journal.add("cell " + key + " = " + value));
        report.formulas.forEach((key, value) -> Journal.add("formula " + key + " = " + value));
    }

    /** Calls a public method (on a new instance unless static) "package.Class.method" with the script's arguments. */
    public static Object call(String target, JSONArray args) {
        int dot = target.lastIndexOf('.');
        int count = args == null ? 0 : args.size();
        try {
            for (Method m : Class.forName(target.substring(0, dot)).getMethods()) {
                if (m.getName().equals(target.substring(dot + 1)) && m.getParameterCount() == count) {
                    Object[] values = new Object[count];
                    Type[] types = m.getGenericParameterTypes();
                    for (int i = 0; i < count; i++) {
                        values[i] = "$".equals(args.get(i)) ? returned : convert(args.get(i), types[i]);
                    }
                    return m.invoke(java.lang.reflect.Modifier.isStatic(m.getModifiers()) ? null
                            : m.getDeclaringClass().getDeclaredConstructor().newInstance(), values);
                }
            }
        } catch (InvocationTargetException e) {
            throw new UndeclaredThrowable(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(e.toString(), e);
        }
        throw new IllegalArgumentException("no method " + target + " with " + count + " arguments");
    }

    private static Object convert(Object arg, Type type) {
        if (arg == null) {
            return null;
        }
        if (type == Long.class || type == long.class) {
            return ((Number) arg).longValue();
        }
        if (type == String.class) {
            return arg.toString();
        }
        if (type instanceof ParameterizedType && arg instanceof JSONArray) {
            Type item = ((ParameterizedType) type).getActualTypeArguments()[0];
            List<Object> list = new ArrayList<>();
            ((JSONArray) arg).forEach(x -> list.add(convert(x, item)));
            return list;
        }
        return JSON.parseObject(JSON.toJSONString(arg), type);
    }

    /** A returned value or store row as text, references inside a row by id. */
    public static String show(Object value) {
        if (value instanceof DynamicObject) {
            StringBuilder sb = new StringBuilder("{");
            for (Map.Entry<String, Object> e : ((DynamicObject) value).getValues().entrySet()) {
                Object v = e.getValue();
                sb.append(sb.length() > 1 ? ", " : "").append(e.getKey()).append("=")
                        .append(v instanceof DynamicObject ? Journal.show(v) : show(v));
            }
            return sb.append("}").toString();
        }
        if (value instanceof Object[]) {
            return show(java.util.Arrays.asList((Object[]) value));
        }
        if (value instanceof List) {
            StringBuilder sb = new StringBuilder("[");
            for (Object o : (List<?>) value) {
                sb.append(sb.length() > 1 ? ", " : "").append(show(o));
            }
            return sb.append("]").toString();
        }
        return Values.toStr(value);
    }

    /** A checked exception of a called method, carried through. */
    static final class UndeclaredThrowable extends RuntimeException {
        UndeclaredThrowable(Throwable cause) {
            super(cause);
        }
    }
}
