/*
 * Does not compute any differences itself; it registers that work with the tctb task monitor
 * service. execute builds a parent task description for this class and nests one sub-task
 * description for GappDifferenceInfoTask, which carries the caller's map unchanged as
 * businessParams. Both are passed to branchCreateTask. The incoming map must contain "kjqj", whose
 * text is parsed into the sub-task's date.
 */
package kd.taxc.itp.business.task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * 增加差异任务
 */
public class GaapDifferenceTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        Map<String, Object> params = new HashMap<>(16);
        //应用信息
        params.put("appid", "itp");
        params.put("taskName", "GaapDifferenceTask");
        params.put("taskClassName", "kd.taxc.itp.business.task.GaapDifferenceTask");
        params.put("taskdefineId", "2XPYDNLL2WZH");
        //同步任务
        params.put("executeType", "2");
        // taskId is inherited from AbstractTask and ties the monitor record to this running
        // instance.
        params.put("taskId", taskId);
        params.put("operater", RequestContext.get().getCurrUserId());
        List<Map<String, Object>> mapList = new ArrayList<>(2);
        Map<String, Object> param = new HashMap<>(16);
        param.put("appid", "itp");
        param.put("taskName", "GappDifferenceInfoTask");
        param.put("taskClassName", "kd.taxc.itp.business.task.GappDifferenceInfoTask");
        param.put("taskdefineId", "2XQ+1WYTB9YN");
        param.put("operater", RequestContext.get().getCurrUserId());
        // map.get("kjqj") must be non-null, otherwise the toString call throws before anything is
        // dispatched.
        param.put("skssqq", DateUtils.stringToDate2(map.get("kjqj").toString()));
        // The whole job map is forwarded as the sub-task's business parameters.
        param.put("businessParams", map);
        mapList.add(param);
        params.put("subTasks", mapList);

        DispatchServiceHelper.invokeBizService("taxc",
                "tctb", "TaskMonistorService", "branchCreateTask", new Object[]{params});
    }
}
