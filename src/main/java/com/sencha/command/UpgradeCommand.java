/*
 * Downloads and runs a Sencha Cmd installer for a requested version, or for the latest published
 * version when none is given. execute creates a per-run temp folder and extends the repository URL
 * with an optional beta/ segment, the version and, above 6.0.0, a jre/ or no-jre/ segment. It then
 * builds a platform-specific zip name, downloads and unzips it, and launches the installer into a
 * sibling folder of the current install. downloadFile and executeInstaller read the _repository
 * and _tempDir fields, so they only work after execute has set those fields. Once the download
 * phase is entered, a finally block deletes the temp folder whether installation succeeds or
 * fails.
 */
package com.sencha.command;

import com.sencha.cli.annotations.Default;
import com.sencha.cli.annotations.Doc;
import com.sencha.cli.annotations.Private;
import com.sencha.exceptions.ExArg;
import com.sencha.exceptions.ExState;
import com.sencha.exceptions.ExTransfer;
import com.sencha.logging.SenchaLogManager;
import com.sencha.util.Configuration;
import com.sencha.util.FileUtil;
import com.sencha.util.Locator;
import com.sencha.util.NetworkUtil;
import com.sencha.util.PlatformUtil;
import com.sencha.util.ProcessUtil;
import com.sencha.util.StringUtil;
import com.sencha.util.Version;
import com.sencha.util.ZipUtil;
import com.sencha.util.annotations.Alias;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;

@Doc("Upgrades Sencha Cmd")
public class UpgradeCommand extends BaseSenchaCommand {

    private static final Logger _logger = SenchaLogManager.getLogger();
    private static final String CMD_REPO = "https://cdn.sencha.com/cmd/";
    /**
     * execute appends path segments to this field, so it holds the full versioned folder URL by
     * the time any installer download happens.
     */
    private String _repository = CMD_REPO;
    private boolean _beta;
    private boolean _check = false;
    private boolean _unattended = false;
    private boolean _force = false;
    private boolean _noJre = false;
    private boolean _allComps = false;
    /**
     * Assigned at the start of execute; every downloaded, unzipped and executed file is resolved
     * against it.
     */
    private File _tempDir;

    public boolean getBeta() {
        return _beta;
    }

    @Doc("Check for the latest beta or RC version (vs stable release)")
    public void setBeta(boolean beta) {
        _beta = beta;
    }

    public boolean getCheck() {
        return _check;
    }

    @Doc("Only check for an upgrade but do not install it")
    public void setCheck(boolean check) {
        _check = check;
    }

    public boolean getForce() {
        return _force;
    }

    @Doc("Force a (re)install even if the version is already installed")
    public void setForce(boolean force) {
        _force = force;
    }

    public boolean getNojre() {
        return _noJre;
    }

    @Doc("Windows and Mac only: Use the installer without a bundled JRE (keeps the current JRE in use)")
    public void setNojre(boolean noJre) {
        _noJre = noJre;
    }

    public boolean getAll() {
        return _allComps;
    }

    @Doc("Install all optional components")
    public void setAll(boolean allComps) {
        _allComps = allComps;
    }

    @Private
    @Doc("Sets the download repository URL")
    public void setRepository(String repository) {
        this._repository = repository;

        if (!_repository.endsWith("/")) {
            this._repository = repository + "/";
        }
    }

    public boolean getUnattended() {
        return _unattended;
    }

    @Doc("Runs installer in silent / unattended mode")
    public void setUnattended(boolean unattended) {
        _unattended = unattended;
    }

    /**
     * Attempt to upgrade the SDK or provide information to the user. If an
     * upgrade can be performed this method will also coordinate it.
     *
     * @param version new version to upgrade to - defaults to the latest version
     */
    public void execute(@Alias("version") @Default("") String version) {
        // The millisecond timestamp in the folder name keeps separate runs from sharing a folder.
        _tempDir = new File(getSystemTemporaryDirectory(), "sencha" + System.currentTimeMillis());
        _tempDir.mkdir();

        // Beta only redirects the default repository; a repository given through setRepository is
        // left as is.
        if (_beta && CMD_REPO.equals(_repository)) {
            _repository = _repository + "beta/";
        }

        // The default empty version triggers a lookup of version.properties under the repository,
        // after any beta/ segment has been added.
        if (StringUtil.isNullOrEmpty(version)) {
            version = findCurrentVersion();
        }

        _repository += version + "/";

        // The running install's folder is named after its version, so a matching name means the
        // requested version is the one already running.
        if (version.equals(new File(Locator.getBaseDir()).getName())) {
            _logger.info("Sencha Cmd " + version + " is this version.");
            return;
        }

        // Installed versions live as folders named by version beside the current base file; force
        // skips this check.
        if (!_force && isVersionInstalled(version)) {
            _logger.info("Sencha Cmd " + version + " is already installed");
            return;
        }

        // Check mode stops here, after the latest version has been looked up and logged and both
        // install checks have run.
        if (_check) {
            return;
        }

        String binaryName = resolveBinaryName(version);

        try {
            Version ver = new Version(version);
            
            // Versions above 6.0.0 are split into jre/ and no-jre/ folders, and Linux always takes
            // no-jre/.
            if (ver.isGreaterThan("6.0.0")) {
                if (!PlatformUtil.isLinux() && !_noJre) {
                    _repository += "jre/";
                } else {
                    _repository += "no-jre/";
                }
            }
            
            _logger.info("Downloading {} from {} to temp folder {}", binaryName, _repository, _tempDir);

            // No cache busting for the installer itself, unlike the version.properties lookup.
            File installerZip = downloadFile(binaryName, false);

            _logger.info("Extracting installer to {}", _tempDir);

            ZipUtil.unzip(installerZip, _tempDir);

            _logger.info("Running Installer");
            
            if (PlatformUtil.isWindows() && ver.isGreaterThan("6.0.0.184")) {
                binaryName = binaryName.replace(".zip", ".exe");
            } else {
                binaryName = binaryName.replace(".zip", "");
            }

            executeInstaller(binaryName, version);
        } finally {
            _logger.info("Cleaning up temporary files in {}", _tempDir);
            FileUtil.delete(_tempDir);
        }

    }

