package com.integpg.net;

import org.apache.commons.net.PrintCommandListener;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Stand-in for the device runtime's FTP client. The protocol work is handed on to commons-net;
 * the log holds the commands sent and the replies got since the last resetLog().
 */
public class FTPClient
{
	private Session session;
	private StringWriter log = new StringWriter();

	// Explicit FTPS that leaves AUTH TLS to auth() instead of doing it inside connect.
	private static class Session extends FTPSClient {
		boolean secured;

		protected void execAUTH() throws IOException {
			if(secured) super.execAUTH();
		}

		protected void sslNegotiation() throws IOException {
			if(secured) super.sslNegotiation();
		}
	}

	public boolean connect(String server) {
		session = new Session();
		session.addProtocolCommandListener(new PrintCommandListener(new PrintWriter(log),true));
		int colon = server.indexOf(':');
		try {
			if(colon < 0) {
				session.connect(server);
			}
			else {
				session.connect(server.substring(0,colon),Integer.parseInt(server.substring(colon+1)));
			}
			if(FTPReply.isPositiveCompletion(session.getReplyCode())) return true;
			session.disconnect();
		}
		catch(IOException e) {
			log.write(e+"\r\n");
		}
		return false;
	}

	public boolean isConnected() {
		return session != null && session.isConnected();
	}

	public void close() throws IOException {
		session.disconnect();
	}

	public void resetLog() {
		log.getBuffer().setLength(0);
	}

	public String getLog() {
		return log.toString();
	}

	public boolean auth() {
		try {
			session.secured = true;
			session.execAUTH();
			session.sslNegotiation();
			session.execPBSZ(0);
			session.execPROT("P");
			return true;
		}
		catch(IOException e) {
			return false;
		}
	}

	public boolean login(String user, String password) throws IOException {
		return session.login(user,password);
	}

	public String type(String type) throws IOException {
		session.setFileType(type.equals("I") ? FTP.BINARY_FILE_TYPE : FTP.ASCII_FILE_TYPE);
		return session.getReplyString().trim();
	}

	public String pwd() throws IOException {
		session.pwd();
		return session.getReplyString().trim();
	}

	public String cwd(String dir) throws IOException {
		session.cwd(dir);
		return session.getReplyString().trim();
	}

	public String quit() throws IOException {
		session.quit();
		return session.getReplyString().trim();
	}

	public void setPassive(boolean passive) {
		if(passive) session.enterLocalPassiveMode();
		else session.enterLocalActiveMode();
	}

	public String dir(boolean names) throws IOException {
		StringBuffer listing = new StringBuffer();
		for(FTPFile file : session.listFiles()) listing.append(file.getRawListing()).append("\r\n");
		return listing.toString();
	}

	// Opens the local file only once the server sends the remote one.
	public boolean retrieve(String local, String remote) {
		try {
			InputStream data = session.retrieveFileStream(remote);
			if(data == null) return false;
			boolean done;
			try(data; OutputStream file = new FileOutputStream(local)) {
				data.transferTo(file);
			}
			finally {
				done = session.completePendingCommand();
			}
			return done;
		}
		catch(IOException e) {
			log.write(e+"\r\n");
			return false;
		}
	}

	public boolean store(String local, String remote) {
		try(InputStream file = new FileInputStream(local)) {
			return session.storeFile(remote,file);
		}
		catch(IOException e) {
			log.write(e+"\r\n");
			return false;
		}
	}

	public boolean delete(String file) throws IOException {
		return session.deleteFile(file);
	}

	public boolean mkdir(String dir) throws IOException {
		return session.makeDirectory(dir);
	}

	public boolean rmdir(String dir) throws IOException {
		return session.removeDirectory(dir);
	}
}
