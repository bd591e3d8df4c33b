/*
 * Shared helpers for annual settlement total calculations that read a draft's cell values from
 * tpo_declare_detail_tsd, where entryid is the draft id and cellnumber names a cell. Dynamic-row
 * lookups take two steps: find the cells in the given dynamic rows whose value is one of the fetch
 * item ids, then replace the part after the last '#' of each cell number with the requested column
 * and read those cells. getFetchItemIds supplies such ids from itp_fetchitem,
 * getSystemConfigParameterValue reads app parameters for the draft's org, and
 * getMultiplyByTaxRateValue scales an amount by taxRate.
 */
package kd.taxc.itp.business.provision.impl;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;
import kd.taxc.itp.business.provision.TaxesTotalCalculationService;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 年度汇算清缴 获取合计的 service
 *
 */
public abstract class AbstractTaxesTotalCalculationServiceImpl
    implements TaxesTotalCalculationService {
  /**
   * App code passed to SystemParamUtil when reading parameters.
   */
  private static final String APP_NUMBER = "itp";
  /**
   * Instance field that subclasses may replace; getMultiplyByTaxRateValue is its only reader here.
   */
  protected BigDecimal taxRate = new BigDecimal("0.25");

  protected static final String BIZTYPENUMBERS = "bizTypeNumbers";
  protected static final String DYNROWNOS = "dynRowNos";
  protected static final String CONDITIONS = "conditions";

  protected static final String CONDITION = "condition";

  /**
   * 最重要的获取从哪一列取数的条件
   */
  protected static final String COLUMNDIMENSION = "columnDimension";
  protected static final String ISMULTIPLYTAXRATE = "isMultiplyTaxRate";
  protected static final String TAXRATE = "taxRate";
  protected static final String ISREVERSE = "isReverse";
  protected static final String CELLNUMBER = "cellNumber";
  protected static final String PREYEARCELLNUMBER = "preyearcellnumber";
  protected static final String PREYEARDRAFTID = "preyeardraftId";





  /**
   * 获取系统参数
   *
   * @param parameterKey 参数key
   * @param draftDynamicObject 草稿表对象
   * @return 参数值
   */
  public String getSystemConfigParameterValue(String parameterKey,
      DynamicObject draftDynamicObject) {
    // Returns null when the draft is null or has no org property; the cast needs the stored
    // parameter to be a String.
    if (null != draftDynamicObject && draftDynamicObject.containsProperty("org")) {
      return (String) SystemParamUtil.getAppParameter(APP_NUMBER, parameterKey,
          draftDynamicObject.getLong("org.id"));
    }
    return null;
  }

  /**
   * 通过草稿id和单元格 编号 查询草稿具体一个单元格值
   *
   * @param draftId 草稿id
   * @param cellNumber 单元格编號
   * @return 单元格数值
   */
  public BigDecimal getCellValue(Long draftId, String cellNumber) {
    List<String> cellValues =
        getCellValues(draftId, Stream.of(cellNumber).collect(Collectors.toList()));
    // No matching row or an empty value gives zero; if several rows match, only the first is used,
    // and a non-numeric value throws NumberFormatException.
    if (CollectionUtils.isNotEmpty(cellValues) && StringUtils.isNotEmpty(cellValues.get(0))) {
      return new BigDecimal(cellValues.get(0));
    }
    return BigDecimal.ZERO;
  }

  /**
   * 通过草稿id和单元格 编号 查询草稿具体单元格值
   *
   * @param draftId 草稿id
   * @param cellNumbers 单元格编號
   * @return 单元格数值
   */
  public List<String> getCellValues(Long draftId, List<String> cellNumbers) {
    QFilter queryFilter = new QFilter("entryid", "=", draftId).and("cellnumber", "in", cellNumbers);

    DynamicObjectCollection collection =
        QueryServiceHelper.query("tpo_declare_detail_tsd", "value", new QFilter[] {queryFilter});

    // Values come back in query order with missing cells simply absent, so the list can be shorter
    // than cellNumbers and its positions need not match.
    return collection.stream().map(row -> row.getString("value")).collect(Collectors.toList());
  }

  /**
   * 通过业务编码 查询取数项目id
   *
   * @param bizTypeNumbers 业务编码
   * @param draftDynamicObject 草稿表数据包
   * @return 取数项目Id
   */
  public List<String> getFetchItemIds(List<String> bizTypeNumbers,
      DynamicObject draftDynamicObject) {
    // Returns an empty list for empty codes, a null draft or a draft without taxsystem; otherwise
    // only enabled leaf items of that tax system match.
    if (!CollectionUtils.isEmpty(bizTypeNumbers) && null != draftDynamicObject
        && draftDynamicObject.containsProperty("taxsystem")) {
      QFilter queryFilter = new QFilter("enable", "=", Boolean.TRUE).and("taxationsys", "=",
          draftDynamicObject.getLong("taxsystem.id"))
          .and("biztype.number", "in", bizTypeNumbers).and("isleaf", "=", Boolean.TRUE);

      DynamicObjectCollection collection =
          QueryServiceHelper.query("itp_fetchitem", "id", new QFilter[] {queryFilter});

      return collection.stream().map(row -> row.getString("id")).collect(Collectors.toList());
    }
    return new ArrayList<>();
  }

  /**
   * 获取多维度 动态行 具体单元格对应的值
   *
   * @param dynamicObject 草稿表对象
   * @param fetchItemIds 取数项目ids
   * @param dynRowNos 动态行行标
   * @param columnDimension 列编号 例如 #hnjgdsdktlshdjsdate
   * @return 具体单元格数值
   */
  public List<BigDecimal> getDynamicRowCellBigDecimalValue(DynamicObject dynamicObject,
      List<String> fetchItemIds, List<String> dynRowNos, String columnDimension) {
    List<String> dynamicRowCellValues =
        getDynamicRowCellValue(dynamicObject, fetchItemIds, dynRowNos, columnDimension);
    // Each value is parsed directly, so an empty or non-numeric cell makes this throw.
    return dynamicRowCellValues.stream().map(value -> new BigDecimal(value))
        .collect(Collectors.toList());
  }

  /**
   * 获取多维度 动态行 具体单元格对应的值
   *
   * @param dynamicObject 草稿表对象
   * @param fetchItemIds 取数项目ids
   * @param dynRowNos 动态行行标
   * @param columnDimension 列编号 例如 #hnjgdsdktlshdjsdate
   * @return 具体单元格数值
   */
  public List<String> getDynamicRowCellValue(DynamicObject dynamicObject, List<String> fetchItemIds,
      List<String> dynRowNos, String columnDimension) {
    if (null != dynamicObject && dynamicObject.containsProperty("id")) {
      // Empty inputs short-circuit to an empty list before any query runs.
      if (CollectionUtils.isEmpty(fetchItemIds) || CollectionUtils.isEmpty(dynRowNos)
          || StringUtils.isEmpty(columnDimension)) {
        return new ArrayList<>();
      }
      long draftId = dynamicObject.getLong("id");

      QFilter queryFilter = new QFilter("entryid", "=", draftId)
          .and("dynrowno", "in", dynRowNos).and("value", "in", fetchItemIds);

      DynamicObjectCollection collection = QueryServiceHelper.query("tpo_declare_detail_tsd",
          "cellnumber", new QFilter[] {queryFilter});

      // Normalizes the column so both "hjtz" and "#hjtz" become "#hjtz".
      columnDimension = columnDimension.startsWith("#") ? columnDimension : ("#" + columnDimension);

      List<String> cellNumbers = new ArrayList<>();
      for (DynamicObject object : collection) {
        String cellNumber = object.getString("cellnumber");
        // Keeps everything before the last '#', e.g. a#b#c with column #x becomes a#b#x.
        cellNumbers.add(cellNumber.substring(0, cellNumber.lastIndexOf("#")) + columnDimension);
      }

      return getCellValues(draftId, cellNumbers);
    }
    return new ArrayList<>();
  }

  /**
   * 获取动态行取数项目id --> 动态行取数项目id 具体单元格值
   *
   * @param draftId 草稿id
   * @param fetchItemIds 取数项目ids
   * @param dynRowNos 动态行行标
   * @param columnDimension 列编号 例如 #hnjgdsdktlshdjsdate
   * @return key --> 取数项目id
   * value --> 动态行 取数项目id 具体单元格值
   */
  public Map<String, BigDecimal> getDynRowFetchItemIdColumnValueMap(Long draftId,
      List<String> fetchItemIds, List<String> dynRowNos, String columnDimension) {
    // Unlike getDynamicRowCellValue this has no null or empty guards, so a null columnDimension
    // throws NullPointerException.
    QFilter queryFilter1 = new QFilter("entryid", "=", draftId)
        .and("dynrowno", "in", dynRowNos).and("value", "in", fetchItemIds);

    DynamicObjectCollection collection1 = QueryServiceHelper.query("tpo_declare_detail_tsd",
        "cellnumber,value", new QFilter[] {queryFilter1});

    List<String> cellNumbers = new ArrayList<>();
    columnDimension = columnDimension.startsWith("#") ? columnDimension : ("#" + columnDimension);
    for (DynamicObject object : collection1) {
      String cellNumber = object.getString("cellnumber");
      cellNumbers.add(cellNumber.substring(0, cellNumber.lastIndexOf("#")) + columnDimension);
    }

    QFilter queryFilter2 = new QFilter("entryid", "=", draftId)
        .and("dynrowno", "in", dynRowNos).and("cellnumber", "in", cellNumbers);

    DynamicObjectCollection collection2 = QueryServiceHelper.query("tpo_declare_detail_tsd",
        "cellnumber,value", new QFilter[] {queryFilter2});

    Map<String, BigDecimal> result = new HashMap<>(16);

    // Pairs each value cell with the item cell sharing its prefix before the last '#'; for each
    // value cell the first matching item cell is used.
    collection2.forEach(row2 -> {
      String cellNumber2 = row2.getString("cellnumber");
      collection1.stream()
          .filter(row1 -> {
            String cellNumber1 = row1.getString("cellnumber");
            return cellNumber1.substring(0, cellNumber1.lastIndexOf("#"))
                .equals(cellNumber2.substring(0, cellNumber2.lastIndexOf("#")));
          }).findFirst().ifPresent(row1 -> {
            // Keyed by fetch item id, so when two rows carry the same id the later value cell
            // overwrites the earlier.
            result.put(row1.getString("value"), row2.getBigDecimal("value"));
          });
    });
    return result;
  }

  /**
   * 获取值乘以税率之后的值
   *
   * @param value 需要乘以税率的数
   * @return 乘以税率之后的数值
   */
  public BigDecimal getMultiplyByTaxRateValue(BigDecimal value) {
    // Example: 123.456 × 0.25 = 30.864, rounded half-up to 30.86.
    return value.multiply(this.taxRate).setScale(2, RoundingMode.HALF_UP);
  }
}
