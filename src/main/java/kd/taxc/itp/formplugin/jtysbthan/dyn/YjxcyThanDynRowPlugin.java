/*
 * Supplies business type YWLB0002 to the shared dynamic-row comparison logic inherited from
 * AbstractNewBaseThanDynRowPlugin.
 */
package kd.taxc.itp.formplugin.jtysbthan.dyn;

public class YjxcyThanDynRowPlugin extends AbstractNewBaseThanDynRowPlugin {


    @Override
    protected AccessProjectBizTypeEnum getAccessProjectBizType() {
        return AccessProjectBizTypeEnum.YWLB0002;
    }
}
