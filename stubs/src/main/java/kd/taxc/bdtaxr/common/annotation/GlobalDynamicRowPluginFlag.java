// Stand-in for the tax base module's marker of a dynamic-row plug-in that gives all its rows at once
// (globalDynrowQuery), written from this project's calls.
package kd.taxc.bdtaxr.common.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface GlobalDynamicRowPluginFlag {
}
