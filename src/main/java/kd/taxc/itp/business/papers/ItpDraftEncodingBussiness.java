/*
 * Produces bill numbers for itp_draft_query_list. createBillNumber reuses the billno of a record
 * found through ItpDraftBussiness.checkRecordIsexist for the org, template type and period
 * strings. Only when no such record exists does it call createNumber, which asks the code rule
 * service for a number based on a new object carrying the org and period.
 */
package kd.taxc.itp.business.papers;

import java.util.Date;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

import org.apache.commons.lang3.ObjectUtils;

public class ItpDraftEncodingBussiness {


    public static String createNumber(Long orgId, Date startDate, Date endDate) {
        ICodeRuleService codeRuleService = ServiceFactory.getService(ICodeRuleService.class);
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("itp_draft_query_list");
        dynamicObject.set("org", orgId);
        dynamicObject.set("skssqq", startDate);
        dynamicObject.set("skssqz", endDate);
        String number = codeRuleService.readNumber("itp_draft_query_list", dynamicObject, null);
        DynamicObject obj = BusinessDataServiceHelper.loadSingle("itp_draft_query_list", "id",
                new QFilter[]{new QFilter("billno", "=", number)});
        // When a bill already carries the number read, getNumber is called and the number is read
        // again. The second result is not checked against existing bills.
        if (obj != null) {
            codeRuleService.getNumber("itp_draft_query_list", dynamicObject, null);
            number = codeRuleService.readNumber("itp_draft_query_list", dynamicObject, null);
        }

        return number;
    }

    public static String createBillNumber(String table,String orgId, String templateType, String skssqq, String sksqz,QFilter qFilter) {
        String cnumber = null;
        // A missing org or either period string gives an empty string instead of a number.
        if (ObjectUtils.isEmpty(orgId) || ObjectUtils.isEmpty(skssqq) || ObjectUtils.isEmpty(sksqz)) {
            return "";
        }
        DynamicObject dynamicObject = ItpDraftBussiness.checkRecordIsexist(table,orgId, templateType, skssqq, sksqz, qFilter);
        if (dynamicObject != null) {
            cnumber = dynamicObject.getString("billno");
        } else {
            // orgId is parsed with Long.parseLong and the period strings with
            // DateUtils.stringToDate2 before a new number is requested.
            cnumber = createNumber(Long.parseLong(orgId), DateUtils.stringToDate2(skssqq), DateUtils.stringToDate2(sksqz));
        }
        return cnumber;


    }
}
