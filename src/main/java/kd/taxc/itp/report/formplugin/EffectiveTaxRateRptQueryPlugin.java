/*
 * Builds the rows of an effective tax rate report from stored income tax declarations. query reads
 * the filter, loads the selected period's declarations, their cell values, the prior year-end
 * declarations and comparison tables, and the saved rate records, then passes each declaration to
 * handleRowData. handleRowData turns one declaration into a 24-column row and adds its amounts
 * into a shared total row. query then finishes the total row's two ratio columns and appends it
 * last. Cell values travel as maps from org id to cell key to amount, built by queryDetailMap and
 * read through getValueFromDataMap, which yields null for anything missing.
 */
package kd.taxc.itp.report.formplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.bos.algo.input.CollectionInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.itp.business.fetchitem.FetchItemsBussiness;
import kd.taxc.itp.business.systemParameter.ItpSystemParameterBussiness;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Report list data plugin whose query method receives the current filter; it keeps no instance
 * state, so each call works only from its arguments and the database.
 */
public class EffectiveTaxRateRptQueryPlugin extends AbstractReportListDataPlugin {

	private static final Log logger = LogFactory.getLog(EffectiveTaxRateRptQueryPlugin.class);
	/**
	 * Output column names in position order; TYPES, the rowData array built in handleRowData and
	 * the index-based writes to the total row in query must all follow these same 24 positions.
	 */
	private static final String[] FIELDS = { "sbbid", "orgname", "orgnumer", "zt_type", "sqlr", "dqsdsfy_bnfy",
			"dqsdsfy_snsjtz", "dqsdsfy_snhjtz", "dqsdsfy_zmyjt", "dqsdsfy_zmtz", "dqsdsfy_bqtz", "dqsdsfy",
			"jsndqsdsfy", "dysdsfy_bnfy", "dysdsfy_snsjtz", "dysdsfy_snhjtz", "dysdsfy_zmyjt", "dysdsfy_zmtz",
			"dysdsfy_bqtz", "dysdsfy", "jsndysdsfy", "yxsfl", "jsnyxsfl", "remarks" };
	/**
	 * Accepts an optional sign, then digits with an optional fraction or a bare fraction, then an
	 * optional exponent: "12.5", "-.5", "3." and "1e3" match, while "", "abc" and "1,000" do not.
	 * It decides which cell strings are turned into amounts.
	 */
	private static final String NUMBER_REGEX = "^[+-]?((\\d+)(\\.\\d*)?|(\\.\\d+))([eE][+-]?\\d+)?$";
	/**
	 * Types matched by position to FIELDS: the amount columns are BigDecimal, the rate columns 11,
	 * 12 and 19 to 22 and the remarks column 23 are strings, and the id column is Long.
	 */
	private static final DataType[] TYPES = { DataType.LongType, DataType.StringType, DataType.StringType,
			DataType.StringType, DataType.BigDecimalType, DataType.BigDecimalType, DataType.BigDecimalType,
			DataType.BigDecimalType, DataType.BigDecimalType, DataType.BigDecimalType, DataType.BigDecimalType,
			DataType.StringType, DataType.StringType, DataType.BigDecimalType, DataType.BigDecimalType,
			DataType.BigDecimalType, DataType.BigDecimalType, DataType.BigDecimalType, DataType.BigDecimalType,
			DataType.StringType, DataType.StringType, DataType.StringType, DataType.StringType, DataType.StringType, };

	/**
	 * Property names of the filter items that query reads; any other filter item is ignored by the
	 * switch.
	 */
	private static final String TAXATION_SYS = "taxationsys";
	private static final String ORGS = "orgs";
	private static final String START_DATE = "startdate";
	private static final String END_DATE = "enddate";
	/**
	 * Account set type values, compared case-insensitively; a value other than JT_ZT makes
	 * queryDeclareMain use the BD templates, while handleRowData leaves the profit column null for
	 * any value other than these two.
	 */
	private static final String BD_ZT = "bdzt";
	private static final String JT_ZT = "jtzt";

	/**
	 * Built once from FIELDS and TYPES and shared by every query call; each row handed to
	 * CollectionInput must have the same length and column order.
	 */
	private static final RowMeta ROW_META = RowMetaFactory.createRowMeta(FIELDS, TYPES);

