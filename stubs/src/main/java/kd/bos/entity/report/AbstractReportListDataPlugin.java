// Stand-in for the host platform's report query plug-in base, written from this project's calls:
// the report list host calls query and shows the rows it returns.
package kd.bos.entity.report;

import kd.bos.algo.DataSet;

public abstract class AbstractReportListDataPlugin {

    public abstract DataSet query(ReportQueryParam reportQueryParam, Object selectedObj);
}
