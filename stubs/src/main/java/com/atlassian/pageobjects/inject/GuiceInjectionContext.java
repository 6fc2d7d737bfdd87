/*
 * Replacement, written for this suite, of the page-object framework's Guice-backed injection
 * (outside code that no registry serves): the product's bindings, the singletons configured later
 * on top, just-in-time creation of everything else, and @Init methods run after each injection.
 */
package com.atlassian.pageobjects.inject;

import com.atlassian.pageobjects.binder.Init;
import com.atlassian.pageobjects.binder.PageObjectLifecycle;
import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.Module;
import com.google.inject.TypeLiteral;
import com.google.inject.matcher.Matchers;
import com.google.inject.spi.InjectionListener;
import com.google.inject.util.Modules;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;
import java.util.Map;

public class GuiceInjectionContext implements ConfigurableInjectionContext
{
    private final Module productModule;
    private final Map<Class<?>, Object> singletons = new LinkedHashMap<>();
    private volatile Injector injector;

    public GuiceInjectionContext(Module productModule)
    {
        this.productModule = productModule;
        this.injector = build();
    }

    private Injector build()
    {
        final Map<Class<?>, Object> configured = new LinkedHashMap<>(singletons);
        final Module overrides = new AbstractModule()
        {
            @Override
            @SuppressWarnings({"unchecked", "rawtypes"})
            protected void configure()
            {
                configured.forEach((type, instance) -> bind((Class) type).toInstance(instance));
            }
        };
        final Module initMethods = new AbstractModule()
        {
            @Override
            protected void configure()
            {
                bindListener(Matchers.any(), new com.google.inject.spi.TypeListener()
                {
                    @Override
                    public <I> void hear(TypeLiteral<I> type, com.google.inject.spi.TypeEncounter<I> encounter)
                    {
                        if (PageObjectLifecycle.hasAnnotated(type.getRawType(), Init.class))
                        {
                            encounter.register((InjectionListener<I>) instance -> PageObjectLifecycle.invokeAnnotated(instance, Init.class));
                        }
                    }
                });
            }
        };
        return Guice.createInjector(Modules.override(productModule).with(overrides), initMethods);
    }

    @Override
    public <T> T getInstance(Class<T> type)
    {
        return injector.getInstance(type);
    }

    @Override
    public void injectMembers(Object target)
    {
        injector.injectMembers(target);
    }

    @Override
    public void injectStatic(Class<?> targetClass)
    {
        for (Class<?> c = targetClass; c != null && c != Object.class; c = c.getSuperclass())
        {
            for (Field field : c.getDeclaredFields())
            {
                if (Modifier.isStatic(field.getModifiers()) && (field.isAnnotationPresent(javax.inject.Inject.class)
                        || field.isAnnotationPresent(com.google.inject.Inject.class)))
                {
                    final Object value = injector.getInstance(Key.get(TypeLiteral.get(field.getGenericType())));
                    try
                    {
                        field.setAccessible(true);
                        field.set(null, value);
                    }
                    catch (IllegalAccessException e)
                    {
                        throw new IllegalStateException("Cannot inject " + field, e);
                    }
                }
            }
        }
    }

    @Override
    public InjectionConfiguration configure()
    {
        final Map<Class<?>, Object> added = new LinkedHashMap<>();
        return new InjectionConfiguration()
        {
            @Override
            public <T> InjectionConfiguration addSingleton(Class<T> type, T instance)
            {
                added.put(type, instance);
                return this;
            }

            @Override
            public void finish()
            {
                synchronized (GuiceInjectionContext.this)
                {
                    singletons.putAll(added);
                    injector = build();
                }
            }
        };
    }
}
