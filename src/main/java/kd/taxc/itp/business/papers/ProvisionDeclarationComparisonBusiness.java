/*
 * Loads provision-versus-declaration comparison bills, with their entry rows, for an org, tax
 * system, account set type and template type whose period contains a given date.
 */
package kd.taxc.itp.business.papers;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 计提与申报比对
 */
public class ProvisionDeclarationComparisonBusiness {

    /**
     * 查询所属期包含yearDate的计提与申报比对单，单据状态、调整状态为空时不作为条件
     */
    public static DynamicObject[] getData(Long taxationsysId, Long orgId, String accountsettype, Date yearDate, String templateType, String billstatus, String adjustStatus) {
        // skssqq <= yearDate <= skssqz selects bills whose period covers the date, both ends
        // inclusive.
        QFilter qFilter = new QFilter("org", "=", orgId)
                .and("taxsystem", "=", taxationsysId)
                .and("accountsettype", "=", accountsettype)
                .and("templatetype", "=", templateType)
                .and("skssqq", "<=", yearDate)
                .and("skssqz", ">=", yearDate);
        if (StringUtils.isNotEmpty(billstatus)) {
            qFilter.and("billstatus", "=", billstatus);
        }
        if (StringUtils.isNotEmpty(adjustStatus)) {
            // This condition reaches into the entryentity rows rather than the bill header.
            qFilter.and("entryentity.isadjuest", "=", adjustStatus);
        }
        return BusinessDataServiceHelper.load("itp_accrualdec_than_list", "id,billno,billstatus,org,taxsystem,accountsettype,templatetype,comparisontype,skssqq,skssqz,entryentity.seq,entryentity.isadjuest,entryentity.adjuestdate,entryentity.draftid", new QFilter[]{qFilter});
    }
}
