/*
 * Stamps an output resource with a checksum header and, in Delta mode, archives the stamped file
 * under its version and runs the vcdiff encoder from each older archived version to it, writing
 * one JSON delta per old version. generateDelta first works out the resource's sub-path, then
 * calls updateContentWithChecksum, so both the archived copy and the deltas see the stamped
 * content. The archive root, delta root and configuration given to the constructor are shared by
 * all calls.
 */
package com.sencha.tools.page;

import com.sencha.exceptions.ExBuild;
import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.external.VcDiffRunner;
import com.sencha.util.Configuration;
import com.sencha.util.ExternalProcess;
import com.sencha.util.FileUtil;
import com.sencha.util.PathUtil;
import com.sencha.util.StringUtil;

import java.io.File;

import org.slf4j.Logger;

public class DeltaGenerator {

    private static final Logger _logger = SenchaLogManager.getLogger();
    /**
     * Root under which each resource keeps one archived file per version, at
     * <archive>/<subPath>/<version>.
     */
    private String _archive;
    /**
     * Root for delta output; each delta goes to <deltas>/<subPath>/<oldVersion>.json.
     */
    private String _deltas;
    /**
     * Read only for the delta.comment.checksums flag.
     */
    private Configuration _config;

    public DeltaGenerator(String archivePath, String deltaPath, Configuration config) {
        _archive = archivePath;
        _deltas = deltaPath;
        _config = config;
    }

	/**
	 * generate deltas for a particular resource
	 * 
	 * @param basePath
	 *            - the root of the output
	 * @param path
	 *            - the path of the resource
	 * @return the new hash
	 */
    public String generateDelta(String basePath, String path, Resource.UpdateMode mode, String currentVersion) {
		String subPath = path;
		File source = new File(basePath, path);

		// A path that already begins with basePath is made relative to it, so the archive and
		// delta trees mirror the output layout.
		if (path.startsWith(basePath)) {
			subPath = PathUtil.getRelativePath(basePath, path);
			source = new File(basePath, subPath);
		}
		// An absolute path is read from where it is, while its sub-path is taken relative to
		// basePath and passed through removeSpecialDirNames.
		if (PathUtil.isAbsolute(path)) {
			source = new File(path);
			subPath = PathUtil.removeSpecialDirNames(PathUtil.getRelativePath(basePath, path));
		}
		// A directory that collects every archived version of this resource.
		File archivePath = new File(_archive, subPath);

		// set the checksum/timestamp
		updateContentWithChecksum(source, currentVersion);

		// Stamping has already happened, so every mode gets the header; only Delta mode archives
		// and diffs.
		if(mode == Resource.UpdateMode.Delta) {
			String archiveFilePath = PathUtil.join(PathUtil.getCanonicalPath(archivePath), currentVersion);
			if (_logger.isDebugEnabled()) {
				_logger.debug("Archiving current version of {} for future deltas", subPath);
				_logger.debug("Current version : {}", currentVersion);
				_logger.debug("Archive location : {}", archiveFilePath);
			}
			// Creates the directories leading to the archive file before the copy writes it.
			PathUtil.ensurePathExists(archiveFilePath);

			// copy the file, with updated checksum/timestamp, to the archive location
			FileUtil.copy(source, new File(archiveFilePath));

			// generate deltas for all files in the archive path for this resource
			if (archivePath.exists() && archivePath.isDirectory()) {

				// Listed after the copy, so the current version is among the entries and is
				// skipped by name below.
				File[] versions = archivePath.listFiles();
				VcDiffRunner runner = new VcDiffRunner();

				_logger.debug("Generating deltas for {} : {}", subPath, currentVersion);
				for (File version : versions) {
					String archivedVersion = version.getName();
					// With archived files abc and def and currentVersion def, only one delta,
					// abc.json, is produced.
					if (!version.isDirectory() && !archivedVersion.equals(currentVersion)) {
						_logger.debug("Generating delta from {} to {}", archivedVersion, currentVersion);
						File destination = new File(PathUtil.join(_deltas, subPath, archivedVersion + ".json"));
						PathUtil.ensurePathExists(destination);
						// The dictionary is the old archived file and the target is the freshly
						// stamped source, so the delta turns the old version into the current one.
						String [] args = {
								"encode", "-json",
								"-dictionary", PathUtil.getCanonicalPath(version), //dictionary is the archived version
								"-target", PathUtil.getCanonicalPath(source), // target is the newer version in the output directory
								"-delta", PathUtil.getCanonicalPath(destination),
								"--stats"
						};
						ExternalProcess output = runner.run(args);
						// Only a positive exit code counts as failure; the thrown exception stops
						// the loop, so later versions get no delta.
						if (output.getExitCode() > 0) {
							_logger.error("failed generating diff from {} to {}", archivedVersion, currentVersion);
							_logger.error(output.getOutput ());
							throw new ExBuild("failed generating diff from {0} to {1}", archivedVersion, currentVersion).raise();
						}

						// fix a trailing comma problem in the JSON output
						String deltaContent = FileUtil.readFile(destination);
						// For example "[1,2,]" loses its last two characters and gets "]" back,
						// giving "[1,2]".
						if (deltaContent.endsWith(",]")) {
							_logger.debug("Correcting trailing comma issue in vcdiff output");
							FileUtil.writeFile(destination, deltaContent.substring(0, deltaContent.length() - 2) + "]");
						}
						_logger.info("Generated delta for: {} from hash: '{}' to hash: '{}'", subPath, archivedVersion, currentVersion);
					}

				}
			}
		} /* if(mode == Resource.UpdateMode.Delta) */
		// The returned hash is just the caller's currentVersion, unchanged.
		return currentVersion;
	}

        /**
         * Prepends a header built from one of the three templates and the checksum, writing the
         * file back only when it does not already start with that exact header, so repeated calls
         * with the same checksum leave it as is.
         */
        private void updateContentWithChecksum(File source, String checksum) {
            _logger.debug("updating file {} with checksum header {}", source, checksum);
            String content = FileUtil.readUnicodeFile(source);
            String template = _commentTemplate;
            String name = source.getName();

            // Non-comment headers are the default; setting delta.comment.checksums to true gives
            // every file the comment form, and files other than .js and .css always get it.
            boolean nonCommentChecksums = true;
            if (_config.has(ChecksumPropertyName)) {
                nonCommentChecksums = !_config.get(ChecksumPropertyName, Boolean.class);
            }

            if (nonCommentChecksums) {
                if (name.endsWith(".js")) template = _jsChecksumTemplate;
                else if (name.endsWith(".css")) template = _cssChecksumTemplate;
            }

            String checksumHeader = StringUtil.formatTemplate(template, checksum);

            // A file stamped earlier with a different checksum does not match, so the new header
            // is added in front of the old one.
            if(!content.startsWith(checksumHeader)) {
                content = checksumHeader + content;
                FileUtil.writeFile(source, content);
            }
        }

    private final String _commentTemplate = "/*{0}*/";
    private final String _jsChecksumTemplate = "function _{0}()'{'};";
    private final String _cssChecksumTemplate = ".{0}'{'display:block;}";
    /**
     * Configuration key for choosing comment-style headers.
     */
    private static String ChecksumPropertyName = "delta.comment.checksums";
}
