/*
 * Sends the JSON request string to the remote createTaxprovision service and returns its reply as
 * a String.
 */
package kd.taxc.itp.business.provision.impl;

import kd.bos.servicehelper.DispatchServiceHelper;

public class ItpProvisionDispatchServiceHelper {
    public static String dispatch(String param) {

        return (String) DispatchServiceHelper.invokeBizService("taxc", "tctb","TaxprovisionService",
                "createTaxprovision",
                new Object[]{ param });
    }
}
