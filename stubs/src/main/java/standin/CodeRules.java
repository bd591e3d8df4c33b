// The host's code rules as the stand-in plays them (DESIGN §3): one counter per entity, kept as a
// standin_coderule row (entity, seq: the next number); readNumber peeks, getNumber takes it.
package standin;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class CodeRules implements ICodeRuleService {

    private static final String COUNTERS = "standin_coderule";

    private static DynamicObject counter(String entity) {
        DynamicObject row = BusinessDataServiceHelper.loadSingle(COUNTERS, "id", new QFilter[]{new QFilter("entity", "=", entity)});
        if (row == null) {
            row = new DynamicObject(COUNTERS);
            row.set("entity", entity);
            row.set("seq", 1L);
        }
        return row;
    }

    private static String format(long seq) {
        return String.format("%06d", seq);
    }

    @Override
    public String readNumber(String entity, DynamicObject data, String orgId) {
        return format(Math.max(1L, counter(entity).getLong("seq")));
    }

    @Override
    public String getNumber(String entity, DynamicObject data, String orgId) {
        DynamicObject row = counter(entity);
        long seq = Math.max(1L, row.getLong("seq"));
        row.set("seq", seq + 1);
        SaveServiceHelper.save(new DynamicObject[]{row});
        return format(seq);
    }
}
