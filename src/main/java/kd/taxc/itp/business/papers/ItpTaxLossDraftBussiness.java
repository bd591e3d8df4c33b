/*
 * Builds the draft rows of a tax loss carry-forward table for one organisation, tax system and
 * period, and returns them under the single key "tax_loss_jzgl_xm#1". buildDynRowList reads the
 * loss configuration that is valid at the period end and chooses one of two paths. If the
 * configured start year is the period's year, rows come from the corporate income tax loss stand
 * book (queryDataFromQysdsStandBook, then addInPeriod, then packageData). Otherwise earlier
 * declared rows are copied and a fresh row for the current year is added (initNoFirstPeriod).
 * calculate supplies the expiry year for both paths, and rows are plain maps keyed by
 * "tax_loss_jzgl_xm#..." field names.
 */
package kd.taxc.itp.business.papers;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tccit.RecoupDeficitStandBookServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.json.JsonUtil;
import kd.taxc.itp.business.baseinfo.ItpTaxLossConfigBussiness;

import org.apache.commons.lang3.ObjectUtils;

/**
 * Holder of static helpers only; no state is kept between calls apart from the logger.
 */
public class ItpTaxLossDraftBussiness {

    private static final Log logger = LogFactory.getLog(ItpTaxLossDraftBussiness.class);

    //组装草稿状态的数据
    public static Map<String, List<Map<String, Object>>> buildDynRowList(Long orgId,Long taxSystemId,Date startDate,Date endDate,Long templateId){
        // Every early return hands back this empty map, so callers get no "tax_loss_jzgl_xm#1" key
        // at all when the configuration or its start year is missing.
        Map<String, List<Map<String, Object>>> result = new HashMap<>(8);
        // The same configuration lookup runs again inside calculate; this first read only supplies
        // the start year.
        DynamicObject obj = ItpTaxLossConfigBussiness.queryTaxLossConfigByValid(orgId, taxSystemId, endDate);
        if (ObjectUtils.isEmpty(obj)){
            return result;
        }
        Date yearfrom = obj.getDate("yearfrom");
        if (ObjectUtils.isEmpty(yearfrom)){
            return result;
        }
        // The crop year comes from startDate and the expiry year from endDate; e.g. period
        // 2024-01-01..2024-12-31 with a 5-year limit gives cropyear 2024 and lapseyear 2029.
        int cropyear = DateUtils.getYearOfDate(startDate);
        Integer lapseyear = calculate(orgId,taxSystemId,endDate);
        // null means no configuration or a missing argument; -1 (no time limit configured) is not
        // null, so building still goes ahead.
        if (lapseyear == null){
            return result;
        }
        //配置的起始年度就在当前所选期间所在年度
        List<Map<String, Object>> resultList = DateUtils.getYearOfDate(yearfrom) == DateUtils.getYearOfDate(startDate) ? initFirstPeriod(orgId,yearfrom,endDate,cropyear,lapseyear):initNoFirstPeriod(orgId,templateId,taxSystemId,startDate,endDate,cropyear,lapseyear);
        result.put("tax_loss_jzgl_xm#1",resultList);
        return result;
    }

