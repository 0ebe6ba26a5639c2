/*
 * Plugin activator that, on start, runs an installation check and an external license check before
 * finishing the normal UI plugin start, then keeps itself in a static field for getDefault. The
 * static logging helpers reach the log through getDefault, so they only work between a completed
 * start and stop. addNature edits a project's nature list after first offering to turn off
 * workspace auto-build.
 */
package obbetro.support.common.core;

import obbetro.support.common.CommonApi;
import obbetro.support.common.CommonMessage;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * プラグイン情報を管理します。
 */
public class ObbetroPlugin extends AbstractUIPlugin implements IStartup
{
    // 本プラグイン。
    private static ObbetroPlugin plugin;
    
    
    /**
     * コンストラクター
     */
    public ObbetroPlugin()
    {
        
    }

    /**
     * @see org.eclipse.ui.IStartup#earlyStartup()
     */
    public void earlyStartup()
    {
        
    }

    /**
     * @see org.eclipse.ui.plugin.AbstractUIPlugin#start(org.osgi.framework.BundleContext)
     */
    public void start(BundleContext context) throws Exception
    {
        /* Roboguideのインストールを確認する。 */
        CommonApi.checkInstallRoboguide();
        
        /* FANUC製：ソフトウェアプロテクションチェック */
        LicenseCheck lcheck = new LicenseCheck();
        // Both checks run before super.start and before plugin is set, so getDefault still returns
        // null while they run; a failed license check hands its message to CommonApi.systemExit.
        if (!lcheck.hasLicense())
        {
            CommonApi.systemExit(CommonMessage.OBBETROPlugin_5);
        }

        super.start(context);
        plugin = this;
    }

    /**
     * @see org.eclipse.ui.plugin.AbstractUIPlugin#stop(org.osgi.framework.BundleContext)
     */
    public void stop(BundleContext context) throws Exception
    {
        // Cleared before super.stop so getDefault returns null as soon as stopping begins.
        plugin = null;
        super.stop(context);
    }


    ///////////////////////////////////////////////////////////////////////////
    // Utilities
    ///////////////////////////////////////////////////////////////////////////
    
    ///////////////////////////////////////////////////////////////////////////
    /**
     * ログファイルへログ出力を行う。
     * 
     * @param logtype ログ種別（IStatus.ERROR など）
     * @param pluginId プラグインＩＤ
     * @param message 出力メッセージ
     */
    protected static void logOutput(int logtype, String pluginId, String message)
    {
        // Needs a started plugin: getDefault is null before start completes or after stop, and
        // this dereference would then throw NullPointerException.
        ILog log = getDefault().getLog();
        IStatus status = new Status(logtype, pluginId, message);
        log.log(status);
    }

    ///////////////////////////////////////////////////////////////////////////
    /**
     * 発生した例外情報をログ出力する。
     * 
     * @param ex 例外
     * @param pluginId プラグインID
     */
    protected static void logException(Throwable ex, String pluginId)
    {
        ILog log = getDefault().getLog();
        
        // A CoreException already carries a full status, so it is logged as is and pluginId is
        // ignored; any other throwable is logged as an ERROR with its toString text. The stack
        // trace is always printed to standard error as well.
        if (ex instanceof CoreException)
        {
            log.log(((CoreException) ex).getStatus());
        }
        else
        {
            logOutput(IStatus.ERROR, pluginId, ex.toString());
        }
        
        ex.printStackTrace();
    }
    
    
    
    
    ///////////////////////////////////////////////////////////////////////////
    /**
     * プロジェクトプロパティで任意のnatureを追加します。<br>
     * 但し、excludeIdはnatureの追加前に削除します。
     * 
     * @param project プロジェクト
     * @param natureId 追加するnature
     * @param excludeId 削除するnature
     * 
     * @throws CoreException
     */
    public static void addNature(IProject project, String natureId, String excludeId) throws CoreException
    {
        IWorkspace ws = ResourcesPlugin.getWorkspace();
        IWorkspaceDescription desc = ws.getDescription();
        
        // 自動ビルドを停止する。
        boolean autoBuildFlg = desc.isAutoBuilding();
        
        // The user is asked only when auto-build is on; answering yes turns it off for the
        // workspace, answering no leaves it on, and the nature change goes ahead either way.
        if (autoBuildFlg)
        {
            Shell shell = Display.getDefault().getActiveShell();
            
            if (MessageDialog.openQuestion(shell, "AutoBuild", CommonMessage.OBBETROPlugin_4))
            {
                desc.setAutoBuilding(false);
                ws.setDescription(desc);
            }
        }

        ///////////////////////////////////////////////////////////////////////
        // 排除対象のnature
        IProjectDescription prjDesc = project.getDescription();
        String[] natures = prjDesc.getNatureIds();

        // Only the first entry equal to excludeId is removed, and a null excludeId matches
        // nothing. Example: natures [a, b, c] with excludeId b gives i = 1; the two copies write
        // [a] and then c at index 1, giving [a, c].
        for (int i = 0; i < natures.length; ++i)
        {
            if (natures[i].equals(excludeId))
            {
                String[] newNatures = new String[natures.length - 1];
                
                System.arraycopy(natures, 0, newNatures, 0, i);
                System.arraycopy(natures, i + 1, newNatures, i, natures.length - i - 1);
                
                prjDesc.setNatureIds(newNatures);
                project.setDescription(prjDesc, null);
                break;
            }
        }
        
        ///////////////////////////////////////////////////////////////////////
        // 追加するnature
        prjDesc = project.getDescription();
        natures = prjDesc.getNatureIds();
        for (int i = 0; i < natures.length; ++i) {
            // A nature already present is left alone, so no duplicate is ever added.
            if (natures[i].equals(natureId)) return;
        }
            
        // Appends at the end: [a, c] plus d becomes [a, c, d], saved with no progress monitor.
        String[] newNatures = new String[natures.length + 1];
        System.arraycopy(natures, 0, newNatures, 0, natures.length);
        newNatures[natures.length] = natureId;
        prjDesc.setNatureIds(newNatures);
        project.setDescription(prjDesc, null);
    }

    /**
     * プラグイン情報を返します。
     * 
     * @return プラグイン情報
     */
    public static ObbetroPlugin getDefault()
    {
        return plugin;
    }
}
