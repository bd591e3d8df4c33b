// Stand-in for the tax base module's tax-system mapping, written from this project's calls: the
// number of the China tax system in bd_taxationsys.
package kd.taxc.bdtaxr.common.enums;

public enum TaxationsysMappingEnum {
    CHN("CHN");

    private final String number;

    TaxationsysMappingEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