    //1 查询企业所得税台账数据
    public static List<Map<String,Object>> queryDataFromQysdsStandBook(Long orgId,Date yearfrom,Integer hanppenyear,Integer loseyear){
        List<Map<String,Object>> bookList = new ArrayList<>(12);
        // A failed call or an empty result leaves bookList empty, and the caller then holds only
        // the row added by addInPeriod.
        TaxResult<List<DynamicObject>> last20YearsStandBook = RecoupDeficitStandBookServiceHelper.getLast20YearsStandBook(orgId, yearfrom);
        if (last20YearsStandBook.isSuccess() && ObjectUtils.isNotEmpty(last20YearsStandBook.getData())){
            List<DynamicObject> dynamicObjectList = last20YearsStandBook.getData();
            if(ObjectUtils.isEmpty(dynamicObjectList)){
                return bookList;
            }
            // Both maps use the year as a string key: eachYearInfoMap groups loss records by the
            // year they arose, and eachYearMbSumMap totals offsets by the year they were made,
            // across all records.
            Map<String,List<Map<String,Object>>> eachYearInfoMap = new HashMap<>(8);
            Map<String,BigDecimal> eachYearMbSumMap = new HashMap<>(8);
            for (DynamicObject dynamicObject : dynamicObjectList) {
                Date happenyear = dynamicObject.getDate("happenyear");
                Date ksdqnd = dynamicObject.getDate("ksdqnd");
                //企业所得税弥补亏损台账里面的亏损金额
                BigDecimal lossmoney = dynamicObject.getBigDecimal("lossmoney");
                Integer cropyear = DateUtils.getYearOfDate(happenyear);
                Integer lapseyear = ObjectUtils.isNotEmpty(ksdqnd) ? DateUtils.getYearOfDate(ksdqnd) : -1;
                //对每个年度的数据进行单独的收集
                if(!eachYearInfoMap.containsKey(String.valueOf(cropyear))){
                    eachYearInfoMap.put(String.valueOf(cropyear),new ArrayList<>(2));
                }
                Map<String,Object> standBookMap = new HashMap<>(8);
                standBookMap.put("happenyear", DateUtils.format(happenyear));//发生年度
                // A missing expiry is stored as the marker "-1", which initFirstPeriod and
                // packageData test for before parsing.
                standBookMap.put("ksdqnd", ObjectUtils.isNotEmpty(ksdqnd) ? DateUtils.format(ksdqnd) : "-1");//亏损到期年度
                standBookMap.put("lossmoney", lossmoney);//亏损金额
                DynamicObjectCollection objectCollection = dynamicObject.getDynamicObjectCollection("entryentity");
                // ljymbks is only set when the record has offset entries; packageData later
                // defaults it to "0.00".
                if(ObjectUtils.isNotEmpty(objectCollection)){
                    //累计已弥补亏损的金额总额
                    BigDecimal ljymbks = BigDecimal.ZERO;
                    for (DynamicObject obj : objectCollection) {
                        Date mbnd = obj.getDate("mbnd");
                        BigDecimal mbzcksje = obj.getBigDecimal("mbzcksje");
                        // The amount is added before the year check, so an entry without mbnd
                        // counts in the record's cumulative total but in no per-year sum.
                        ljymbks = ljymbks.add(mbzcksje);
                        if(ObjectUtils.isEmpty(mbnd)){
                            continue;
                        }
                        if(!eachYearMbSumMap.containsKey(String.valueOf(DateUtils.getYearOfDate(mbnd)))){
                            eachYearMbSumMap.put(String.valueOf(DateUtils.getYearOfDate(mbnd)),BigDecimal.ZERO);
                        }
                        //按弥补年度汇总弥补金额，用于后续补充
                        eachYearMbSumMap.put(String.valueOf(DateUtils.getYearOfDate(mbnd)),eachYearMbSumMap.get(String.valueOf(DateUtils.getYearOfDate(mbnd))).add(mbzcksje));
                    }
                    standBookMap.put("ljymbks", ljymbks);//累计已弥补亏损的金额总额
                }
                eachYearInfoMap.get(String.valueOf(cropyear)).add(standBookMap);
            }
            //根据条件补充数据
            Set<Map.Entry<String, List<Map<String, Object>>>> entries = eachYearInfoMap.entrySet();
            for (Iterator<Map.Entry<String, List<Map<String, Object>>>> iterator = entries.iterator(); iterator.hasNext(); ) {
                Map.Entry<String, List<Map<String, Object>>> next = iterator.next();
                String entryKey = next.getKey();
                List<Map<String, Object>> entryValue = next.getValue();
                // Groups whose year saw no offsets are left without bnmbks.
                if(!eachYearMbSumMap.containsKey(entryKey) || !ObjectUtils.isNotEmpty(entryValue)){
                    continue;
                }
                //本年度在亏损年度里面则在该年度的单据中补充数据
                BigDecimal yearMbSum = eachYearMbSumMap.remove(entryKey);
                if(entryValue.size() == 1){
                    entryValue.get(0).put("bnmbks",yearMbSum);
                }else{
                    entryValue.get(entryValue.size()-1).put("bnmbks",yearMbSum);
                }
            }
            //依然有剩余数据未被检索到则会补充在新的年度里面
            if(ObjectUtils.isNotEmpty(eachYearMbSumMap)){
                Set<Map.Entry<String, BigDecimal>> entrySet = eachYearMbSumMap.entrySet();
                for (Iterator<Map.Entry<String, BigDecimal>> entryIterator = entrySet.iterator(); entryIterator.hasNext(); ) {
                    Map.Entry<String, BigDecimal> next = entryIterator.next();
                    String nextKey = next.getKey();
                    BigDecimal nextValue = next.getValue();
                    Map<String,Object> map = new HashMap<>(8);
                    map.put("happenyear",nextKey + "-01-01");
                    // An absent or -1 loseyear means no time limit, so the row gets the "-1"
                    // expiry marker.
                    if(ObjectUtils.isEmpty(loseyear) || (-1 == loseyear)){
                        map.put("ksdqnd","-1");
                    }else{
                        // The expiry is shifted by the same gap as between hanppenyear and
                        // loseyear; e.g. loseyear 2029, hanppenyear 2024 and year 2021 give 2026.
                        Integer lapseyear = loseyear-hanppenyear+Integer.parseInt(nextKey);
                        map.put("ksdqnd",lapseyear + "-01-01");
                    }
                    map.put("bnmbks",nextValue);
                    List<Map<String, Object>> objects = new ArrayList<>();
                    objects.add(map);
                    // These years have no group in eachYearInfoMap yet, so this adds a new group
                    // rather than replacing one.
                    eachYearInfoMap.put(nextKey,objects);
                }
            }
            // Groups are flattened in HashMap order, so bookList is not sorted; initFirstPeriod
            // sorts by year afterwards.
            for (Iterator<Map.Entry<String, List<Map<String, Object>>>> iterator = eachYearInfoMap.entrySet().iterator(); iterator.hasNext(); ) {
                Map.Entry<String, List<Map<String, Object>>> next = iterator.next();
                List<Map<String, Object>> value = next.getValue();
                if(ObjectUtils.isNotEmpty(value)){
                    bookList.addAll(value);
                }
            }
        }
        return bookList;
    }