	@SuppressWarnings("unchecked")
	@Override
	public DataSet query(ReportQueryParam reportQueryParam, Object param) {
		// 组织
		Collection<Long> orgIds = new ArrayList<>(8);
		// 税制
		Long taxationsysId = null;
		// 期间
		Date skssqz = null;
		// 账套类型
		String accountsettype = null;
		// Receives one row per declaration and, when there is at least one, the total row last.
		Collection<Object[]> result = new ArrayList<>(12);
		FilterInfo filterInfo = reportQueryParam.getFilter();
		List<FilterItemInfo> list = filterInfo.getFilterItems();
		for (FilterItemInfo filterItemInfo : list) {
			// Items with a null value are skipped, so an unset filter keeps its default: an empty
			// org collection or a null id, date or type, which makes queryDeclareMain return
			// nothing and leaves the report empty.
			if (null != filterItemInfo && null != filterItemInfo.getValue()) {
				String name = filterItemInfo.getPropName();
				switch (name) {
				case ORGS:
					// 组织
					Object value = filterItemInfo.getValue();
					if (value instanceof DynamicObjectCollection) {
						// Grouping by id only serves to collect the distinct org ids; the key set
						// is used, the grouped lists are not.
						Map<Long, List<DynamicObject>> groups = ((DynamicObjectCollection) value).stream()
								.collect(Collectors.groupingBy(s -> s.getLong("id")));
						orgIds = groups.keySet();
					} else if (value instanceof DynamicObject) {
						// 单选：DynamicObject -> Long
						orgIds = Collections
								.singletonList(((DynamicObject) filterItemInfo.getValue()).getLong("id"));
					} else if (value instanceof List) {
						// 多选：List -> Set<Long>
						List<?> orgs = (List<?>) value;
						if (CollectionUtils.isNotEmpty(orgs)) {
							// List entries are parsed from their string form with nulls dropped; a
							// non-numeric entry throws NumberFormatException, and an empty list
							// keeps the empty default.
							orgIds = orgs.stream().filter(Objects::nonNull).map(m -> Long.parseLong(m.toString()))
									.collect(Collectors.toSet());
						}
					}
					break;
				case TAXATION_SYS:
					// 税制
					if (filterItemInfo.getValue() instanceof DynamicObject) {
						// The taxation system is taken only from a DynamicObject value; any other
						// value shape leaves it null and the report empty.
						taxationsysId = ((DynamicObject) filterItemInfo.getValue()).getLong("id");
					}
					break;
				case "skssqz":
					// 期间-截止日期，取当月最后一天
					skssqz = DateUtils.getLastDateOfMonth2((Date) filterItemInfo.getValue());
					break;
				case "accountsettype":
					// 账套类型
					accountsettype = (String) filterItemInfo.getValue();
					break;
				}
			}
		}
		// 查询所选期间的所得税申报表
		DynamicObjectCollection declareMainList = queryDeclareMain(orgIds, taxationsysId, skssqz, accountsettype,
				true);
		// 申报表单元格数据：key-组织id，value-单元格字典（key：单元格cellnumber，value-单元格值）
		Map<Long, Map<String, BigDecimal>> sdsMap = queryDetailMap(declareMainList);
		// 所有申报表id
		Set<Long> sbbIds = declareMainList.stream().map(m -> m.getLong("id")).collect(Collectors.toSet());

		// 根据申报表id查询关联的税负率信息
		List<DynamicObject> etrInfoList = getEtrInfo(sbbIds);

		// 上年12月31日
		Date preYearSkssqz = DateUtils.stringToDate2(DateUtils.getYearOfDate(DateUtils.addYear(skssqz, -1)) + "-12-31");
		// The prior-year lookup uses the same adjustment-template query, but skssqz must equal
		// December 31 of the year before the selected period exactly, so a declaration filed with
		// another period end is not found.
		DynamicObjectCollection preDeclareMainList = queryDeclareMain(orgIds, taxationsysId, preYearSkssqz,
				accountsettype, true);
		// 上年申报表单元格数据：key-组织id，value-单元格字典（key：单元格cellnumber，value-单元格值）
		Map<Long, Map<String, BigDecimal>> preDeclareMainMap = queryDetailMap(preDeclareMainList);

		// 业务类别YWLB0004的取数项目
		List<Long> gaapZcfetchItems = FetchItemsBussiness.getFetchItemsByBiztype("YWLB0004");
		// Stays empty unless the comparison mode is tsbd or fkbd, in which case every prior-year
		// adjustment column and the deferred tax amounts derived from them come out as 0.00.
		Map<Long, Map<String, BigDecimal>> preDbMap = new HashMap<Long, Map<String, BigDecimal>>(4);
		List<Long> orgList = new ArrayList<Long>(12);
		if (CollectionUtils.isNotEmpty(orgIds)) {
			orgList.addAll(orgIds);
		}
		// 系统参数：比对方式
		String itpJtsdshjsbd = ItpSystemParameterBussiness.getItpJtsdshjsbd(
				org.apache.commons.lang3.ObjectUtils.isNotEmpty(orgList) ? orgList.get(0) : 0L);
		// In tsbd mode one comparison table of type sdhjbd holds both adjustment kinds, so its raw
		// cell map becomes preDbMap as is.
		if ("tsbd".equalsIgnoreCase(itpJtsdshjsbd)) {
			// 上年12月31日比对表
			preDbMap = queryDetailMap(queryDeclareMain(orgIds, taxationsysId, preYearSkssqz, accountsettype,
					Collections.singletonList("sdhjbd")));
			// GAAP keys are added with the prefix sdhjbd_ only for orgs that have a comparison
			// table; getGappZcValueSum returns an empty map otherwise, and there is no node to put
			// into.
			for (Long orgid : orgIds) {
				Map<String, BigDecimal> gaapZcSumMap = getGappZcValueSum(preDbMap, orgid, gaapZcfetchItems,
						"sdhjbd");
				if (preDbMap.containsKey(orgid)) {
					preDbMap.get(orgid).putAll(gaapZcSumMap);
				}
			}
		} else if ("fkbd".equalsIgnoreCase(itpJtsdshjsbd)) {
			// In fkbd mode two separate tables are read: sdbd supplies the jtysbbd_sjtz cells and
			// hjbd supplies the jtysbbd_hjtz cells.
			DynamicObjectCollection sdbdDeclareList = queryDeclareMain(orgIds, taxationsysId, preYearSkssqz, accountsettype,
					Collections.singletonList("sdbd"));

			DynamicObjectCollection hjbdDeclareList = queryDeclareMain(orgIds, taxationsysId, preYearSkssqz, accountsettype,
					Collections.singletonList("hjbd"));

			Map<Long, Map<String, BigDecimal>> sdbdDataMap = queryDetailMap(sdbdDeclareList);
			Map<Long, Map<String, BigDecimal>> hjbdDataMap = queryDetailMap(hjbdDeclareList);

			// The loop copies the needed cells into one map per org under the same keys tsbd uses,
			// so handleRowData reads both modes alike apart from the GAAP key prefixes.
			for (Long orgid : orgIds) {
				BigDecimal jtysbbd_sjtz = getValueFromDataMap(sdbdDataMap, orgid,
						"dqsds_sjynsdse#" + "jtysbbd_sjtz");
				BigDecimal jtysbbd_hj_sjtz = getValueFromDataMap(sdbdDataMap, orgid,
						"dqsds_zsxcy#" + "jtysbbd_sjtz");

				BigDecimal jtysbbd_kmbks_sjtz = getValueFromDataMap(sdbdDataMap, orgid,
						"dqsds_kmbks#" + "jtysbbd_sjtz");

				Map<String, BigDecimal> sdgaapZcSumMap = getGappZcValueSum(sdbdDataMap, orgid, gaapZcfetchItems,
						"sdbd");

				BigDecimal dqsdsfysnhjtz = getValueFromDataMap(hjbdDataMap, orgid,
						"dqsds_sjynsdse#" + "jtysbbd_hjtz");
				BigDecimal jtysbbd_hj_tz = getValueFromDataMap(hjbdDataMap, orgid,
						"dqsds_zsxcy#" + "jtysbbd_hjtz");

				BigDecimal jtysbbd_kmbks_hjtz = getValueFromDataMap(hjbdDataMap, orgid,
						"dqsds_kmbks#" + "jtysbbd_hjtz");

				Map<String, BigDecimal> hjgaapZcSumMap = getGappZcValueSum(hjbdDataMap, orgid, gaapZcfetchItems,
						"hjbd");

				// 如果preDbMap不存在该组织任何数据，初始化该组织节点
				if (!preDbMap.containsKey(orgid)) {
					// Creating the node first keeps the puts below from failing; after this loop
					// every selected org has a node, even one without any comparison table.
					preDbMap.put(orgid, new HashMap<>(12));
				}

				// These values may be null when the table or cell is missing; HashMap stores the
				// null and handleRowData later treats it as zero, while the two kmbks values are
				// replaced by zero here already.
				preDbMap.get(orgid).put("dqsds_sjynsdse#" + "jtysbbd_sjtz", jtysbbd_sjtz);
				preDbMap.get(orgid).put("dqsds_sjynsdse#" + "jtysbbd_hjtz", dqsdsfysnhjtz);
				preDbMap.get(orgid).put("dqsds_kmbks#" + "jtysbbd_sjtz",
						org.apache.commons.lang3.ObjectUtils.isNotEmpty(jtysbbd_kmbks_sjtz) ? jtysbbd_kmbks_sjtz
								: BigDecimal.ZERO);
				preDbMap.get(orgid).put("dqsds_zsxcy#" + "jtysbbd_sjtz", jtysbbd_hj_sjtz);
				preDbMap.get(orgid).put("dqsds_zsxcy#" + "jtysbbd_hjtz", jtysbbd_hj_tz);
				preDbMap.get(orgid).put("dqsds_kmbks#" + "jtysbbd_hjtz",
						org.apache.commons.lang3.ObjectUtils.isNotEmpty(jtysbbd_kmbks_hjtz) ? jtysbbd_kmbks_hjtz
								: BigDecimal.ZERO);
				// The two maps add keys with different prefixes, sdbd_ and hjbd_; handleRowData
				// reads the sjtz amount from the sdbd_ key and the hjtz amount from the hjbd_ key.
				preDbMap.get(orgid).putAll(sdgaapZcSumMap);
				preDbMap.get(orgid).putAll(hjgaapZcSumMap);
			}
		}

		// Scale-2 zero used to seed the totals; the later compareTo ignores scale, so 0 and 0.00
		// both count as zero profit.
		BigDecimal zero = new BigDecimal("0.00");

		// 合计行，先用零填充
		Object[] totalRow = new Object[FIELDS.length];
		// Every column that handleRowData adds into must hold a BigDecimal before the loop,
		// because it casts the slot and calls add on it.
		totalRow[0] = 0;
		// The label is loaded through the resource manager so it follows the user's language.
		totalRow[1] = ResManager.loadKDString("合计", "EffectiveTaxRateRptQueryPlugin_0", "taxc-itp", new Object[0]);
		totalRow[2] = StringUtils.EMPTY;
		totalRow[3] = accountsettype;
		totalRow[4] = zero;

		totalRow[5] = zero;
		totalRow[6] = zero;
		totalRow[7] = zero;
		totalRow[8] = zero;
		totalRow[9] = zero;
		totalRow[10] = zero;
		totalRow[11] = StringUtils.EMPTY;
		totalRow[12] = StringUtils.EMPTY;

		totalRow[13] = zero;
		totalRow[14] = zero;
		totalRow[15] = zero;
		totalRow[16] = zero;
		totalRow[17] = zero;
		totalRow[18] = zero;
		totalRow[19] = StringUtils.EMPTY;
		totalRow[20] = StringUtils.EMPTY;

		totalRow[21] = StringUtils.EMPTY;
		totalRow[22] = StringUtils.EMPTY;
		totalRow[23] = StringUtils.EMPTY;

		// Rows follow the declaration order, which queryDeclareMain sorts by org number ascending;
		// each call also updates totalRow in place.
		for (DynamicObject declareMain : declareMainList) {
			Object[] rowData = handleRowData(accountsettype, sdsMap, etrInfoList, preDbMap, declareMain,
					preDeclareMainMap, itpJtsdshjsbd, totalRow);
			result.add(rowData);
		}
		// 计算合计行的费用率：合计金额乘以100后除以合计利润，转成百分比字符串
		if (!declareMainList.isEmpty()) {
			// Each ratio is the summed amount times 100 over the summed profit, e.g. 250 over 1000
			// gives 25000 / 1000 = 25.00 and the text "25.00%".
			BigDecimal pbt = (BigDecimal) totalRow[4];
			// A zero profit total would make divide throw ArithmeticException, so both ratios are
			// set to the fixed text instead.
			if (pbt.compareTo(zero) == 0) {
				totalRow[11] = "0.00%";
				totalRow[19] = "0.00%";
			} else {
				totalRow[11] = ((BigDecimal) totalRow[5]).multiply(new BigDecimal(100)).divide(pbt, 2,
						RoundingMode.HALF_UP) + "%";
				totalRow[19] = ((BigDecimal) totalRow[13]).multiply(new BigDecimal(100)).divide(pbt, 2,
						RoundingMode.HALF_UP) + "%";
			}
			// The total row is added only when at least one declaration was found, so an empty
			// result has no rows at all.
			result.add(totalRow);
		}

		// The rows are wrapped with the shared ROW_META and turned into an Algo DataSet named
		// after this class.
		CollectionInput inputs = new CollectionInput(ROW_META, result);
		return Algo.create(this.getClass().getName()).createDataSet(new Input[] { inputs });
	}

