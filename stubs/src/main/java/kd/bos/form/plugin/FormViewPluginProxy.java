// Stand-in for the host platform's plug-in proxy of a view, written from this project's calls: the
// plug-ins the view runs, in order.
package kd.bos.form.plugin;

import java.util.ArrayList;
import java.util.List;

public class FormViewPluginProxy {

    private final List<IFormPlugin> plugIns;

    public FormViewPluginProxy(List<? extends IFormPlugin> plugIns) {
        this.plugIns = new ArrayList<>(plugIns);
    }

    public List<IFormPlugin> getPlugIns() {
        return plugIns;
    }
}
