/*
 * Exposes a fixed license switch: isCheckoutItpLicense returns the constant ITP_LICENSE, which is
 * true, so the check always reads as enabled.
 */
package kd.taxc.itp.common.constant;

/**
 * @description: itp范围限制
 */
public class ItpLicenseConstant {

    public static final boolean ITP_LICENSE = true;
    /**
     * 是否选择校验行业统计和集成行业
     */
    public static final Boolean IS_OPEN_PARTICULARITY_LICENSE_CHECK = true;

    public static boolean isCheckoutItpLicense() {
        return ITP_LICENSE;
    }
}
