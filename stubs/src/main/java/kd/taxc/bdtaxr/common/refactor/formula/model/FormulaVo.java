// Stand-in for the tax base module's cell formula, written from this project's calls.
package kd.taxc.bdtaxr.common.refactor.formula.model;

public class FormulaVo {

    private String formulaType;
    private String formulaKey;
    private String formula;

    public void setFormulaType(String formulaType) {
        this.formulaType = formulaType;
    }

    public String getFormulaKey() {
        return formulaKey;
    }

    public void setFormulaKey(String formulaKey) {
        this.formulaKey = formulaKey;
    }

    public String getFormula() {
        return formula;
    }

    public void setFormula(String formula) {
        this.formula = formula;
    }
}