	/**
	 * 处理行数据，并累加到合计行
	 *
	 * @param accountSetType    账套类型
	 * @param sdsMap            所选期间申报表数据，key-组织id，value-单元格字典（key：单元格cellnumber，value-单元格值）
	 * @param etrInfoList       税负率信息集合
	 * @param preDbMap          上年比对表数据，key-组织id，value-单元格字典（key：单元格cellnumber，value-单元格值）
	 * @param declareMain       申报表头行数据
	 * @param preDeclareMainMap 上年申报表数据，key-组织id，value-单元格字典（key：单元格cellnumber，value-单元格值）
	 * @param bdtype            比对类型
	 * @param totalRow          合计行
	 * @return 处理后的行数据
	 */
	private Object[] handleRowData(String accountSetType, Map<Long, Map<String, BigDecimal>> sdsMap,
			List<DynamicObject> etrInfoList, Map<Long, Map<String, BigDecimal>> preDbMap, DynamicObject declareMain,
			Map<Long, Map<String, BigDecimal>> preDeclareMainMap, String bdtype, Object[] totalRow) {
		DynamicObject etrInfo = null;
		// sbbId links the declaration to its rate record through draftid, and orgid, read from the
		// alias set in queryDeclareMain, is the key into every per-org map.
		long sbbId = declareMain.getLong("id");
		long orgid = declareMain.getLong("orgid");
		// 根据申报表id找到对应的税负率信息
		Optional<DynamicObject> etrInfoOption = etrInfoList.stream().filter(m -> m.getLong("draftid") == sbbId)
				.findFirst();
		// The first record whose draftid matches is used, found by a linear scan per row; with no
		// match every rate and percent column of the row is null.
		if (etrInfoOption.isPresent()) {
			etrInfo = etrInfoOption.get();
		}
		String orgName = declareMain.getString("org.name");
		String orgNumber = declareMain.getString("org.number");
		BigDecimal sqlr = null;
		// The profit cell depends on the account set type; for any other type sqlr stays null in
		// the row while the total adds zero.
		if (BD_ZT.equalsIgnoreCase(accountSetType)) {
			sqlr = getValueFromDataMap(sdsMap, orgid, "dqsds_sqlr_bd#" + "dqsds_hj");
		} else if (JT_ZT.equalsIgnoreCase(accountSetType)) {
			sqlr = getValueFromDataMap(sdsMap, orgid, "dqsds_sqlr_jt#" + "dqsds_hj");
		}
		// In the current-period columns a missing cell stays null in the row but counts as zero in
		// the total.
		totalRow[4] = ((BigDecimal) totalRow[4]).add(sqlr == null ? BigDecimal.ZERO : sqlr);

		BigDecimal dqsdsfybnfy = getValueFromDataMap(sdsMap, orgid, "sjjs_dqsdsfy_bnyjfy#" + "sjjs_je");
		totalRow[5] = ((BigDecimal) totalRow[5]).add(dqsdsfybnfy == null ? BigDecimal.ZERO : dqsdsfybnfy);

		BigDecimal dqsdsfysnsjtz = getValueFromDataMap(preDbMap, orgid, "dqsds_sjynsdse#" + "jtysbbd_sjtz");
		// Unlike the current-period columns, the prior-year adjustment columns show 0.00 in the
		// row when the cell is missing.
		if (dqsdsfysnsjtz == null) {
			dqsdsfysnsjtz = new BigDecimal("0.00");
		}

		totalRow[6] = ((BigDecimal) totalRow[6]).add(dqsdsfysnsjtz);
		BigDecimal dqsdsfysnhjtz = getValueFromDataMap(preDbMap, orgid, "dqsds_sjynsdse#" + "jtysbbd_hjtz");
		if (dqsdsfysnhjtz == null) {
			dqsdsfysnhjtz = new BigDecimal("0.00");
		}

		totalRow[7] = ((BigDecimal) totalRow[7]).add(dqsdsfysnhjtz);

		BigDecimal dqsdsfyzmyjt = getValueFromDataMap(sdsMap, orgid, "sjjs_dqsdsfy_zmyjt#" + "sjjs_je");
		totalRow[8] = ((BigDecimal) totalRow[8]).add(dqsdsfyzmyjt == null ? BigDecimal.ZERO : dqsdsfyzmyjt);
		BigDecimal dqsdsfyzmtz = getValueFromDataMap(sdsMap, orgid, "sjjs_dqsdsfy_zmtz#" + "sjjs_je");
		totalRow[9] = ((BigDecimal) totalRow[9]).add(dqsdsfyzmtz == null ? BigDecimal.ZERO : dqsdsfyzmtz);

		BigDecimal dqsdsfybqtz = getValueFromDataMap(sdsMap, orgid, "sjjs_dqsdsfy_bqtz#" + "sjjs_je");
		// 本期调整数
		totalRow[10] = ((BigDecimal) totalRow[10]).add(dqsdsfybqtz == null ? BigDecimal.ZERO : dqsdsfybqtz);

		// The stored ratio is shown as a percent with two decimals, e.g. 0.12345 becomes 12.35 and
		// the text "12.35%"; a missing field gives null.
		String dqsdsfy = etrInfo != null && etrInfo.get("dqsdsfy") != null
				? (etrInfo.getBigDecimal("dqsdsfy").multiply(new BigDecimal("100")))
						.setScale(2, RoundingMode.HALF_UP) + "%"
				: null;
		String jsndqsdsfy = etrInfo != null && etrInfo.get("jsndqsdsfy") != null
				? (etrInfo.getBigDecimal("jsndqsdsfy").multiply(new BigDecimal("100")))
						.setScale(2, RoundingMode.HALF_UP) + "%"
				: null;
		BigDecimal dysdsfybnfy = getValueFromDataMap(sdsMap, orgid, "sjjs_dysdsfy_bnyjfy#" + "sjjs_je");
		totalRow[13] = ((BigDecimal) totalRow[13]).add(dysdsfybnfy == null ? BigDecimal.ZERO : dysdsfybnfy);

		// 上年申报表中的税率（百分数）
		BigDecimal dysdsSnqnjts_sl = getValueFromDataMap(preDeclareMainMap, orgid,
				"dysds_dysdsl#" + "dysds_snqnjts");
		// ObjectUtils.isEmpty is true for a null BigDecimal, so the default applies only when the
		// cell is absent or non-numeric, not when it is zero.
		if (org.apache.commons.lang3.ObjectUtils.isEmpty(dysdsSnqnjts_sl)) {
			// 未录入时默认25%
			dysdsSnqnjts_sl = new BigDecimal("25.00");
		}
		// The percent is divided exactly, so 25.00 becomes 0.25 and 12.5 becomes 0.125.
		dysdsSnqnjts_sl = dysdsSnqnjts_sl.divide(new BigDecimal("100"));

		// A missing difference cell counts as zero; the lookup is repeated only to return the
		// value once it is known to be present.
		BigDecimal dqsdszsxcysjtz = org.apache.commons.lang3.ObjectUtils
				.isNotEmpty(getValueFromDataMap(preDbMap, orgid, "dqsds_zsxcy#" + "jtysbbd_sjtz"))
						? getValueFromDataMap(preDbMap, orgid, "dqsds_zsxcy#" + "jtysbbd_sjtz")
						: BigDecimal.ZERO;
		// These three addends stay 0.00 unless the comparison mode is tsbd or fkbd.
		BigDecimal gaapzcjtysbbd_sjtz = new BigDecimal("0.00");
		BigDecimal gaapzcjtysbbd_hjtz = new BigDecimal("0.00");
		BigDecimal dqsdskmbkssjtz = new BigDecimal("0.00");
		BigDecimal dqsdskmbkshjtz = new BigDecimal("0.00");

		// In tsbd mode both GAAP amounts come from keys prefixed sdhjbd_, matching what query
		// stored for that mode.
		if ("tsbd".equalsIgnoreCase(bdtype)) {
			gaapzcjtysbbd_sjtz = org.apache.commons.lang3.ObjectUtils
					.isNotEmpty(getValueFromDataMap(preDbMap, orgid, "sdhjbd_gaapzcjtysbbd_sjtz"))
							? getValueFromDataMap(preDbMap, orgid, "sdhjbd_gaapzcjtysbbd_sjtz")
							: BigDecimal.ZERO;
			gaapzcjtysbbd_hjtz = org.apache.commons.lang3.ObjectUtils
					.isNotEmpty(getValueFromDataMap(preDbMap, orgid, "sdhjbd_gaapzcjtysbbd_hjtz"))
							? getValueFromDataMap(preDbMap, orgid, "sdhjbd_gaapzcjtysbbd_hjtz")
							: BigDecimal.ZERO;

			dqsdskmbkshjtz = org.apache.commons.lang3.ObjectUtils
					.isNotEmpty(getValueFromDataMap(preDbMap, orgid, "dqsds_kmbks#" + "jtysbbd_hjtz"))
							? getValueFromDataMap(preDbMap, orgid, "dqsds_kmbks#" + "jtysbbd_hjtz")
							: BigDecimal.ZERO;
			dqsdskmbkssjtz = org.apache.commons.lang3.ObjectUtils
					.isNotEmpty(getValueFromDataMap(preDbMap, orgid, "dqsds_kmbks#" + "jtysbbd_sjtz"))
							? getValueFromDataMap(preDbMap, orgid, "dqsds_kmbks#" + "jtysbbd_sjtz")
							: BigDecimal.ZERO;
		} else if ("fkbd".equalsIgnoreCase(bdtype)) {
			// In fkbd mode the sjtz GAAP amount comes from the sdbd_ key and the hjtz amount from
			// the hjbd_ key, matching the two tables read in query.
			gaapzcjtysbbd_sjtz = org.apache.commons.lang3.ObjectUtils
					.isNotEmpty(getValueFromDataMap(preDbMap, orgid, "sdbd_gaapzcjtysbbd_sjtz"))
							? getValueFromDataMap(preDbMap, orgid, "sdbd_gaapzcjtysbbd_sjtz")
							: BigDecimal.ZERO;
			gaapzcjtysbbd_hjtz = org.apache.commons.lang3.ObjectUtils
					.isNotEmpty(getValueFromDataMap(preDbMap, orgid, "hjbd_gaapzcjtysbbd_hjtz"))
							? getValueFromDataMap(preDbMap, orgid, "hjbd_gaapzcjtysbbd_hjtz")
							: BigDecimal.ZERO;

			dqsdskmbkshjtz = org.apache.commons.lang3.ObjectUtils
					.isNotEmpty(getValueFromDataMap(preDbMap, orgid, "dqsds_kmbks#" + "jtysbbd_hjtz"))
							? getValueFromDataMap(preDbMap, orgid, "dqsds_kmbks#" + "jtysbbd_hjtz")
							: BigDecimal.ZERO;
			dqsdskmbkssjtz = org.apache.commons.lang3.ObjectUtils
					.isNotEmpty(getValueFromDataMap(preDbMap, orgid, "dqsds_kmbks#" + "jtysbbd_sjtz"))
							? getValueFromDataMap(preDbMap, orgid, "dqsds_kmbks#" + "jtysbbd_sjtz")
							: BigDecimal.ZERO;
		}

		BigDecimal dysdsfysnsjtz = new BigDecimal("0.00");
		// The three prior-year differences are summed and multiplied by the prior-year rate, e.g.
		// (100 + 20 + 0) × 0.25 = 30.00; with the default 25 percent and no cells the result is
		// 0.00.
		dysdsfysnsjtz = (dqsdszsxcysjtz.add(gaapzcjtysbbd_sjtz).add(dqsdskmbkssjtz)).multiply(dysdsSnqnjts_sl)
				.setScale(2, RoundingMode.HALF_UP);
		totalRow[14] = ((BigDecimal) totalRow[14]).add(dysdsfysnsjtz);
		BigDecimal dysdsfysnhjtz = new BigDecimal("0.00");

		BigDecimal dqsdszsxcyhjtz = org.apache.commons.lang3.ObjectUtils
				.isNotEmpty(getValueFromDataMap(preDbMap, orgid, "dqsds_zsxcy#" + "jtysbbd_hjtz"))
						? getValueFromDataMap(preDbMap, orgid, "dqsds_zsxcy#" + "jtysbbd_hjtz")
						: BigDecimal.ZERO;

		// The same formula applied to the hjtz side of the comparison tables, again rounded half
		// up to two decimals.
		dysdsfysnhjtz = dqsdszsxcyhjtz.add(gaapzcjtysbbd_hjtz).add(dqsdskmbkshjtz).multiply(dysdsSnqnjts_sl)
				.setScale(2, RoundingMode.HALF_UP);
		totalRow[15] = ((BigDecimal) totalRow[15]).add(dysdsfysnhjtz);

		BigDecimal dysdsfyzmyjt = getValueFromDataMap(sdsMap, orgid, "sjjs_dysdsfy_zmyjt#" + "sjjs_je");
		totalRow[16] = ((BigDecimal) totalRow[16]).add(dysdsfyzmyjt == null ? BigDecimal.ZERO : dysdsfyzmyjt);
		BigDecimal dysdsfyzmtz = getValueFromDataMap(sdsMap, orgid, "sjjs_dysdsfy_zmtz#" + "sjjs_je");
		totalRow[17] = ((BigDecimal) totalRow[17]).add(dysdsfyzmtz == null ? BigDecimal.ZERO : dysdsfyzmtz);

		BigDecimal dysdsfybqtz = getValueFromDataMap(sdsMap, orgid, "sjjs_dysdsfy_bqtz#" + "sjjs_je");
		// 本期调整数
		totalRow[18] = ((BigDecimal) totalRow[18]).add(dysdsfybqtz == null ? BigDecimal.ZERO : dysdsfybqtz);

		String dysdsfy = etrInfo != null && etrInfo.get("dysdsfy") != null
				? (etrInfo.getBigDecimal("dysdsfy").multiply(new BigDecimal("100")))
						.setScale(2, RoundingMode.HALF_UP) + "%"
				: null;
		String jsndysdsfy = etrInfo != null && etrInfo.get("jsndysdsfy") != null
				? (etrInfo.getBigDecimal("jsndysdsfy").multiply(new BigDecimal("100")))
						.setScale(2, RoundingMode.HALF_UP) + "%"
				: null;

		String yxsfl = etrInfo != null && etrInfo.get("yxsfl") != null
				? (etrInfo.getBigDecimal("yxsfl").multiply(new BigDecimal("100"))).setScale(2, RoundingMode.HALF_UP)
						+ "%"
				: null;
		String jsnyxsfl = etrInfo != null && etrInfo.get("jsnyxsfl") != null
				? (etrInfo.getBigDecimal("jsnyxsfl").multiply(new BigDecimal("100"))).setScale(2, RoundingMode.HALF_UP)
						+ "%"
				: null;
		// Remarks come from the declaration header, not from the rate record.
		String remarks = declareMain.getString("remarks");
		// The positions here must match FIELDS and TYPES one to one, or the DataSet columns would
		// be shifted.
		Object[] rowData = { //
				sbbId, // sbbid
				orgName, // orgname
				orgNumber, // orgnumer
				accountSetType, // zt_type
				sqlr, // sqlr
				dqsdsfybnfy, // dqsdsfy_bnfy
				dqsdsfysnsjtz, // dqsdsfy_snsjtz
				dqsdsfysnhjtz, // dqsdsfy_snhjtz
				dqsdsfyzmyjt, // dqsdsfy_zmyjt
				dqsdsfyzmtz, // dqsdsfy_zmtz
				dqsdsfybqtz, // dqsdsfy_bqtz
				dqsdsfy, // dqsdsfy
				jsndqsdsfy, // jsndqsdsfy
				dysdsfybnfy, // dysdsfy_bnfy
				dysdsfysnsjtz, // dysdsfy_snsjtz
				dysdsfysnhjtz, // dysdsfy_snhjtz
				dysdsfyzmyjt, // dysdsfy_zmyjt
				dysdsfyzmtz, // dysdsfy_zmtz
				dysdsfybqtz, // dysdsfy_bqtz
				dysdsfy, // dysdsfy
				jsndysdsfy, // jsndysdsfy
				yxsfl, // yxsfl
				jsnyxsfl, // jsnyxsfl
				remarks // 备注
		};

		return rowData;
	}

