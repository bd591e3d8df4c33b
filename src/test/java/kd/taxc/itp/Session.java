package kd.taxc.itp;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import standin.FormView;
import standin.Host;
import standin.Journal;
import standin.Store;

/** Starts a test as the runner starts a script, and opens forms as a user would. */
public final class Session {

    private Session() {
    }

    /** An empty store and no open form, the current user and org, then the data seeded. */
    public static void start(long userId, long orgId, String data) {
        Store.reset();
        FormView.reset();
        RequestContext context = new RequestContext();
        context.setCurrUserId(userId);
        context.setOrgId(orgId);
        RequestContext.set(context);
        Host.seed(JSON.parseObject(data));
        Journal.take();
    }

    /** Opens a bill: stored with a pk, new without. */
    public static FormView open(String entity, Object pk) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(entity);
        parameter.setPkId(pk);
        return FormView.open(parameter, null);
    }

    public static FormView list(String entity) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(entity);
        return FormView.open(parameter, null);
    }
}
