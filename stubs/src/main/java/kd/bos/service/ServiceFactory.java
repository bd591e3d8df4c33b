// Stand-in for the host platform's service factory, written from this project's calls: the services
// the project asks for by interface (the code-rule service is standin.CodeRules).
package kd.bos.service;

import kd.bos.coderule.api.ICodeRuleService;
import standin.CodeRules;

public class ServiceFactory {

    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> type) {
        if (type == ICodeRuleService.class) {
            return (T) new CodeRules();
        }
        throw new IllegalArgumentException("no service " + type.getName());
    }
}
