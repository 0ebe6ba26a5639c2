/*
 * Implements a minimal active-mode FTP client over a single control socket. The constructor reads
 * host, port, user and password from the launch configuration, and connect must run before any
 * other call because it creates the socket, readers, encoding and local address. Each transfer
 * sets the type, then dataConnection sends PORT for an ephemeral local listener, issues the
 * command, and accepts the server's connection once the reply is 150. The caller then reads or
 * writes, closes the data socket and consumes the 226 reply. Replies are judged only by their
 * three-digit code; a reply of several lines is read to its last line.
 */
package obbetro.support.karel.debug;

import obbetro.support.common.CommonApi;
import obbetro.support.karel.debug.ui.LaunchKarelMainTab;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;

import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.ui.console.MessageConsoleStream;

public class KarelFtp {

	/**
	 * Each constant is compared with the first three characters of a reply line.
	 */
	public final static String READY = "220";
	public final static String USER = "331";
	public final static String PASS = "230";
	public final static String COMMAND = "200";
	public final static String CMDCMP = "250";
	public final static String OPEN = "150";
	public final static String TRANSFER = "226";
	public final static String ERROR = "550";

	private Socket ctrlSocket;
	private String ftpIp;
	/**
	 * Also used when the configured port is not numeric.
	 */
	private int ftpPort = 21;

	private BufferedReader ctrlInput;
	private PrintWriter ctrlOutput;

	/**
	 * The raw bytes of the control connection's local address, sent in PORT so the server connects
	 * back to the same interface.
	 */
	private byte[] localHostAddress;

	/**
	 * Optional; connect prints to it only when setCons has set it.
	 */
	MessageConsoleStream outcons;
	private String ftpUser;
	private String ftpPass;
	private String encoding;

	//============================================================================
	// Constructor
	//============================================================================
	public KarelFtp( ILaunchConfiguration config )throws Exception{
		this.ftpIp =
			config.getAttribute(
					LaunchKarelMainTab.ATTR_CONNECT_IP,
					"localhost" );
		// A non-numeric attribute such as "ftp" falls back to 21.
		try{
			this.ftpPort = Integer.parseInt(
				config.getAttribute( LaunchKarelMainTab.ATTR_FTP_PORT,
						"21" ) );
		}catch( NumberFormatException e ){
			this.ftpPort = 21;
		}

		this.ftpUser =
			config.getAttribute(
					LaunchKarelMainTab.ATTR_FTP_USER,
					"");
		this.ftpPass = LaunchKarelMainTab.getFtpPassword(config);
	}

	//============================================================================
	// ftp connect
	//============================================================================
	public String connect( String encoding )throws Exception{
		// The encoding passed in is used both for reading replies and in cnvOriginalData.
		this.ctrlSocket = new Socket( this.ftpIp, this.ftpPort );
		this.encoding = encoding;
		this.localHostAddress = this.ctrlSocket.getLocalAddress().getAddress();
		this.ctrlInput = new BufferedReader(new InputStreamReader( this.ctrlSocket.getInputStream(),encoding));
		this.ctrlOutput = new PrintWriter(ctrlSocket.getOutputStream());

		String respmsg;
		// A greeting other than 220 is printed by waitmsg but does not stop the login; the return
		// value starts with the greeting.
		String rtn = this.waitmsg( READY ) + "\n";
		this.sendmsg("USER " + this.ftpUser);
		// The USER reply is read by readReply rather than through waitmsg, so a reply other than 331
		// is not flagged. PASS is sent only on 331; for example, a 230 reply ends the login
		// without a password.
		respmsg = this.readReply();
		if(respmsg != null){
			if( isReady(respmsg, USER) ){
				this.sendmsg("PASS " + this.ftpPass);
				respmsg = waitmsg( PASS );
			}
			if( outcons != null ){
				outcons.println(cnvOriginalData(respmsg));
			}
			// Returns the greeting, a newline and the last login reply; at end of stream only the
			// greeting is returned.
			return rtn + respmsg;
		}
		return rtn;
	}

