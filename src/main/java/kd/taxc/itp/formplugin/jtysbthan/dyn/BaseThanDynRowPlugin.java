/*
 * Builds the rows of a dynamic-row comparison table. The plugin picks a FetchItemBizTypeEnum
 * constant by the number that a subclass supplies. That constant lists the enabled leaf fetch
 * items of the tax system and reads the matching cells of the prior year-end worksheet from
 * tpo_declare_detail_tsd. It then pairs each item id with its amount, and items with no stored
 * cell get "0". Each row becomes a map keyed by the row prefix, the row index and a column suffix,
 * while YWLB0001 and YWLB0004 switch their source rows on the itp parameter zcjtsqz.
 */
package kd.taxc.itp.formplugin.jtysbthan.dyn;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.refactor.template.plugin.AbstractDynamicListBasePlugin;
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.common.vo.BussinessParamsVo;

import org.apache.commons.lang3.ObjectUtils;

/**
 * @Description:表格动态行比对
 *
 */
public abstract class BaseThanDynRowPlugin extends AbstractDynamicListBasePlugin {

	/**
	 * 获取业务类型编码
	 * 
	 * @return
	 */
	protected abstract String useBizTypeNumber();
	
	/**
	 * The taxsystem value may arrive as a Long or as any object whose string form parses as a
	 * long, so "123" becomes 123L. When the subclass's number matches no constant, this returns
	 * null rather than an empty list.
	 */
	public List<Map<String, Object>> query(BussinessParamsVo bussinessParamsVo) {
		String preYearEndSbbId = (String) bussinessParamsVo.getExtendParams().get("preyearendsbbid");
		Object taxSystemValue = bussinessParamsVo.getExtendParams().get("taxsystem");
        Long taxSystem = taxSystemValue instanceof Long ? (Long) taxSystemValue : Long.valueOf(taxSystemValue.toString());
		
		FetchItemBizTypeEnum bizTypeEnum = FetchItemBizTypeEnum.getEnumByNumber(useBizTypeNumber());
		if (null == bizTypeEnum) {
			return null;
		}
		// The org id string must parse as a long, or a NumberFormatException is thrown.
		return bizTypeEnum.buildDynMap(Long.parseLong(bussinessParamsVo.getOrgId()), preYearEndSbbId,taxSystem);
	}

	/**
	 * 获取枚举码表
	 * 
	 *
	 */
	enum FetchItemBizTypeEnum {

