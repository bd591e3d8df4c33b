// The stand-in's row set behind kd.bos.algo.DataSet: rows of values in a fixed layout, read once.
package standin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public class RowSet implements DataSet {

    private final RowMeta meta;
    private final List<Object[]> rows;
    private int position;

    public RowSet(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = rows;
    }

    @Override
    public boolean hasNext() {
        return position < rows.size();
    }

    @Override
    public Row next() {
        Object[] values = rows.get(position++);
        return new Row() {
            @Override
            public Object get(String field) {
                return values[meta.getFieldIndex(field)];
            }

            @Override
            public Object get(int index) {
                return values[index];
            }

            @Override
            public String getString(String field) {
                return Values.toStr(get(field));
            }

            @Override
            public Integer getInteger(String field) {
                return get(field) == null ? null : (int) Values.toLong(get(field));
            }

            @Override
            public Long getLong(String field) {
                return get(field) == null ? null : Values.toLong(get(field));
            }

            @Override
            public BigDecimal getBigDecimal(String field) {
                return get(field) == null ? null : Values.toDecimal(get(field));
            }

            @Override
            public Date getDate(String field) {
                return Values.toDate(get(field));
            }

            @Override
            public Boolean getBoolean(String field) {
                return get(field) == null ? null : Values.toBool(get(field));
            }
        };
    }

    @Override
    public RowMeta getRowMeta() {
        return meta;
    }

    @Override
    public GroupbyDataSet groupBy(String[] fields) {
        List<String> names = new ArrayList<>(Arrays.asList(fields));
        Map<List<Object>, Long> counts = new LinkedHashMap<>();
        for (Object[] row : rows) {
            List<Object> key = new ArrayList<>();
            for (String field : fields) {
                key.add(row[meta.getFieldIndex(field)]);
            }
            counts.merge(key, 1L, Long::sum);
        }
        return new GroupbyDataSet() {
            @Override
            public GroupbyDataSet count(String alias) {
                names.add(alias);
                return this;
            }

            @Override
            public DataSet finish() {
                List<Object[]> out = new ArrayList<>();
                counts.forEach((key, count) -> {
                    List<Object> row = new ArrayList<>(key);
                    for (int i = key.size(); i < names.size(); i++) {
                        row.add(count);
                    }
                    out.add(row.toArray());
                });
                return new RowSet(new RowMeta(names.toArray(new String[0])), out);
            }
        };
    }

    @Override
    public void close() {
    }
}