	/**
	 * 取组织的gaap调整数，按比对类型加前缀返回
	 *
	 * @param preDbMap         比对表数据，key-组织id，value-单元格字典（key：单元格cellnumber，value-单元格值）
	 * @param orgId            组织id
	 * @param gaapZcfetchItems 取数项目，为空时不取值
	 * @param bdtype           比对类型，作为返回key的前缀
	 * @return 返回计算后的值
	 */
	private Map<String, BigDecimal> getGappZcValueSum(Map<Long, Map<String, BigDecimal>> preDbMap, long orgId,
			List<Long> gaapZcfetchItems, String bdtype) {
		Map<String, BigDecimal> resultMap = new HashMap<>(12);
		// An empty result is returned when the org has no cells or the fetch item list is empty;
		// the fetch items act only as this gate, and their values are never read.
		if (MapUtils.isEmpty(preDbMap) || MapUtils.isEmpty(preDbMap.get(orgId))
				|| org.apache.commons.lang3.ObjectUtils.isEmpty(gaapZcfetchItems)) {
			return resultMap;
		}
		Map<String, BigDecimal> map = preDbMap.get(orgId);

		// The GAAP difference cells default to zero when absent, so an org with a table always
		// gets both keys.
		BigDecimal snsjtz = map.containsKey("dqsds_gaaptz#" + "jtysbbd_sjtz")
				? map.get("dqsds_gaaptz#" + "jtysbbd_sjtz")
				: BigDecimal.ZERO;
		BigDecimal snhjtz = map.containsKey("dqsds_gaaptz#" + "jtysbbd_hjtz")
				? map.get("dqsds_gaaptz#" + "jtysbbd_hjtz")
				: BigDecimal.ZERO;
		// Keys are prefixed with the comparison type, e.g. bdtype "sdbd" gives
		// "sdbd_gaapzcjtysbbd_sjtz", so the values of two tables can share one org map.
		resultMap.put(bdtype + "_gaapzcjtysbbd_sjtz", snsjtz);
		resultMap.put(bdtype + "_gaapzcjtysbbd_hjtz", snhjtz);
		return resultMap;
	}

