/*
 * Stand-in for the robot controller that the KAREL debugger drives (the virtual robot controller
 * of the simulator). It listens on this machine only:
 *
 *   java -jar controller.jar [--kcl 9080] [--ftp 9021] [--root robot] [--lang eg] [--rmt-master 1]
 *
 * KCL commands come as HTTP GET /kcl/<command>%20<arguments> and are answered by an HTML page whose
 * reply sits in an <XMP> block (see Kcl). The FTP side is Apache FtpServer over the folders md:,
 * td: and rd: under the root; any user name and password log in. Every KCL and FTP command is
 * written to standard output.
 */
package controller;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authentication;
import org.apache.ftpserver.ftplet.AuthenticationFailedException;
import org.apache.ftpserver.ftplet.DefaultFtpReply;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.ftplet.User;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.filesystem.nativefs.NativeFileSystemFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.AnonymousAuthentication;
import org.apache.ftpserver.usermanager.UsernamePasswordAuthentication;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.ConcurrentLoginPermission;
import org.apache.ftpserver.usermanager.impl.TransferRatePermission;
import org.apache.ftpserver.usermanager.impl.WritePermission;

public class Controller {

	public static void main(String[] args) throws Exception {
		// Without options this stub serves KCL on 9080 and FTP on 9021, while a real controller
		// answers HTTP on port 80 and FTP on port 21.
		int kclPort = 9080, ftpPort = 9021, remoteMaster = 1;
		Path root = Paths.get("robot");
		String language = "eg";
		for (int i = 0; i + 1 < args.length; i += 2) {
			switch (args[i]) {
			case "--kcl" -> kclPort = Integer.parseInt(args[i + 1]);
			case "--ftp" -> ftpPort = Integer.parseInt(args[i + 1]);
			case "--root" -> root = Paths.get(args[i + 1]);
			case "--lang" -> language = args[i + 1];
			case "--rmt-master" -> remoteMaster = Integer.parseInt(args[i + 1]);
			default -> throw new IllegalArgumentException("unknown option " + args[i]);
			}
		}
		Kcl kcl = new Kcl(root.toAbsolutePath(), language, remoteMaster);
		startFtp(root.toAbsolutePath(), ftpPort);
		try (ServerSocket server = new ServerSocket(kclPort, 50, InetAddress.getLoopbackAddress())) {
			log("controller ready: KCL on http://localhost:" + kclPort + "/kcl/, FTP on localhost:" + ftpPort + ", root " + root.toAbsolutePath());
			while (true) {
				Socket socket = server.accept();
				new Thread(() -> answer(kcl, socket), "kcl").start();
			}
		}
	}

	static synchronized void log(String line) {
		System.out.println(line);
		System.out.flush();
	}

	private static void answer(Kcl kcl, Socket socket) {
		try (socket) {
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			String request = in.readLine();
			for (String header = in.readLine(); header != null && !header.isEmpty(); header = in.readLine()) {
				// headers are not needed
			}
			OutputStream out = socket.getOutputStream();
			String[] parts = request == null ? new String[0] : request.split(" ");
			if (parts.length < 2 || !parts[1].startsWith("/kcl/")) {
				out.write("HTTP/1.0 404 Not Found\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.UTF_8));
				return;
			}
			String command = URLDecoder.decode(parts[1].substring(5).replace("+", "%2B"), StandardCharsets.UTF_8);
			log("KCL " + command);
			List<String> reply = kcl.execute(command);
			String page = "<HTML><HEAD><TITLE>KCL</TITLE></HEAD><BODY>\n<XMP>\n" + String.join("\n", reply) + "\n</XMP>\n</BODY></HTML>\n";
			out.write(("HTTP/1.0 200 OK\r\nContent-Type: text/html; charset=utf-8\r\nConnection: close\r\n\r\n" + page)
					.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			log("KCL connection failed: " + e.getMessage());
		}
	}

	private static void startFtp(Path root, int port) throws Exception {
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		listener.setPort(port);
		factory.addListener("default", listener.createListener());
		factory.setUserManager(new AnyUser(root));
		NativeFileSystemFactory files = new NativeFileSystemFactory();
		files.setCaseInsensitive(true);
		factory.setFileSystem(files);
		factory.getFtplets().put("log", new DefaultFtplet() {
			@Override
			public FtpletResult beforeCommand(FtpSession session, FtpRequest request) throws org.apache.ftpserver.ftplet.FtpException, IOException {
				log("FTP " + (request.getCommand().equals("PASS") ? "PASS ****" : request.getRequestLine()));
				// a device such as md: is a folder under the root, whatever the working folder
				if (request.getCommand().equals("CWD") && request.hasArgument() && request.getArgument().matches("\\w+:\\\\?")) {
					boolean changed = session.getFileSystemView().changeWorkingDirectory("/" + request.getArgument().replace("\\", ""));
					session.write(changed ? new DefaultFtpReply(250, "Directory changed to " + request.getArgument())
							: new DefaultFtpReply(550, "No such device."));
					return FtpletResult.SKIP;
				}
				// like the controller, listing a missing file gives an empty listing
				if (request.getCommand().equals("LIST") && request.hasArgument()
						&& !session.getFileSystemView().getFile(request.getArgument()).doesExist()) {
					session.write(new DefaultFtpReply(150, "Opening data connection for the listing."));
					try {
						session.getDataConnection().openConnection().transferToClient(session, "");
					} catch (Exception e) {
						throw new IOException(e);
					} finally {
						session.getDataConnection().closeDataConnection();
					}
					session.write(new DefaultFtpReply(226, "Transfer complete."));
					return FtpletResult.SKIP;
				}
				return FtpletResult.DEFAULT;
			}
		});
		factory.createServer().start();
	}

	/** Lets any user name and password in, with the root folder as home. */
	private static class AnyUser implements UserManager {
		private final Path root;

		AnyUser(Path root) {
			this.root = root;
		}

		public User getUserByName(String name) {
			BaseUser user = new BaseUser();
			user.setName(name);
			user.setHomeDirectory(root.toString());
			user.setAuthorities(List.of(new WritePermission(), new ConcurrentLoginPermission(0, 0), new TransferRatePermission(0, 0)));
			return user;
		}

		public String[] getAllUserNames() {
			return new String[0];
		}

		public void delete(String name) {
		}

		public void save(User user) {
		}

		public boolean doesExist(String name) {
			return true;
		}

		public User authenticate(Authentication authentication) throws AuthenticationFailedException {
			if (authentication instanceof UsernamePasswordAuthentication login) {
				return getUserByName(login.getUsername());
			}
			if (authentication instanceof AnonymousAuthentication) {
				return getUserByName("anonymous");
			}
			throw new AuthenticationFailedException("unknown login");
		}

		public String getAdminName() {
			return "admin";
		}

		public boolean isAdmin(String name) {
			return false;
		}
	}
}