    //配置的起始年度在当前期间所在年度的情况
    public static List<Map<String, Object>> initFirstPeriod(Long orgId, Date yearfrom, Date endDate, Integer cropyear, Integer lapseyear) {
        logger.info("ItpTaxLossDraftBussiness initFirstPeriod : {}",endDate);
        List<Map<String, Object>> resultList = new ArrayList<>(12);
        //查询企业所得税弥补亏损台账数据
        List<Map<String, Object>> bookList = queryDataFromQysdsStandBook(orgId, yearfrom, cropyear,lapseyear);
        logger.info("ItpTaxLossDraftBussiness initFirstPeriod queryDataFromQysdsStandBook : {}",JsonUtil.toJson(bookList));
        //本期间还要增加录入的数据放在列表里面
        addInPeriod(bookList,cropyear,lapseyear);
        //按照发生年度分组
        Map<Integer, List<Map<String, Object>>> bookListMap = new HashMap<>(12);
        //按照到期年度分组
        Map<Integer,Set<Integer>> lapseyearMap = new HashMap<>(12);
        for (Map<String, Object> bookMap : bookList) {
            // Rows without happenyear are grouped under -1, and rows with the "-1" marker or no
            // ksdqnd get expiry -1.
            Integer cy = ObjectUtils.isNotEmpty(bookMap.get("happenyear")) ? DateUtils.getYearOfDate(DateUtils.stringToDate2(bookMap.get("happenyear").toString())):-1;
            Integer ly = (ObjectUtils.isNotEmpty(bookMap.get("ksdqnd")) && (!"-1".equalsIgnoreCase(bookMap.get("ksdqnd").toString()))) ? DateUtils.getYearOfDate(DateUtils.stringToDate2(bookMap.get("ksdqnd").toString())):-1;
            if(!bookListMap.containsKey(cy)){
                bookListMap.put(cy,new ArrayList<>(2));
            }
            bookListMap.get(cy).add(bookMap);
            if(!lapseyearMap.containsKey(ly)){
                lapseyearMap.put(ly,new HashSet<>(2));
            }
            lapseyearMap.get(ly).add(cy);
        }
        List<Integer> cropyearList = new ArrayList<>(bookListMap.keySet());
        List<Integer> lapseyearList = new ArrayList<>(lapseyearMap.keySet());
        Collections.sort(cropyearList);
        Collections.sort(lapseyearList);
        // Real years are positive, so -1 sorts first; starting at index 1 drops rows with no
        // happen year, e.g. keys [2021, -1, 2024] sort to [-1, 2021, 2024] and the loop reads 2021
        // and 2024.
        int i = 0;
        if(cropyearList.contains(-1)){
            ++i;
        }
        for(;i<cropyearList.size();++i){
            Integer cropyear1 = cropyearList.get(i);
            List<Map<String, Object>> mapList = bookListMap.get(cropyear1);
            // Output rows therefore come out in ascending happen year, keeping bookList order
            // within a year.
            packageData(mapList,-1,resultList);
        }
        logger.info("ItpTaxLossDraftBussiness initFirstPeriod resultList : {}",JsonUtil.toJson(resultList));
        return resultList;
    }


