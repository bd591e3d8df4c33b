/*
 * Reads declaration main records for drafts. It can load a draft by org and period, find a draft
 * id, detect records whose tax period overlaps a range, and look up an existing record or the
 * previous one. Two further methods fetch comparison records dated one year before the period end
 * through ProvisionDeclarationComparisonBusiness.getData. They use template jtysbbd_bd for
 * template type sdsjt_bd and jtysbbd_jt for any other type, then relate those records' entry rows
 * to a draft id.
 */
package kd.taxc.itp.business.papers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.db.table.tctb.YbnsrService;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

public class ItpDraftBussiness {


    public static DynamicObject queryDraftInfo(Long orgId, Date skssqq, Date skssqz, QFilter declareMainQueryParams) {
        QFilter defaultQfilter = new QFilter("org", "=", orgId);
        // The stored end date is compared with DateUtils.getDayFirst of skssqz rather than skssqz
        // itself, while the start date is matched as given.
        QFilter isexistfilter = new QFilter("skssqq", "=", skssqq).and("skssqz", "=", DateUtils.getDayFirst(skssqz));
        String declareMainTable = MultiTableEnum.TSD001.getDeclareMainTable();
        // The three filters apply together, and every sub field of the table listed by
        // MetadataUtil is loaded.
        return BusinessDataServiceHelper.loadSingle(declareMainTable, MetadataUtil.getAllSubFieldString(declareMainTable), new QFilter[]{defaultQfilter, declareMainQueryParams, isexistfilter});
    }
    public static DynamicObject[] queryDraftInfo(List<Long> draftIdList) {
        // A null id list throws NullPointerException on toArray.
        return BusinessDataServiceHelper.load(draftIdList.toArray(),
                MetadataServiceHelper.getDataEntityType("tpo_declare_main_tsd"));
    }

    //判断是否存在税款所属期与给定期间有交叉的记录
    public static boolean isAnIntersection(String table, Long orgId, Long taxsystemId, Date sksqq, Date sksqz,
                                           String zt, String templateType, boolean isadjustperiod) {
        QFilter defaultQfilter = new QFilter("org", "=", orgId)
                .and("templatetype", "=", templateType)
                .and("taxsystem", "=", taxsystemId)
                .and("accountsettype", "=", zt)
                .and("isadjustperiod", "=", isadjustperiod);
        // The start-in-range filter is widened by two alternatives: the record covers the whole
        // range, or its end falls inside it. For example, a stored January–March record and a
        // query of February–April match only through the end-in-range branch, because March lies
        // between February and April.
        QFilter dateQfilter = new QFilter("skssqq", ">=", sksqq)
                .and("skssqq", "<=", sksqz);
        QFilter q1 = new QFilter("skssqq", "<=", sksqq).and("skssqz", ">=", sksqz);
        QFilter q2 = new QFilter("skssqz", ">=", sksqq).and("skssqz", "<=", sksqz);
        dateQfilter.or(q1);
        dateQfilter.or(q2);
        return QueryServiceHelper.exists(table, new QFilter[]{defaultQfilter, dateQfilter});

    }

    public static long getDraftId(String templatetype, Date skssqq, Date skssqz, QFilter universalQfilter) {
        QFilter qFilter = new QFilter("skssqq", "=", skssqq)
                .and("skssqz", "=", skssqz);
        if (ObjectUtils.isNotEmpty(universalQfilter)) {
            qFilter.and(universalQfilter);
        }
        qFilter.and("templatetype", "=", templatetype);
        DynamicObject record = QueryServiceHelper.queryOne(MultiTableEnum.TSD001.getDeclareMainTable(), "id", new QFilter[]{qFilter});
        // Returns -1 when no record matches the period, template type and optional extra filter.
        if (!ObjectUtils.isEmpty(record)) {
            return record.getLong("id");
        }
        return -1;
    }
    public static String getPreSbbId(Long orgId, String templateType, Long taxSystemId, Date startDate, Date endDate, Boolean isadjustperiod, QFilter extendFilter) {
        QFilter declareMainFilter = new QFilter("org", "=", orgId)
                .and(new QFilter("templatetype", "=", templateType))
                .and(new QFilter("skssqz", "=", endDate))
                .and(new QFilter("taxsystem", "=", taxSystemId))
                .and(new QFilter("isadjustperiod","=",isadjustperiod));
        // A null start date leaves the start unrestricted, so only the end date, org, template,
        // tax system and adjust flag must match.
        if (startDate != null) {
            declareMainFilter.and(new QFilter("skssqq", "=", startDate));
        }
        if (ObjectUtils.isNotEmpty(extendFilter)) {
            declareMainFilter.and(extendFilter);
        }
        DynamicObject preMain = QueryServiceHelper.queryOne("tpo_declare_main_tsd", "id", new QFilter[]{declareMainFilter});
        // The id is returned as a string, with "-1" when nothing is found.
        return preMain == null ? "-1" : preMain.getString("id");
    }

