package com.sencha.tools.pkg;

import com.sencha.tools.pkg.Model.Catalog;
import com.sencha.tools.pkg.Model.Package;

import java.io.File;

/** <p>The public interface to a package repository.</p>
 */
public interface Repository
    extends RepositoryReader
{
    /** Adds a newly prepared package to the repo
     * @param       src                             The location of the package file.
     * @return                                      The repo-updated model representing the added package.
     */
    public Package      addPackage(File src);
    /** Deletes the package specified by the model from the repo.
     * @param       p                               The package to remove.
     */
    public boolean        deletePackage(Package p);
    /** Generates and signs the signed package for a package.
     * @param       p                               The model representing the package to update.
     */
    public void       signPackage(Package p);
    /**
     * Used to bring a package in from a remote for the given certificate user; the forced variant
     * below is its counterpart for unconditional use.
     */
    public boolean  syncPackage(Package pkg, String certificateUserName);
    public boolean  syncPackageForced(Package pkg, String certificateUserName);
    /** Verifies an exported package file and returns its model.
     */
    public Package      verifyPackage(File fileOrDirectory);
    /** Verifies that an exported package is intact per its catalog entry.
     * @param       pkg                             The model of the package to verify.
     */
    public void         verifyPackage(Package pkg);
    /** Verifies a signed package file and returns its model.
     */
    public Package      verifySignedPackage(File signedPkgFile);
    /** Verifies that a signed package is intact per its catalog entry.
     * @param       pkg                             The model of the package to verify.
     */
    public void         verifySignedPackage(Package pkg);
   
    /**
     * Reports whether the repository runs without an identifying certificate user.
     */
    public boolean isAnonymous();
    /**
     * Returns the catalog of packages held in this repository itself, apart from any catalogs
     * belonging to its remotes.
     */
    public Catalog getLocalCatalog();
    public Catalog getLocalCatalog(String packageName);

    public RepositoryRemoteManager getRemoteManager();

    public RepositorySecurityManager getSecurityManager();

}
