// Stand-in for the tax base module's declaration-report editing adapter, written from this
// project's calls: the form plug-in of a declaration edit form implements it, and the base module
// (UnifiedDeclareReportEditHelper, UnifiedDeclareReportEditPlugin) asks it before it opens the
// report page and around a save.
package kd.taxc.bdtaxr.formplugin.taxdeclare.helper;

import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.unifieddeclarereportedit.service.UnifiedDeclareReportEditService;

public interface UnifiedDeclareReportEditAdapter {

    UnifiedDeclareReportEditService getUnifiedDeclareReportEditService();

    UnifiedDeclareReportEditHelper getUnifiedDeclareReportEditHelper();

    String getTemplateType();

    /** False keeps the report page closed. */
    default boolean beforeOpenDeclarePage() {
        return true;
    }

    /** False stops the save, silently. */
    default boolean beforeSave() {
        return true;
    }

    /** Called once the declaration's main and detail rows are written. */
    default void doAfterSuccessSave() {
    }
}
