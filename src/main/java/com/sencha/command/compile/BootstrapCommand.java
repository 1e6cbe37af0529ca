/*
 * Builds the development bootstrap script by reshaping the compiler's current file selection
 * several times and asking metadata generators to describe each selection. execute first selects
 * the framework core files and saves them as the corefiles set. It then selects everything else
 * for the manifest and class metadata, and finally adds override-tagged files, minus core files
 * and excluded tags, for the override load calls. Each metadata string is captured right after its
 * selection, so these steps must stay in this order. The primary file is overwritten with the
 * header, optional manifest and Boot.js, and the other sections and launch code are then written
 * to their own paths, appended by default.
 */
package com.sencha.command.compile;

import com.sencha.cli.annotations.Doc;
import com.sencha.cli.annotations.Private;
import com.sencha.command.environment.BuildEnvironment;
import com.sencha.command.environment.FrameworkEnvironment;
import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.compiler.CompilerContext;
import com.sencha.tools.compiler.builder.metadata.AliasesGenerator;
import com.sencha.tools.compiler.builder.metadata.AlternateNamesGenerator;
import com.sencha.tools.compiler.builder.metadata.AppManifestGenerator;
import com.sencha.tools.compiler.builder.metadata.BaseMetadataGenerator;
import com.sencha.tools.compiler.builder.metadata.FileNamesGenerator;
import com.sencha.tools.compiler.builder.metadata.LoaderPathsGenerator;
import com.sencha.tools.compiler.builder.metadata.PackagesGenerator;
import com.sencha.util.FileUtil;
import com.sencha.util.StringBuilderWriter;
import com.sencha.util.StringUtil;
import com.sencha.util.Version;

import java.io.File;

import org.slf4j.Logger;

@Private
@Doc("Generates a bootstrap file or files for application development")
public class BootstrapCommand extends BaseCompileCommand {

	public BootstrapCommand(CompileCommands compileCommands) {
		super(compileCommands);
	}

	public void execute() {
		BuildEnvironment be = getBuildEnvironment().mustGetAppOrPackageEnvironment();
		FrameworkEnvironment fe = be.getFrameworkEnvironment();

		// Without a framework environment the version stays at negative infinity, so the pre-5
		// selection path is used.
		Version fwVersion = Version.NEG_INFINITY;
		if (fe != null) {
			fwVersion = fe.getVersion();
		}

		boolean post5 = false;
		// For example, 6.2 is not less than 5.0 and sets post5, while 4.2 leaves it false.
		if (!fwVersion.isLessThan(new Version("5.0"))) {
			post5 = true;
		}
		boolean includeUx = false;
		// Ext.ux files are added back only for the environment named "ext".
		if (fe != null && fe.getEnvironmentName().equals("ext")) {
			includeUx = true;
		}

		// build initial bootstrap data
		enableCoreFiles(post5); // globs core files
		String coreFilesData = getCoreFilesMetadata();

		// build class system data
		enableAllButCoreFiles(includeUx); // assumes core files previously
											// enabled
		String manifestData = getManifestMetadata();
		// Four generator outputs are joined with newlines, all taken from the same non-core
		// selection as the manifest above.
		String classMetadata = StringUtil.join(new String[] { getLoaderPathsMetadata(), getClassAlternatesMetadata(),
				getClassAliasMetadata(), getPackagesMetadata() }, StringUtil.NewLine);
		// build override file data
		enableOverridesFiles(); // enable all override files
		// This is computed last because enableOverridesFiles changes the selection that the
		// earlier strings were built from.
		String overridesData = getOverridesMetadata();

		// Every section written below starts with this same header, including the sections
		// appended to the primary file.
		StringBuilder bootstrapContent = new StringBuilder().append(_bootstrapHeader);

		if (_includeManifest) {
			bootstrapContent.append(manifestData).append(StringUtil.NewLine);
		}

		if (_includeBoot) {
			// Boot.js is read from the build environment's config directory, not from the base
			// dir.
			File bootFile = new File(getBuildEnvironment().getConfigDirectory(), "Boot.js");
			bootstrapContent.append(FileUtil.readUnicodeFile(bootFile)).append(StringUtil.NewLine);
		}
		// Always overwrites the primary file, which gives the sections appended below a fresh file
		// to extend.
		writeData(_file, bootstrapContent, false);

		if (_includeCoreFiles) {
			StringBuilder bootstrapFilesContent = new StringBuilder().append(_bootstrapHeader).append(coreFilesData)
					.append(StringUtil.NewLine);
			// Core file load calls are off by default. When they are on, the default settings
			// append them to the primary file.
			writeData(_coreFilesFile, bootstrapFilesContent, _appendCoreFiles);
		}

		if (_includeMetadata) {
			StringBuilder classMetadataContent = new StringBuilder().append(_bootstrapHeader).append(classMetadata)
					.append(StringUtil.NewLine);
			writeData(_classMetadataFile, classMetadataContent, _appendClassMetadata);
		}
		if (_includeOverrides) {
			StringBuilder overridesContent = new StringBuilder().append(_bootstrapHeader).append(overridesData)
					.append(StringUtil.NewLine);
			writeData(_overridesFile, overridesContent, _appendOverrides);
		}
		if (_launchContent != null) {
			// Launch code is always appended to the primary file last, after every section written
			// there.
			writeData(_file, _launchContent, true);
		}
	}

