// Stand-in for the tax base module's declaration tables, written from this project's calls: the
// main and detail tables of the provision drafts and comparison bills, and their declaration model.
package kd.taxc.bdtaxr.common.enums;

public enum MultiTableEnum {
    TSD001("TSD001", "tpo_declare_main_tsd", "tpo_declare_detail_tsd");

    private final String model;
    private final String declareMainTable;
    private final String declareDetailTable;

    MultiTableEnum(String model, String declareMainTable, String declareDetailTable) {
        this.model = model;
        this.declareMainTable = declareMainTable;
        this.declareDetailTable = declareDetailTable;
    }

    public String getModel() {
        return model;
    }

    public String getDeclareMainTable() {
        return declareMainTable;
    }

    public String getDeclareDetailTabled() {
        return declareDetailTable;
    }
}
