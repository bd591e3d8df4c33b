/*
 * Supplies business type YWLB0003 to the shared dynamic-row comparison logic inherited from
 * AbstractNewBaseThanDynRowPlugin.
 */
package kd.taxc.itp.formplugin.jtysbthan.dyn;

public class JnsejmThanDynRowPlugin extends AbstractNewBaseThanDynRowPlugin {

    @Override
    protected AccessProjectBizTypeEnum getAccessProjectBizType() {
        return AccessProjectBizTypeEnum.YWLB0003;
    }

}
