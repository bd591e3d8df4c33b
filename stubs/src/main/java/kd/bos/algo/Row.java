// Stand-in for the host platform's row, written from this project's calls.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

public interface Row {

    Object get(String field);

    Object get(int index);

    String getString(String field);

    Integer getInteger(String field);

    Long getLong(String field);

    BigDecimal getBigDecimal(String field);

    Date getDate(String field);

    Boolean getBoolean(String field);
}
