/*
 * Reads a package repository served from a base URL, fetching catalogs, certificates, activation
 * keys and package archives by paths relative to it. The constructor normalizes that URL so it
 * ends in a slash and, when the configuration has a username under repo.remote.<name>, registers
 * credentials for it with the shared authenticator. Every fetch goes through the downloadFile
 * overloads, which hand off to NetworkUtil with or without a progress display. Text results are
 * buffered in memory, decoded with charset detection and parsed as JSON. Key and user-certificate
 * lookups return null on failure, and catalog reads fall back to an empty catalog.
 */
package com.sencha.tools.pkg;

import com.sencha.exceptions.BasicException;
import com.sencha.exceptions.ExNotFound;
import com.sencha.exceptions.ExState;
import com.sencha.logging.SenchaLogManager;
import com.sencha.security.Certificate;
import com.sencha.tools.pkg.model.ActivationKeyStore;
import com.sencha.tools.pkg.model.Platform;
import com.sencha.util.CharsetDetector;
import com.sencha.util.Configuration;
import com.sencha.util.JsonUtil;
import com.sencha.util.NetworkUtil;
import com.sencha.util.PathUtil;
import com.sencha.util.SenchaAuthenticator;
import com.sencha.util.StringUtil;
import com.sencha.util.VersionedName;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;

import org.slf4j.Logger;

public class HttpRepository implements RepositoryReader
{
	private final static Logger _logger = SenchaLogManager.getLogger();
	/**
	 * Base URL, ending in '/' after fixUrl, that every relative download path is resolved against.
	 */
	private final URL _server;
	private final Configuration _config;
	private String _name;

	public HttpRepository(URL server, Configuration config, String name)
	{
		_server = fixUrl(server);
		_config = config;
		_name = name;

		String prefix = "repo.remote."+name;
		String user = config.get(prefix+".username", String.class);
		if (!StringUtil.isNullOrEmpty(user))
		{
			String password = config.get(prefix+".password", String.class);

			_logger.debug("Setting username {} for url : {}", user, _server);
			// Credentials are keyed by the normalized server string, the same URL later passed to
			// NetworkUtil. The password is read only when a non-empty username exists.
			SenchaAuthenticator.getInstance().registerCredentials(
					_server.toString(), user, password);
		}
	}

	public URL getServerUrl()
	{
		return _server;
	}

	@Override
	public void exportPackage(final Model.Package pkg, final File to, String platforms)
	{
		String name = pkg.getName();
		// Everything comes from <name>/<version>/ on the server; for package "foo" at version
		// "1.2" the archive is foo/1.2/foo.pkg, saved as to/foo.pkg.
		final String fromPath = name + "/" + pkg.getVersion() + "/";
		String pkgStr = name + ".pkg";

		// The .pkg suffix makes the path-based overload pick the progress display; no cache
		// busting is requested.
		downloadFile(fromPath + pkgStr, new File(to, pkgStr), false);
		pkg.each(null, platforms, new Platform.Each()
		{
			@Override
			public void onPlatform(Platform platform, String platformFile)
			{
				// Each platform file that pkg.each selects for the platforms string is fetched
				// from the same version folder into the same directory.
				downloadFile(fromPath + platformFile, new File(to, platformFile), false);
			}
		});
	}



	@Override
	public void extractPackage(Model.Package pkg, File to, String platform)
	{
		new ExState("This class ({0}) does not support extractPackage", getClass().getName()).raise();
	}

	@Override
	public ActivationKeyStore getActivationKeys(String packageName, String userId)
	{
		try {
			// The user id is mapped to a split directory path, so keys live at
			// <package>/keys/<split path>.json and are always fetched with cache busting.
			String userIdPath = PathUtil.getSplitPathFromUuid(userId) + ".json";
			ActivationKeyStore.Data data = downloadJson(packageName + "/keys/" + userIdPath, ActivationKeyStore.Data.class, true);
			return data.spawn();
		}		catch (BasicException ex) {
			// Errors are reported only when debug logging is enabled; the caller then gets null.
			if (_logger.isDebugEnabled())
				_logger.error(BasicException.stringify(ex));
		}

		return null;
	}

	@Override
	public Certificate getCertificate()
	{
		// Cache busting is off only for file: URLs. Unlike the lookups below, a failure here
		// propagates to the caller.
		boolean cacheBust = !"file".equals(_server.getProtocol());
		Certificate.Data data = downloadJson("cert.json", Certificate.Data.class, cacheBust);
		return new Certificate(data);
	}

	@Override
	public Model.Catalog getCatalog()
	{
		return downloadCatalog("", true);
	}

	@Override
	public Model.Catalog getCatalog(String packageName)
	{
		return downloadCatalog(packageName + "/", true);
	}

