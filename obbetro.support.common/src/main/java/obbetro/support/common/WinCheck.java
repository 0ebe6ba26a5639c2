/*
 * Tells whether a fixed key under HKEY_LOCAL_MACHINE, in the Wow6432Node branch, holds a readable
 * value named Application, using SWT's internal Win32 bindings, so it only works on Windows.
 */
package obbetro.support.common;

import org.eclipse.swt.internal.win32.OS;
import org.eclipse.swt.internal.win32.TCHAR;

/**
 * Windows固有の処理を扱います。
 */
public class WinCheck
{
    /**
     * Robogudeのインストール状態を返します。
     * */
    public boolean isInstalledRoboguide()
    {
        boolean result = false;
        
        long[] phkey = new long[1];
        String entry = "SOFTWARE\\Wow6432Node\\FANUC\\ROBOGUIDE";
        String value = "Application";
        TCHAR subkey = new TCHAR(0, entry, true);
        
        try
        {
            int rc = OS.RegOpenKeyEx(OS.HKEY_LOCAL_MACHINE, subkey, 0, OS.KEY_READ, phkey);
            
            // Success of the open is judged by a nonzero handle, the same test the finally block
            // uses before closing it.
            if (phkey[0] != 0)
            {
                TCHAR buf = new TCHAR(0, 256);
                int[] len = new int[]{256};
                TCHAR valuename = new TCHAR(0, value, true);
                
                // Only the return code matters: 0 means the value was read, and the data copied
                // into the buffer is never used.
                rc = OS.RegQueryValueEx(phkey[0], valuename, 0, null, buf, len);
                
                if (rc == 0)
                {
                    result = true;
                }
            }
        }
        finally
        {
            if (phkey[0] != 0)
            {
                OS.RegCloseKey(phkey[0]);
            }
        }
        
        return result;
    }
}