	private void writeData(String path, StringBuilder content, boolean append) {
		writeData(path, content.toString(), append);
	}

	private void writeData(File file, StringBuilder content, boolean append) {
		writeData(file, content.toString(), append);
	}

	private void writeData(String path, String content, boolean append) {
		writeData(new File(path), content, append);
	}

	/**
	 * The overloads turn builders and paths into this one form, so every section goes through the
	 * same append-or-overwrite choice.
	 */
	private void writeData(File file, String content, boolean append) {
		if (append) {
			_logger.info("appending content to {}", file);
			FileUtil.appendFile(file, content);
		} else {
			_logger.info("writing content to {}", file);
			FileUtil.writeFile(file, content);
		}
	}

	private void enableCoreFiles(boolean post5) {
		String coreFilesFilter = "package-sencha-core,package-core,core";
		CompileCommands compiler = getCompileCommands();
		CompilerContext context = compiler.getContext();
		// Clears the selection first so the saved corefiles set holds only the files picked below.
		context.excludeAll();
		if (post5) {
			// For 5.0 and later, core means Ext.Loader plus everything it requires transitively,
			// ignoring 'uses' links. Files tagged overrides are added without following their
			// dependencies.
			BaseFilterCommand filter = compiler.createInclude();
			filter.setClass("Ext.Loader");
			filter.setRecursive(true);
			filter.setIncludeUses(false);
			filter.execute();
			filter.destroy();

			filter = compiler.createInclude();
			filter.setTag("overrides");
			filter.setRecursive(false);
			filter.setIncludeUses(false);
			filter.execute();
			filter.destroy();
		} else {
			BaseFilterCommand filter = compiler.createInclude();
			// Before 5.0, core files are those that carry any of the three core package tags.
			filter.setTag(coreFilesFilter);
			filter.execute();
			filter.destroy();
		}
		// Saves the current selection under the name corefiles so that enableAllButCoreFiles and
		// enableOverridesFiles can exclude it later.
		context.addSaveSet("corefiles");
	}

	private void enableAllButCoreFiles(boolean includeUx) {
		CompileCommands compiler = getCompileCommands();
		CompilerContext context = compiler.getContext();
		// Starts from every file and then removes the saved core set.
		context.includeAll();
		BaseFilterCommand filter = compiler.createExclude();
		filter.setSet("corefiles"); // use corefiles loaded previously
		filter.execute();
		filter.destroy();

		if (includeUx) {
			// Adds back files that define classes in Ext.ux or below it, including any that the
			// corefiles exclusion removed.
			filter = compiler.createInclude();
			filter.setNamespace("Ext.ux");
			filter.execute();
			filter.destroy();
		}
	}

	private void enableOverridesFiles() {
		CompileCommands compiler = getCompileCommands();

		// The selection is not reset here, so files tagged overrides are merged into the non-core
		// selection left by enableAllButCoreFiles.
		BaseFilterCommand filter = compiler.createUnion();
		filter.setRecursive(false);
		filter.setTag("overrides");
		filter.execute();
		filter.destroy();

		filter = compiler.createExclude();
		filter.setSet("corefiles");
		filter.execute();
		filter.destroy();

		filter = compiler.createExclude();
		// Removes files that carry any of the comma-separated exclude tags, which by default are
		// core and framework package tags.
		filter.setTag(_overrideExcludeTags);
		filter.execute();
		filter.destroy();
	}

	private String getGeneratorData(BaseMetadataGenerator generator) {
		// Generators write into an in-memory buffer built from the context's current selection, so
		// the text reflects whatever was enabled when this is called.
		StringBuilderWriter writer = new StringBuilderWriter();
		generator.doConcat(getCompileCommands().getContext(), writer);
		return writer.getBuilder().toString();
	}

	private String getCoreFilesMetadata() {
		// The instance initializer configures the generator as it is built. By default the
		// template becomes Ext.Boot.loadSync({0}); with {0} as the placeholder for the generated
		// data.
		FileNamesGenerator generator = new FileNamesGenerator() {
			{

				setBasePath(_baseDir);
				setTpl(_coreFilesJsonpTpl + "({0});");
				setText(false);
			}
		};
		return getGeneratorData(generator);
	}

