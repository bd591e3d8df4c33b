/*
 * Produces bill numbers for itp_accrualdec_than_list. createBillNumber reuses the billno of an
 * existing declare record with the same org, tax system, template type, zt, comparisontype and
 * period. Only when no such record exists does it call createNumber. createNumber fills a new
 * unsaved record with org and period for the code rule, reads a number, and if that number is
 * taken, consumes one and reads again.
 */
package kd.taxc.itp.business.jtsbthan;

import java.util.Date;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.itp.business.papers.ItpDraftBussiness;

import org.apache.commons.lang3.ObjectUtils;

public class ItpJtThanEncodingBussiness {


    public static String createNumber(Long orgId,Date skssqq,Date skssqz){
        ICodeRuleService codeRuleService = ServiceFactory.getService(ICodeRuleService.class);
        DynamicObject data = BusinessDataServiceHelper.newDynamicObject("itp_accrualdec_than_list");
        data.set("org",orgId);
        data.set("skssqq",skssqq );
        data.set("skssqz",skssqz );
        String number= codeRuleService.readNumber("itp_accrualdec_than_list", data, null);

        boolean exists = QueryServiceHelper.exists("itp_accrualdec_than_list", new QFilter[]{new QFilter("billno", "=", number)});
        // The preview is checked against stored billno values. Only one retry is made, so the
        // re-read number is returned without a second check.
        if(exists){
            // 编号已被占用时先消耗一个编号，再重新读取
            codeRuleService.getNumber("itp_accrualdec_than_list", data, null);
            number=codeRuleService.readNumber("itp_accrualdec_than_list", data, null);
        }
        return  number;
    }

    public static String createBillNumber(String orgId,String taxsystemId,String templateType,String zt,String comparisontype,String skssqq,String sksqz) {
        // An empty org or period yields "" instead of a number. taxsystemId is not among these
        // checks and must parse as a long below.
        if(ObjectUtils.isEmpty(orgId)
                || ObjectUtils.isEmpty(skssqq)
                || ObjectUtils.isEmpty(sksqz)){
            return "";
        }
        QFilter extendQflters =new QFilter("taxsystem", "=", Long.parseLong(taxsystemId));
        extendQflters.and("accountsettype","=",zt);
        extendQflters.and("comparisontype","=",comparisontype);
        DynamicObject dynamicObject =  ItpDraftBussiness.checkRecordIsexist(MultiTableEnum.TSD001.getDeclareMainTable(),orgId,templateType,skssqq,sksqz,extendQflters);
        String cnumber = null;
        if (dynamicObject != null) {//有填报单  不再新生成单号
            cnumber =  dynamicObject.getString("billno");
        }else {
            // The period strings are converted with DateUtils.stringToDate2 before the code rule
            // sees them.
            cnumber = createNumber(Long.parseLong(orgId), DateUtils.stringToDate2(skssqq),DateUtils.stringToDate2(sksqz));
        }
        return cnumber;
    }


}
