/*
 * Runs a bundled licheck.exe, copied from the class's resources to a temporary file, and reports a
 * license only when it exits with code 1. The process is started through the debug plugin and
 * polled every 50 ms until it ends; the temporary file is deleted in every case, including after
 * returning true.
 */
package obbetro.support.common.core;

import obbetro.support.common.CommonApi;
import obbetro.support.common.CommonMessage;

import java.io.File;

import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.Launch;
import org.eclipse.debug.core.model.IProcess;

public class LicenseCheck
{
    private static final String CONST_EXE_NAME = "licheck.exe";
    
    public boolean hasLicense()
    {
        File exeFile = null;
        
        try
        {
            exeFile = CommonApi.createTempFile(CONST_EXE_NAME, this.getClass().getResourceAsStream(CONST_EXE_NAME), null);
            
            Process rawProc = DebugPlugin.exec(new String[]{exeFile.getPath()},
                                               null);
            
            IProcess proc = DebugPlugin.newProcess(new Launch(null,
                                                              ILaunchManager.RUN_MODE,
                                                              null),
                                                              rawProc,
                                                              null);
            
            while (!proc.isTerminated())
            {
                Thread.sleep(50);
            }
            
            // 終了コード1でライセンスありとみなす
            if (rawProc.exitValue() == 1)
            {
                return true;
            }
        }
        catch (Exception e)
        {
            // Any failure, from copying to running, hands message OBBETROPlugin_3 to
            // CommonApi.systemExit with its [%] placeholder replaced by the exception message, or
            // by the text null when there is none; if that call returns, the method reports false.
            if (e.getMessage() == null)
            {
                CommonApi.systemExit(CommonMessage.OBBETROPlugin_3.replace("[%]", "null"));
            }
            else
            {
                CommonApi.systemExit(CommonMessage.OBBETROPlugin_3.replace("[%]", e.getMessage()));
            }
        }
        finally
        {
            if (exeFile != null &&
                exeFile.exists())
            {
                exeFile.delete();
            }
        }
        
        return false;
    }
}
