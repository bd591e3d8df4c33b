// Stand-in for the host platform's row set, written from this project's calls; implemented by
// standin.RowSet.
package kd.bos.algo;

public interface DataSet extends AutoCloseable {

    boolean hasNext();

    Row next();

    RowMeta getRowMeta();

    GroupbyDataSet groupBy(String[] fields);

    @Override
    void close();
}
