/*
 * Builds the main tab of a Karel launch configuration and moves its values to and from the
 * configuration. The tab holds the project, the main source file with its program name, the
 * controller address, socket and FTP connection fields, and a stop-at-first-step option.
 * createControl must run before initializeFrom or performApply, because those read and write the
 * Text and Button fields it creates. Every widget edit calls updateLaunchConfigurationDialog so
 * the dialog refreshes. Choosing a main file through the browse dialog also reads that file and
 * fills the program-name field from its first PROGRAM line. Values round-trip as strings under the
 * ATTR_ keys, which the source path computer also reads; the FTP password alone is kept encrypted
 * in the secure storage instead.
 */
package obbetro.support.karel.debug.ui;

import obbetro.support.karel.core.KarelSourceMessage;
import obbetro.support.karel.ui.KarelUI;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.ui.AbstractLaunchConfigurationTab;
import org.eclipse.equinox.security.storage.ISecurePreferences;
import org.eclipse.equinox.security.storage.SecurePreferencesFactory;
import org.eclipse.equinox.security.storage.StorageException;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.ElementTreeSelectionDialog;
import org.eclipse.ui.model.WorkbenchContentProvider;
import org.eclipse.ui.model.WorkbenchLabelProvider;
import org.eclipse.ui.views.navigator.ResourceComparator;

/**
 * The main control tab for Karel launch configuration.
 * See AbstractLaunchConfigurationTab
 */
public class LaunchKarelMainTab extends AbstractLaunchConfigurationTab {

	/**
	 * Keys under which this tab stores its values in the launch configuration; other classes read
	 * them, so renaming a key orphans existing configurations.
	 */
	public static final String ATTR_PROJECT = "karel_plugin";
	public static final String ATTR_MAIN_FILE = "karel_plugin.main.file";
	public static final String ATTR_TARGET_PROGRAM = "karel_plugin.target.program";
	public static final String ATTR_CONNECT_IP = "karel_plugin.connect.ip";
	public static final String ATTR_CONNECT_PORT = "karel_plugin.connect.port";
	public static final String ATTR_FTP_PORT = "karel_plugin.connect.ftp.port";
	public static final String ATTR_FIRST_STEP = "karel_plugin.first.step";
	

	private Text txtProject;
	
	protected Text txtMainFile;
	
	protected Text txtKarelProgName;
	
	private Text txtIpAddress;
	private Text txtPortNumber;
	private Text txtFtpPortNum;
	/**
	 * Keys for the FTP credentials. The user name is saved as a plain attribute string in
	 * performApply; the password goes encrypted into the secure storage, under ATTR_FTP_PASS in a
	 * node named after the configuration (see getFtpPassword).
	 */
	public static final String ATTR_FTP_USER = "karel_plugin.connect.ftp.user";
	public static final String ATTR_FTP_PASS = "karel_plugin.connect.ftp.pass";
	private Text txtFtpUserName;
	private Text txtFtpPassword;
	
	/**
	 * Holds whether the debugger should stop at the first step; its value is persisted as the
	 * string "true" or "false" rather than a boolean.
	 */
	protected Button chkFirstStep;
	
	/**
	 * Used by initializeFrom only when a configuration has no first-step attribute; a subclass can
	 * set it to true to change that default.
	 */
	protected boolean bolDefFirstStep = false;
	

	/**
	 * The launch mode is accepted but not kept, so the tab looks the same in every mode.
	 */
	public LaunchKarelMainTab(String mode) {		
	}

