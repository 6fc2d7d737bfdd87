/*
 * Looks up a Spring bean by name inside another plugin's OSGi bundle and hands it to a
 * ServiceCallback. perform first finds the bundle whose Atlassian-Plugin-Key manifest header
 * equals the configured plugin key. It then picks the service that bundle registered under the
 * ApplicationContext class name, fetches the named bean from that context and passes it to the
 * callback, releasing the service reference afterwards.
 */
package it.com.tormevex.greenhopper;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.List;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.springframework.context.ApplicationContext;

/**
 * <p>Utility class to handle finding proper service to test in the OSGI environment</p>
 */
public class UnsafeBundleServiceAccessor<T> {
    /**
     * Standard OSGi service property that lists the class names a service was registered under;
     * the code accepts its value only as a String array.
     */
    private static final String OBJECT_CLASS_PROPERTY = "objectClass";
    private static final String APPLICATION_CONTEXT_CLASS = "org.springframework.context.ApplicationContext";
    private final BundleContext bundleContext;
    private final String pluginKey;
    private final String beanName;

    public UnsafeBundleServiceAccessor(BundleContext bundleContext, String pluginKey, String beanName) {
        this.bundleContext = bundleContext;
        this.pluginKey = pluginKey;
        this.beanName = beanName;
    }


    /**
     * The casts of the bean to T and of the callback result to U are unchecked, so a bean of
     * another type is not detected here, only where the callback uses it.
     */
    @SuppressWarnings("unchecked")
    public <U> U perform(ServiceCallback<T, U> callback) throws Exception {
        // first find the bundle
        Bundle bundle = findBundleForPlugin();
        // If none of these services lists the ApplicationContext class, the Iterables.find call
        // below throws NoSuchElementException.
        ServiceReference[] registeredServices = bundle.getRegisteredServices();

        // find the well known property "objectClass" in the service properties
        // given property value is a string array which contains the names of the registered classes
        // find the application context from these properties
        ServiceReference serviceReference = Iterables.find(Lists.newArrayList(registeredServices), new Predicate<ServiceReference>() {
            @Override
            public boolean apply(ServiceReference serviceReference) {
                Object objectClass = serviceReference.getProperty(OBJECT_CLASS_PROPERTY);
                if (objectClass instanceof String[]) {
                    final String[] objectClasses = (String[]) objectClass;
                    return Iterables.contains(Lists.newArrayList(objectClasses), APPLICATION_CONTEXT_CLASS);
                } else {
                    return false;
                }

            }
        });
        Object retVal = null;
        try {
            final ApplicationContext applicationContext = (ApplicationContext) bundleContext.getService(serviceReference);
            T service = (T) applicationContext.getBean(beanName);
            retVal = callback.perform(service);
        } finally {
            // Runs whether getBean or the callback returns or throws, so the usage taken by
            // getService is released in both cases.
            bundleContext.ungetService(serviceReference);
        }
        return (U) retVal;
    }


    private Bundle findBundleForPlugin() {
        final List<Bundle> bundles = Lists.newArrayList(bundleContext.getBundles());
        return findBundleForPlugin(bundles);
    }

    private Bundle findBundleForPlugin(Iterable<Bundle> bundles) {
        // Passing null as the default makes an unmatched plugin key yield null instead of an
        // exception.
        return Iterables.find(bundles, new Predicate<Bundle>() {
            @Override
            public boolean apply(Bundle b) {
                return pluginKey.equals(b.getHeaders().get("Atlassian-Plugin-Key"));
            }
        },null);
    }
}
