/*
 * Implements JpoRankService by handing every call on to the plugin's jpoRankServiceImpl bean
 * through an UnsafeBundleServiceAccessor, so tests can use the service as an ordinary object. Each
 * method passes its arguments unchanged in a lambda to perform and returns that outcome. Any
 * exception thrown on the way comes back wrapped in a RuntimeException.
 */
package it.com.tormevex.greenhopper.service.rank;

import com.atlassian.greenhopper.service.ServiceOutcome;
import com.atlassian.greenhopper.service.rank.BatchRankChange;
import com.atlassian.greenhopper.service.rank.JpoRankService;
import com.atlassian.jira.user.ApplicationUser;

import it.com.tormevex.greenhopper.UnsafeBundleServiceAccessor;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.osgi.framework.BundleContext;

public class RankServiceAccessor implements JpoRankService {
    /**
     * Together with BEAN_NAME, picks the bean the accessor works on; the same plugin key appears
     * in the ranking-disabled test.
     */
    private static final String PLUGIN_KEY = "com.pyxis.greenhopper.jira";
    private static final String BEAN_NAME = "jpoRankServiceImpl";

    /**
     * Built once in the constructor and shared by every forwarding method.
     */
    private final UnsafeBundleServiceAccessor<JpoRankService> serviceAccessor;

    public RankServiceAccessor(BundleContext bundleContext) {
        this.serviceAccessor = new UnsafeBundleServiceAccessor<JpoRankService>(bundleContext, PLUGIN_KEY, BEAN_NAME);
    }

    @Override
    public ServiceOutcome<BatchRankChange> rankBefore(List<Long> ids, long anchorId, long domain, ApplicationUser user) {
        try {
            return serviceAccessor.perform(jpoRankService -> jpoRankService.rankBefore(ids, anchorId, domain, user));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public ServiceOutcome<BatchRankChange> rankAfter(List<Long> ids, long anchorId, long domain, ApplicationUser user) {
        try {
            return serviceAccessor.perform(jpoRankService -> jpoRankService.rankAfter(ids, anchorId, domain, user));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public ServiceOutcome<BatchRankChange> rankFirst(List<Long> ids, long domain, ApplicationUser user) {
        try {
            return serviceAccessor.perform(jpoRankService -> jpoRankService.rankFirst(ids, domain, user));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public ServiceOutcome<BatchRankChange> rankLast(List<Long> ids, long domain, ApplicationUser user) {
        try {
            return serviceAccessor.perform(jpoRankService -> jpoRankService.rankLast(ids, domain, user));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public ServiceOutcome<BatchRankChange> rankBeforeVirtualIds(List<Long> ids, long anchorId, long domain) {
        try {
            return serviceAccessor.perform(jpoRankService -> jpoRankService.rankBeforeVirtualIds(ids, anchorId, domain));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public ServiceOutcome<BatchRankChange> rankAfterVirtualIds(List<Long> ids, long anchorId, long domain) {
        try {
            return serviceAccessor.perform(jpoRankService -> jpoRankService.rankAfterVirtualIds(ids, anchorId, domain));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public ServiceOutcome<BatchRankChange> rankFirstVirtualIds(List<Long> ids, long domain) {
        try {
            return serviceAccessor.perform(jpoRankService -> jpoRankService.rankFirstVirtualIds(ids, domain));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public ServiceOutcome<BatchRankChange> rankLastVirtualIds(List<Long> ids, long domain) {
        try {
            return serviceAccessor.perform(jpoRankService -> jpoRankService.rankLastVirtualIds(ids, domain));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public ServiceOutcome<List<Long>> sort(Collection<Long> ids, long domain) {
        try {
            return serviceAccessor.perform(jpoRankService -> jpoRankService.sort(ids, domain));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public ServiceOutcome<Map<Long, String>> getLexoRankValues(Collection<Long> ids, long domain) {
        try {
            return serviceAccessor.perform(jpoRankService -> jpoRankService.getLexoRankValues(ids, domain));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    @Deprecated
    public ServiceOutcome<List<Long>> sort(Collection<Long> ids, long domain, ApplicationUser user) {
        try {
            return serviceAccessor.perform(jpoRankService -> jpoRankService.sort(ids, domain, user));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    @Deprecated
    public ServiceOutcome<Map<Long, String>> getLexoRankValues(Collection<Long> ids, long domain, ApplicationUser user) {
        try {
            return serviceAccessor.perform(jpoRankService -> jpoRankService.getLexoRankValues(ids, domain, user));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public ServiceOutcome<Void> deleteIds(Iterable<Long> ids, ApplicationUser user) {
        try {
            return serviceAccessor.perform(jpoRankService -> jpoRankService.deleteIds(ids, user));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public ServiceOutcome<Void> deleteIdsBetween(long fromId, long toId, ApplicationUser user) {
        try {
            return serviceAccessor.perform(jpoRankService -> jpoRankService.deleteIdsBetween(fromId, toId, user));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
