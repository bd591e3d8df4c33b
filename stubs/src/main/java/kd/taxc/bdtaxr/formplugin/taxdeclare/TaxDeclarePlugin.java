// Stand-in for the tax base module's plug-in of a declaration report page, written from this
// project's calls (reached by reflection): changed cells go into the page's shown data and its
// edited-cell caches, remarks into its remark cache.
package kd.taxc.bdtaxr.formplugin.taxdeclare;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.form.IPageCache;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils;
import standin.Journal;

public class TaxDeclarePlugin extends AbstractFormPlugin {

    @SuppressWarnings("unchecked")
    private void put(String key, Map<String, String> cells) {
        IPageCache cache = getPageCache();
        Map<String, String> values = TreeUtils.getCache(cache, key, Map.class);
        values = values == null ? new HashMap<>() : values;
        values.putAll(cells);
        TreeUtils.putCache(cache, key, values);
    }

    private void changeDataBusiness(Map<String, String> cells) {
        put("showData", cells);
        put("updata_cellid", cells);
        put("updata_cellid_save", cells);
        new TreeMap<>(cells).forEach((cell, value) -> Journal.add("[" + getView().getEntityId() + "] " + cell + " = " + value));
    }

    private void changeRemark(Map<String, String> remarks) {
        put("remark_data", remarks);
        Journal.add("[" + getView().getEntityId() + "] remarks " + new TreeMap<>(remarks));
    }
}
