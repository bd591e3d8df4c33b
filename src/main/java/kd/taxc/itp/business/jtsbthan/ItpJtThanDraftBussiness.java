/*
 * Builds ORM filters over org, accountsettype, templatetype, comparisontype, the optional
 * taxsystem and the skssqq/skssqz period, and uses them to test for or load records of the declare
 * main table and of the itp_accrualdec_than_list entity. buildBaseQfilter supplies the conditions
 * shared by every lookup. buildQfilter adds an exact period match, and buildQfilterByExtent adds a
 * period-overlap test that isAnIntersection combines with the base filter. The isExists and
 * loadSingle overloads differ only in an extra billno exclusion or billstatus condition appended
 * to that filter. All methods are static and keep no state.
 */
package kd.taxc.itp.business.jtsbthan;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.bdtaxr.common.utils.ObjectUtils;

public class ItpJtThanDraftBussiness {
        /**
         * 构造基础查询条件
         * @param orgId
         * @param taxsystemId
         * @param accountsettype
         * @return
         */
        public static QFilter buildBaseQfilter(Long orgId, Long taxsystemId, String accountsettype, String templatetype,List<String> comparisontypeList){
            // Unlike taxsystem, these four conditions are always added, whatever values are passed
            // in.
            QFilter checkFilter = new QFilter("org", "=", orgId)
                    .and("accountsettype", "=", accountsettype)
                    .and("templatetype","=",templatetype)
                    .and("comparisontype","in",comparisontypeList );
            // With an empty taxsystemId the filter matches records of every tax system for the
            // org.
            if (ObjectUtils.isNotEmpty(taxsystemId)) {
                checkFilter.and("taxsystem", "=", taxsystemId);
            }
            return checkFilter;
        }

        /**
         * 构造查询条件
         *
         * @param orgId
         * @param taxsystemId
         * @param skssqq
         * @param skssqz
         * @return
         */

        public static QFilter buildQfilter(Long orgId, Long taxsystemId, String accountsettype, Date skssqq, Date skssqz ,String templatetype,List<String> comparisontypeList){
            QFilter qFilter=buildBaseQfilter(orgId,taxsystemId,accountsettype,templatetype,comparisontypeList);
            // The and calls change the filter from buildBaseQfilter in place. Both period ends
            // must match exactly, so a stored record that starts on the same day but ends later is
            // not found.
            qFilter.and("skssqq", "=", skssqq).and("skssqz", "=", skssqz);
            return qFilter;
        }

        public static QFilter buildQfilterByExtent(Date skssqq, Date skssqz ){
            // The three alternatives are a record starting inside the range, a record covering the
            // whole range, and a record ending inside the range, with all bounds inclusive.
            // Together they match any record sharing at least one day with the range. For a query
            // of days 1 to 10, records 5 to 20, 0 to 30 and -5 to 3 match, but 11 to 20 does not.
            QFilter dateQfilter = new QFilter("skssqq", ">=", skssqq).and("skssqq", "<=", skssqz);
            QFilter coverQfilter=new QFilter("skssqq", "<=", skssqq).and("skssqz", ">=", skssqz);
            QFilter endInsideQfilter=new QFilter("skssqz", ">=", skssqq).and("skssqz", "<=", skssqz);
            // or extends dateQfilter in place, so the returned filter is the union of all three
            // alternatives.
            dateQfilter.or(coverQfilter);
            dateQfilter.or(endInsideQfilter);
            return dateQfilter;
        }


        /**
         * 在存申报数据根据条件校验数据是够存在
         * @param orgId
         * @param taxsystemId
         * @param accountsettype
         * @param skssqq
         * @param skssqz
         * @return
         */
        public static Boolean isExists(Long orgId,Long taxsystemId,String accountsettype,Date skssqq,Date skssqz,String templatetype,List<String> comparisontypeList){
            QFilter qFilter=buildQfilter(orgId,taxsystemId,accountsettype,skssqq,skssqz,templatetype,comparisontypeList);
            return QueryServiceHelper.exists(MultiTableEnum.TSD001.getDeclareMainTable(),new QFilter[]{qFilter});
        }

    /**
     * Excluding billno lets the duplicate check ignore the record that already carries that
     * number.
     */
    public static Boolean isExists(Long orgId,Long taxsystemId,String accountsettype,Date skssqq,Date skssqz,String templatetype,List<String> comparisontypeList,String billno){
        QFilter qFilter=buildQfilter(orgId,taxsystemId,accountsettype,skssqq,skssqz,templatetype,comparisontypeList);
        qFilter.and("billno","!=",billno);
        return QueryServiceHelper.exists(MultiTableEnum.TSD001.getDeclareMainTable(),new QFilter[]{qFilter});
    }

        /**
         * Only the listed header fields and the entryentity rows are loaded, so other fields of
         * the returned object are not populated.
         */
        public static DynamicObject loadSingle(Long orgId,Long taxsystemId,String accountsettype,Date skssqq,Date skssqz ,String templatetype,List<String> comparisontypeList){
            QFilter qFilter=buildQfilter(orgId,taxsystemId,accountsettype,skssqq,skssqz,templatetype,comparisontypeList);
            return BusinessDataServiceHelper.loadSingle("itp_accrualdec_than_list","id,taxsystem,comparisontype,accountsettype,billno,billstatus,org,skssqq,skssqz,templatetype,remarks,entryentity.isadjuest,entryentity,entryentity.seq",new QFilter[]{qFilter});
        }



    public static DynamicObject loadSingle(Long orgId,Long taxsystemId,String accountsettype,Date skssqq,Date skssqz ,String templatetype,List<String> comparisontypeList,String billstatus){
        QFilter qFilter=buildQfilter(orgId,taxsystemId,accountsettype,skssqq,skssqz,templatetype,comparisontypeList);
        // This is the same lookup as the overload above, narrowed to one billstatus.
        qFilter.and("billstatus", "=", billstatus);
        return BusinessDataServiceHelper.loadSingle("itp_accrualdec_than_list","id,taxsystem,accountsettype,comparisontype,billno,billstatus,org,skssqq,skssqz,templatetype,remarks,entryentity.isadjuest,entryentity,entryentity.seq",new QFilter[]{qFilter});
    }

        public static DynamicObject loadSingleByNumber(String number){
            // The lookup uses billno alone, so org, period and the other scope fields play no
            // part.
            return BusinessDataServiceHelper.loadSingle("itp_accrualdec_than_list","id,taxsystem,accountsettype,comparisontype,billno,billstatus,org,skssqq,skssqz,templatetype,remarks,entryentity.isadjuest,entryentity,entryentity.seq",new QFilter[]{new QFilter("billno","=",number)});
        }


    public static boolean isAnIntersection( Long orgId, Long taxsystemId, Date skssqq, Date skssqz ,
                                            String zt,String templatetype,List<String> comparisontypeList){
        // zt is passed in the accountsettype position of the base filter.
        QFilter baseQfilter = buildBaseQfilter(orgId,taxsystemId,zt,templatetype,comparisontypeList);
        QFilter dateQfilter = buildQfilterByExtent(skssqq,skssqz);

        // Filters in the array are combined with AND, and only id is loaded because the method
        // only needs to know whether a record exists.
        DynamicObject dynamicObject=BusinessDataServiceHelper.loadSingle(MultiTableEnum.TSD001.getDeclareMainTable(),"id",new QFilter[]{baseQfilter,dateQfilter});

        // The result is true when at least one record in the same scope overlaps the given period.
        if(ObjectUtils.isEmpty(dynamicObject)){
            return false;
        }
        return true;

    }

}
