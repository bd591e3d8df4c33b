/*
 * Reads first full-confirmation deferred income tax plans from itp_firstconfirm_dysdsplan in two
 * forms: lightweight query rows through QueryServiceHelper, or loaded business objects with their
 * entries through BusinessDataServiceHelper. Each method builds one QFilter on id, taxationsys or
 * the org entry. The caller's field list is passed through unchanged.
 */
package kd.taxc.itp.business.baseinfo;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 首次全额确认递延所得税方案的数据读取
 */
public class ItpFirstConfirmDysdsPlanDao {

    /**
     * 首次全额确认递延所得税方案
     */
    public static final String ITP_FIRSTCONFIRM_DYSDSPLAN = "itp_firstconfirm_dysdsplan";

    /**
     * Returns flat query rows, one per matching id, carrying only the requested fields.
     */
    public static DynamicObjectCollection queryItpFirstConfirmDysdsPlanJhByIds(List<Long> ids, String fields) {
        return QueryServiceHelper.query(ITP_FIRSTCONFIRM_DYSDSPLAN, fields, new QFilter[]{new QFilter("id", "in", ids)});
    }

    /**
     * Loads a single plan by id equality, as a full business object with the requested fields.
     */
    public static DynamicObject loadItpFirstConfirmDysdsPlanById(Long id, String fields) {
        return BusinessDataServiceHelper.loadSingle(ITP_FIRSTCONFIRM_DYSDSPLAN, fields, new QFilter[]{new QFilter("id", "=", id)});
    }

    /**
     * Same id filter as the query variant, but returns loaded business objects instead of flat
     * rows.
     */
    public static DynamicObject[] loadItpFirstConfirmDysdsPlanByIds(List<Long> ids, String fields) {
        return BusinessDataServiceHelper.load(ITP_FIRSTCONFIRM_DYSDSPLAN, fields, new QFilter[]{new QFilter("id", "in", ids)});
    }

    /**
     * 税收制度下的方案，排除指定方案
     */
    public static DynamicObject[] loadItpFirstConfirmDysdsPlanByTaxationsys(List<Long> taxationsysIds, List<Long> excludeIds, String fields) {
        // Both conditions must hold: the plan belongs to one of the tax systems and its id is not
        // in excludeIds.
        QFilter filter = new QFilter("taxationsys", "in", taxationsysIds).and("id", "not in", excludeIds);
        return BusinessDataServiceHelper.load(ITP_FIRSTCONFIRM_DYSDSPLAN, fields, new QFilter[]{filter});
    }

    /**
     * 税收制度下的方案；组织不为空时只取分录含该组织的方案
     */
    public static DynamicObject[] loadItpFirstConfirmDysdsPlanJhByTaxationsysAndOrg(Long orgId, Long taxationsysId, String fields) {
        QFilter filter = new QFilter("taxationsys", "=", taxationsysId);
        // Without an org, every plan of the tax system is returned. With an org, the filter goes
        // through entryentity_org, so plans without that org in their entries are left out.
        if (orgId != null) {
            filter.and("entryentity_org.org", "=", orgId);
        }
        return BusinessDataServiceHelper.load(ITP_FIRSTCONFIRM_DYSDSPLAN, fields, new QFilter[]{filter});
    }
}