	private String getOverridesMetadata() {
		String tpl = _overrideTpl;
		boolean isText = true;
		// Only the exact string jsonp wraps the template as a call, for example
		// Ext.Loader.loadScriptsSync({0});, and turns text mode off. Any other type keeps the bare
		// template in text mode.
		if ("jsonp".equals(_overrideType)) {
			tpl += "({0});";
			isText = false;
		}
		// Copied into final locals so the anonymous generator's initializer can read them.
		final String finalTpl = tpl;
		final boolean finalIsText = isText;
		FileNamesGenerator generator = new FileNamesGenerator() {
			{
				setBasePath(_baseDir);
				setTpl(finalTpl);
				setText(finalIsText);
			}
		};
		return getGeneratorData(generator);
	}

	private String getManifestMetadata() {
		AppManifestGenerator generator = new AppManifestGenerator() {
			{
				setBasePath(_baseDir);
				setTpl(_manifestTpl);
				setBootRelative(false);
			}
		};
		return getGeneratorData(generator);
	}

	private String getLoaderPathsMetadata() {
		LoaderPathsGenerator generator = new LoaderPathsGenerator() {
			{

				setBasePath(_baseDir);
				// With the default setting this becomes Ext.Loader.addClassPathMappings({0});.
				setTpl(_loaderConfigJsonpTpl + "({0});");
			}
		};
		return getGeneratorData(generator);
	}

	private String getClassAlternatesMetadata() {
		AlternateNamesGenerator generator = new AlternateNamesGenerator() {
			{
				setBasePath(_baseDir);
			}
		};
		return getGeneratorData(generator);
	}

	private String getClassAliasMetadata() {
		AliasesGenerator generator = new AliasesGenerator() {
			{
				setBasePath(_baseDir);
			}
		};
		return getGeneratorData(generator);
	}

	private String getPackagesMetadata() {
		PackagesGenerator generator = new PackagesGenerator() {
			{
				setBasePath(_baseDir);
				setText(true);
			}
		};
		return getGeneratorData(generator);
	}

	public String getBaseDir() {
		return _baseDir;
	}

	@Doc("Sets the base dir to use when calculating relative paths.")
	public void setBaseDir(String baseDir) {
		// Every generator reads this value as it is built, so it must be set before execute.
		// Relative paths in the output are computed against it.
		_baseDir = baseDir;
	}

	public String getFile() {
		return _file;
	}

	@Doc("Specifies the output bootstrap file.")
	public void setFile(String file) {
		// Also points the core files, class metadata and overrides outputs at this file. To send a
		// section elsewhere, call its setter after setFile.
		_file = file;
		setCoreFilesFile(file);
		setClassMetadataFile(file);
		setOverridesFile(file);
	}

	public String getCoreFilesFile() {
		return _coreFilesFile;
	}

	@Doc("Specifies the output file for core files load calls (if different form the primary file).")
	public void setCoreFilesFile(String coreFilesFile) {
		_coreFilesFile = coreFilesFile;
	}

	public String getClassMetadataFile() {
		return _classMetadataFile;
	}

	@Doc("Specifies the output file for class metadata content (if different form the primary file).")
	public void setClassMetadataFile(String classMetadataFile) {
		_classMetadataFile = classMetadataFile;
	}

	public String getOverridesFile() {
		return _overridesFile;
	}

	@Doc("Specifies the output file for override files load calls (if different form the primary file).")
	public void setOverridesFile(String overridesFile) {
		_overridesFile = overridesFile;
	}

	public boolean doIncludeBoot() {
		return _includeBoot;
	}

	@Doc("Enables / disables inclusion of Boot.js code.")
	public void setIncludeBoot(boolean includeBoot) {
		_includeBoot = includeBoot;
	}

	public boolean doIncludeManifest() {
		return _includeManifest;
	}

	@Doc("Enables / disables inclusion of app manifest metadata.")
	public void setIncludeManifest(boolean includeManifest) {
		this._includeManifest = includeManifest;
	}

	public boolean doIncludeCoreFiles() {
		return _includeCoreFiles;
	}

	@Doc("Enables / disables inclusion of core file load calls.")
	public void setIncludeCoreFiles(boolean includeCoreFiles) {
		this._includeCoreFiles = includeCoreFiles;
	}

	public boolean doIncludeMetadata() {
		return _includeMetadata;
	}

	@Doc("Enables / disables inclusion of class system metadata.")
	public void setIncludeMetadata(boolean includeMetadata) {
		this._includeMetadata = includeMetadata;
	}

	public boolean doIncludeOverrides() {
		return _includeOverrides;
	}