	/**
	 * Each create method adds one group to a one-column grid, so the call order here is the
	 * top-to-bottom order in the tab.
	 */
	public void createControl(Composite parent) {

		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout(1, false));
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));

		createProjectGroup(composite);
		createProgramGroup(composite);
		createIpAddressGroup(composite);
		createDebugOption(composite);
				
		setControl(composite);
		
	}

	private void createProjectGroup(Composite composite) {
		
		Group group = new Group(composite, SWT.NONE);
		group.setText(KarelSourceMessage.LaunchKARELMainTab_0);
		GridData gdp = new GridData(GridData.FILL_HORIZONTAL);
		group.setLayoutData(gdp);
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		group.setLayout(layout);

		txtProject = new Text(group, SWT.SINGLE | SWT.BORDER);
		GridData gdt = new GridData(GridData.FILL_HORIZONTAL);
		txtProject.setLayoutData(gdt);
		// Refreshing on every keystroke lets the dialog re-run apply and update its state as the
		// name is typed.
		txtProject.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				updateLaunchConfigurationDialog();
			}
		});

		Button btnProject = new Button(group, SWT.PUSH);
		btnProject.setText(KarelSourceMessage.LaunchKARELMainTab_1);
		btnProject.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// browseProject returns null on cancel, which leaves the field unchanged.
				IProject project = browseProject();
				if (project != null) {
					txtProject.setText(project.getName());
					updateLaunchConfigurationDialog();
				}
			}
		});
	}
	
	private void createProgramGroup(Composite composite) {

		Group prgGroup = new Group(composite, SWT.NONE);
		prgGroup.setText(KarelSourceMessage.LaunchKARELMainTab_2);
		GridLayout layout = new GridLayout();
		layout.numColumns = 3;
		prgGroup.setLayout(layout);
		prgGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		// label: main file
		Label l1 = new Label(prgGroup, SWT.NONE);
		l1.setText(KarelSourceMessage.LaunchKARELMainTab_3);
		l1.setLayoutData(new GridData());
		
		txtMainFile = new Text(prgGroup, SWT.BORDER);
		txtMainFile.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		txtMainFile.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				updateLaunchConfigurationDialog();
			}
		});
				
		Button btnMainFile = new Button(prgGroup, SWT.PUSH);
		btnMainFile.setText(KarelSourceMessage.LaunchKARELMainTab_4);
		btnMainFile.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Any exception from the dialog or from reading the chosen file is printed and
				// swallowed, so a failed browse leaves the fields as they were.
				try {
					mainFileSearchButtonSelected();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});

		// label: KAREL program name
		Label l2 = new Label(prgGroup, SWT.NONE);
		l2.setText(KarelSourceMessage.LaunchKARELMainTab_5);
		l2.setLayoutData(new GridData());
		
		txtKarelProgName = new Text(prgGroup, SWT.BORDER);
		txtKarelProgName.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		txtKarelProgName.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				updateLaunchConfigurationDialog();
			}
		});
	}

	private void mainFileSearchButtonSelected() throws Exception {
		setTargetFileDialog();
	}

	/**
	 * The dialog roots its tree at the project named in the project field, so that field should be
	 * filled first.
	 */
	protected void setTargetFileDialog() throws Exception {
		
		ElementTreeSelectionDialog dialog = new ElementTreeSelectionDialog(
				getShell(), new WorkbenchLabelProvider(), new WorkbenchContentProvider());
		dialog.setTitle(KarelSourceMessage.LaunchKARELMainTab_6);
		dialog.setMessage(KarelSourceMessage.LaunchKARELMainTab_7);
		
		// txtProject is null until createControl has run; in that case the method returns without
		// opening the dialog.
		if( txtProject == null ) return;
		if( txtProject.getText() == null ) return;
		
		IWorkspace workspace= ResourcesPlugin.getWorkspace();
		IWorkspaceRoot root= workspace.getRoot();   // get the root of the workspace
		// getProject returns a handle by name, so the dialog opens even when no such project
		// exists in the workspace.
		IProject project = root.getProject(txtProject.getText());
		dialog.setInput(project);
		dialog.setComparator(new ResourceComparator(ResourceComparator.NAME));
		// Only a file can be chosen: on a folder or a project the OK button stays disabled.
		dialog.setValidator(selection -> new Status(selection.length == 1 && selection[0] instanceof IFile
				? IStatus.OK : IStatus.ERROR, KarelUI.PLUGIN_ID, ""));
		if (dialog.open() == ElementTreeSelectionDialog.OK) {
			// Only the bare file name is stored, not its path inside the project; the program name
			// is read from the file's contents first, so a failed read changes neither field.
			IFile resource = (IFile)dialog.getFirstResult();
			
			String fileName = resource.getName();
			
			try (InputStream contents = resource.getContents()) {
				setProgramName(contents);
			}
			txtMainFile.setText(fileName);
		}
	}
	
	/**
	 * Reads lines until one starts with PROGRAM, ignoring case and leading spaces. It removes the
	 * keyword and any "--" comment, and puts the rest in the program-name field. For example, "
	 * program foo -- main" gives "foo". If no line matches, the field is cleared.
	 */
	private void setProgramName( InputStream inputStream ) throws IOException{
		
        BufferedReader br =new BufferedReader(new InputStreamReader(inputStream));
        String strLine= "";
        
        	// Stop at the first line starting with PROGRAM and take the name after it.
        while ((strLine=br.readLine()) != null) {
        	// Because this is a prefix test on the trimmed, upper-cased line, any line whose first
        	// word begins with PROGRAM also passes.
        	if ( strLine.trim().toUpperCase().indexOf("PROGRAM") != 0) continue;
        	
			// Runs on the untrimmed line; the first case-insensitive occurrence is the leading
			// keyword, because the trimmed line starts with it.
			strLine = Pattern.compile( "PROGRAM", Pattern.CASE_INSENSITIVE).matcher( strLine ).replaceFirst( "" );
			if ( strLine.indexOf( "--" ) != -1 ) strLine = strLine.substring( 0,strLine.indexOf( "--" ) );
			strLine = strLine.trim();
			break;
		}
		
		// strLine is null here only when the loop reached end of input without finding a matching
		// line.
		txtKarelProgName.setText( strLine != null ? strLine : "" );
        
	}

	/**
	 * The two-column grid pairs each label with the text field after it, so labels and fields must
	 * be added in alternating order.
	 */
	private void createIpAddressGroup(Composite composite) {
		
		Group grpIpAddress = new Group(composite, SWT.NONE);
		grpIpAddress.setText(KarelSourceMessage.LaunchKARELMainTab_8);
		grpIpAddress.setLayout(new GridLayout(2, false));
		grpIpAddress.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		// label: IP Address
		Label l1 = new Label(grpIpAddress, SWT.NONE);
		l1.setText(KarelSourceMessage.LaunchKARELMainTab_9);
		l1.setLayoutData(new GridData());
		
		txtIpAddress = new Text(grpIpAddress, SWT.BORDER);
		txtIpAddress.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		txtIpAddress.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				updateLaunchConfigurationDialog();
			}
		});
		
		// label: port number
		Label l2 = new Label(grpIpAddress, SWT.NONE);
		l2.setText(KarelSourceMessage.LaunchKARELMainTab_10);
		l2.setLayoutData(new GridData());
		
		txtPortNumber = new Text(grpIpAddress, SWT.BORDER);
		txtPortNumber.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		txtPortNumber.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				updateLaunchConfigurationDialog();
			}
		});
		
		// Ftp Port Number 
		Label l3 = new Label(grpIpAddress, SWT.NONE);
		l3.setText(KarelSourceMessage.LaunchKARELMainTab_13);
		l3.setLayoutData(new GridData());
		
		txtFtpPortNum = new Text(grpIpAddress, SWT.BORDER);
		txtFtpPortNum.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		txtFtpPortNum.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				updateLaunchConfigurationDialog();
			}
		});

		// label: user name
		Label l4 = new Label(grpIpAddress, SWT.NONE);
		l4.setText(KarelSourceMessage.LaunchKARELMainTab_16);
		l4.setLayoutData(new GridData());
		
		txtFtpUserName = new Text(grpIpAddress, SWT.BORDER);
		txtFtpUserName.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		txtFtpUserName.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				updateLaunchConfigurationDialog();
			}
		});

		// label: pass word
		Label l5 = new Label(grpIpAddress, SWT.NONE);
		l5.setText(KarelSourceMessage.LaunchKARELMainTab_17);
		l5.setLayoutData(new GridData());
		
		txtFtpPassword = new Text(grpIpAddress, SWT.BORDER | SWT.PASSWORD);
		txtFtpPassword.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		txtFtpPassword.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				updateLaunchConfigurationDialog();
			}
		});
		
	}

	/**
	 * createCheckButton comes from AbstractLaunchConfigurationTab, and the selection listener
	 * makes toggling mark the configuration as changed.
	 */
	protected void createDebugOption(Composite composite) {
		
		Group dbgOptionGroup = new Group(composite, SWT.NONE);
		dbgOptionGroup.setText(KarelSourceMessage.LaunchKARELMainTab_14);
		dbgOptionGroup.setLayout(new GridLayout(2, false));
		dbgOptionGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		chkFirstStep = createCheckButton(dbgOptionGroup, 
				KarelSourceMessage.LaunchKARELMainTab_15);
		
		chkFirstStep.addSelectionListener(new SelectionAdapter() {
			 public void widgetSelected(final SelectionEvent e) {
				updateLaunchConfigurationDialog();
           }
		});
		
		
	}
	
	/**
	 * Opens a modal tree of the workspace on the active window's shell and returns the chosen
	 * project, or null if cancelled.
	 */
	public static IProject browseProject() {
		Shell shell = PlatformUI.getWorkbench()
				.getActiveWorkbenchWindow().getShell();
		WorkbenchLabelProvider prv = new WorkbenchLabelProvider();
		WorkbenchContentProvider cprv = new WorkbenchContentProvider();
		ElementTreeSelectionDialog dialog = new ElementTreeSelectionDialog(
				shell, prv, cprv);
		
		dialog.setInput(ResourcesPlugin.getWorkspace());
		
		// The filter drops every element that is not an IProject, so the tree shows projects only
		// and never expands into their contents.
		dialog.addFilter(new ViewerFilter() {
			public boolean select(Viewer viewer, Object parentElement,
					Object element) {
				if (element instanceof IProject)  {
					return true;
				}
				return false;
			}
		});
		dialog.setAllowMultiple(false);
		dialog.setTitle(KarelSourceMessage.LaunchKARELMainTab_11);
		if (dialog.open() == Window.OK) {
			return (IProject)dialog.getFirstResult();
		}
		return null;
	}

	/**
	 * No attributes are written for a new configuration; initializeFrom then fills the fields from
	 * the defaults passed to getAttr.
	 */
	public void setDefaults(ILaunchConfigurationWorkingCopy configuration) {
	}

	/**
	 * A missing attribute shows a default: "localhost" for the address and "21" for the FTP port,
	 * and empty for the other fields.
	 */
	public void initializeFrom(ILaunchConfiguration configuration) {

		txtProject.setText(getAttr(configuration, ATTR_PROJECT, ""));
		txtMainFile.setText(getAttr(configuration, ATTR_MAIN_FILE, ""));
		txtKarelProgName.setText(getAttr(configuration, ATTR_TARGET_PROGRAM, ""));
		txtIpAddress.setText(getAttr(configuration, ATTR_CONNECT_IP, "localhost"));
		txtPortNumber.setText(getAttr(configuration, ATTR_CONNECT_PORT, ""));
		txtFtpPortNum.setText(getAttr(configuration, ATTR_FTP_PORT, "21"));
		txtFtpUserName.setText(getAttr(configuration, ATTR_FTP_USER, ""));
		try {
			txtFtpPassword.setText(getFtpPassword(configuration));
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Only the exact string "true" checks the box; any other stored value leaves it unchecked.
		final String DEF_DBG_FIRST_STEP = this.bolDefFirstStep ? "true" : "false";
		final String DEF_TRUE = "true";
		String bolDbgFirstStep = getAttr(configuration, ATTR_FIRST_STEP, DEF_DBG_FIRST_STEP);
		if( bolDbgFirstStep.equals(DEF_TRUE))
			chkFirstStep.setSelection(true);
		else
			chkFirstStep.setSelection(false);		
	}

	/**
	 * Returns def when config is null or when reading fails. Reading fails with a CoreException
	 * when the attribute is stored as a type other than String.
	 */
	protected String getAttr(ILaunchConfiguration config, String name, String def) {
		String value = def;
		try {
			if (config != null)
				value = config.getAttribute(name, def);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return value;
	}
	
	/**
	 * Every value is trimmed and saved as a String, matching the String reads in initializeFrom;
	 * the port fields are not checked to be numbers here.
	 */
	public void performApply(ILaunchConfigurationWorkingCopy configuration) {
		configuration.setAttribute(ATTR_PROJECT, txtProject.getText().trim());
		configuration.setAttribute(ATTR_MAIN_FILE, txtMainFile.getText().trim());
		configuration.setAttribute(ATTR_TARGET_PROGRAM, txtKarelProgName.getText().trim());		
		configuration.setAttribute(ATTR_CONNECT_IP, txtIpAddress.getText().trim());
		configuration.setAttribute(ATTR_CONNECT_PORT, txtPortNumber.getText().trim());
		configuration.setAttribute(ATTR_FTP_PORT, txtFtpPortNum.getText().trim());
		configuration.setAttribute(ATTR_FTP_USER, txtFtpUserName.getText().trim());
		// The password is kept out of the configuration file; an empty one is removed from the
		// secure storage, so no master password is asked for it.
		configuration.removeAttribute(ATTR_FTP_PASS);
		try {
			ISecurePreferences node = SecurePreferencesFactory.getDefault().node(FTP_PASS_NODE + configuration.getName());
			if (txtFtpPassword.getText().trim().isEmpty()) {
				node.remove(ATTR_FTP_PASS);
			} else {
				node.put(ATTR_FTP_PASS, txtFtpPassword.getText().trim(), true);
			}
			node.flush();
		} catch (StorageException | IOException e) {
			e.printStackTrace();
		}
		
		// Stored as a string rather than a boolean so that getAttr, which reads strings, can read
		// it back in initializeFrom.
		String bolDbgFirstStep = chkFirstStep.getSelection() ? "true" : "false";
		configuration.setAttribute(ATTR_FIRST_STEP, bolDbgFirstStep);
		
	}

	/**
	 * Secure storage node of the configurations' FTP passwords; each configuration has a child
	 * node named after it.
	 */
	private static final String FTP_PASS_NODE = "/obbetro.support.karel.debug/";

	/**
	 * Returns the FTP password from the secure storage. A configuration saved before the password
	 * moved there gives its plain attribute, until performApply removes it.
	 */
	public static String getFtpPassword(ILaunchConfiguration config) throws CoreException, StorageException {
		String pass = config.getAttribute(ATTR_FTP_PASS, "");
		ISecurePreferences root = SecurePreferencesFactory.getDefault();
		String node = FTP_PASS_NODE + config.getName();
		return root.nodeExists(node) ? root.node(node).get(ATTR_FTP_PASS, pass) : pass;
	}

	/**
	 * Returns the label shown on the tab in the launch configuration dialog.
	 */
	public String getName() {
		return KarelSourceMessage.LaunchKARELMainTab_12;
	}
	
}
