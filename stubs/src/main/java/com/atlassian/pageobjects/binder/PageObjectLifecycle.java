/*
 * Replacement, written for this suite, of the page-object framework's life-cycle steps (outside
 * code that no registry serves): runs a page object's @Init, @WaitUntil or @ValidateState methods,
 * superclass methods first.
 */
package com.atlassian.pageobjects.binder;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.Deque;

public final class PageObjectLifecycle
{
    private PageObjectLifecycle()
    {
    }

    public static boolean hasAnnotated(Class<?> type, Class<? extends Annotation> annotation)
    {
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass())
        {
            for (Method method : c.getDeclaredMethods())
            {
                if (method.isAnnotationPresent(annotation))
                {
                    return true;
                }
            }
        }
        return false;
    }

    public static void invokeAnnotated(Object target, Class<? extends Annotation> annotation)
    {
        final Deque<Class<?>> hierarchy = new ArrayDeque<>();
        for (Class<?> c = target.getClass(); c != null && c != Object.class; c = c.getSuperclass())
        {
            hierarchy.push(c);
        }
        for (Class<?> c : hierarchy)
        {
            for (Method method : c.getDeclaredMethods())
            {
                if (method.isAnnotationPresent(annotation) && !overridden(method, target.getClass()))
                {
                    invoke(target, method);
                }
            }
        }
    }

    /** A method a subclass overrides runs once, as the subclass's. */
    private static boolean overridden(Method method, Class<?> concrete)
    {
        for (Class<?> c = concrete; c != null && c != method.getDeclaringClass(); c = c.getSuperclass())
        {
            try
            {
                c.getDeclaredMethod(method.getName(), method.getParameterTypes());
                return !java.lang.reflect.Modifier.isPrivate(method.getModifiers());
            }
            catch (NoSuchMethodException e)
            {
                // not redeclared here
            }
        }
        return false;
    }

    private static void invoke(Object target, Method method)
    {
        try
        {
            method.setAccessible(true);
            method.invoke(target);
        }
        catch (IllegalAccessException e)
        {
            throw new IllegalStateException("Cannot call " + method, e);
        }
        catch (InvocationTargetException e)
        {
            final Throwable cause = e.getCause();
            if (cause instanceof RuntimeException)
            {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error)
            {
                throw (Error) cause;
            }
            throw new IllegalStateException(cause);
        }
    }
}
