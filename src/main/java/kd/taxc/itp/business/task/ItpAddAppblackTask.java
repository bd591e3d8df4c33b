/*
 * Once the current time reaches a fixed cutoff date, inserts two rows under fixed ids into
 * bos_app_blacklist: one for the "itp" app and one for "tctf". Each insert first checks whether
 * its id already exists, so repeated runs add nothing new. Before the cutoff, the task deletes the
 * "tctf" row by id, undoing that entry if it is present. This task never removes the "itp" row.
 */
package kd.taxc.itp.business.task;

import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.utils.date.DateUtils;

/**
 * <p>
 * <br>itp定时任务  添加到2025年12月31日到期设置itp
 *
 * </p>
 */
public class ItpAddAppblackTask extends AbstractTask {
    private static final Log logger = LogFactory.getLog(ItpAddAppblackTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // One timestamp is taken and reused, so both blocks compare against the same instant.
        Date nowDate=new Date();
        if (nowDate.compareTo(DateUtils.stringToDate("2025-12-31"))>=0){
            // The existence check on the fixed id prevents a duplicate save on each scheduled run.
            if (!QueryServiceHelper.exists("bos_app_blacklist", 1474718311714763776L)){
                logger.info("2025年12月31日到期设置itp "  );
                DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("bos_app_blacklist");
                dynamicObject.set("id", 1474718311714763776L);
                dynamicObject.set("appid", "2F5P9DV76BOR");
                dynamicObject.set("appnum", "itp");
                dynamicObject.set("product", 1);
                SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
            }
        }

        if (nowDate.compareTo(DateUtils.stringToDate("2025-12-31"))>=0){
            if (!QueryServiceHelper.exists("bos_app_blacklist", 1474718311714764568L)){
                logger.info("2025年12月31日tctf timeout");
                DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("bos_app_blacklist");
                dynamicObject.set("id", 1474718311714764568L);
                dynamicObject.set("appid", "2Y90EQDL3A6P");
                dynamicObject.set("appnum", "tctf");
                dynamicObject.set("product", 1);
                SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
            }
        }else {
            // Runs only before the cutoff. When no row has this id, the filter matches nothing.
            DeleteServiceHelper.delete("bos_app_blacklist", new QFilter[]{new QFilter("id", "=", 1474718311714764568L)});
        }
    }
}
