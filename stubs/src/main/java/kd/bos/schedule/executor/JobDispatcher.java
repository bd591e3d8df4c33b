// Stand-in for the host platform's job dispatch, written from this project's calls: the job waits
// in the scheduler's queue (standin.Tasks) and runs as the given user with the params as they are.
package kd.bos.schedule.executor;

import java.util.Map;

import standin.Tasks;

public class JobDispatcher {

    /** Queues the task class as a background job; returns the job id. */
    public static String dispatch(String appId, String taskName, String taskClassName, Map<String, Object> params, long userId) {
        return Tasks.dispatch(taskClassName, params, userId);
    }
}
