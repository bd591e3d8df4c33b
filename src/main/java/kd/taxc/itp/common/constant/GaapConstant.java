package kd.taxc.itp.common.constant;

/**
 * GAAP差异常量
 */
public class GaapConstant {
    /**
     * 提示信息分隔符：每条校验失败信息之后追加，DealMessageUtils按它拆分
     */
    public static final String SEPARATOR = "\n";
}
