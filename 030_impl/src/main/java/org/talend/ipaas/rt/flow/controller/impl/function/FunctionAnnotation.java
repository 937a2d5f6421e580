/*
 * Runtime-visible marker naming a function class; FunctionFactory registers instances under this
 * name, and subclasses inherit it.
 */
package org.talend.ipaas.rt.flow.controller.impl.function;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Inherited
public @interface FunctionAnnotation {

    String value();

}
