package it.com.tormevex.greenhopper;

/**
 * This callback is used to share code that is done by a service in another OSGI Bundle
 * See {@link it.com.tormevex.greenhopper.UnsafeBundleServiceAccessor#perform(it.com.tormevex.greenhopper.ServiceCallback)}
 */
public interface ServiceCallback<TService, TResult> {
    /**
     * Whatever this returns is what UnsafeBundleServiceAccessor.perform returns. Any exception it
     * throws reaches the caller after the service reference has been released.
     */
    public TResult perform(TService service) throws Exception;
}
