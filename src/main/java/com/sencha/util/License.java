/*
 * Gathers license and environment details into one LicenseDetails record for the license report.
 * The license map is loaded lazily: each keyed getter goes through guaranteedLicenseDataForKey,
 * which calls attemptEnvironmentRetrieve to find the framework environment. The first time one is
 * found, it loads the map from LicenseUtil.getLicenseInfo on that environment's base directory.
 * licenseDetails calls the getters in builder order, and several of them read _fwEnv or
 * _licenseData directly, so they depend on an earlier keyed getter in that sequence having loaded
 * them. The licensee comes from running npm whoami against a registry chosen by license type.
 */
package com.sencha.util;

import com.sencha.cli.Arguments;
import com.sencha.command.environment.AppEnvironment;
import com.sencha.command.environment.BuildEnvironment;
import com.sencha.command.environment.FrameworkEnvironment;
import com.sencha.licenses.update.LicenseDetails;
import com.sencha.logging.SenchaLogManager;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Map;

import org.apache.commons.io.IOUtils;

import phdl.Phdl;

public class License {
	
	/**
	 * This class gathers system and configuration information to be reported to Platform Services
	 * for license key verification
	 */
	
	private AppEnvironment _appEnvironment = null;
	/**
	 * Set only by attemptEnvironmentRetrieve from the app environment; while it is null,
	 * getLastAccessedFile reports unknown and getCustom3 falls back to the license map.
	 */
	private FrameworkEnvironment _fwEnv = null;
	/**
	 * Null until the first successful load; it is loaded at most once per instance and is not
	 * refreshed afterwards.
	 */
	private Map<String, String> _licenseData = null;
	
	// License data keys
	public static final String LICENSE_BUILD_DETAILS = "buildDetails";
	/**
	 * Map keys that LicenseUtil writes: the full text of license.txt goes under this one, and the
	 * framework script's build line goes under LICENSE_BUILD_DETAILS.
	 */
	public static final String LICENSE_TEXT = "License Content Text";
	
	// Error messages
	private static final String _kDataNotFound = "unknown";
	
	/**
	 * Keys for the FW Environment DB
	 */ 
	private static final String _kProduct = "framework";
	/**
	 * Map key holding the license type name, such as Commercial, which getEventType and
	 * setNPMRegistryQueryArgs match against LicenseUtil.LicenseType names.
	 */
	private static final String _kProductVersion = "license";
	private static final String _kFrameworkVersion = "version";
	private static final String _kEventType = "eventType";
	private static final String _kLastAccessedFile = "lastAccessedFile";
	private static final String _kFeatures = "features"; // Not used, no feature logging in command
	private static final String _kTrigger = "trigger";
	private static final String _kServiceRelease = "serviceRelease";
	private static final String _kSerialNumber = "serialNumber";
	private static final String _kLicensedTo = "licensedTo";
	private static final String _kLicenseExpiry = "licenseExpiry";
	/**
	 * Map key for the per-license sentence that LicenseUtil.getLicenseInfo writes.
	 */
	private static final String _kValidLicenseInfo = "message";
	private static final String _kPiracyLicenseInfo = "piracyLicenseInfo";
	private static final String _kPiracyAuthorId = "piracyAuthorId";
	private static final String _kCustom1 = "custom1";
	private static final String _kCustom2 = "custom2";
	private static final String _kCustom3 = "custom3";
	private static final String _kCustom4 = "custom4";
	private static final String _kCustom5 = "custom5";
	
	/**
	 * npm query commands
	 */
	private static final String _npm = (isWindows()) ? "npm.cmd" : "npm";
	/**
	 * Together with _npm and _args these form the command npm --registry <url> whoami that
	 * getRegisteredNpmUser runs.
	 */
	private static final String _command = "whoami";
	private static final String _flag = "--registry";
	private static final String _testFeed = "test.npm.registry.example";
	private static final String _prodFeed = "npm.registry.example";
	private static final String _testCommunityFeed = "feed.registry.example/F/community-test/npm/";
	private static final String _communityFeed = "feed.registry.example/F/community/npm/";
	/**
	 * Holds only the scheme at first; setNPMRegistryQueryArgs appends a feed host to this static
	 * field in place.
	 */
	private static String _args = "https://";
	/**
	 * Reported as the licensee when starting npm throws an IOException.
	 */
	private static final String _npmResponseInvalid = "Registered npm user not found";
	private static final String _licenseeNotFound = "No Licensee Found";
	
	/**
	 * environment
	 */
	private BuildEnvironment _buildEnvironment;
	private Version _version;
	private Configuration _config;
	private String _cliArgs;