		/**
		 * When zcjtsqz equals bnjt, ignoring case, this reads the usual dqsds row. In every other
		 * case it reads the zcycgl row with the zcycgl_bbxm and zcycgl_qmye suffixes and drops the
		 * row and column arguments it was given.
		 */
		YWLB0001("YWLB0001", "dqsds_zsxcy_cyxm#1") {
			@Override
			protected Map<String, Map<String, String>> queryCellValue(long orgId, String preYearEndSbbId, String dynRowNo,
					String bbxmEndNumber, String amountEndNumber) {
				String zcjtsqzParam = (String) SystemParamUtil.getAppParameter("itp", "zcjtsqz", orgId);

				if (StringUtil.equalsIgnoreCase(zcjtsqzParam, "bnjt")) {
					return super.queryCellValue(orgId, preYearEndSbbId, dynRowNo, bbxmEndNumber, amountEndNumber);
				}

				String zchycglDynRowNo = "zcycgl_zsxcy_cyxm#1";
				return super.queryCellValue(orgId, preYearEndSbbId, zchycglDynRowNo, zcycglBbxmEndNumber,
						this.queryQmyeEndNumber);
			}
		},
		/**
		 * These constants use the default single-column build, each with its own dynamic row
		 * prefix.
		 */
		YWLB0002("YWLB0002", "dqsds_yjxcy_cyxm#1") ,
		YWLB0003("YWLB0003", "dqsds_jnsejm_xm#1") ,
		YWLB0010("YWLB0010", "dqsds_jwsedm_xm#1") ,
		/**
		 * YWLB0004, YWLB0005 and YWLB0006 share one prefix, and YWLB0004 overrides both reading
		 * and building so that it covers all three.
		 */
		YWLB0004("YWLB0004", "dqsds_gaaptz_cyxm#1") {
			@Override
			protected Map<String, Map<String, String>> queryCellValue(long orgId, String preYearEndSbbId, String dynRowNo,
					String bbxmEndNumber, String amountEndNumber) {
				String zcjtsqzParam = (String) SystemParamUtil.getAppParameter("itp", "zcjtsqz", orgId);

				if (StringUtil.equalsIgnoreCase(zcjtsqzParam, "bnjt")) {
					return super.queryCellValue(orgId, preYearEndSbbId, dynRowNo, bbxmEndNumber, amountEndNumber);
				}

				// The two zcycgl rows are merged; the second row's indexes are keyed with its row
				// number, so an index that occurs in both rows keeps the cells of each.
				Map<String, Map<String, String>> totalMap = new HashMap<>(16);
                String zchycglDynRowNo = "zcycgl_gaap_zsxcy_cyxm#1";
				String zchycglyjxcyDynRowNo = "zcycgl_gaap_yjxcy_cyxm#1";

				totalMap.putAll(super.queryCellValue(orgId, preYearEndSbbId, zchycglDynRowNo, zcycglBbxmEndNumber,
						this.queryQmyeEndNumber));
				super.queryCellValue(orgId, preYearEndSbbId, zchycglyjxcyDynRowNo, zcycglBbxmEndNumber,
						this.queryQmyeEndNumber).forEach((index, cells) -> totalMap.put(zchycglyjxcyDynRowNo + index, cells));

				return totalMap;
			}

			@Override
			protected List<Map<String, Object>> buildDynMap(long orgId, String preYearEndSbbId,Long taxSystem) {
				List<Map<String, Object>> list = new ArrayList<>();
				List<String> allFetchItemList = new ArrayList<>();
				// Items are gathered in the order YWLB0004, YWLB0005, YWLB0006. An id returned by
				// several queries still yields one row, because the value map is keyed by id.
				allFetchItemList.addAll(queryFetchItem(YWLB0004.getNumber(), taxSystem));
				allFetchItemList.addAll(queryFetchItem(YWLB0005.getNumber(), taxSystem));
				allFetchItemList.addAll(queryFetchItem(YWLB0006.getNumber(), taxSystem));
				
				String dynRowNo = getDynRowNo();
                if (ObjectUtils.isNotEmpty(allFetchItemList)) {
                    Map<String, Map<String, String>> map = queryCellValue(orgId, preYearEndSbbId, dynRowNo, bbxmEndNumber, queryHjEndNumber);
                    Map<String, String> fetchItemValueMap = new LinkedHashMap<>(allFetchItemList.size());
                    if (ObjectUtils.isNotEmpty(map)) {
                        for (Map.Entry<String, Map<String, String>> entry : map.entrySet()) {
                            Map<String, String> subMap = entry.getValue();
                            fetchItemValueMap.put(subMap.get(KEY_BBXM), subMap.get(KEY_AMOUNT));
                        }
                    }
                    // Items with no stored cell are added after the stored ones with amount "0",
                    // so stored cells always come first.
                    allFetchItemList.stream().filter(id -> !fetchItemValueMap.containsKey(id)).forEach(id -> fetchItemValueMap.put(id, String.valueOf(0)));
                    int index = 1;
                    for (Map.Entry<String, String> row : fetchItemValueMap.entrySet()) {
                        Map<String, Object> dynRowMap = new HashMap<>(2);
                        // lastIndexOf("1") cuts off the trailing row number. For example,
                        // dqsds_gaaptz_cyxm#1 with index 2 gives the key
                        // dqsds_gaaptz_cyxm#2#dqsds_bbxm.
                        dynRowMap.put(dynRowNo.substring(0, dynRowNo.lastIndexOf("1")) + index + "#" + bbxmEndNumber, row.getKey());
                        dynRowMap.put(dynRowNo.substring(0, dynRowNo.lastIndexOf("1")) + index + "#" + JTYSBBD_JTS, row.getValue());
                        index++;

                        list.add(dynRowMap);
                    }
                }
				
				return list;
			}
		} ,
		YWLB0005("YWLB0005", "dqsds_gaaptz_cyxm#1") ,
		YWLB0006("YWLB0006", "dqsds_gaaptz_cyxm#1") ;

		/**
		 * Business type code; getEnumByNumber matches on it and it filters itp_fetchitem.
		 */
		private String number;
		/**
		 * Key of the first dynamic row; its last '1' is replaced by the row index when keys are
		 * built.
		 */
		private String dynRowNo;


		/**
		 * Column suffixes: the zcycgl ones select the item and closing-balance cells, the dqsds
		 * ones select the item and total cells, and jtysbbd_jts names the output amount column.
		 */
		protected String zcycglBbxmEndNumber = "zcycgl_bbxm";
		protected String queryQmyeEndNumber = "zcycgl_qmye";
		protected String bbxmEndNumber = "dqsds_bbxm";
		protected String queryHjEndNumber = "dqsds_hj";
		protected String JTYSBBD_JTS = "jtysbbd_jts";
		/**
		 * Keys of each per-index map that queryCellValue builds.
		 */
		private static final String KEY_BBXM = "bbxm";
		private static final String KEY_AMOUNT = "amount";