    //配置的起始年度不在当前期间所在年度时，以历史申报数据为基础
    public static List<Map<String, Object>>  initNoFirstPeriod(Long orgId,Long templateId,
                                                              Long taxSystemId,Date startDate,Date endDate, Integer cropyear, Integer lapseyear){
        logger.info("ItpTaxLossDraftBussiness initNoFirstPeriod startDate : {}",startDate);
        List<Map<String, Object>> resultList = new ArrayList<>(12);
        // The history window moves both period ends back by monthDiff months and widens them to
        // whole months, first day to last day.
        int monthDiff = DateUtils.getMonthDiff(startDate, endDate);
        HashMap<String, List<Map<String, Object>>> historyDeclare = ItpMultiDataQueryBussiness.queryHistoryDeclare(orgId, templateId, taxSystemId, DateUtils.getFirstDateOfMonth(DateUtils.addMonth(startDate, -monthDiff)), DateUtils.getLastDateOfMonth2(DateUtils.addMonth(endDate, -monthDiff)));
        Map<String,Object> currentperiodMap = new HashMap<>(4);
        //查询历史的数据作为基础
        if (ObjectUtils.isNotEmpty(historyDeclare)) {
            Set<Map.Entry<String, List<Map<String, Object>>>> entries = historyDeclare.entrySet();
            for (Iterator<Map.Entry<String, List<Map<String, Object>>>> iterator = entries.iterator(); iterator.hasNext(); ) {
                Map.Entry<String, List<Map<String, Object>>> entry = iterator.next();
                String entryKey = entry.getKey();
                // The test is reversed: it matches any key that is a prefix of
                // "tax_loss_jzgl_xm#1", including an exact match.
                if ("tax_loss_jzgl_xm#1".startsWith(entryKey)) {
                    List<Map<String, Object>> taxlossList = entry.getValue();
                    //只取最后19行历史数据
                    int taxlossSize = taxlossList.size();
                    // Only the last 19 rows are read; e.g. 25 rows give index 6, so rows 6 to 24
                    // are read.
                    int index = taxlossSize > 19 ? taxlossSize-19 : 0;
                    Map<Integer,Map<String,Object>> recordMap = new HashMap<>(12);
                    for(int i = index;i<taxlossSize;++i){
                        Map<String, Object> objectMap = taxlossList.get(i);
                        // A missing crop year is read as "0"; a non-numeric value would make
                        // Integer.parseInt throw NumberFormatException.
                        String loss_cropyear = ObjectUtils.isNotEmpty(objectMap.get("tax_loss_jzgl_xm#tax_loss_cropyear")) ? objectMap.get("tax_loss_jzgl_xm#tax_loss_cropyear").toString() : "0";
                        if(cropyear == Integer.parseInt(loss_cropyear) && index > 0){
                            --index;
                        }
                        // The current year's history row is kept aside; if several match, later
                        // ones overwrite earlier keys through putAll.
                        if(cropyear == Integer.parseInt(loss_cropyear)){
                            currentperiodMap.putAll(objectMap);
                        }
                        // One row per crop year survives, and a later row for the same year
                        // replaces an earlier one.
                        recordMap.put(Integer.parseInt(loss_cropyear),objectMap);
                    }
                    // With no history rows the list is returned empty, without the current-year
                    // row that is otherwise appended at the end.
                    if(ObjectUtils.isEmpty(recordMap)){
                        return resultList;
                    }
                    //重新组装数据，去掉不当年的数据，只需要一些其他的数据，本年的需要另起一行
                    Set<Integer> cropyearSet = recordMap.keySet();
                    List<Integer> cropyearList = new ArrayList<>(cropyearSet);
                    Collections.sort(cropyearList);
                    for (Integer crop : cropyearList) {
                        Map<String, Object> objectMap = recordMap.get(crop);
                        // Rows whose crop year was blank (stored under key 0) produce no output.
                        if(ObjectUtils.isEmpty(objectMap.get("tax_loss_jzgl_xm#tax_loss_cropyear"))){
                            continue;
                        }
                        String loss_cropyear = ObjectUtils.isNotEmpty(objectMap.get("tax_loss_jzgl_xm#tax_loss_cropyear")) ? objectMap.get("tax_loss_jzgl_xm#tax_loss_cropyear").toString() : "0";
                        // The current year is skipped here because its row is built separately
                        // after this loop.
                        if(cropyear == Integer.parseInt(loss_cropyear)){
                            continue; //单独出一行的
                        }
                        String loss_lapseyear = ObjectUtils.isNotEmpty(objectMap.get("tax_loss_jzgl_xm#tax_loss_lapseyear")) ? objectMap.get("tax_loss_jzgl_xm#tax_loss_lapseyear").toString() : "0";
                        Map<String,Object> map = new HashMap<>(12);
                        int size = resultList.size();
                        map.put("tax_loss_jzgl_xm#tax_loss_cropyear",crop);
                        map.put("tax_loss_jzgl_xm#tax_loss_lapseyear",loss_lapseyear);
                        // Each row's opening carry-forward is the previous output row's closing
                        // balance; the first row gets no opening value.
                        if(size > 0){
                            map.put("tax_loss_jzgl_xm#tax_loss_qcye_kmbskqc",resultList.get(size-1).get("tax_loss_jzgl_xm#tax_loss_qmye_jzkdkskye"));
                        }
                        // containsKey is used, so a key present with a null value copies null
                        // instead of the "0.00" default.
                        map.put("tax_loss_jzgl_xm#tax_loss_qcye_bqbdtz",objectMap.containsKey("tax_loss_jzgl_xm#tax_loss_qcye_bqbdtz") ? objectMap.get("tax_loss_jzgl_xm#tax_loss_qcye_bqbdtz") : "0.00");
                        map.put("tax_loss_jzgl_xm#tax_loss_qcye_skqctz",objectMap.containsKey("tax_loss_jzgl_xm#tax_loss_qcye_skqctz") ? objectMap.get("tax_loss_jzgl_xm#tax_loss_qcye_skqctz"): "0.00");
                        map.put("tax_loss_jzgl_xm#tax_loss_bqbd_dncsks",objectMap.containsKey("tax_loss_jzgl_xm#tax_loss_bqbd_dncsks") ? objectMap.get("tax_loss_jzgl_xm#tax_loss_bqbd_dncsks"):"0.00");
                        map.put("tax_loss_jzgl_xm#tax_loss_bqbd_dnmbks",objectMap.containsKey("tax_loss_jzgl_xm#tax_loss_bqbd_dnmbks") ? objectMap.get("tax_loss_jzgl_xm#tax_loss_bqbd_dnmbks") : "0.00");
                        map.put("tax_loss_jzgl_xm#tax_loss_qcye_skqc_hj",objectMap.containsKey("tax_loss_jzgl_xm#tax_loss_qcye_skqc_hj")? objectMap.get("tax_loss_jzgl_xm#tax_loss_qcye_skqc_hj") : "0.00" );
                        map.put("tax_loss_jzgl_xm#tax_loss_qcye_sksxje",objectMap.containsKey("tax_loss_jzgl_xm#tax_loss_qcye_sksxje") ? objectMap.get("tax_loss_jzgl_xm#tax_loss_qcye_sksxje") : "0.00");
                        map.put("tax_loss_jzgl_xm#tax_loss_qmye_jzkdkskye",objectMap.containsKey("tax_loss_jzgl_xm#tax_loss_qmye_jzkdkskye") ? objectMap.get("tax_loss_jzgl_xm#tax_loss_qmye_jzkdkskye") : "0.00");
                        map.put("tax_loss_jzgl_xm#tax_loss_qmye_gnljymbksje",objectMap.containsKey("tax_loss_jzgl_xm#tax_loss_qmye_gnljymbksje") ? objectMap.get("tax_loss_jzgl_xm#tax_loss_qmye_gnljymbksje") : "0.00");
                        map.put("tax_loss_jzgl_xm#tax_loss_qcye_rtahj_tz",objectMap.containsKey("tax_loss_jzgl_xm#tax_loss_qcye_rtahj_tz") ? objectMap.get("tax_loss_jzgl_xm#tax_loss_qcye_rtahj_tz") : "0.00");
                        resultList.add(map);
                    }
                    // Only the first matching history key is used.
                    break;
                }
            }
        }
        //最后补上当期的数据
        Map<String, Object> map = new HashMap<>(12);
        // A -1 expiry (no time limit) is shown as a blank " ".
        String slapseyear = lapseyear == -1 ? " " : lapseyear.toString();
        map.put("tax_loss_jzgl_xm#tax_loss_cropyear", cropyear);
        map.put("tax_loss_jzgl_xm#tax_loss_lapseyear", slapseyear);
        // Only the two opening adjustment fields are taken from the current year's history row;
        // all other amounts are left unset.
        map.put("tax_loss_jzgl_xm#tax_loss_qcye_bqbdtz", currentperiodMap.containsKey("tax_loss_jzgl_xm#tax_loss_qcye_bqbdtz") ? currentperiodMap.get("tax_loss_jzgl_xm#tax_loss_qcye_bqbdtz"):"0.00");
        map.put("tax_loss_jzgl_xm#tax_loss_qcye_skqctz",currentperiodMap.containsKey("tax_loss_jzgl_xm#tax_loss_qcye_skqctz") ? currentperiodMap.get("tax_loss_jzgl_xm#tax_loss_qcye_skqctz") : "0.00");
        resultList.add(map);
        logger.info("ItpTaxLossDraftBussiness initNoFirstPeriod  resultList: {}",JsonUtil.toJson(resultList));
        return resultList;
    }

