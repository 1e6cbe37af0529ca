package com.sencha.tools.pkg;

import com.sencha.security.Certificate;
import com.sencha.tools.pkg.Model.Catalog;
import com.sencha.tools.pkg.Model.Package;
import com.sencha.tools.pkg.model.ActivationKeyStore;
import com.sencha.util.VersionedName;

import java.io.File;

/**
 * <p>
 * The public read interface to a package repository.
 * </p>
 */
public interface RepositoryReader {

	/**
	 * Both file names are used for the per-remote cache files in RemoteRepository, next to its
	 * sencha.cfg.
	 */
	public static final String CATALOG_FILENAME = "catalog.json";
	public static final String CERT_FILENAME = "cert.json";

	/**
	 * Exports the files of a package.
	 * 
	 * @param pkg
	 *            The model representing the package to export.
	 * @param toDir
	 *            Where to extract the package files.
	 * @param platformTags
	 *            A tag list of the subset of content files to extract.
	 */
	public void exportPackage(Package pkg, File toDir, String platformTags);

	/**
	 * Extracts the files from a signed package.
	 * 
	 * @param pkg
	 *            The model representing the package to export.
	 * @param to
	 *            Where to extract the package contents.
	 * @param platformTags
	 *            A tag list of the subset of content files to extract.
	 */
	public void extractPackage(Package pkg, File to, String platformTags);

	/**
	 * Loads a keystore full of activation keys for a package.
	 * 
	 * @param packageName
	 *            The package name.
	 * @param certificateUserId
	 *            The certificate ID for which to load the activation keys.
	 * @return the {@link ActivationKeyStore}
	 */
	public ActivationKeyStore getActivationKeys(String packageName,
			String certificateUserId);

	/**
	 * @return the certificate for the entire repo.
	 */
	public Certificate getCertificate();

	/**
	 * @return the current catalog.
	 */
	public Catalog getCatalog();

	/**
	 * @return the catalog for a single package.
	 */
	public Catalog getCatalog(String packageName);

	/**
	 * Looks up an exact name and version in the catalog; a String overload is also provided.
	 */
	public Package getPackage(VersionedName pkg);

	public Package getPackage(String vn);

	/**
	 * @param certificateId
	 *            the ID of the certificate's user.
	 * @return the user's certificate.
	 */
	public Certificate getCertificateById(String certificateId);

	/**
	 * @param certificateUserName
	 *            the name of the certificate owner.
	 * @return the user's certificate.
	 */
	public Certificate getCertificateByName(String certificateUserName);

	/**
	 * Locates a package by name or by versioned name; RemoteRepository passes this call straight
	 * to its inner reader and does not use the cached catalog.
	 */
	public Package locatePackage(String name);

	public Package locatePackage(VersionedName vn);

}
