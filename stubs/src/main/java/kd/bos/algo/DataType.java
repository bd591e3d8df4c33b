// Stand-in for the host platform's row-set field types, written from this project's calls.
package kd.bos.algo;

public enum DataType {
    LongType, StringType, BigDecimalType
}