    //计算亏损失效年度：期末所在年度加上配置的时效年限，未配置时效年限时返回-1
    public static Integer calculate(Long orgId, Long taxSystemId, Date endDate){
        // null means "cannot compute", which buildDynRowList treats as a stop; -1 is a separate
        // outcome.
        if(ObjectUtils.isEmpty(orgId) || ObjectUtils.isEmpty(taxSystemId) || ObjectUtils.isEmpty(endDate)){
            return null;
        }
        DynamicObject dynamicObject = ItpTaxLossConfigBussiness.queryTaxLossConfigByValid(orgId, taxSystemId, endDate);
        if (ObjectUtils.isNotEmpty(dynamicObject)){
            Object kssxnx = dynamicObject.get("kssxnx");
            logger.info("ItpTaxLossDraftBussiness calculate kssxnx : {}",kssxnx);
            if (ObjectUtils.isEmpty(kssxnx)){
                // No configured limit gives -1, which the row builders show as a blank expiry.
                return -1;
            }
            // The cast needs kssxnx to be an Integer at runtime, or a ClassCastException follows;
            // e.g. endDate 2024-12-31 and kssxnx 5 give 2029.
            return DateUtils.getYearOfDate(endDate) + (int)kssxnx;
        }
        return null;
    }

    /**
     * Removes stand-book rows that arose in the current crop year and appends one empty row for
     * that year, with an expiry date only when a time limit exists.
     */
    private static void addInPeriod(List<Map<String, Object>> bookList, int cropyear, Integer lapseyear) {
        logger.info("ItpTaxLossDraftBussiness addInPeriod");
        Iterator<Map<String, Object>> iterator = bookList.iterator();
        while (iterator.hasNext()){
            Map<String, Object> bookMap = iterator.next();
            Integer happenyear = (ObjectUtils.isNotEmpty(bookMap.get("happenyear"))) ? DateUtils.getYearOfDate(DateUtils.stringToDate2(bookMap.get("happenyear").toString())) : -1;
            // Rows without happenyear resolve to -1 and are never removed.
            if(cropyear == happenyear){
                iterator.remove();
            }
        }
        Map<String,Object> map = new HashMap<>(2);
        map.put("happenyear",cropyear + "-01-01");
        //失效年度不为-1时补充到期年度
        if(-1 != lapseyear){
            map.put("ksdqnd",lapseyear + "-01-01");
        }
        // The new row carries no amounts, so packageData fills it with "0.00" in every amount
        // field.
        bookList.add(map);
        logger.info("ItpTaxLossDraftBussiness addInPeriod bookList : {}",JsonUtil.toJson(bookList));
    }