	/**
	 * Only stores its inputs; the arguments are turned into a string at once and reported later as
	 * the trigger, and nothing is read from the environment until a getter runs.
	 */
	public License(BuildEnvironment buildEnvironment, Version version, Configuration config, Arguments cliArgs) {
		_buildEnvironment = buildEnvironment;
		_version = version;
		_config = config;
		_cliArgs = cliArgs.toString();
	}
	
	/**
	 * Evaluates the getters in builder order: getProduct is the first keyed lookup and loads the
	 * license map, which getLastAccessedFile, getValidLicenseInfo and getCustom3 then read through
	 * fields. getLicensee runs npm and waits for its output, so this call blocks for that process.
	 */
	public LicenseDetails licenseDetails() {
		LicenseDetails licenseDetails = LicenseDetails.builder()
				.withDirectory(getAppPropertiesPath())
				.withProduct(getProduct())
				.withProductVersion(getProductVersion())
				.withEventType(getEventType())
				.withLastAccessedFile(getLastAccessedFile())
				.withFeatures("") // Feature logging not available for Cmd, using Arguments instead
				.withTrigger(getTrigger())
				.withServiceRelease(getServiceRelease())
				.withLicenseSerialNumber(getSerialNumber())
				.withLicensedTo(getLicensee())
				.withLicenseExpiryDate(getLicenseExpiry())
				.withValidLicenseInfo(getValidLicenseInfo())
				.withPiracyLicenseInfo(getPiracyLicenseInfo())
				.withPiracyAuthorId(getPiracyAuthorId())
				.withCustom1(getCustom1())
				.withCustom2(getCustom2())
				.withCustom3(getCustom3())
				.withCustom4(getCustom4())
				.withCustom5(getCustom5())
				.build();
		return licenseDetails;
	}

	// Instance getters
	
	private String getAppPropertiesPath() {
		String workingDirectory;
		
		// On Windows the base is the AppData environment variable, elsewhere the home directory
		// plus Library/Application Support; a fixed subfolder ending in Update is appended to
		// either.
		if (isWindows()) {
			workingDirectory = System.getenv("AppData");
		} else {
			workingDirectory = System.getProperty("user.home");
			workingDirectory += "/Library/Application Support";
		}
		workingDirectory += "/Sencha/Cmd/Update";
		
		Path path = Paths.get(workingDirectory);
		// Make sure the directory is created
		if (!Files.exists(path)) {
			// A failure to create the directory is only logged at debug level, and the path is
			// returned anyway.
			try {
				Files.createDirectories(path);
			} catch (IOException e) {
				SenchaLogManager.getLogger().debug(e.toString());
			}
		}
		return (path != null && ! path.toString().isEmpty()) ? path.toString() : "";
	}
	
	private String getProduct() {
		// Joins the framework and license entries with a space, e.g. EXTJS and Commercial give
		// "EXTJS Commercial"; with no map loaded it gives "unknown unknown".
		String product = String.format("%s %s", guaranteedLicenseDataForKey(_kProduct), guaranteedLicenseDataForKey(_kProductVersion));
		return product;
	}
	
	private String getProductVersion() {
		return guaranteedLicenseDataForKey(_kFrameworkVersion);
	}
	/**
	 * The LicenseType of that name, or null when there is none (e.g. "unknown").
	 */
	private static LicenseUtil.LicenseType licenseTypeOf(String name) {
		// Compares exact enum names, so Commercial matches but commercial does not; unlike valueOf
		// it returns null instead of throwing on an unmatched name.
		for (LicenseUtil.LicenseType type : LicenseUtil.LicenseType.values()) {
			if (type.name().equals(name)) {
				return type;
			}
		}
		return null;
	}

	private String getEventType() {
		LicenseUtil.LicenseType licenseType = licenseTypeOf(guaranteedLicenseDataForKey(_kProductVersion));
		// Null covers three cases: no map loaded, no license entry, or a name outside the enum.
		if (licenseType == null) {
			return Phdl.EventType.UNDEFINED.toString();
		}
		switch (licenseType) {
	        case GPL           : return Phdl.EventType.LEGAL.toString();
	        case Commercial    : return Phdl.EventType.LEGAL.toString();
	        case Community     : return Phdl.EventType.EVALUATION.toString();
	        case Trial         : return Phdl.EventType.EVALUATION.toString();
	        case Beta          : return Phdl.EventType.EVALUATION.toString();
	        // Reached only by LicenseType.Unknown, the one constant without its own case.
	        default            : return Phdl.EventType.UNLICENSED.toString();
		}
	}
	private String getLastAccessedFile() {
		// _fwEnv is filled only by attemptEnvironmentRetrieve; within licenseDetails the earlier
		// keyed getters have already called it.
		if (_fwEnv == null) {
			return _kDataNotFound;
		}
		return _fwEnv.getBaseDir().getAbsolutePath();
	}
	private String getFeatures() {
		return guaranteedLicenseDataForKey(_kFeatures);
	}
	private String getTrigger() {
		return _cliArgs;
	}
	
