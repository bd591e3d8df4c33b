// Stand-in for the host platform's in-memory row-set input, written from this project's calls: the
// rows as given, in order.
package kd.bos.algo.input;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;

public class CollectionInput implements Input {

    private final RowMeta rowMeta;
    private final List<Object[]> rows;

    public CollectionInput(RowMeta rowMeta, Collection<Object[]> rows) {
        this.rowMeta = rowMeta;
        this.rows = new ArrayList<>(rows);
    }

    @Override
    public RowMeta getRowMeta() {
        return rowMeta;
    }

    @Override
    public List<Object[]> getRows() {
        return rows;
    }
}
