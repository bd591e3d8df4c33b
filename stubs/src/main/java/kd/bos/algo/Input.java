// Stand-in for the host platform's row-set input, written from this project's calls.
package kd.bos.algo;

import java.util.List;

public interface Input {

    RowMeta getRowMeta();

    List<Object[]> getRows();
}
