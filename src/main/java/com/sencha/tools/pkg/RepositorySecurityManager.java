package com.sencha.tools.pkg;

import com.sencha.security.Certificate;
import com.sencha.util.Pair;

import java.util.EnumSet;

/** <p>Defines an accessor into the security manager for the repo.</p>
 */
public interface RepositorySecurityManager
{
    /** The permissions a user may hold on the repository.
     */
    public static enum  Permission
    {
        /**
         * Used in EnumSet arguments and results, so a user's access is any combination of these
         * four values.
         */
        READ,
        WRITE,
        DELETE,
        MANAGE
    }
    /**
     * Returned by manage(userId) to edit the access list; each setter replaces the whole
     * permission set rather than adding to it.
     */
    public static interface Admin
    {
         /** Removes a user's access.
          * @param     userId                  The user to remove.
          */
         public void                removeUserAccess(String userId);
         /** Replaces a user's permission set.
          * @param     userId                  The user ID to whom these permissions apply.
          * @param     perms                   The permission set.
          */
         public void                setUserAccess(String userId, EnumSet<Permission> perms);
         /** Replaces a user's permission set.
          * @param     userId                  The user ID to whom these permissions apply.
          * @param     perms                   The permission set.
          */
         public void                setUserAccess(String userId, Permission ... perms);
         /** Replaces the default user's permission set.
          * @param     perms                   Replaces the default (unauthenticated) user's permission set.
          */
         public void                setDefaultUserAccess(EnumSet<Permission> perms);
         /** Replaces the default user's permission set.
          * @param     perms                   Replaces the default (unauthenticated) user's permission set.
          */
         public void                setDefaultUserAccess(Permission ... perms);
         
    }
    /** Conducts an authorization check on the incoming user ID and returns which permissions they have.
     * @param         certificateName         The user ID.
     * @return                                The permission set.
     */
    public EnumSet<Permission>    accessCheck(String certificateName);
    /** Conducts an authorization check on the incoming user ID and returns if they are permitted the
     * permissions specified by the 'test' parameter.
     * @param         certificateName         The user ID.
     * @param         test                    The permission set being tested.
     * @return                                'true': they have it; 'false': they do not!
     */
    public boolean         checkAccess(String certificateName, EnumSet<Permission> test);
    /** Conducts an authorization check on the incoming user ID and returns if they are permitted the
     * permissions specified by the 'test' parameter.
     * @param         certificateName         The user ID.
     * @param         test                    The permission(s) being tested.
     * @return                                'true': they have it; 'false': they do not!
     */
    public boolean         checkAccess(String certificateName, Permission ... test);
    /** Exposes the full access list.
     */
    public Pair<String, EnumSet<Permission>>[]  getAccessList();
    /** Allows access to the database to manage its contents.
     * @param     userId                      The userId who gets managed.
     * @return                                The resource administration object.
     */
    public Admin        manage(String userId);
    /** <p>Returns the repository's signing certificate.</p>
     */
    public Certificate getSigningCertificate();
    /** <p>Allows for dynamic replacement of the signing certificate.</p>
     * @param                          cert                The signing certificate.
     */
    public void setSigningCertificate(Certificate cert);

}
