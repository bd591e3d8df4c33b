// Stand-in for the tax base module's task-monitor service (reached through DispatchServiceHelper),
// written from this project's calls: a monitor row per org of each sub-task (store rows of
// "tctb_task_monitor_detail"), SCHEDULED, then BEGIN while the sub-task runs, closed by updateTaskInfo.
package standin.tctb;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import standin.Store;
import standin.Tasks;
import standin.Values;

public final class TaskMonistorService {

    private static final String MONITOR = "tctb_task_monitor_detail";

    private TaskMonistorService() {
    }

    /** Records the sub-tasks' monitor rows and runs each sub-task with its serial number. */
    @SuppressWarnings("unchecked")
    public static Object branchCreateTask(Map<String, Object> params) {
        List<String> serialNumbers = new ArrayList<>();
        for (Map<String, Object> subTask : (List<Map<String, Object>>) params.get("subTasks")) {
            String serialNumber = String.valueOf(Store.get().newId());
            Map<String, Object> business = new HashMap<>((Map<String, Object>) subTask.get("businessParams"));
            business.put("taskSerialNumber", serialNumber);
            Object orgIds = business.get("orgIds");
            List<DynamicObject> rows = new ArrayList<>();
            for (Object org : orgIds instanceof Collection ? (Collection<Object>) orgIds : Collections.singletonList(null)) {
                DynamicObject row = new DynamicObject(MONITOR);
                row.set("serialnumber", serialNumber);
                row.set("taxorg", org);
                row.set("skssqq", subTask.get("skssqq"));
                row.set("taskappid", subTask.get("appid"));
                row.set("taskdefine", subTask.get("taskdefineId"));
                row.set("taskname", subTask.get("taskName"));
                row.set("status", "SCHEDULED");
                rows.add(row);
            }
            SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
            setStatus(serialNumber, "BEGIN");
            try {
                Tasks.run(String.valueOf(Store.get().newId()), (String) subTask.get("taskClassName"), business,
                        Values.toLong(subTask.get("operater")));
            } catch (RuntimeException e) {
                setStatus(serialNumber, "FAILURE");
                throw e;
            }
            serialNumbers.add(serialNumber);
        }
        return serialNumbers;
    }

    /** Closes the monitor rows of a serial number: SUCCESS when "success" is "true", else FAILURE. */
    public static List<Map<String, Object>> updateTaskInfo(Map<String, Object> params) {
        String status = "true".equals(String.valueOf(params.get("success"))) ? "SUCCESS" : "FAILURE";
        List<Map<String, Object>> closed = new ArrayList<>();
        for (DynamicObject row : setStatus(String.valueOf(params.get("taskSerialNumber")), status)) {
            Map<String, Object> info = new HashMap<>();
            info.put("taxorg", row.getLong("taxorg.id"));
            info.put("status", status);
            closed.add(info);
        }
        return closed;
    }

    private static DynamicObject[] setStatus(String serialNumber, String status) {
        DynamicObject[] rows = BusinessDataServiceHelper.load(MONITOR, "id,status", new QFilter[]{new QFilter("serialnumber", "=", serialNumber)});
        for (DynamicObject row : rows) {
            row.set("status", status);
        }
        SaveServiceHelper.save(rows);
        return rows;
    }
}