    public static DynamicObject checkRecordIsexist(String maintable, String orgid, String type, String startDate, String endDate, QFilter universalQfilter) {
        // orgid must parse as a long, or Long.parseLong throws NumberFormatException.
        return YbnsrService.queryMultiDeclareMain(maintable, Long.parseLong(orgid), type, startDate, endDate, universalQfilter);

    }

    public static Map.Entry<Integer, DynamicObject> getAuditedDeclareThanDraft(String templateType, Date skssqz, Long taxationsysId, Long orgId, String zttype, String adjustStatus, String status, Long draftId) {
        HashMap<Integer, DynamicObject> map = new HashMap<>(16);

        // Returns null when the period end, tax system, org or account type is missing. Otherwise
        // the result is a single map entry whose key is a record count and whose value is the
        // chosen record or null.
        if (ObjectUtils.isEmpty(skssqz) || ObjectUtils.isEmpty(taxationsysId) || ObjectUtils.isEmpty(orgId) || ObjectUtils.isEmpty(zttype)) {
            return null;
        }
        Date yearDate = DateUtils.addYear(skssqz, -1);
        String template = "sdsjt_bd".equals(templateType) ? "jtysbbd_bd" : "jtysbbd_jt";
        DynamicObject[] dataCollection = ProvisionDeclarationComparisonBusiness.getData(taxationsysId, orgId, zttype, yearDate, template, status, "");
        if (StringUtils.isEmpty(adjustStatus)) {
            //调整状态为空时，查找首条分录的草稿id与当前草稿一致的记录
            Optional<DynamicObject> dataOptional = Arrays.stream(dataCollection).filter(p -> {
                DynamicObjectCollection entries = p.getDynamicObjectCollection("entryentity");
                return !entries.isEmpty() && entries.get(0).getLong("draftid") == draftId;
            }).findFirst();
            if (dataOptional.isPresent()) {
                // The key is the total number of records fetched, not the number that matched;
                // when no record matches, the entry is (0, null).
                map.put(dataCollection.length, dataOptional.get());
            } else {
                map.put(0, null);
            }
            // The map holds exactly one entry on every path, so findFirst returns it.
            return map.entrySet().stream().findFirst().get();
        } else {
            List<DynamicObject> dataList = new ArrayList<>(dataCollection.length);
            for (DynamicObject dynamicObject : dataCollection) {
                dynamicObject.getDynamicObjectCollection("entryentity");
                dataList.add(dynamicObject);
            }
            if (dataCollection.length > 1 && dataList.size() == 1 && "sdbd".equals(dataList.get(0).getString("comparisontype"))) {
                map.put(1, null);
                return map.entrySet().stream().findFirst().get();
            }

            DynamicObject data = null;
            // A single record is taken whatever its comparison type.
            if (dataList.size() == 1) {
                data = dataList.get(0);
            } else if (dataList.size() > 1) {
                // With several records, the first with comparison type "hjbd" is taken, or none if
                // no record has that type.
                data = dataList.stream().filter(comparison -> "hjbd".equals(comparison.getString("comparisontype"))).findFirst().orElse(null);
            }
            // For example, 3 records with one of type "hjbd" give (3, that record), and 3 with
            // none give (3, null).
            map.put(dataList.size(), data);
            return map.entrySet().stream().findFirst().get();
        }
    }


    public static boolean isDraftMatchAdjusted(String templateType, Date skssqz, Long taxationsysId, Long orgId, String zttype, Long draftId, String adjustStatus) {
        // A missing draft id, or -1 as returned by getDraftId when nothing is found, yields false
        // without any query.
        if (ObjectUtils.isEmpty(draftId) || draftId == -1) {
            return false;
        }
        Date yearDate = DateUtils.addYear(skssqz, -1);
        String template = "sdsjt_bd".equals(templateType) ? "jtysbbd_bd" : "jtysbbd_jt";
        // Comparison records are requested with status "C" and the given adjust status.
        DynamicObject[] dataCollection = ProvisionDeclarationComparisonBusiness.getData(taxationsysId, orgId, zttype, yearDate, template, "C", adjustStatus);
        if (ObjectUtils.isEmpty(dataCollection)) {
            return false;
        }

        for (DynamicObject dynamicObject : dataCollection) {
            DynamicObjectCollection entryEntities = dynamicObject.getDynamicObjectCollection("entryentity");
            if (ObjectUtils.isEmpty(entryEntities)) {
                continue;
            }
            for (DynamicObject entry : entryEntities) {
                // Returns true on the first entry whose draftid equals the draft and whose
                // isadjuest equals adjustStatus. adjustStatus must not be null here, or equals
                // throws.
                if (draftId == entry.getLong("draftid") && adjustStatus.equals(entry.getString("isadjuest"))) {
                    return true;
                }
            }

        }
        return false;
    }


}
