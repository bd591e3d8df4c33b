// Stand-in for the host platform's form plug-in interface, written from this project's calls.
package kd.bos.form.plugin;

import kd.bos.form.IFormView;

public interface IFormPlugin {

    void setView(IFormView view);

    /** The plug-in's class name, as the form metadata registers it. */
    default String getPluginName() {
        return getClass().getName();
    }
}