	private List<DynamicObject> getEtrInfo(Collection<Long> sbbIds) {
		// With no declaration ids the load is skipped and an empty list is returned, so no record
		// is matched.
		if (CollectionUtils.isEmpty(sbbIds)) {
			return new ArrayList<>();
		}
		QFilter filter = new QFilter("draftid", "in", sbbIds);
		// Arrays.asList wraps the loaded array in a fixed-size list, which callers only read.
		return Arrays.asList(BusinessDataServiceHelper.load("itp_draft_etr",
				"id,yxsfl,jsnyxsfl,dqsdsfy,jsndqsdsfy,dysdsfy,jsndysdsfy,draftid", new QFilter[] { filter }));
	}

	private BigDecimal getValueFromDataMap(Map<Long, Map<String, BigDecimal>> dataMap, long orgId, String cellNumber) {
		// Returns null when the whole map or the org's map is empty or the cell key is absent;
		// callers decide whether null means zero.
		if (!MapUtils.isEmpty(dataMap) && !MapUtils.isEmpty(dataMap.get(orgId))) {
			return dataMap.get(orgId).get(cellNumber);
		}
		return null;
	}

	/**
	 * @param declareMainList 申报表主表集合
	 * @return 返回单元格数据。key-组织id，value-单元格字典（key：单元格cellnumber，value-单元格值）
	 */
	private Map<Long, Map<String, BigDecimal>> queryDetailMap(DynamicObjectCollection declareMainList) {
		// A null or empty input yields an empty map, which getValueFromDataMap reads as null for
		// every cell.
		if (CollectionUtils.isEmpty(declareMainList)) {
			return new HashMap<>(8);
		}
		// Collectors.toMap throws IllegalStateException if the same declaration id appears twice.
		Map<Long, Long> sbbIdOrgIdMap = declareMainList.stream()
				.collect(Collectors.toMap(m -> m.getLong("id"), m -> m.getLong("orgid")));
		// Detail cells are loaded for all declarations in one query through their entryid.
		QFilter qFilter = new QFilter("entryid", "in", sbbIdOrgIdMap.keySet());
		DynamicObject[] details = BusinessDataServiceHelper.load("tpo_declare_detail_tsd",
				"id,entryid,cellnumber,row,column,dynrowno,index,valuetype,value,version", new QFilter[] { qFilter });
		// Cells are grouped by entryid as a string and parsed back to a declaration id to find its
		// org.
		Map<String, List<DynamicObject>> groupRows = Arrays.stream(details)
				.collect(Collectors.groupingBy(detail -> detail.getString("entryid")));
		Map<Long, Map<String, BigDecimal>> result = new HashMap<>(8);
		try {
			for (Map.Entry<String, List<DynamicObject>> entry : groupRows.entrySet()) {
				Long id = Long.parseLong(entry.getKey());
				Long orgId = sbbIdOrgIdMap.get(id);
				List<DynamicObject> values = entry.getValue();
				// 每个组织的数据字典
				HashMap<String, BigDecimal> map = new HashMap<>(64);
				// 序号index -> 报表项目
				Map<String, String> indexMap = new HashMap<>(64);
				// 单个序号下的所有值
				Map<String, Map<String, String>> dynValueMap = new HashMap<>(64);
				// 遍历所有单元格
				for (DynamicObject cellDyo : values) {
					// A dynrowno containing "#" marks a dynamic row; only the one named here is
					// read, and every other dynamic row is dropped.
					String dynRowNo = cellDyo.getString("dynrowno");
					// 动态行
					if (!StringUtils.isEmpty(dynRowNo) && dynRowNo.contains("#")) {
						// 只处理动态行dqsds_gaaptz_cyxm#1
						if ("dqsds_gaaptz_cyxm#1".equalsIgnoreCase(dynRowNo)) {
							String cellnumber = cellDyo.getString("cellnumber");
							String cellValue = cellDyo.getString("value");
							String index = cellDyo.getString("index");
							if (org.apache.commons.lang3.ObjectUtils.isNotEmpty(cellnumber)) {
								// Within that row, the item-name cell maps the row index to a
								// name, and the other numeric cells of the same index are kept as
								// text until the names are known.
								if (cellnumber.endsWith("dqsds_bbxm")) {
									// 记录序号对应的报表项目
									indexMap.put(index, cellValue);
								} else {
									if (!dynValueMap.containsKey(index)) {
										dynValueMap.put(index, new HashMap<>(2));
									}
									// 排除字段dqsds_bbxm_text，只保留数值
									if (!cellnumber.endsWith("dqsds_bbxm_text")
											&& cellValue != null && cellValue.matches(NUMBER_REGEX)) {
										dynValueMap.get(index).put(cellnumber, cellValue);
									}

								}
							}
						}
					} else {
						// 非动态行直接放入map
						String cellnumber = cellDyo.getString("cellnumber");
						String cellValue = cellDyo.getString("value");
						// Only numeric values are kept. An empty or non-numeric cell is left out, so it
						// reads as null.
						if (cellValue != null && cellValue.matches(NUMBER_REGEX)) {
							// Amounts are rounded half up to two decimals, e.g. "12.345" becomes
							// 12.35.
							map.put(cellnumber, new BigDecimal(cellValue).setScale(2, RoundingMode.HALF_UP));
						}
					}

				}
				// Each named index adds its cells under the key name + "_" + cellnumber, e.g. name
				// "X" with cell "c1" and value "5" gives "X_c1" = 5.00; indexes without a name are
				// dropped.
				if (org.apache.commons.lang3.ObjectUtils.isNotEmpty(indexMap)) {
					Set<Map.Entry<String, String>> entries = indexMap.entrySet();
					for (Map.Entry<String, String> et : entries) {
						String etkey = et.getKey();
						// 报表项目，作为key前缀
						String etValue = et.getValue();
						// 该序号下的单元格及值
						Map<String, String> dynRowValuesMap = dynValueMap.get(etkey);
						if (org.apache.commons.lang3.ObjectUtils.isNotEmpty(dynRowValuesMap)) {
							Set<Map.Entry<String, String>> cellValues = dynRowValuesMap.entrySet();
							for (Map.Entry<String, String> cellValue : cellValues) {
								map.put(etValue + "_" + cellValue.getKey(),
										new BigDecimal(cellValue.getValue()).setScale(2, RoundingMode.HALF_UP));
							}
						}
					}
				}
				// Each org keeps one map; if two declarations of the same org are loaded, a later
				// entry in the iteration replaces the earlier one.
				result.put(orgId, map);
			}
		} catch (Exception e) {
			// Any exception ends the loop; it is logged at info level and the result built so far
			// is returned, so orgs not yet reached read as missing.
			logger.info(e.getMessage());
		}
		return result;
	}

