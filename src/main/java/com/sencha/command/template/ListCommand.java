/*
 * Lists the templates in the workspace catalog as Markdown. execute walks each package series in
 * the catalog. A package with both templates and sub-templates is shown with its named template
 * paths. One with only templates is shown with the title and type of its own descriptor, and the
 * rest are skipped. The text goes to the file set by setOutputFile or is echoed to the console,
 * ending with a total or a no-templates line.
 */
package com.sencha.command.template;

import com.sencha.cli.annotations.Doc;
import com.sencha.command.environment.WorkspaceRepository;
import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.generator.Descriptor;
import com.sencha.tools.pkg.Model;
import com.sencha.util.Ansi;
import com.sencha.util.FileUtil;
import com.sencha.util.StringUtil;
import com.sencha.util.functional.Action2;

import org.slf4j.Logger;

@Doc("This command lists all existing templates in the current workspace")
public class ListCommand extends TemplateCommands.BaseCommand
{
    //------------------------------------------------- CUSTOM OVERRIDES

    public ListCommand(TemplateCommands owner)
    {
        super(owner);
    }

    public void setOutputFile(String outputFile)
    {
        _outputFile = outputFile;
    }

    protected void writeOutput(String output)
    {
        if (_outputFile != null)
        {
            FileUtil.writeFile(_outputFile, output);
        }
        else
        {
            Ansi.echoMarkdown(output);
        }
    }

    public void execute()
    {
        WorkspaceRepository repo = getBuildEnvironment().getWorkspaceRepository();

        final Model.Catalog catalog = repo.getCatalog();
        final StringBuilder out = new StringBuilder();

        // Arrays serve as mutable flags and a counter because anonymous classes can only capture
        // effectively final locals. first[0] marks the first listed package, and first[1] the
        // first template path within the current package.
        final boolean[] first = new boolean[2];
        final int[] templateCount = new int[]{ 0 };

        first[0] = true;

        catalog.each(new Model.Catalog.EachSeries()
        {

            @Override
            public void onSeries(String packageName)
            {

                Model.Package pkg = catalog.getPackage(packageName);

                // A package with sub-templates but no templates matches neither branch and is not
                // listed.
                boolean tpl = pkg.getTemplateCount() > 0;
                boolean hasSubTpl = pkg.getSubTemplateCount() > 0;

                if (tpl && hasSubTpl)
                {
                    if (first[0])
                    {
                        first[0] = false;
                        out.append("\n# Available Templates");
                    }

                    out.append("\n\n `Package " + packageName + "`\n");
                    out.append(" " + pkg.getSummary());

                    // The package is counted once up front, and the first non-empty path below
                    // takes that count back, so the total counts paths. For example, three paths
                    // give +1, -1, +3, net 3. A package whose paths are all empty still counts 1.
                    templateCount[0]++;

                    first[1] = true;

                    pkg.eachTemplate(new Action2<String, Descriptor>()
                    {
                        @Override
                        public void process(String path, Descriptor descriptor)
                        {
                            // The empty path is the key the other branch reads as the package's
                            // own descriptor. Here it is skipped, and only named paths are listed.
                            if (!StringUtil.isNullOrEmpty(path))
                            {
                                if (first[1])
                                {
                                    first[1] = false;
                                    out.append("\n  - Templates:\n");
                                    templateCount[0]--;
                                }
                                out.append("    * `" + packageName + '/' + path + "` - " + descriptor.getTitle()
                                                + " (Type: " + descriptor.getType() + ") \n");
                                templateCount[0]++;
                            }
                        }
                    });
                }
                else if (tpl)
                {
                    templateCount[0]++;

                    Descriptor descriptor;
                    // Uses the descriptor stored in the template map under the empty key. It loads
                    // one from the package's extract directory only when there is no map.
                    if (pkg.getTemplateMap() != null)
                    {
                        descriptor = (Descriptor) pkg.getTemplateMap().get("");
                    }
                    else
                    {
                        descriptor = Descriptor.loadFrom(pkg.getExtractDir());
                    }
                    out.append("\n\n `Package " + packageName + "`\n");
                    out.append(" " + descriptor.getTitle() + " (Type: " + descriptor.getType() + ") \n");
                }

            }
        });

        // A total of zero prints the no-templates line instead of a count.
        if (templateCount[0] > 0)
        {
            out.append("\n\nTotal templates: " + templateCount[0]);
        }
        else
        {
            out.append("\nThere are no available templates.");
        }

        writeOutput(out.toString());
    }

    //------------------------------------------------- PRIVATE

    private Logger _logger = SenchaLogManager.getLogger();


    /**
     * if non-null, then the output is to be written to this file.
     */
    private String _outputFile;
}
