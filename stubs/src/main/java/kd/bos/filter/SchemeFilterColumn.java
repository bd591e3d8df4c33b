// Stand-in for the host platform's scheme filter column, written from this project's calls.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.ComboItem;

public class SchemeFilterColumn extends FilterColumn {

    private final List<ComboItem> comboItems = new ArrayList<>();

    public SchemeFilterColumn(String fieldName) {
        super(fieldName);
    }

    public void setComboItems(List<ComboItem> items) {
        comboItems.clear();
        comboItems.addAll(items);
    }
}