	/**
	 * 查询所得税申报表主表。查出来的数据以组织编码升序排列。
	 *
	 * @param orgIds         组织过滤条件
	 * @param taxationSysId  税制过滤条件
	 * @param endDate        截止日期过滤条件
	 * @param accountSetType 账套类型字符串
	 * @param isTaxAdjOrBd   true-所得税调整模板，false-比对模板
	 * @return 返回所得税申报表主表信息集合
	 */
	private DynamicObjectCollection queryDeclareMain(Collection<Long> orgIds, Long taxationSysId, Date endDate,
			String accountSetType, Boolean isTaxAdjOrBd) {
		String templateNum;
		// The flag is a Boolean and is unboxed here, so a null argument would throw
		// NullPointerException; query passes only true.
		if (isTaxAdjOrBd) {
			if (JT_ZT.equalsIgnoreCase(accountSetType)) {
				// The template depends on the period end: on or after the fixed cutoff date the
				// current template is used, before it or with a null date the one suffixed -H.
				templateNum = endDate != null && !endDate.before(DateUtils.stringToDate("2026-01-01"))
						? "INCOME-TAX-ADJ-JT"
						: "INCOME-TAX-ADJ-JT-H";
			} else {
				templateNum = endDate != null && !endDate.before(DateUtils.stringToDate("2026-01-01"))
						? "INCOME-TAX-ADJ-BD"
						: "INCOME-TAX-ADJ-BD-H";
			}
		} else {
			templateNum = JT_ZT.equalsIgnoreCase(accountSetType) ? "PRO-DECLARE-THAN-JT"
					: "PRO-DECLARE-THAN-BD";
		}
		QFilter qFilter = new QFilter("number", "=", templateNum);
		// The template is looked up before the argument check; if no template has that number the
		// method returns an empty collection.
		DynamicObject template = QueryServiceHelper.queryOne("tpo_template", "id,number", new QFilter[] { qFilter });

		if (CollectionUtils.isEmpty(orgIds) || taxationSysId == null || endDate == null || accountSetType == null
				|| template == null) {
			return new DynamicObjectCollection();
		}
		// Declarations must match the period end exactly, along with the org set, the taxation
		// system and the template.
		QFilter mainFilter = new QFilter("org", "in", orgIds).and("taxsystem", "=", taxationSysId)
				.and("skssqz", "=", endDate).and("templateid", "=", template.get("id"));
		// org.id is aliased to orgid, the name handleRowData and queryDetailMap read; rows come
		// sorted by org number ascending.
		return QueryServiceHelper.query("tpo_declare_main_tsd",
				"id,org.name,org.number,org.id as orgid,skssqz,templatetype,taxsystem,remarks",
				new QFilter[] { mainFilter }, "org.number asc");
	}