    /**
     * Appends one output row per stand-book map to resultList in list order, converting years to
     * table fields and normalising amount signs.
     */
    public static void packageData(List<Map<String, Object>> mapList, Integer lapyear,List<Map<String,Object>> resultList){
        if(ObjectUtils.isNotEmpty(mapList)){
            for (Map<String, Object> bookMap : mapList) {
                Map<String,Object> resultMap = new HashMap<>(8);
                Integer cropyear = (ObjectUtils.isNotEmpty(bookMap.get("happenyear")))?DateUtils.getYearOfDate(DateUtils.stringToDate2(bookMap.get("happenyear").toString())):-1;
                // Both a missing expiry and the "-1" marker become -1, which is shown as blank.
                Integer lapseyear = (ObjectUtils.isNotEmpty(bookMap.get("ksdqnd")) && (!"-1".equalsIgnoreCase(bookMap.get("ksdqnd").toString())))?DateUtils.getYearOfDate(DateUtils.stringToDate2(bookMap.get("ksdqnd").toString())):-1;
                // Values are parsed again through toString, so any non-numeric value would make
                // the BigDecimal constructor throw NumberFormatException.
                String lossmoney = (ObjectUtils.isNotEmpty(bookMap.get("lossmoney")))? bookMap.get("lossmoney").toString():"0.00";
                String ljymbks = (ObjectUtils.isNotEmpty(bookMap.get("ljymbks")))? bookMap.get("ljymbks").toString():"0.00";
                String bnmbks = (ObjectUtils.isNotEmpty(bookMap.get("bnmbks")))? bookMap.get("bnmbks").toString():"0.00";
                resultMap.put("tax_loss_jzgl_xm#tax_loss_cropyear",cropyear != -1 ? cropyear : " ");
                resultMap.put("tax_loss_jzgl_xm#tax_loss_lapseyear",lapseyear != -1 ? lapseyear : " ");
                // Offsets this year are always stored as negative and losses and cumulative
                // offsets as positive; e.g. bnmbks 300 gives "-300" and lossmoney -500 gives
                // "500", while zero stays "0.00".
                resultMap.put("tax_loss_jzgl_xm#tax_loss_bqbd_dnmbks",(new BigDecimal(bnmbks)).abs().negate().toString());
                resultMap.put("tax_loss_jzgl_xm#tax_loss_bqbd_dncsks",(new BigDecimal(lossmoney)).abs().toString());
                resultMap.put("tax_loss_jzgl_xm#tax_loss_qmye_gnljymbksje",(new BigDecimal(ljymbks)).abs().toString());
                resultList.add(resultMap);
            }
        }
    }
}
