/*
 * Slices one source image into many output images as a JSON manifest directs. The path setters
 * canonicalize their input, and the output folder, format and quantization options are forwarded
 * straight to a single DefaultWriter that execute later hands to the manifest. execute loads and
 * audits the manifest, stops when conflicts are found unless they are tolerated, loads the source
 * image, sets up a scratch ImagePool with the image's type, and lets the manifest perform every
 * slice through the writer. It ends by logging the writer's count of saved images.
 */
package com.sencha.command.filesystem;

import com.sencha.cli.Command;
import com.sencha.cli.annotations.Doc;
import com.sencha.cli.annotations.Required;
import com.sencha.exceptions.ExArg;
import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.slicer.Model;
import com.sencha.tools.slicer.Operation;
import com.sencha.util.ImagePool;
import com.sencha.util.ImageUtil;
import com.sencha.util.PathUtil;

import java.awt.image.BufferedImage;
import java.io.File;

import org.slf4j.Logger;

/** Generates image slices from a given image directed by a JSON manifest. */
@Doc("Generates image slices from a given image directed by a JSON manifest")
public class SliceCommand extends Command {
    ////////////////////////////////////////////////////////////////////////////
    // Public

    public String getImage() {
        // Null until setImage has run; the same holds for getManifest.
        return (_imageFile == null) ? null : _imageFile.toString();
    }

    /** The image to slice. */
    @Required
    @Doc("The image to slice")
    public void setImage(String path) {
        _imageFile = PathUtil.getCanonicalFile(path);
    }

    public String getManifest() {
        return (_manifestFile == null) ? null : _manifestFile.toString();
    }

    /** The slice manifest (JSON). */
    @Required
    @Doc("The slicer manifest (JSON) file")
    public void setManifest(String path) {
        _manifestFile = PathUtil.getCanonicalFile(path);
    }

    public String getOutDir() {
        // The output folder is held only by the writer, not by this command.
        File file = _writer.getOutDir();
        return (file == null) ? null : file.toString();
    }

    /** The root folder to which sliced images are written. */
    @Required
    @Doc("The root folder to which sliced images are written")
    public void setOutDir(String path) {
        // Canonicalized here and stored in the writer, which owns where slices are written.
        _writer.setOutDir(PathUtil.getCanonicalFile(path));
    }

    public String getFormat() {
        return _writer.getFormat();
    }

    /** The image extension to save -- either "png" or "gif" (the default). */
    @Doc("The image format to save - either \"png\" or \"gif\" (the default)")
    public void setFormat(String extension) {
        _writer.setFormat(extension);
    }

    public boolean getQuantized() {
        return _writer.getQuantized();
    }

    /**
     * Enables quantization of images.
     *
     * @param b Whether quantization is enabled
     */
    @Doc("Enables image quantization (default is true)")
    public void setQuantized(boolean b) {
        _writer.setQuantized(b);
    }

    public boolean getTolerateConflicts() {
        return _tolerateConflicts;
    }

    /** Tolerates conflicts in slice manifest. */
    @Doc("Tolerate conflicts in slice manifest")
    public void setTolerateConflicts(boolean b) {
        _tolerateConflicts = b;
    }

    ////////////////////////////////////////////////////////////////////////////
    // Command

    /** Executes the image slicer. */
    public void execute() {
        _logger.info("Slicing images...");
        _logger.debug("Loading slice manifest - {}", _manifestFile);

        Model.Manifest manifest = Model.Manifest.load(_manifestFile);

        // The audit always runs, since it is the left operand; the auditor is also given the
        // tolerate flag, and the command fails only when conflicts are counted and tolerance is
        // off.
        if (manifest.audit(
                new Model.LoggingAuditor(_tolerateConflicts)) > 0 &&
            !_tolerateConflicts) {
            throw new ExArg("Manifest contains conflicting slices (--tolerate not set)").raise();
        }

        _logger.debug("Loading image to slice - {}", _imageFile);

        BufferedImage image = ImageUtil.load(_imageFile);

        _logger.debug("Slicing images");

        ImagePool scratch = new ImagePool();

        // The scratch pool is given the same image type as the loaded source.
        scratch.setImageType(image.getType());
        manifest.perform(scratch, image, _writer);

        // Read after perform so the count covers every image the writer saved during this run.
        _logger.info("Slicing complete - generated {} images", _writer.getSaveCount());
    }

    ////////////////////////////////////////////////////////////////////////////
    // Instance data

    private final Operation.DefaultWriter _writer = new Operation.DefaultWriter();
    private static final Logger _logger = SenchaLogManager.getLogger();
    private File _imageFile;
    private File _manifestFile;
    /**
     * False by default, so conflicting manifests stop execute unless the option is set.
     */
    private boolean _tolerateConflicts;
}
