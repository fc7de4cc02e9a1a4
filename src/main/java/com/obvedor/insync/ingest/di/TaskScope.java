/*
 * Qualifies a binding for Guice at fields, parameters and provider methods; it is not the scope
 * annotation TaskScoped.
 */
package com.obvedor.insync.ingest.di;

import com.google.inject.BindingAnnotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ ElementType.FIELD, ElementType.PARAMETER, ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
@BindingAnnotation
public @interface TaskScope {}
