// Stand-in for the tax base module's apps, written from this project's calls: an app and the tax
// category it declares.
package kd.taxc.bdtaxr.common.constant;

public enum TaxAppEnum {
    ITP("itp", "qysds");

    private final String appId;
    private final String categoryCode;

    TaxAppEnum(String appId, String categoryCode) {
        this.appId = appId;
        this.categoryCode = categoryCode;
    }

    public static TaxAppEnum getEnumInstanceByAppid(String appId) {
        for (TaxAppEnum app : values()) {
            if (app.appId.equals(appId)) {
                return app;
            }
        }
        return null;
    }

    public String getCategoryCode() {
        return categoryCode;
    }
}
