package com.atlassian.functest.greenhopper;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** The test (or every test of the class) runs only while the host's application roles are enabled, or only while they are disabled. */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE, ElementType.METHOD })
public @interface RunWhenRolesEnabled
{
    // True runs the test only with roles enabled; false runs it only with them disabled.
    boolean enabled() default true;
}