	@Doc("Enables / disables inclusion of override file load calls.")
	public void setIncludeOverrides(boolean includeOverrides) {
		this._includeOverrides = includeOverrides;
	}

	public boolean doAppendCoreFiles() {
		return _appendCoreFiles;
	}

	@Doc("Specifies that core file load calls should be appended to the output file.")
	public void setAppendCoreFiles(boolean appendCoreFiles) {
		this._appendCoreFiles = appendCoreFiles;
	}

	public boolean doAppendClassMetadata() {
		return _appendClassMetadata;
	}

	@Doc("Specifies that class system metadata should be appended to the output file.")
	public void setAppendClassMetadata(boolean appendClassMetadata) {
		this._appendClassMetadata = appendClassMetadata;
	}

	public boolean doAppendOverrides() {
		return _appendOverrides;
	}

	@Doc("Specifies that override file load calls should be appended to the output file.")
	public void setAppendOverrides(boolean appendOverrides) {
		this._appendOverrides = appendOverrides;
	}

	public String getManifestTpl() {
		return _manifestTpl;
	}

	@Doc("Sets the template used to create the app manifest metadata.")
	public void setManifestTpl(String manifestTpl) {
		this._manifestTpl = manifestTpl;
	}

	public String getCoreFilesJsonpTpl() {
		return _coreFilesJsonpTpl;
	}

	@Doc("Sets the template used to create the core file load calls.")
	public void setCoreFilesJsonpTpl(String coreFilesJsonpTpl) {
		this._coreFilesJsonpTpl = coreFilesJsonpTpl;
	}

	public String getLoaderConfigJsonpTpl() {
		return _loaderConfigJsonpTpl;
	}

	@Doc("Sets the template used to create the class system metadata.")
	public void setLoaderConfigJsonpTpl(String loaderConfigJsonpTpl) {
		this._loaderConfigJsonpTpl = loaderConfigJsonpTpl;
	}

	public String getOverrideTpl() {
		return _overrideTpl;
	}

	@Doc("Sets the template used to create the override file load calls.")
	public void setOverrideTpl(String overrideTpl) {
		this._overrideTpl = overrideTpl;
	}

	public String getOverrideType() {
		return _overrideType;
	}

	@Doc("Sets the type of template used to create the override file load calls (json or jsonp).")
	public void setOverrideType(String overrideType) {
		// Compared exactly against "jsonp" in getOverridesMetadata, so case matters.
		this._overrideType = overrideType;
	}

	public String getOverrideExcludeTags() {
		return _overrideExcludeTags;
	}

	@Doc("Sets an exclusion pattern use to exclude override files from the override load calls.")
	public void setOverrideExcludeTags(String overrideExcludeTags) {
		this._overrideExcludeTags = overrideExcludeTags;
	}

	public String getLaunchContent() {
		return _launchContent;
	}

	@Doc("Sets the content of the launch code injected at the end of the output file.")
	public void setLaunchContent(String launchContent) {
		this._launchContent = launchContent;
	}

	@Doc("Indicates that launch content is contained in the specified file.")
	public void setLaunchContentFile(String launchContentFile) {
		// Reads the file right away, so the content is fixed when the option is set and later
		// edits to the file are not seen.
		setLaunchContent(FileUtil.readUnicodeFile(launchContentFile));
	}

	private static final Logger _logger = SenchaLogManager.getLogger();
	private String _baseDir;
	private String _file;
	private String _coreFilesFile;
	private String _classMetadataFile;
	private String _overridesFile;
	/**
	 * By default Boot.js, class metadata and overrides are written, the manifest and core file
	 * calls are not, and every section that is written is appended.
	 */
	private boolean _includeBoot = true;
	private boolean _includeManifest = false;
	private boolean _includeCoreFiles = false;
	private boolean _includeMetadata = true;
	private boolean _includeOverrides = true;
	private boolean _appendCoreFiles = true;
	private boolean _appendClassMetadata = true;
	private boolean _appendOverrides = true;
	private String _manifestTpl = "var Ext = Ext || '{' '}'; Ext.manifest = {0};";
	private String _coreFilesJsonpTpl = "Ext.Boot.loadSync";
	private String _loaderConfigJsonpTpl = "Ext.Loader.addClassPathMappings";
	private String _overrideTpl = "Ext.Loader.loadScriptsSync";
	private String _overrideType = "jsonp";
	private String _overrideExcludeTags = "package-sencha-core,package-core,package-${framework.name},package-${toolkit.name}";
	private String _bootstrapHeader = StringUtil
			.normalizeLineEndings("/**\n" + " * This file is generated by Sencha Cmd and should NOT be edited.  It is\n"
					+ " * provided to support globbing requires, custom xtypes, and other\n"
					+ " * metadata-driven class system features\n" + " */\n");
	private String _launchContent;
}
