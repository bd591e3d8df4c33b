// Stand-in for the tax base module's fetched-cell query, written from this project's calls: a stored
// fetch result (its id) and a report cell.
package kd.taxc.bdtaxr.common.dto.rulefetch;

public class QueryRuleFetchParam {

    private final Long mainId;
    private final String reportItem;

    public QueryRuleFetchParam(Long mainId, String reportItem) {
        this.mainId = mainId;
        this.reportItem = reportItem;
    }

    public Long getMainId() {
        return mainId;
    }

    public String getReportItem() {
        return reportItem;
    }
}