	@Override
	public Model.Package getPackage(String packageName)
	{
		// Both getPackage overloads download the root catalog on every call; if that fails, the
		// empty fallback catalog is searched.
		return getCatalog().getPackage(packageName);
	}

	@Override
	public Model.Package getPackage(VersionedName packageName)
	{
		return getCatalog().getPackage(packageName);
	}

	@Override
	public Certificate getCertificateById(String userId)
	{
		try {
			// Profiles are stored under .meta/profiles/ at the split path of the UUID;
			// getCertificateByName uses the split path of the name instead.
			String path = ".meta/profiles/" + PathUtil.getSplitPathFromUuid(userId) + ".json";
			String data = downloadFile(path, true);
			Certificate.Data certData = JsonUtil.fromJson(data, Certificate.Data.class);
			return new Certificate(certData);
		}		catch (BasicException ex) {
			if (_logger.isDebugEnabled())
				_logger.error(BasicException.stringify(ex));
		}

		return null;
	}

	@Override
	public Certificate getCertificateByName(String userName)
	{
		try {
			String path = ".meta/profiles/" + PathUtil.getSplitPath(userName) + ".json";
			String data = downloadFile(path, true);
			Certificate.Data certData = JsonUtil.fromJson(data, Certificate.Data.class);
			return new Certificate(certData);
		}		catch (BasicException ex) {
			if (_logger.isDebugEnabled())
				_logger.error(BasicException.stringify(ex));
		}

		return null;
	}

	@Override
	public Model.Package locatePackage(String packageName)
	{
		return null;
	}

	@Override
	public Model.Package locatePackage(VersionedName packageName)
	{
		return null;
	}

	private Model.Catalog downloadCatalog(String path, boolean cacheBust)
	{
		try
		{
			// Path is "" for the root catalog or "<package>/" for one package's catalog.
			Model.Catalog catalog = new Model.Catalog(
					downloadJson(path + "catalog.json", Model.Catalog.Data.class, cacheBust));
			return catalog;
		}
		catch (Exception ex)
		{
			// Any exception is logged as a warning and an empty catalog returned, so callers
			// cannot tell a failed download from an empty catalog.
			_logger.warn("Failed to download remote catalog : {}", ex.getMessage());
			return new Model.Catalog();
		}
	}

	private String downloadFile(String path, boolean cacheBust)
	{
		// The whole file is held in memory before decoding, which suits small text files such as
		// JSON.
		ByteArrayOutputStream memory = new ByteArrayOutputStream();
		downloadFile(path, memory, cacheBust);

		return CharsetDetector.decodeBytes(memory.toByteArray());
	}

	private <T> T downloadJson(String path, Class<T> cls, boolean cacheBust)
	{
		String json = downloadFile(path, cacheBust);
		try
		{
			return JsonUtil.<T>fromJson(json, cls);
		}
		catch (Exception ex)
		{
			// Only parse errors are wrapped here with the path; download errors are thrown before
			// the try and pass through as they are.
			throw new BasicException(ex, "Failed to load JSON from {} - {}", path, ex.getMessage()).raise();
		}
	}

	private void downloadFile(String path, File to, boolean cacheBust)
	{
		try
		{
			downloadFile(path, new FileOutputStream(to), cacheBust);
		}
		catch (FileNotFoundException ex)
		{
			// Failure to create the local file becomes ExNotFound naming that file.
			new ExNotFound(ex, "Failed to create file: {0}", to).raise();
		}
	}

	private void downloadFile(String path, OutputStream to, boolean cacheBust)
	{
		// Progress is shown only for paths ending in .pkg.
		downloadFile(path, to, path.endsWith(".pkg"), cacheBust);
	}

	private void downloadFile(String path, OutputStream to, boolean showProgress, boolean cacheBust)
	{
		if (showProgress)
		{
			downloadFileWithProgress(path, to, cacheBust);
		}
		else
		{
			downloadFileNoProgress(path, to, cacheBust);
		}
	}

	private void downloadFileNoProgress(String path, OutputStream to, boolean cacheBust)
	{
		NetworkUtil.downloadFileNoProgress(_server, path, to, cacheBust);
	}

	private void downloadFileWithProgress(String path, OutputStream to, boolean cacheBust)
	{
		NetworkUtil.downloadFileWithProgress(_server, path, to, cacheBust);
	}

	private static URL fixUrl(URL input)
	{
		try {

			String file = input.getFile();
			if (!file.endsWith("/"))
				file += "/";

			if ((input.getHost()+":").equals(input.getAuthority()))
				return new URL(input.getProtocol(), input.getHost()+"|", file);
			else
				return new URL(input.getProtocol(), input.getHost(), input.getPort(), file);
		}
		catch (MalformedURLException ex) {
			// A malformed rebuilt URL is rethrown through BasicException.
			throw BasicException.raise(ex);
		}
	}
}
