// Stand-in for the host platform's row-set engine, written from this project's calls: a row set
// over its inputs' rows, one input after another, in the first input's layout.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

import standin.RowSet;

public class Algo {

    public static Algo create(String name) {
        return new Algo();
    }

    public DataSet createDataSet(Input[] inputs) {
        List<Object[]> rows = new ArrayList<>();
        for (Input input : inputs) {
            rows.addAll(input.getRows());
        }
        return new RowSet(inputs[0].getRowMeta(), rows);
    }
}
