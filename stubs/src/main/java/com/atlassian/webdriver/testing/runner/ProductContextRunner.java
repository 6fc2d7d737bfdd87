/*
 * Replacement, written for this suite, of the page-object framework's JUnit 4 runner (outside
 * code that no registry serves): builds the class's @TestedProductClass product once per JVM,
 * fills the test class's static @Inject fields when the runner is built (and again before the
 * class runs), each test instance's @Inject fields, and sets the browser to the @WindowSize.
 */
package com.atlassian.webdriver.testing.runner;

import com.atlassian.pageobjects.inject.InjectionContext;
import com.atlassian.webdriver.AtlassianWebDriver;
import com.atlassian.webdriver.testing.annotation.TestedProductClass;
import com.atlassian.webdriver.testing.annotation.WindowSize;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.runner.notification.RunNotifier;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.InitializationError;
import org.junit.runners.model.Statement;
import org.openqa.selenium.Dimension;

public class ProductContextRunner extends BlockJUnit4ClassRunner
{
    private static final Map<Class<?>, InjectionContext> PRODUCTS = new ConcurrentHashMap<>();

    private final InjectionContext product;

    public ProductContextRunner(Class<?> klass) throws InitializationError
    {
        super(klass);
        final TestedProductClass productClass = klass.getAnnotation(TestedProductClass.class);
        if (productClass == null)
        {
            throw new InitializationError(klass.getName() + " has no @TestedProductClass");
        }
        product = PRODUCTS.computeIfAbsent(productClass.value(), ProductContextRunner::createProduct);
        product.injectStatic(klass);
    }

    private static InjectionContext createProduct(Class<?> productClass)
    {
        try
        {
            final Object created = productClass.getConstructor().newInstance();
            if (!(created instanceof InjectionContext))
            {
                throw new IllegalArgumentException(productClass.getName() + " gives no injection context");
            }
            return (InjectionContext) created;
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException("Cannot build the tested product " + productClass.getName(), e);
        }
    }

    @Override
    protected Statement classBlock(RunNotifier notifier)
    {
        // Another runner may have filled the shared static fields since: this class gets its own.
        product.injectStatic(getTestClass().getJavaClass());
        final WindowSize windowSize = getTestClass().getJavaClass().getAnnotation(WindowSize.class);
        if (windowSize != null)
        {
            product.getInstance(AtlassianWebDriver.class).setWindowSize(new Dimension(windowSize.width(), windowSize.height()));
        }
        return super.classBlock(notifier);
    }

    @Override
    protected Object createTest() throws Exception
    {
        final Object test = super.createTest();
        product.injectMembers(test);
        return test;
    }
}
