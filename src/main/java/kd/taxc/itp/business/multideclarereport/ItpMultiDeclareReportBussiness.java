/*
 * Forwards changed report cells to the declare form opened as a child of the given view, whose
 * page id is read from the parent's page cache under "declarepageid". The map goes to the child's
 * declare plugin through its changeDataBusiness method. A second map, pairing each changed cell
 * key with the given type, is then passed to its changeRemark method. Both calls are made by
 * reflection, and any exception is only logged at info level, so the caller never sees a failure.
 */
package kd.taxc.itp.business.multideclarereport;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ItpMultiDeclareReportBussiness {

    private static final Log LOGGER = LogFactory.getLog(ItpMultiDeclareReportBussiness.class);

    public static void changeDataBusiness(IFormView formView, Map<String, String> changeCellMap, String type) {
        if (ObjectUtils.isEmpty(changeCellMap)) {
            return;
        }
        String pageid = formView.getPageCache().get("declarepageid");
        IFormView childView = formView.getView(pageid);
        FormViewPluginProxy pluginProxy = childView.getService(FormViewPluginProxy.class);
        List<IFormPlugin> pluginList = pluginProxy.getPlugIns();
        IFormPlugin taxDeclarePlugin = null;
        // Only the first plugin whose name ends in "DeclarePlugin" is used; if none matches,
        // nothing is changed.
        for (IFormPlugin plugin : pluginList) {
            String name = plugin.getPluginName();
            if (name.endsWith("DeclarePlugin")) {
                taxDeclarePlugin = plugin;
                break;
            }
        }
        if (taxDeclarePlugin != null) {
            Class<?> pluginClass = taxDeclarePlugin.getClass();
            try {
                // getDeclaredMethod finds only methods declared on the plugin's own class, not
                // inherited ones; setAccessible lets non-public ones be invoked.
                Method changeDataBusiness = pluginClass.getDeclaredMethod("changeDataBusiness", Map.class);
                AccessibleObject.setAccessible(new AccessibleObject[]{changeDataBusiness}, true);
                changeDataBusiness.invoke(taxDeclarePlugin, changeCellMap);
                // If changeDataBusiness throws, the remark step below is skipped, because both
                // calls share one try block.
                Set<String> cellkeys = changeCellMap.keySet();
                Map<String, String> map = new HashMap<>(2);
                cellkeys.stream().forEach(cellkey -> {
                    map.put(cellkey, type);
                });
                Method changeRemark = pluginClass.getDeclaredMethod("changeRemark", Map.class);
                AccessibleObject.setAccessible(new AccessibleObject[]{changeRemark}, true);
                changeRemark.invoke(taxDeclarePlugin, map);
            } catch (Exception e) {
                LOGGER.info(e.getMessage());
            }
        }
    }
}
