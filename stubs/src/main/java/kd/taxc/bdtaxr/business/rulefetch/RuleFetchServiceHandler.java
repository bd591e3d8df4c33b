// Stand-in for the tax base module's fetched-data helper, written from this project's calls: the id
// of the stored fetch result of an org, period and template (rows of standin_rulefetch).
package kd.taxc.bdtaxr.business.rulefetch;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.rulefetch.RuleFetchMainDto;

public class RuleFetchServiceHandler {

    static final String MAIN = "standin_rulefetch";

    static QFilter[] keyOf(RuleFetchMainDto main) {
        return new QFilter[]{new QFilter("org", "=", main.getOrgId()), new QFilter("templateid", "=", main.getTemplateId()),
            new QFilter("skssqq", "=", main.getSkssqq()), new QFilter("skssqz", "=", main.getSkssqz())};
    }

    /** The stored result's id, 0 when nothing was stored. */
    public static Long getRuleFetchMainId(RuleFetchMainDto main) {
        DynamicObject row = QueryServiceHelper.queryOne(MAIN, "id", keyOf(main));
        return row == null ? 0L : row.getLong("id");
    }
}
