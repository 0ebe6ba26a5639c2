/*
 * Stand-in for the TCHAR buffer of SWT's Windows fragment, for platforms without it: only the
 * constructors that WinCheck calls. See OS for what this bundle stands for.
 */
package org.eclipse.swt.internal.win32;

public class TCHAR
{
    String text;
    int length;

    public TCHAR(int codePage, int length)
    {
        this.text = "";
        this.length = length;
    }

    public TCHAR(int codePage, String string, boolean terminate)
    {
        this.text = string;
        this.length = string.length() + (terminate ? 1 : 0);
    }
}