	/**
	 * Overload chosen when a list of comparison types is passed; it always uses the comparison
	 * template of the account set type.
	 */
	private DynamicObjectCollection queryDeclareMain(Collection<Long> orgIds, Long taxationSysId, Date endDate,
			String accountSetType, List<String> bdType) {
		String templateNum;
		templateNum = JT_ZT.equalsIgnoreCase(accountSetType) ? "PRO-DECLARE-THAN-JT"
				: "PRO-DECLARE-THAN-BD";
		QFilter qFilter = new QFilter("number", "=", templateNum);
		DynamicObject template = QueryServiceHelper.queryOne("tpo_template", "id,number", new QFilter[] { qFilter });

		if (CollectionUtils.isEmpty(orgIds) || taxationSysId == null || endDate == null || accountSetType == null
				|| template == null) {
			return new DynamicObjectCollection();
		}
		// Only declarations whose comparisontype is in the given list are returned, e.g. only sdbd
		// tables for the list ["sdbd"].
		QFilter mainFilter = new QFilter("org", "in", orgIds)
				.and("taxsystem", "=", taxationSysId)
				.and("skssqz", "=", endDate)
				.and("templateid", "=", template.get("id"))
				.and("comparisontype", "in", bdType);
		return QueryServiceHelper.query("tpo_declare_main_tsd",
				"id,org.name,org.number,org.id as orgid,skssqz,templatetype,taxsystem,comparisontype,remarks",
				new QFilter[] { mainFilter }, "org.number asc");
	}
}
