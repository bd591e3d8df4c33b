/*
 * Uses the base formula logic unchanged for the dqsds_gaapyc_cyxm row family.
 */
package kd.taxc.itp.formplugin.jtysbthan.customformula;

public class ItpThanDynamicGaapycCustomFormulaPlugin extends AbstractItpThanDynamicCustomFormulaPlugin {
    
    @Override
    public String getDyndynRowNo() {
        return "dqsds_gaapyc_cyxm";
    }
}
