package kd.taxc.itp.business.accessconfig;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public class ItpJtThanAccessconfigBussiness {


    /**
     * Loads rows for the given ids, selecting only the fields listed in QUERYFIELD.
     */
    public static DynamicObjectCollection queryItpJtThanAccessconfigJhByIds(List<Long> ids){
        return ItpJtThanAccessconfigDao.queryItpJtThanAccessconfigJhByIds(ids, QUERYFIELD);
    }

    private final static String QUERYFIELD = "id,number,name,taxationsys,accessproject,org,ruletype,accessproject.id,taxationsys.id";

}
