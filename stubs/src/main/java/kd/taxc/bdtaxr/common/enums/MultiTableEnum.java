// Stand-in for the tax base module's declaration tables, written from this project's calls: the
// main and detail tables of the provision drafts.
package kd.taxc.bdtaxr.common.enums;

public enum MultiTableEnum {
    TSD001("tpo_declare_main_tsd", "tpo_declare_detail_tsd");

    private final String declareMainTable;
    private final String declareDetailTable;

    MultiTableEnum(String declareMainTable, String declareDetailTable) {
        this.declareMainTable = declareMainTable;
        this.declareDetailTable = declareDetailTable;
    }

    public String getDeclareMainTable() {
        return declareMainTable;
    }

    public String getDeclareDetailTabled() {
        return declareDetailTable;
    }
}
