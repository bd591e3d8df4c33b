/*
 * Runs the sub-task that GaapDifferenceTask registers. For each organization id in "orgIds", it
 * creates difference details for the date parsed from "kjqj". It then reports completion, with the
 * job's task serial number, to the tctb task monitor's updateTaskInfo.
 */
package kd.taxc.itp.business.task;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.itp.business.gaap.CreateGaapDifferences;

/**
 * 增加差异任务
 */
public class GappDifferenceInfoTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        List<Long> orgList = (List<Long>) map.get("orgIds");
        Date kjqj = DateUtils.stringToDate2(map.get("kjqj").toString());
        // Organizations are processed one at a time in list order. An exception for one of them
        // ends execute, so updateTaskInfo is not called for this run.
        for (Long org : orgList) {
            CreateGaapDifferences.createDifferencesDetails(org, kjqj, Boolean.FALSE);
        }
        Map<String, Object> params = new HashMap<>(8);
        params.put("taskSerialNumber", map.get("taskSerialNumber"));
        params.put("taskid",taskId);
        // Success is always reported as "true" once the loop completes, and the returned list is
        // not used afterwards.
        params.put("success", "true");
        params.put("skssqq", kjqj);
        List<Map<String, Object>> result = (List<Map<String, Object>>) DispatchServiceHelper.invokeBizService("taxc",
                "tctb", "TaskMonistorService", "updateTaskInfo", new Object[]{params});
    }
}