	//============================================================================
	// cnvOriginalData
	//============================================================================
	private String cnvOriginalData( String respmsg )throws Exception{

		// Replaces the first byte equal to 0x3F or 0x9D, and the last such byte after it, with a
		// space (0x20), changing at most two bytes. For example, bytes 41 3F 42 3F 3F become 41 20
		// 42 3F 20.
		byte[] bresp = respmsg.getBytes(encoding);

		for(int i=0; i < bresp.length; i++){
			String shex = String.format("%02X", bresp[i]);
			if( shex.equals("3F") || shex.equals("9D") ){
				bresp[i] = 0x20;
				for(int j=bresp.length-1; j > i; j--){
					String slhex = String.format("%02X", bresp[j]);
					if( slhex.equals("3F") || slhex.equals("9D") ){
						bresp[j] = 0x20;
						break;
					}
				}
				break;
			}
		}

		return new String(bresp,encoding);
	}

	//============================================================================
	// close
	//============================================================================
	public void close(){
		// Requires a prior connect, because the streams and socket are null until then.
		this.ctrlOutput.close();
		try{
			this.ctrlInput.close();
			this.ctrlSocket.close();
		}catch(IOException e){
			e.printStackTrace();
		}
	}

	//============================================================================
	// sendcmd(Command)
	//============================================================================
	public String sendcmd( String command )throws Exception{
		// Expects reply 200; any other code is printed, and the reply is returned either way.
		this.sendmsg( command );

		return waitmsg( COMMAND );
	}

	//============================================================================
	// is exists(filename)
	//============================================================================
	public boolean list( String filename )throws Exception{

		String cmd;
		byte[] fdata;
		ByteArrayOutputStream fio;

		this.sendcmd( "Type A" );

		cmd = "LIST " + filename;
		Socket dataSocket = this.dataConnection( cmd );
		if(dataSocket == null) return false;
		BufferedInputStream dataInput = new BufferedInputStream(dataSocket.getInputStream());
		fdata = new byte[1024];
		fio = new ByteArrayOutputStream();
		int i;
		// Reads until end of stream, buffering the whole listing in memory.
		while ((i = dataInput.read(fdata)) > 0) {
		    fio.write(fdata,0,i);
		}
		fio.flush();

		// Carriage returns are stripped so CRLF and LF listings split the same way; limit 0 drops
		// trailing empty entries.
		String[] list = fio.toString().toLowerCase().replace("\r","").split("\n",0);

		fio.close();
		dataInput.close();
		dataSocket.close();

		// The 226 reply must be consumed after the data socket closes, so the next command reads
		// its own reply.
		this.waitmsg( TRANSFER );

		for( int len=0; len < list.length; len++ ){
			if( list[len].indexOf( filename.toLowerCase() ) != -1 ){
				return true;
			}
		}

		return false;
	}

	//============================================================================
	// file list to String
	//============================================================================
	public String[] getlist( String filepath )throws Exception{

		String cmd;
		byte[] fdata;
		ByteArrayOutputStream fio;

		this.sendcmd( "Type A" );

		cmd = "LIST " + filepath;
		Socket dataSocket = this.dataConnection( cmd );
		if(dataSocket == null) return new String[0];
		BufferedInputStream dataInput = new BufferedInputStream(dataSocket.getInputStream());
		fdata = new byte[1024];
		fio = new ByteArrayOutputStream();
		int i;
		while ((i = dataInput.read(fdata)) > 0) {
		    fio.write(fdata,0,i);
		}
		fio.flush();

		String[] list = fio.toString().toLowerCase().replace("\r","").split("\n",0);

		fio.close();
		dataInput.close();
		dataSocket.close();

		this.waitmsg( TRANSFER );

		return list;
	}

	//============================================================================
	// download(filename)
	//============================================================================
	public byte[] download( String filename )throws Exception{

		String cmd;
		byte[] rbuff;
		ByteArrayOutputStream fio;
		this.sendcmd( "Type I" );

		cmd = "RETR " + filename;
		Socket dataSocket = this.dataConnection( cmd );
		if(dataSocket == null) return null;
		BufferedInputStream dataInput = new BufferedInputStream(dataSocket.getInputStream());
		rbuff = new byte[1024];
		fio = new ByteArrayOutputStream();
		int i;
		while ((i = dataInput.read(rbuff)) > 0) {
		    fio.write(rbuff,0,i);
		}

		byte[] rtn = fio.toByteArray();

		fio.close();
		dataInput.close();
		dataSocket.close();

		this.waitmsg( TRANSFER );

		return rtn;
	}

