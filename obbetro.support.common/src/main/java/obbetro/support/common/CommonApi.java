/*
 * Helpers shared by every plug-in: the message console, temporary and listed files, deletion,
 * message dialogs that may be opened from any thread, and the end of the program when a start
 * check fails.
 */
package obbetro.support.common;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IConsoleManager;
import org.eclipse.ui.console.MessageConsole;

/**
 * 共通処理を提供します。
 */
public class CommonApi
{
    /**
     * Accepts file names that end with the extension, ignoring case.
     */
    public static class ExtFilter implements FilenameFilter
    {
        private String extension;

        public ExtFilter(String extension)
        {
            this.extension = extension.toLowerCase();
        }

        public boolean accept(File dir, String name)
        {
            return name.toLowerCase().endsWith(extension);
        }
    }

    /**
     * Returns the plug-ins' console, adding it to the console manager the first time, and shows
     * it in the Console view.
     */
    public static MessageConsole getConsole()
    {
        IConsoleManager manager = ConsolePlugin.getDefault().getConsoleManager();
        MessageConsole console = null;

        for (IConsole existing : manager.getConsoles())
        {
            if (existing instanceof MessageConsole && existing.getName().equals(CommonMessage.OBBETROPlugin_2))
            {
                console = (MessageConsole) existing;
            }
        }

        if (console == null)
        {
            console = new MessageConsole(CommonMessage.OBBETROPlugin_2, null);
            manager.addConsoles(new IConsole[]{console});
        }

        manager.showConsoleView(console);
        return console;
    }

    /**
     * Copies the stream to a new temporary file in dir (the system's temporary folder when dir is
     * null) whose name ends with fileName, and makes it executable.
     */
    public static File createTempFile(String fileName, InputStream in, File dir) throws IOException
    {
        File file = File.createTempFile("obbetro", "_" + fileName, dir);

        try (in)
        {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        file.setExecutable(true);

        return file;
    }

    /**
     * Lists every file under the folder and its subfolders; folders themselves are left out.
     */
    public static File[] getFileList(File folder)
    {
        List<File> list = new ArrayList<File>();
        File[] files = folder.listFiles();

        if (files != null)
        {
            for (File file : files)
            {
                if (file.isDirectory())
                {
                    for (File child : getFileList(file))
                    {
                        list.add(child);
                    }
                }
                else
                {
                    list.add(file);
                }
            }
        }

        return list.toArray(new File[list.size()]);
    }

    /**
     * Deletes the folder with everything under it.
     */
    public static void deleteFolder(File folder)
    {
        File[] files = folder.listFiles();

        if (files != null)
        {
            for (File file : files)
            {
                deleteFolder(file);
            }
        }
        folder.delete();
    }

    /**
     * Deletes the files under the folder, subfolders included, whose names end with the
     * extension, ignoring case.
     */
    public static void deleteSpecificFile(File folder, String extension)
    {
        ExtFilter filter = new ExtFilter(extension);

        for (File file : getFileList(folder))
        {
            if (filter.accept(folder, file.getName()))
            {
                file.delete();
            }
        }
    }

    /**
     * Shows a message on the active window and waits until it is closed.
     */
    public static void openMsgDialog(final String title, final String message)
    {
        Display.getDefault().syncExec(new Runnable()
        {
            public void run()
            {
                MessageDialog.openInformation(Display.getDefault().getActiveShell(), title, message);
            }
        });
    }

    /**
     * Shows an error without a parent window and waits until it is closed.
     */
    public static void openErrMsgDialogNoShell(final String title, final String message)
    {
        Display.getDefault().syncExec(new Runnable()
        {
            public void run()
            {
                MessageDialog.openError(null, title, message);
            }
        });
    }

    /**
     * Shows information without a parent window and waits until it is closed.
     */
    public static void openInfoMsgDialogNoShell(final String title, final String message)
    {
        Display.getDefault().syncExec(new Runnable()
        {
            public void run()
            {
                MessageDialog.openInformation(null, title, message);
            }
        });
    }

    /**
     * Ends the program when ROBOGUIDE is not installed.
     */
    public static void checkInstallRoboguide()
    {
        if (!new WinCheck().isInstalledRoboguide())
        {
            systemExit(CommonMessage.OBBETROPlugin_0);
        }
    }

    /**
     * Tells the user the message, closes the workbench and ends the process.
     */
    public static void systemExit(String message)
    {
        openErrMsgDialogNoShell(CommonMessage.OBBETROPlugin_1, message);

        if (PlatformUI.isWorkbenchRunning())
        {
            Display.getDefault().syncExec(new Runnable()
            {
                public void run()
                {
                    PlatformUI.getWorkbench().close();
                }
            });
        }
        System.exit(1);
    }
}
