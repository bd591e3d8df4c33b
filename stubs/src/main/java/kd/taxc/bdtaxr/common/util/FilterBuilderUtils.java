// Stand-in for the tax base module's condition builder, written from this project's calls: a stored
// condition (a FilterCondition as JSON) to a filter, its rows joined left to right by their logic.
package kd.taxc.bdtaxr.common.util;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.orm.query.QFilter;

public class FilterBuilderUtils {

    /** The condition's filter on the entity's rows, or null for an empty condition. */
    public static QFilter buildFilter(String conditionJson, String entity) {
        QFilter filter = null;
        FilterCondition condition = conditionJson == null || conditionJson.isEmpty() ? null : JSON.parseObject(conditionJson, FilterCondition.class);
        for (SimpleFilterRow row : condition == null ? new ArrayList<SimpleFilterRow>() : condition.getFilterRow()) {
            List<Object> values = new ArrayList<>();
            for (FilterValue value : row.value) {
                values.add(value.value != null ? value.value : value.id);
            }
            QFilter next = new QFilter(row.fieldName, row.compareType, row.compareType.contains("in") ? values : values.isEmpty() ? null : values.get(0));
            filter = filter == null ? next : "or".equals(row.logic) ? filter.or(next) : filter.and(next);
        }
        return filter;
    }
}