	//============================================================================
	// upload(filename,filedata)
	//============================================================================
	public boolean upload( String filename, byte[] filedata )throws Exception{

		String cmd;

		this.sendcmd( "Type I" );

		cmd = "STOR " + filename;
		Socket dataSocket = this.dataConnection( cmd );
		if(dataSocket == null) return false;
		OutputStream dataOutput = dataSocket.getOutputStream();
		dataOutput.write(filedata);
		dataOutput.flush();

		dataSocket.close();

		return this.waitchkmsg( TRANSFER );
	}

	//============================================================================
	// sendmsg ( protected )
	//============================================================================
	protected void sendmsg( String message )throws Exception{
		this.ctrlOutput.println(message);
		this.ctrlOutput.flush();
	}

	//============================================================================
	// waitmsg ( protected )
	//============================================================================
	protected String waitmsg( String type )throws Exception{
		// Reads one reply, prints a mismatched code to the console when there is one, and returns
		// the reply's last line, or "" at end of stream.
		String res = readReply();
		if(res != null){
			if( ! this.isReady(res, type) && outcons != null ){
				outcons.println("Error: code = " + res);
			}
			return res;
		}
		return "";
	}

	//============================================================================
	// waitchkmsg ( private )
	//============================================================================
	private boolean waitchkmsg( String type )throws Exception{
		// Returns true only on the expected code; a mismatch shows an error dialog, while end of
		// stream returns false silently.
		String res = readReply();
		if(res != null){
			if( this.isReady(res, type) ) return true;
			CommonApi.openErrMsgDialogNoShell("Error","[FTP]" + cnvOriginalData(res));
		}
		return false;
	}

	//============================================================================
	// readReply ( private )
	//============================================================================
	private String readReply()throws IOException{
		// A reply of several lines starts with "xyz-" and ends with the line that starts with
		// "xyz "; that last line is returned, or null at end of stream.
		String res = ctrlInput.readLine();
		if(res != null && res.length() > 3 && res.charAt(3) == '-'){
			String last = res.substring(0, 3) + " ";
			while(res != null && !res.startsWith(last)){
				res = ctrlInput.readLine();
			}
		}
		return res;
	}

	//============================================================================
	// isReady ( private )
	//============================================================================
	private boolean isReady( String respmsg, String type ){
		return respmsg.substring(0, 3).compareTo(type) == 0;
	}

	//============================================================================
	// dataConnection ( protected )
	//============================================================================
	protected Socket dataConnection( String ctrlcmd )throws Exception{

		ServerSocket serverDataSocket = null;
		Socket dataSocket = null;

		String cmd = "PORT ";
		serverDataSocket = new ServerSocket(0,1);
		try{
			for( int i=0; i < 4; i++ ){
				cmd += (localHostAddress[i] & 0xff) + ",";
			}
			cmd += (serverDataSocket.getLocalPort() / 256 & 0xff) + ","
					+ (serverDataSocket.getLocalPort() & 0xff);
			this.sendmsg (cmd);
			this.waitmsg( COMMAND );
			this.sendmsg (ctrlcmd);
			// Accepts only after a 150 reply; accept blocks until the server connects. Otherwise
			// null is returned, and callers turn that into false, null or an empty list.
			if( this.waitchkmsg( OPEN ) ){
				dataSocket = serverDataSocket.accept();
			}
		}finally{
			// The listener is closed in every case, also when a step above throws, while the
			// accepted socket stays open for the caller.
			serverDataSocket.close();
		}
		return dataSocket;
	}

	//============================================================================
	// setdrive
	//============================================================================
	public void setdrive( String drive )throws Exception{

		// Changes the working directory and expects reply 250.
		this.sendmsg("cwd " + drive);
		this.waitmsg( CMDCMP );

	}

	//============================================================================
	// setCons
	//============================================================================
	public void setCons(MessageConsoleStream outcons){
		this.outcons = outcons;
	}

}
