// Reader of the registry file (DESIGN §4): what the host attaches to what, as the platform's form
// metadata would. The file is src/main/resources/registry.json of the project.
package standin;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public final class Registry {

    private static Registry instance;

    private final JSONObject root;

    private Registry(JSONObject root) {
        this.root = root;
    }

    public static synchronized Registry get() {
        if (instance == null) {
            InputStream in = Registry.class.getResourceAsStream("/registry.json");
            if (in == null) {
                instance = new Registry(new JSONObject());
            } else {
                try (Scanner s = new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A")) {
                    instance = new Registry(JSON.parseObject(s.hasNext() ? s.next() : "{}"));
                }
            }
        }
        return instance;
    }

    private JSONObject section(String name) {
        JSONObject s = root.getJSONObject(name);
        return s == null ? new JSONObject() : s;
    }

    /** The entity whose table holds this entity's rows (itself unless declared a view). */
    public String tableOf(String entity) {
        String table = section("views").getString(entity);
        return table == null ? entity : table;
    }

    /** The entities declared as views of another entity's entry rows. */
    public List<String> entryViews() {
        List<String> views = new ArrayList<>();
        section("views").forEach((view, table) -> {
            if (String.valueOf(table).contains(".")) {
                views.add(view);
            }
        });
        return views;
    }

    private JSONObject form(String formId) {
        JSONObject f = section("forms").getJSONObject(formId);
        return f == null ? new JSONObject() : f;
    }

    public List<String> formPlugins(String formId) {
        return strings(form(formId).getJSONArray("plugins"));
    }

    public List<String> listPlugins(String formId) {
        return strings(form(formId).getJSONArray("listPlugins"));
    }

    /** The common filter columns of a form's list. */
    public List<String> listFilters(String formId) {
        return strings(form(formId).getJSONArray("filters"));
    }

    /** The values a new bill of this form starts with (the form's default values). */
    public JSONObject defaults(String formId) {
        JSONObject defaults = form(formId).getJSONObject("defaults");
        return defaults == null ? new JSONObject() : defaults;
    }

    /** Whether the form is a dynamic form (no table of its own: operations leave the data to its plug-ins). */
    public boolean dynamicForm(String formId) {
        return form(formId).getBooleanValue("dynamic");
    }

    /** The declaration-report template type a form edits for an account-set type ("templateTypes"), or null. */
    public String templateType(String formId, String accountSetType) {
        JSONObject types = form(formId).getJSONObject("templateTypes");
        return types == null || accountSetType == null ? null : types.getString(accountSetType);
    }

    /** The entity a reference field points to (for lookups), or null. */
    public String refEntity(String formId, String field) {
        JSONObject refs = form(formId).getJSONObject("refs");
        return refs == null ? null : refs.getString(field);
    }

    /** The control class of a form's control (a reference field's lookup control unless declared). */
    public String controlType(String formId, String key) {
        JSONObject controls = form(formId).getJSONObject("controls");
        String type = controls == null ? null : controls.getString(key);
        return type == null ? "kd.bos.form.field.BasedataEdit" : type;
    }

    private JSONObject entries(String formId) {
        JSONObject entries = form(formId).getJSONObject("entries");
        return entries == null ? new JSONObject() : entries;
    }

    /** The entry a form declares this field in ("entries": entry to parent and fields), or null for a header field. */
    public String entryOfField(String formId, String field) {
        for (String entry : entries(formId).keySet()) {
            if (strings(entries(formId).getJSONObject(entry).getJSONArray("fields")).contains(field)) {
                return entry;
            }
        }
        return null;
    }

    /** The entry a sub-entry's rows belong to, or null for a header entry. */
    public String parentEntry(String formId, String entry) {
        JSONObject e = entries(formId).getJSONObject(entry);
        return e == null ? null : e.getString("parent");
    }

    /** The operation a toolbar item runs, or null. */
    public String itemOperation(String formId, String item) {
        JSONObject items = form(formId).getJSONObject("items");
        return items == null ? null : items.getString(item);
    }

    public List<String> operationPlugins(String entity, String operation) {
        JSONObject ops = section("operations").getJSONObject(entity);
        return ops == null ? Collections.emptyList() : strings(ops.getJSONArray(operation));
    }

    /** The fields of an entity that hold whole numbers as int (the platform's integer fields). */
    public List<String> intFields(String entity) {
        return strings(section("integers").getJSONArray(entity));
    }

    public JSONObject report(String templateType) {
        return section("reports").getJSONObject(templateType);
    }

    private static List<String> strings(JSONArray a) {
        List<String> out = new ArrayList<>();
        if (a != null) {
            for (Object o : a) {
                out.add(String.valueOf(o));
            }
        }
        return out;
    }

    /** Creates an instance of a class the registry names. */
    public static <T> T create(String className) {
        try {
            @SuppressWarnings("unchecked")
            T t = (T) Class.forName(className).getDeclaredConstructor().newInstance();
            return t;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + className, e);
        }
    }
}
