/*
 * Supplies business type YWLB0010 to the shared dynamic-row comparison logic inherited from
 * AbstractNewBaseThanDynRowPlugin.
 */
package kd.taxc.itp.formplugin.jtysbthan.dyn;

public class JwsedmThanDynRowPlugin extends AbstractNewBaseThanDynRowPlugin {


    @Override
    protected AccessProjectBizTypeEnum getAccessProjectBizType() {
        return AccessProjectBizTypeEnum.YWLB0010;
    }
}
