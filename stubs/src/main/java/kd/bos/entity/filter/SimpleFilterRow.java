// Stand-in for the host platform's filter row, written from this project's calls: one condition
// "field compareType values", joined to the row before by its logic ("and"/"or").
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

public class SimpleFilterRow {

    public String leftBracket;
    public String compareType;
    public String fieldName;
    public String rightBracket;
    public String logic;
    public List<FilterValue> value = new ArrayList<>();

    public SimpleFilterRow() {
    }

    public SimpleFilterRow(String leftBracket, String compareType, String fieldName, String rightBracket, String logic, List<FilterValue> value) {
        this.leftBracket = leftBracket;
        this.compareType = compareType;
        this.fieldName = fieldName;
        this.rightBracket = rightBracket;
        this.logic = logic;
        this.value = new ArrayList<>(value);
    }
}
