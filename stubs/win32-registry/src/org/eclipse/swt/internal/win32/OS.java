/*
 * Stand-in for the Windows registry calls of SWT's Windows fragment, used where SWT has no
 * org.eclipse.swt.internal.win32 package (this bundle is filtered out on Windows). Keys and values
 * are read from the plain text file ~/.windows-registry.reg, written like a .reg export:
 *
 *   [HKEY_LOCAL_MACHINE\SOFTWARE\Some\Key]
 *   "ValueName"="data"
 *
 * With no file, no key exists. Only the members that WinCheck calls are here.
 */
package org.eclipse.swt.internal.win32;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public class OS
{
    public static final long HKEY_LOCAL_MACHINE = 0x80000002L;
    public static final int KEY_READ = 0x20019;

    private static final int ERROR_SUCCESS = 0;
    private static final int ERROR_FILE_NOT_FOUND = 2;

    /** Open handles: the values of the key each handle was opened on. */
    private static final Map<Long, Map<String, String>> openKeys = new HashMap<Long, Map<String, String>>();
    private static long nextHandle = 1;

    static Path registryFile()
    {
        return Paths.get(System.getProperty("user.home"), ".windows-registry.reg");
    }

    /** Reads every key of the file, upper-cased, with its values; an empty map without a file. */
    static Map<String, Map<String, String>> readRegistry()
    {
        Map<String, Map<String, String>> keys = new HashMap<String, Map<String, String>>();
        Map<String, String> values = null;

        try
        {
            for (String line : Files.readAllLines(registryFile(), StandardCharsets.UTF_8))
            {
                line = line.trim();
                if (line.startsWith("[") && line.endsWith("]"))
                {
                    values = new HashMap<String, String>();
                    keys.put(line.substring(1, line.length() - 1).toUpperCase(), values);
                }
                else if (values != null && line.startsWith("\"") && line.indexOf("\"=") > 0)
                {
                    int split = line.indexOf("\"=");
                    values.put(line.substring(1, split).toUpperCase(), line.substring(split + 2).replaceAll("^\"|\"$", ""));
                }
            }
        }
        catch (IOException e)
        {
            // no file: no key exists
        }
        return keys;
    }

    public static synchronized int RegOpenKeyEx(long hKey, TCHAR lpSubKey, int ulOptions, int samDesired, long[] phkResult)
    {
        String root = hKey == HKEY_LOCAL_MACHINE ? "HKEY_LOCAL_MACHINE" : "";
        Map<String, String> values = readRegistry().get((root + "\\" + lpSubKey.text).toUpperCase());

        if (values == null)
        {
            return ERROR_FILE_NOT_FOUND;
        }
        phkResult[0] = nextHandle++;
        openKeys.put(phkResult[0], values);
        return ERROR_SUCCESS;
    }

    public static synchronized int RegQueryValueEx(long hKey, TCHAR lpValueName, int lpReserved, int[] lpType, TCHAR lpData, int[] lpcbData)
    {
        Map<String, String> values = openKeys.get(hKey);
        String data = values == null ? null : values.get(lpValueName.text.toUpperCase());

        if (data == null)
        {
            return ERROR_FILE_NOT_FOUND;
        }
        lpData.text = data.length() > lpData.length ? data.substring(0, lpData.length) : data;
        lpcbData[0] = lpData.text.length();
        return ERROR_SUCCESS;
    }

    public static synchronized int RegCloseKey(long hKey)
    {
        openKeys.remove(hKey);
        return ERROR_SUCCESS;
    }
}