    /**
     * Looks for a folder named after the version inside the parent of Locator's base file.
     */
    private boolean isVersionInstalled(String version) {
        File curDir = Locator.getBaseFile();
        File versionDir = new File(curDir.getParent(), version);
        return versionDir.exists();
    }

    private void executeInstaller(String binaryName, String version) {
        File executablePath = new File(_tempDir, binaryName);

        // chmod -R makes the unzipped .sh script, or the contents of the .app bundle, executable.
        if (PlatformUtil.isLinux() || PlatformUtil.isMac()) {
            ProcessUtil.exec("chmod", "-R", "755", executablePath.toString());
        }

        List<String> installerArgs = new ArrayList<String>();

        // On Mac the launch target is the stub inside the .app bundle. On Windows the installer is
        // started through "cmd /c".
        if (PlatformUtil.isMac()) {
            executablePath = new File(executablePath, "Contents/MacOS/JavaApplicationStub");
        } else if (PlatformUtil.isWindows()) {
            installerArgs.add("cmd");
            installerArgs.add("/c");
        }

        installerArgs.add(executablePath.toString());

        // Unattended runs add the headless and quiet switches ahead of the install options.
        if (_unattended) {
            installerArgs.add("-Djava.awt.headless=true");
            installerArgs.add("-q");
        }

        // The target is the parent of the base folder plus the version, so /opt/Cmd/6.0.0
        // installing 6.2.0 gives /opt/Cmd/6.2.0.
        String installPath = new File(Locator.getBaseDir()).getAbsoluteFile().getParentFile().getAbsolutePath();
        installPath = installPath + File.separator + version;

        installerArgs.add("-dir");
        installerArgs.add(installPath);

        if (_allComps) {
            installerArgs.add("-Dall=true");
        }

        _logger.info("Installing {} from {} to {}", binaryName, _tempDir, installPath);

        // The installer runs with the temp folder as its working directory.
        ProcessUtil.exec(installerArgs.toArray(new String[installerArgs.size()]), _tempDir);
    }

    /**
     * Saves fileName from the current repository into the temp folder. urlStr only validates the
     * URL and fills error messages; the download call takes the repository and file name
     * separately. A malformed URL becomes ExArg and an I/O failure becomes ExTransfer.
     */
    private File downloadFile(String fileName, boolean cacheBust) {
        String urlStr = _repository + fileName;

        try {
            File outFile = new File(_tempDir, fileName);
            URL url = new URL(urlStr);
            _logger.debug("Downloading {} to {}", url, outFile);
            OutputStream stream = new FileOutputStream(outFile);
            NetworkUtil.downloadFileWithProgress(new URL(_repository), fileName, stream, cacheBust);
            return outFile;
        } catch (MalformedURLException ex) {
            throw new ExArg("Invalid URL: {0}", urlStr).raise();
        } catch (IOException ex) {
            throw new ExTransfer(ex, "Download {0} failed: {1}", urlStr, ex.getMessage()).raise();
        }
    }

    /**
     * The latest version is the "version.full" entry of the downloaded properties file.
     */
    private String findCurrentVersion() {
        _logger.info("Determining the latest version of Sencha Cmd");
        File versionFile = downloadFile("version.properties", true);
        Configuration config = new Configuration();
        config.load(new File[]{versionFile});
        String version = config.get("version.full", String.class);
        _logger.info("The latest version of Sencha Cmd is {}", version);
        return version;
    }

    private String resolveBinaryName(String version) {
        String binaryName = "SenchaCmd-" + version + "-";

        if (PlatformUtil.isWindows()) {
            binaryName += "windows-" + (_noJre ? "no_jre" : ((PlatformUtil.is64bit() ? "64" : "32") + "bit")) + (new Version(version).isGreaterThan("6.0.0.184") ? "" : ".exe") + ".zip";
        } else if (PlatformUtil.isMac()) {
            binaryName += "osx" + (_noJre ? "-no_jre" : "") + ".app.zip";
        } else if (PlatformUtil.isLinux() && PlatformUtil.is64bit()) {
            binaryName += "linux-amd64.sh.zip";
        } else if (PlatformUtil.isLinux() && !PlatformUtil.is64bit()) {
            binaryName += "linux-i386.sh.zip";
        } else {
            throw new ExState("Unsuported platform: {0}", PlatformUtil.getPlatform());
        }

        return binaryName;
    }

    private String getSystemTemporaryDirectory() {
        String tempDirectoryPath = FileUtils.getTempDirectoryPath();

        // Appends a separator when the library path lacks one, so the result always ends with the
        // platform separator.
        if (!tempDirectoryPath.endsWith(File.separator)) {
            tempDirectoryPath = tempDirectoryPath.concat(File.separator);
        }

        return tempDirectoryPath;
    }

}
