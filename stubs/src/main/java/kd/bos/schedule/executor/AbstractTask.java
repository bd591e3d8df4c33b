// Stand-in for the host platform's scheduled-task base, written from this project's calls: the
// scheduler (standin.Tasks) gives the task its id and calls execute.
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

public abstract class AbstractTask {

    protected String taskId;

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public abstract void execute(RequestContext requestContext, Map<String, Object> map) throws KDException;
}
