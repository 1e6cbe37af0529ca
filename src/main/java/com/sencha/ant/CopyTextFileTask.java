/*
 * Ant task that copies each file of its file set into toDir, keeping the file's path relative to
 * its file-set root, with line endings passed through LineEnding.NATIVE. The text of the
 * remove-header file is stripped from the start of a file, then the add-header text is prepended
 * unless the file already starts with it. Both headers are read once before the walk, and an I/O
 * failure logs the file and aborts the task.
 */
package com.sencha.ant;

import com.sencha.exceptions.ExFile;
import com.sencha.logging.SenchaLogManager;
import com.sencha.util.FileUtil;
import com.sencha.util.LineEnding;
import com.sencha.util.PathUtil;

import java.io.File;
import java.io.IOException;

import org.apache.tools.ant.types.FileSet;
import org.slf4j.Logger;

public class CopyTextFileTask extends BaseFileSetTask
{
  ////////////////////////////////////// Public methods

  public void setToDir(File toDir)
  {
    // Canonicalized so that the target paths built below are absolute, however toDir was written.
    _toDir = PathUtil.getCanonicalFile(toDir);
  }

  public void setAddHeader(File addHeaderFile)
  {
    _addHeaderFile = addHeaderFile;
  }

  public void setRemoveHeader(File removeHeaderFile)
  {
    _removeHeaderFile = removeHeaderFile;
  }

  ////////////////////////////////////// BaseFileSetTask implementation

  @Override
  public void doExecute()
  {
    final String addFileHeader;

    // read both header files up front
    if (_addHeaderFile != null)
    {
      // Headers get the same line-ending fixup as the file content so that the startsWith checks
      // below compare like with like.
      addFileHeader = LineEnding.NATIVE.fixup(FileUtil.readFile(_addHeaderFile));
    }
    else
    {
      addFileHeader = null;
    }

    final String removeFileHeader;

    if (_removeHeaderFile != null)
    {
      removeFileHeader = LineEnding.NATIVE.fixup(FileUtil.readFile(_removeHeaderFile));
    }
    else
    {
      removeFileHeader = null;
    }

    getFileSet().each(new FileSetHelper.Each()
    {
      public boolean each(FileSet fileSet, File file)
      {
        try
        {
          String fileSetDir = fileSet.getDir().getCanonicalPath();
          String fileDir = file.getCanonicalPath();
          // The relative path is the canonical file path minus the canonical root: root /src and
          // file /src/a/b.js give /a/b.js, which new File(toDir, ...) places under toDir as
          // toDir/a/b.js.
          String relFilePath = fileDir.substring(fileSetDir.length());


          // regardless of where we find it, the target should always look the same
          File toFile = new File(_toDir, relFilePath);
          // The result of mkdirs is not checked here.
          toFile.getParentFile().mkdirs();

          String fileContent = LineEnding.NATIVE.fixup(FileUtil.readFile(file));

          // strip the old header if present
          if (removeFileHeader != null)
          {
            // Example: remove header "A\n" with content "A\nB" leaves "B"; a file that does not
            // start with the header is copied unchanged.
            if (fileContent.startsWith(removeFileHeader))
            {
              fileContent = fileContent.substring(removeFileHeader.length());
            }
          }

          // prepend the new header unless it is already there
          if (addFileHeader != null)
          {
            // Skipping files that already start with the header keeps repeated runs from stacking
            // copies; removal runs first, so one header can be swapped for another in a single
            // pass.
            if (!fileContent.startsWith(addFileHeader))
            {
              fileContent = addFileHeader + fileContent;
            }
          }

          FileUtil.writeFile(toFile, fileContent);

          return true;
        }
        catch (IOException ex)
        {
          String fileDir = PathUtil.normalizePathCharacters(file.getPath());

          _logger.error("Unable to copy file {} to {}", fileDir, _toDir);
          // Rethrown as a file exception, which stops the walk; files copied before this one stay
          // written.
          throw new ExFile(ex).raise();
        }
      }
    });
  }

  ////////////////////////////////////// Private member data

  private static final Logger _logger = SenchaLogManager.getLogger();

  private File _toDir;
  private File _addHeaderFile;
  private File _removeHeaderFile;
}
