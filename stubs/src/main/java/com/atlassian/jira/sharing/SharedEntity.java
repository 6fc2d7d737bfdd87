/* Plain stand-in of the host's API, written for this suite: only the members the suite calls; its implementation is the host's. */
package com.atlassian.jira.sharing;

import java.util.Collections;
import java.util.Set;

public interface SharedEntity
{
    /** The set of share permissions of an entity. */
    final class SharePermissions
    {
        /** Shared with everyone. */
        public static final SharePermissions GLOBAL = new SharePermissions(Collections.singleton(new SharePermission("global")));

        private final Set<SharePermission> permissions;

        public SharePermissions(Set<SharePermission> permissions)
        {
            this.permissions = permissions;
        }

        public Set<SharePermission> getPermissionSet()
        {
            return permissions;
        }
    }
}
