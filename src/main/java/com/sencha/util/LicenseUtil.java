/*
 * Works out which framework and license type a framework directory holds, and starts the
 * background license report. getLicenseInfo combines the config file under cmd, license.txt and
 * the framework scripts, scanning license banners line by line with the regexes near the bottom.
 * It returns a string map that License reads by key. update creates one shared License on the
 * first call whose environment passes canValidateEnvironment, then starts a thread running verify,
 * which hands the details to UpdatePing unless app.bypass_lp is true. The static fields are shared
 * by all calls.
 */
package com.sencha.util;

import com.sencha.cli.Arguments;
import com.sencha.command.environment.BuildEnvironment;
import com.sencha.licenses.update.UpdatePing;
import com.sencha.logging.SenchaLogManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LicenseUtil {
	
	private static final String _kLICENSE_TEXT_ERR = "Could not read License Content Text";
	private static final String _kLICENSE_BUILD_UNKOWN = "Failed to retrieve license build details";
	
	/**
	 * Constant names are stored in the map through toString and matched by License.licenseTypeOf,
	 * so renaming one changes what is reported and recognised.
	 */
	public enum LicenseType
	{
		GPL, Commercial,Trial,Beta, Community, Unknown
	}
	
	/**
	 * The map stores the constant name such as EXTJS, not getName's text, because toString is not
	 * overridden.
	 */
	public enum Framework
	{
		EXTJS("Ext JS" ),
		TOUCH("Sencha Touch" ),
		OTHER("Unknown");
		
		String name;

		Framework( String name )
		{
			this.name = name;
		}

		public String getName()
		{
			return name;
		}
		
	}
	
	/**
	 * Later sources override earlier ones: the config sets framework and license, then the first
	 * existing file of build/ext-all.js, ext-all.js and the touch script sets them again. The
	 * framework entry is always written; license, version, build details and license text are
	 * written only when found, and Beta gets no message entry.
	 */
	public static Map<String, String> getLicenseInfo( File dir )
	{
		Map<String, String> licenseInfo = new HashMap<String, String>();
		File senchaCfg = new File( dir, PathUtil.join("cmd", "sencha.cfg") );
		File extjs = new File( dir, "ext-all.js");
		File touch = new File( dir, "sencha-touch.js" );
		File buildExtJS = new File( new File( dir,"build" ), "ext-all.js");
		File license_txt = new File (dir, "license.txt");
		
		
		if( license_txt.exists() ) {
			licenseInfo.put (License.LICENSE_TEXT, getLicenseContentFromFile (license_txt));
		}
		
		Framework framework = null;
		LicenseType license = null;
		String licenseBuild = null;
		
		if( senchaCfg.exists() ) {
			Configuration config = Configuration.read( senchaCfg );
			
			// The license property name is built from the raw framework name, e.g. ext gives
			// ext.license.name, even when the name is neither ext nor touch.
			if( config.has( "framework.name" ) ) {
				String frameworkName = config.get( "framework.name", String.class);
				if( "ext".equals( frameworkName  ) ) {
					framework = Framework.EXTJS;
				}
				else if ( "touch".equals ( frameworkName ) ) {
					framework = Framework.TOUCH;
				}
				String licenseProp = config.get( "framework.name", String.class) + ".license.name";
				if( config.has( licenseProp) ) {
					String licenseName = config.get( licenseProp, String.class );
					if( "gpl".equals( licenseName ) ) {
						license = LicenseType.GPL;
					}
					else if ( 
							"commercial".equals( licenseName ) ||
							"trial".equals( licenseName ) ||
						    "beta".equals( licenseName ) ||
							"community".equals( licenseName ) 
					) {
						// valueOf needs the exact constant name, so the lower-case value is
						// capitalized first, e.g. trial becomes Trial.
						license = LicenseType.valueOf( StringUtil.capitalize( licenseName) );
					}
					else {
						// Any other configured name counts as Unknown.
						license = LicenseType.Unknown;
					}
				}
			}
			if( config.has( "framework.version" )) {
				String frameworkVersion = config.get( "framework.version", String.class );
				licenseInfo.put( "version", frameworkVersion);
			}
		}
		
		// Overrides the config's license, possibly with null when no banner line in the script
		// matches.
		if( buildExtJS.exists() ) {
			framework = Framework.EXTJS;
			license = getLicenseFromFile( buildExtJS );
			licenseBuild = getLicenseBuildDetailsFromFile( buildExtJS );
			licenseInfo.put( License.LICENSE_BUILD_DETAILS, licenseBuild );
		}
		
		else if ( extjs.exists() ) {
			framework = Framework.EXTJS;
			license = getLicenseFromFile( extjs );
			licenseBuild = getLicenseBuildDetailsFromFile( extjs );
			licenseInfo.put( License.LICENSE_BUILD_DETAILS, licenseBuild );
			
			if( license == null )
			{
				// Falls back to license.txt when the script banner has no match; a missing
				// license.txt gives Unknown.
				license = getLicenseFromFile( new File( dir, "license.txt") ) ;
			}
		}
		
		else if( touch.exists() ) {
			framework = Framework.TOUCH;
			String text = FileUtil.readFile( touch );
			String line = FileUtil.findFirstMatchingLine( touch, touchVersionRe );
			Matcher match = Pattern.compile( touchVersionRe ).matcher( StringUtil.defaultString( line, "" ) );
			String version = match.find() ? match.group( 1 ) : null;
			if( version != null && version.matches( touchWrongLicenseHeaderRe ) ) {
				license = getLicenseFromFile( new File( dir, "license.txt") );
			}
			else if( "2.0.1.1".equals( version ) ){
				// check for GPL
				license = ( text.matches( gplRe ) ) ?  LicenseType.GPL :  LicenseType.Commercial;
			}
			else {			    
				license = getLicenseFromFile( touch );
			}
		}
		
		// Framework falls back to OTHER when nothing identified it.
		licenseInfo.put( "framework", ObjectUtil.defaultObject( framework, Framework.OTHER ).toString() );
		
		if( license != null) {
			licenseInfo.put( "license", license.toString() );
		}
		
		// Chooses a message per license type; a null license is treated like Unknown.
		if( LicenseType.GPL.equals( license ) ) {
			licenseInfo.put( "message", "The implications of using GPL version can be found here (http://www.vendor.example/products/licensing)." );
		}
		else if ( LicenseType.Commercial.equals( license ) ) {
			licenseInfo.put( "message", "This version of Sencha Ext JS is licensed commercially." );
		}
		else if ( LicenseType.Trial.equals( license ) ) {
			licenseInfo.put( "message",  "This product is licensed commercially for a limited period for evaluation." );
		}
		else if ( LicenseType.Community.equals( license ) ) {
			licenseInfo.put( "message",  "Sencha Ext JS Community Edition is licensed commercially." );
		}
		else if ( license == null || LicenseType.Unknown.equals( license ) ) {
			licenseInfo.put( "message",  "This product may be unlicensed." );
		}
		
		return licenseInfo;
	}
	
	private static String getLicenseContentFromFile( File file ) {
		
		// Returned unchanged when the read fails; otherwise the whole file is decoded with the
		// platform default charset.
		String license_content = _kLICENSE_TEXT_ERR;
		
		try {
			license_content= new String(Files.readAllBytes(Paths.get( file.getPath() ) ) );
		} catch (IOException e) {
			SenchaLogManager.getLogger().debug(e.toString());
		}
		
		return license_content;
	}
	
	
	/**
	 * Returns the type of the first line matching any banner, null when no line matches, and
	 * Unknown when the file is missing or cannot be opened.
	 */
	private static LicenseType getLicenseFromFile( File file ) {
		if( !file.exists() ) {
			return LicenseType.Unknown; 
		}
		
		LicenseType license = null;
				
		try {
			Scanner sc = new Scanner(file);
		    while (license == null && sc.hasNextLine()) {
		       String line = sc.nextLine();
		       license = getLicenseFromText( line );
		    }
		    sc.close();

		} catch (FileNotFoundException e) {
			return LicenseType.Unknown;
		}
		
		return license;
	}
	
	/**
	 * Returns the first line containing Version: or Build date: as a whole line, the failure text
	 * if a line containing var comes first, or null when no line qualifies.
	 */
	private static String getLicenseBuildDetailsFromFile ( File file ) {
		if ( !file.exists() ) {
			return _kLICENSE_BUILD_UNKOWN;
		}
		
		String licenseBuild = null;
		
		try {
			Scanner sc = new Scanner(file);
		    while (licenseBuild == null && sc.hasNextLine() ) {
		       String line = sc.nextLine();
		       licenseBuild = getLicenseBuildDetails( line );
		    }
		    sc.close();

		} catch (FileNotFoundException e) {
			return _kLICENSE_BUILD_UNKOWN;
		}
		
		return licenseBuild;
	}
	

	/**
	 * Order matters: one framework's trial sentence also contains its commercial sentence, so
	 * Trial is tested before Commercial; a line matching several patterns gets the first type
	 * tested.
	 */
	private static LicenseType getLicenseFromText( String text ) {
		if( text.matches( gplRe ) ) {
			return LicenseType.GPL;
		}
		if( text.matches( trialRe ) ) {
			return LicenseType.Trial;
		}
		if( text.matches( commercialRe ) ) {
			return LicenseType.Commercial;
		}
		if ( text.matches( communityRe) ) {
			return LicenseType.Community;
		}
		
		return null;
	}
	
	private static String getLicenseBuildDetails (String text ) {
		if ( text.contains( "Version:" ) ) {
			return text;
		} else if ( text.contains( "Build date:") ) {
			return text;
		} else if ( text.contains( "var" ) ) {
			return _kLICENSE_BUILD_UNKOWN;
		}
		
		return null;
	}
	
	/**
	 * These are used with String.matches, which must match the whole line, hence the (.*)
	 * wrappers; touchVersionRe is also used with find to pull out group 1.
	 */
	private static String touchVersionRe = "(?:.*)\"touch\",\"(2\\.\\d\\.\\d(?:\\.\\d+)?)\"(?:.*)";
	private static String touchWrongLicenseHeaderRe = "2\\.0\\.0$|2\\.0\\.1$";
	private static String commercialRe = "(.*)((This version of (Ext JS|Sencha Touch) is licensed commercially)|(Commercial Usage)|(Commercial Software License Agreement))(.*)";
	private static String communityRe = "(.*)(Sencha Ext JS Community Edition is licensed commercially)(.*)";
	private static String trialRe = "(.*)(This version of Sencha (Ext JS|Touch) is licensed commercially for a limited period for evaluation)(.*)";
	private static String gplRe = "(.*)((GPL)|(GNU General Public License Usage))(.*)";

	private static Thread _licenseThread = null;
	/**
	 * One Runnable is shared by every thread that update starts.
	 */
	private static Runnable _exeRunner = new Runnable() {
		public void run() {verify();}
	};
	/**
	 * Created on the first accepted update call and reused afterwards.
	 */
	private static License _license = null;
	private static BuildEnvironment _buildEnvironment = null;

	/**
	 * Reports the license details on a background thread, leaving the
	 * interval check to UpdatePing.
	 */
	public static void update(BuildEnvironment buildEnvironment, Version version, Configuration config, Arguments cliArgs) {
		// Stored before the check; verify reads this field when its thread runs, so it sees the
		// most recent call's environment.
		_buildEnvironment = buildEnvironment;
		// skip when the environment is incomplete
		if(!canValidateEnvironment(buildEnvironment, version, config)) {
			return;
		}
		
		if (_license == null) {
			// Later calls keep this instance, built from the first call's version, config and
			// arguments.
			_license = new License(buildEnvironment, version, config, cliArgs);
		}
		
		// A new thread is made on every accepted call, so repeated calls each start their own
		// report.
		_licenseThread = new Thread( _exeRunner );
		
		if ( ! _licenseThread.isAlive() ) {
			try {
				_licenseThread.start();
			} catch (java.lang.IllegalThreadStateException e) {
				SenchaLogManager.getLogger().debug(e.toString());
			}
		}
	}
	
	
	// Checks that all required parts of the environment are present
	private static boolean canValidateEnvironment( BuildEnvironment buildEnvironment, Version version, Configuration config ) {
		// Checks the build environment's own framework environment, while License reads the
		// framework environment through the app environment.
		return ( 
				   (buildEnvironment != null) 
				&& (buildEnvironment.getAppEnvironment() != null) 
				&& (buildEnvironment.getFrameworkEnvironment() != null) 
				&& (version != null) 
				&& (config != null));
	}
	
	
	// Pings the license details unless app.bypass_lp is set
	private static void verify () {
		// check to see if pinging should be overridden
		Boolean overrride_update = Boolean.valueOf(_buildEnvironment.getConfigProperty("app.bypass_lp"));
		// Boolean.valueOf(String) is never null and is true only for "true" in any case, so an
		// unset property means the report goes ahead.
		if (overrride_update != null && overrride_update) {
			return;    // discard reporting 
		}
		
		try {
			// Any exception is logged at debug level only, so the thread ends quietly.
			UpdatePing.pingWithInterval(_license.licenseDetails());
		} catch (Exception e) {
			SenchaLogManager.getLogger().debug(e.toString());
		}
	}
}
