// The stand-in's scheduler (DESIGN §3, §5): runs a task class as the host would, with a task id and
// the context of the user it runs as. Dispatched jobs wait in the store's queue until the runner
// (or a test) runs them, as a background job would run after the user's request.
package standin;

import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.schedule.executor.AbstractTask;

public final class Tasks {

    private Tasks() {
    }

    public static String dispatch(String className, Map<String, Object> params, long userId) {
        String jobId = String.valueOf(Store.get().newId());
        Store.get().jobs().add(new Object[]{jobId, className, params, userId});
        Journal.add("job " + jobId + " queued: " + className + " " + params);
        return jobId;
    }

    /** Runs the queued jobs (and those they queue) in order. */
    @SuppressWarnings("unchecked")
    public static void runQueued() {
        List<Object[]> jobs = Store.get().jobs();
        while (!jobs.isEmpty()) {
            Object[] job = jobs.remove(0);
            run((String) job[0], (String) job[1], (Map<String, Object>) job[2], (Long) job[3]);
        }
    }

    /** Runs one task now as the user, with its own task id; the caller's context is restored after. */
    public static void run(String taskId, String className, Map<String, Object> params, long userId) {
        RequestContext caller = RequestContext.get();
        RequestContext context = new RequestContext();
        context.setCurrUserId(userId);
        context.setOrgId(caller.getOrgId());
        context.setAccountId(caller.getAccountId());
        RequestContext.set(context);
        try {
            AbstractTask task = Registry.create(className);
            task.setTaskId(taskId);
            Journal.add("task " + taskId + " runs " + className.substring(className.lastIndexOf('.') + 1));
            task.execute(context, params);
        } finally {
            RequestContext.set(caller);
        }
    }
}