		/*
		 *	单列（净额列）比对
		 */
		protected List<Map<String, Object>> buildDynMap(long orgId, String preYearEndSbbId,Long taxSystem) {
			// Returns an empty list when no fetch item is configured, even if cells are stored.
			// Stored cells are added in the HashMap's iteration order, not sorted by index.
			List<Map<String, Object>> list = new ArrayList<>();
			List<String> fetchItemList = queryFetchItem(number, taxSystem);
			
			if (ObjectUtils.isNotEmpty(fetchItemList)) {
                Map<String, Map<String, String>> map = queryCellValue(orgId, preYearEndSbbId, dynRowNo, bbxmEndNumber, queryHjEndNumber);
                Map<String, String> fetchItemValueMap = new LinkedHashMap<>(fetchItemList.size());
                if (ObjectUtils.isNotEmpty(map)) {
                    for (Map.Entry<String, Map<String, String>> entry : map.entrySet()) {
                        Map<String, String> subMap = entry.getValue();
                        // A stored row is kept even when its item is not among the fetch items. A
                        // row with no bbxm cell goes under a null key.
                        fetchItemValueMap.put(subMap.get(KEY_BBXM), subMap.get(KEY_AMOUNT));
                    }
                }
                fetchItemList.stream().filter(id -> !fetchItemValueMap.containsKey(id)).forEach(id -> fetchItemValueMap.put(id, "0"));
                int index = 1;
                for (Map.Entry<String, String> row : fetchItemValueMap.entrySet()) {
                    Map<String, Object> dynRowMap = new HashMap<>(2);
                    dynRowMap.put(dynRowNo.substring(0, dynRowNo.lastIndexOf("1")) + index + "#" + bbxmEndNumber, row.getKey());
                    dynRowMap.put(dynRowNo.substring(0, dynRowNo.lastIndexOf("1")) + index + "#" + JTYSBBD_JTS, row.getValue());
                    index++;

                    list.add(dynRowMap);
                }
			}

			return list;
		}

		/**
		 * 从自行录入报表表格取数
		 * 
		 * @param preYearEndSbbId 从属纳税申报工作底稿id
		 * @param dynRowNo        表格动态行前缀
		 * @param bbxmEndNumber   报表项目列 dynRowNo+ 第几菜明细+"#"+（ bbxmEndNumber或者amountEndNumber） 拼接目标值的
		 *                        ，报表项目列后缀
		 * @param amountEndNumber 报表项目对应的数据列 后缀
		 * @return
		 */
		protected Map<String, Map<String, String>> queryCellValue(long orgId, String preYearEndSbbId, String dynRowNo, String bbxmEndNumber,
				String amountEndNumber) {
			// Groups the cells of one dynamic row by their index column into bbxm and amount. An
			// empty worksheet id returns an empty map without running a query.
			Map<String, Map<String, String>> resultMap = new HashMap<>(8);
			if (StringUtil.isEmpty(preYearEndSbbId)) {
				return resultMap;
			}

			// The worksheet id must parse as a long.
			QFilter entryidQ = new QFilter("entryid", "=", Long.parseLong(preYearEndSbbId));
			QFilter dynRowNoQ = new QFilter("dynrowno", "=", dynRowNo);
			DynamicObjectCollection collection = QueryServiceHelper.query("tpo_declare_detail_tsd",
					"index,cellnumber,value", new QFilter[] { entryidQ, dynRowNoQ });
			collection.stream().forEach(row -> {
				String index = row.getString("index");
				if (!resultMap.containsKey(index)) {
					Map<String, String> map = new HashMap<>(16);
					resultMap.put(index, map);
				}
				// Cells are matched by the end of their cell number. A cell that matches neither
				// suffix still leaves an empty map for its index.
				if (row.getString("cellnumber").endsWith(bbxmEndNumber)) {
					resultMap.get(index).put(KEY_BBXM, row.getString("value"));
				} else if (row.getString("cellnumber").endsWith(amountEndNumber)) {
					resultMap.get(index).put(KEY_AMOUNT, row.getString("value"));
				}
			});
			return resultMap;
		}

		/**
		 * 获取取数项目
		 * 
		 * @param bizTypeNumber
		 * @param taxationSys
		 * @return
		 */
		protected List<String> queryFetchItem(String bizTypeNumber,Long taxationSys) {
			// Only enabled leaf items of the given tax system and business type count, and their
			// ids come back as strings in query order.
			QFilter enableQ = new QFilter("enable", "=", Boolean.TRUE);
			QFilter taxSystemQ = new QFilter("taxationsys", "=", taxationSys);
			QFilter bizTypeNumberQ = new QFilter("biztype.number", "=", bizTypeNumber);
			QFilter isLeafQ = new QFilter("isleaf", "=", Boolean.TRUE);
			DynamicObjectCollection collection = QueryServiceHelper.query("itp_fetchitem", "id",
					new QFilter[] { enableQ, taxSystemQ, bizTypeNumberQ, isLeafQ });
			return collection.stream().map(row -> row.getString("id")).collect(Collectors.toList());
		}

		FetchItemBizTypeEnum(String number, String dynRowNo) {
			this.number = number;
			this.dynRowNo = dynRowNo;
		}

		public String getNumber() {
			return number;
		}

		public String getDynRowNo() {
			return dynRowNo;
		}

		/**
		 * Scans values() in declaration order. A null number matches nothing and yields null.
		 */
		public static FetchItemBizTypeEnum getEnumByNumber(String number) {
			for (FetchItemBizTypeEnum bizTypeEnum : FetchItemBizTypeEnum.values()) {
				if (bizTypeEnum.getNumber().equals(number)) {
					return bizTypeEnum;
				}
			}
			return null;
		}
	}

}
