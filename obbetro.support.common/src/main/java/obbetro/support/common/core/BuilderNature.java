/*
 * A project nature that puts one builder into the project's build spec when the nature is added
 * and takes it out when the nature is removed.
 */
package obbetro.support.common.core;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IProjectNature;
import org.eclipse.core.runtime.CoreException;

/**
 * ビルダーを追加するnatureの基底クラスです。
 */
public class BuilderNature implements IProjectNature
{
    /** ビルダーID */
    private String builderId;
    /** プロジェクト */
    private IProject project;

    /**
     * builderId is the builder's ID that configure adds to the build spec and deconfigure removes
     * from it.
     */
    public BuilderNature(String builderId)
    {
        this.builderId = builderId;
    }

    /**
     * setProject must have been called first, since the description is read from the project.
     */
    public void configure() throws CoreException
    {
        IProjectDescription desc = project.getDescription();
        // The build spec array is copied into a growable list so that a command can be appended.
        List<ICommand> commands = new ArrayList<ICommand>(List.of(desc.getBuildSpec()));

        for (ICommand command : commands)
        {
            // If the builder is already in the spec, nothing is written, so configuring twice
            // still leaves one entry.
            if (command.getBuilderName().equals(builderId))
            {
                return;
            }
        }
        ICommand command = desc.newCommand();
        command.setBuilderName(builderId);
        commands.add(command);
        // The spec only changes once the changed description is set back on the project.
        desc.setBuildSpec(commands.toArray(new ICommand[commands.size()]));
        project.setDescription(desc, null);
    }

    public void deconfigure() throws CoreException
    {
        IProjectDescription desc = project.getDescription();
        List<ICommand> commands = new ArrayList<ICommand>(List.of(desc.getBuildSpec()));

        // removeIf drops every entry with the builder ID, duplicates included, and returns false
        // when none matched, in which case the description is not written back.
        if (commands.removeIf(command -> command.getBuilderName().equals(builderId)))
        {
            desc.setBuildSpec(commands.toArray(new ICommand[commands.size()]));
            project.setDescription(desc, null);
        }
    }

    public IProject getProject()
    {
        return project;
    }

    public void setProject(IProject project)
    {
        this.project = project;
    }
}
