// Stand-in for Atlassian Events's AsynchronousPreferred annotation, written for this project (not the real Atlassian API).
package com.atlassian.event.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface AsynchronousPreferred {
}