	private String getServiceRelease() {
		return guaranteedLicenseDataForKey(_kServiceRelease);
	}
	private String getSerialNumber() {
		return guaranteedLicenseDataForKey(_kSerialNumber);
	}
	private String getLicensedTo() {
		return guaranteedLicenseDataForKey(_kLicensedTo);
	}
	private String getLicenseExpiry() {
		return guaranteedLicenseDataForKey(_kLicenseExpiry);
	}
	private String getValidLicenseInfo() {
		// Reports every map entry as key=value in one bracketed list, e.g. [framework=EXTJS,
		// license=GPL, ...], in HashMap order; the field is read directly, so it must already have
		// been loaded.
		return Arrays.toString(_licenseData.entrySet().toArray());
	}
	private String getPiracyLicenseInfo() {
		return guaranteedLicenseDataForKey(_kValidLicenseInfo);
	}
	private String getPiracyAuthorId() {
		return guaranteedLicenseDataForKey(_kPiracyAuthorId);
	}
	private String getCustom1() {
		// The build line that LicenseUtil picked from the framework script.
		return guaranteedLicenseDataForKey(LICENSE_BUILD_DETAILS);
	}
	private String getCustom2() {
		return guaranteedLicenseDataForKey(_kCustom2);
	}
	private String getCustom3() {
		if (_fwEnv == null) {
			return guaranteedLicenseDataForKey(_kCustom3); // No framework environment, fall back to the license data
		}
		return String.format("Built with Sencha Command %s", _version.toString());
	}
	private String getCustom4() {
		return guaranteedLicenseDataForKey(_kCustom4);
	}
	private String getCustom5() {
		return _config.toString();
	}
	
	private static boolean isWindows() {
		// Substring test on the lower-cased os.name, e.g. "Windows 10" gives true; the static _npm
		// initializer also calls it.
		return (System.getProperty("os.name").toLowerCase().contains("win"));
	}
	
	// npm query methods
	
	private String getLicensee() {
		String licensee = getRegisteredNpmUser();
		// Null or empty npm output becomes the placeholder; otherwise the raw stdout, trailing
		// newline included, is reported.
		if (licensee == null || licensee.isEmpty()) {
			licensee = _licenseeNotFound;
		}
		return licensee;
	}
	
	private String getRegisteredNpmUser() {
		// Appends the registry host to _args before the command is built.
		setNPMRegistryQueryArgs();
		
		String npmResponse = _npmResponseInvalid;
		
		try {
			ProcessBuilder pb = new ProcessBuilder(_npm, _flag, _args, _command);
			// IOUtils.toString reads stdout until npm closes it, blocking for the whole run; the
			// exit status is not read, so only the stdout text decides the result.
			npmResponse = IOUtils.toString(pb.start().getInputStream());
			return npmResponse;
			
		} catch (IOException e) {
			SenchaLogManager.getLogger().debug(e.toString());
			// An IOException, e.g. npm missing from PATH, yields the not-found sentence, which
			// getLicensee passes through because it is not empty.
			return npmResponse;
		}
	}
	
	private void setNPMRegistryQueryArgs() {
		LicenseUtil.LicenseType licenseType = licenseTypeOf(guaranteedLicenseDataForKey(_kProductVersion));
		
		if (licenseType == null) { // Default to production
			_args += _prodFeed;
		}
		
		switch (licenseType) {
		
		case Community:
			// Community licenses query the community feed; every other type falls to the
			// production feed.
			_args += _communityFeed;
			break;
			
		default:
		     _args += _prodFeed;
		     break;
		}
	}
	
	/**
	 * Returns the license data stored for the key, or "unknown" when no
	 * license data could be loaded.
	 */
	private String guaranteedLicenseDataForKey(String key) {
		// Retries the lookup on each call, so data appears once the environment becomes available;
		// after loading, a key absent from the map returns null rather than unknown.
		attemptEnvironmentRetrieve();
		if (_licenseData != null) {
			return _licenseData.get(key);
		}
		return _kDataNotFound;
	}
	
	// Looks up the framework environment and loads its license data once it is available
	private void attemptEnvironmentRetrieve() {
		// Overwritten on every call, while _fwEnv keeps its previous value when no app environment
		// is returned.
		_appEnvironment = _buildEnvironment.getAppEnvironment();
		
		if (_appEnvironment != null) {
			_fwEnv = _appEnvironment.getFrameworkEnvironment();
		}
		// LicenseUtil.getLicenseInfo always returns a map, so after one load this branch is
		// skipped for good.
		if (_fwEnv != null && _licenseData == null) {
			_licenseData = LicenseUtil.getLicenseInfo(_fwEnv.getBaseDir());
		}
	}
}
