/*
 * Picks the tax loss setting that applies to an org under a tax system on a given date. Settings
 * valid on that date are loaded newest effective date first. An org-specific match is returned at
 * once; otherwise the newest setting with no org entries is used.
 */
package kd.taxc.itp.business.baseinfo;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.lang3.ObjectUtils;

/**
 * 税亏设置查询
 */
public class ItpTaxLossConfigBussiness {

    /**
     * 税亏设置
     */
    public static final String ITP_TAXLOSSES_CONFIG = "itp_taxlosses_config";

    private static final String QUERYFIELD = "id,taxationsys,orgentryentity,orgentryentity.org,yearfrom,kssxnx,effectdate,invaliddate";

    /**
     * 组织在该税收制度下、日期处于有效期内的税亏设置；指定了该组织的设置优先，其次为未指定组织的(全部组织)设置
     *
     * @return 税亏设置(含yearfrom, kssxnx)，没有时为null
     */
    public static DynamicObject queryTaxLossConfigByValid(Long orgId, Long taxSystemId, Date date) {
        if (ObjectUtils.isEmpty(orgId) || ObjectUtils.isEmpty(taxSystemId) || ObjectUtils.isEmpty(date)) {
            return null;
        }
        // A setting is valid when it took effect on or before the date and either has no
        // invaliddate or becomes invalid no earlier than the date.
        QFilter filter = new QFilter("taxationsys", "=", taxSystemId).and("effectdate", "<=", date)
                .and(new QFilter("invaliddate", "is null", null).or("invaliddate", ">=", date));
        DynamicObject global = null;
        for (DynamicObject config : BusinessDataServiceHelper.load(ITP_TAXLOSSES_CONFIG, QUERYFIELD, new QFilter[]{filter}, "effectdate desc")) {
            if (config.getDynamicObjectCollection("orgentryentity").isEmpty()) {
                // Keeps only the first global setting met, which, given the descending order, is
                // the one with the latest effective date.
                global = global == null ? config : global;
            } else if (config.getDynamicObjectCollection("orgentryentity").stream().anyMatch(o -> orgId.equals(o.getLong("org.id")))) {
                return config;
            }
        }
        return global;
    }
}
