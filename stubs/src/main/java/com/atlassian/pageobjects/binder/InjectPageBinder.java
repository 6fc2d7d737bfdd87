/*
 * Replacement, written for this suite, of the page-object framework's injecting binder (outside
 * code that no registry serves): creates the page object from the given constructor arguments,
 * injects it (which runs its @Init methods), opens its URL when asked, then runs its @WaitUntil
 * and @ValidateState methods.
 */
package com.atlassian.pageobjects.binder;

import com.atlassian.pageobjects.DelayedBinder;
import com.atlassian.pageobjects.Page;
import com.atlassian.pageobjects.PageBinder;
import com.atlassian.pageobjects.ProductInstance;
import com.atlassian.pageobjects.inject.InjectionContext;
import com.atlassian.webdriver.AtlassianWebDriver;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import org.apache.commons.lang3.ClassUtils;

public class InjectPageBinder implements PageBinder
{
    private final InjectionContext injection;
    private final AtlassianWebDriver driver;
    private final ProductInstance productInstance;

    public InjectPageBinder(InjectionContext injection, AtlassianWebDriver driver, ProductInstance productInstance)
    {
        this.injection = injection;
        this.driver = driver;
        this.productInstance = productInstance;
    }

    @Override
    public <P> P bind(Class<P> pageClass, Object... args)
    {
        return delayedBind(pageClass, args).bind();
    }

    @Override
    public <P> P navigateToAndBind(Class<P> pageClass, Object... args)
    {
        final P page = inject(pageClass, args);
        driver.get(absoluteUrl(page));
        waitAndValidate(page);
        return page;
    }

    /** Creates and injects the page object (its @Init methods run), without waiting for it. */
    public <P> P inject(Class<P> pageClass, Object... args)
    {
        final P page = create(pageClass, args);
        injection.injectMembers(page);
        return page;
    }

    /** The page's absolute address. */
    public String absoluteUrl(Object page)
    {
        if (!(page instanceof Page))
        {
            throw new IllegalArgumentException(page.getClass().getName() + " has no URL to open");
        }
        final String url = ((Page) page).getUrl();
        if (url.startsWith("http://") || url.startsWith("https://"))
        {
            return url;
        }
        return productInstance.getBaseUrl() + (url.startsWith("/") ? url : "/" + url);
    }

    @Override
    public <P> DelayedBinder<P> delayedBind(Class<P> pageClass, Object... args)
    {
        return new DelayedBinder<P>()
        {
            private P page;

            @Override
            public P bind()
            {
                final P created = inject(pageClass, args);
                waitAndValidate(created);
                page = created;
                return created;
            }

            @Override
            public P get()
            {
                return page != null ? page : bind();
            }

            @Override
            public boolean canBind()
            {
                try
                {
                    bind();
                    return true;
                }
                catch (AssertionError | RuntimeException e)
                {
                    return false;
                }
            }
        };
    }

    private static void waitAndValidate(Object page)
    {
        PageObjectLifecycle.invokeAnnotated(page, WaitUntil.class);
        PageObjectLifecycle.invokeAnnotated(page, ValidateState.class);
    }

    /** Calls the constructor whose parameters take the arguments; a null array means none. */
    private static <P> P create(Class<P> pageClass, Object[] args)
    {
        final Object[] actual = args == null ? new Object[0] : args;
        for (Constructor<?> constructor : pageClass.getDeclaredConstructors())
        {
            if (accepts(constructor.getParameterTypes(), actual))
            {
                try
                {
                    constructor.setAccessible(true);
                    return pageClass.cast(constructor.newInstance(actual));
                }
                catch (InstantiationException | IllegalAccessException e)
                {
                    throw new IllegalStateException("Cannot create " + pageClass.getName(), e);
                }
                catch (InvocationTargetException e)
                {
                    final Throwable cause = e.getCause();
                    throw cause instanceof RuntimeException ? (RuntimeException) cause : new IllegalStateException(cause);
                }
            }
        }
        throw new IllegalArgumentException("No constructor of " + pageClass.getName() + " takes " + java.util.Arrays.toString(actual));
    }

    private static boolean accepts(Class<?>[] parameterTypes, Object[] args)
    {
        if (parameterTypes.length != args.length)
        {
            return false;
        }
        for (int i = 0; i < args.length; i++)
        {
            if (args[i] == null ? parameterTypes[i].isPrimitive() : !ClassUtils.isAssignable(args[i].getClass(), parameterTypes[i], true))
            {
                return false;
            }
        }
        return true;
    }
}
