package kd.taxc.itp.common.util;

import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.JobDispatcher;

/**
 * 后台任务：把任务类交给调度在后台执行
 */
public class JobUtils {

    private static final Log LOGGER = LogFactory.getLog(JobUtils.class);

    /**
     * @param appId         应用
     * @param taskName      任务名称
     * @param taskClassName 任务类（AbstractTask）
     * @param params        任务参数，原样传给任务的 execute
     * @param userId        执行用户
     */
    public static void dispatch(String appId, String taskName, String taskClassName, Map<String, Object> params, long userId) {
        String jobId = JobDispatcher.dispatch(appId, taskName, taskClassName, params, userId);
        LOGGER.info("dispatch " + taskName + " job " + jobId);
    }
}
