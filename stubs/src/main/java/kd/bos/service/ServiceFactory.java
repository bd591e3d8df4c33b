// Stand-in for the host platform's service factory, written from this project's calls.
package kd.bos.service;

import kd.bos.coderule.api.ICodeRuleService;
import standin.CodeRules;

public class ServiceFactory {

    public static Object getService(Class<?> type) {
        if (type == ICodeRuleService.class) {
            return new CodeRules();
        }
        throw new IllegalArgumentException("no service " + type.getName());
    }
}
