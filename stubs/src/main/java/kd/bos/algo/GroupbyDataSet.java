// Stand-in for the host platform's grouping, written from this project's calls.
package kd.bos.algo;

public interface GroupbyDataSet {

    GroupbyDataSet count(String alias);

    DataSet finish();
}
