/*
 * Guice scope annotation for classes and provider methods; inert until a module ties it to a scope
 * through bindScope.
 */
package com.obvedor.insync.ingest.di;

import com.google.inject.ScopeAnnotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ ElementType.TYPE, ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
@ScopeAnnotation
public @interface PipeScoped {}
