/*
 * Runs the parent LicenseTaxcV4FromPlugin pre-open handling only when the ITP license switch in
 * ItpLicenseConstant is on; otherwise the form opens without it.
 */
package kd.taxc.itp.business.license;

import kd.bos.form.events.PreOpenFormEventArgs;
import kd.taxc.bdtaxr.formplugin.license.LicenseTaxcV4FromPlugin;
import kd.taxc.itp.common.constant.ItpLicenseConstant;

public class ItpLicenseTaxcV4FromPlugin extends LicenseTaxcV4FromPlugin {

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        //判断是否收费版本
        if(!checkLicense()){
            return ;
        }
        super.preOpenForm(e);
    }
    public static Boolean checkLicense(){
        return ItpLicenseConstant.isCheckoutItpLicense();
    }
}
