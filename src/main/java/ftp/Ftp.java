/*
 * Runs an interactive or scripted FTP session on top of FTPClient. The constructor turns the
 * arguments into flags, a server and a command file. The run loop then takes each line from one of
 * four sources: a forced help, a pending open for that server, the console prompt, or the command
 * file. It splits off the first word and dispatches to one branch per command. The fields are
 * shared between the constructor and the loop. `server` is consumed once and cleared, `secure` and
 * `verbose` change how later opens and transfers behave, and `br` is opened lazily on the first
 * pass.
 */
package ftp;

import com.integpg.net.FTPClient;
import com.integpg.system.JANOS;
import com.integpg.system.User;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.util.StringTokenizer;

/**
 * Command-line FTP client.
 */
public class Ftp 
{
    PrintStream out;

    CommandLine cmdline;
    FTPClient client;

	/**
	 * When set, open requires client.auth() to succeed before logging in; it is set by -p or the
	 * secure command and cleared by plain.
	 */
	boolean secure;
	boolean verbose;
	boolean help;
	/**
	 * Holds a server named on the command line until the loop turns it into an open command; open
	 * also reuses it for parsing and resets it to null.
	 */
	String server;
    String commands;
    /**
     * Reader over the command file, created on the first loop pass when a -c file was given.
     */
    BufferedReader br;

    public static void main(String[] args) {
	// Non-admin users are stopped with exit status 1 before any arguments are parsed.
	if(!User.isCurrentUserAdmin()) {
	    System.out.println("Insufficient permissions");
	    System.exit(1);
	}

	Ftp ftp = new Ftp(args);

	// Only IOException is caught here; its text is printed and main returns.
	try {
	    ftp.run();
	}
	catch(IOException ex) {
	    System.out.println(ex);
	}
    }

    private Ftp(String[] args) {
		out = System.out;
		cmdline = new CommandLine();
		client = new FTPClient();

		secure = false;
		verbose = false;
		help = false;
		server = null;
		commands = null;
		br = null;

		// Each argument starting with '-' is a cluster of option letters, case-insensitive, so
		// "-Pv" sets both secure and verbose.
		for (int n = 0; n < args.length; n++) {
			if (args[n].charAt(0) == '-') {
				String opts = args[n];
				for (int j = 1; j < opts.length(); j++) {
					switch(opts.toLowerCase().charAt(j)) {
						case 'c':
							// -c consumes the next argument as the file name, e.g. "-c cmds.txt
							// host" sets commands to "cmds.txt" and server to "host"; a repeated
							// -c or a -c with nothing after it requests help.
							if(commands == null && args.length > n+1) {
								commands = args[++n];
							}
							else {
								help = true;
							}
							break;
						case 'p':
							secure = true;
							break;
						case 'v':
							verbose = true;
							break;
						default:
							help = true;
							break;
					}
				}
			}
			else if(server == null) {
				server = args[n];
			}
			else {
				help = true;
			}
		}
	}

    public void run() throws IOException {
			String line;
			out.println("FTP Client v2.2");

			// The notice is skipped when the run will only print help.
			if(!help && secure) {
				out.println("connections will be secure");
			}

			try {
			while(true) {
				// With help set, the loop runs once: the help branch prints and then breaks, so no
				// input is read.
				if(help) {
					line = "help";
				}
				else if(br == null && commands == null) {
					if(server != null) {
						line = "open "+server;
						server = null;
					}
					else {
						System.out.print("ftp> ");
						line = JANOS.readCommand(1);
						System.out.println("");
					}
				}
				else {
					// Script mode: a server from the arguments is opened before the first file
					// line, and end of file becomes "bye" so the session ends.
					if(br == null) br = new BufferedReader(new FileReader(commands));
					if(server != null) {
						line = "open "+server;
						server = null;
					}
					else {
						line = br.readLine();
						if(line == null) line = "bye";
					}
				}

				// A blank line yields no tokens and the loop simply reads the next line.
				StringTokenizer tok = new StringTokenizer(line," ");

				if(tok.hasMoreTokens()) {
					String cmd = tok.nextToken().toLowerCase();

					// These words followed by arguments do not match and fall through to the
					// invalid command message.
					if(cmd.compareTo("bye") == 0 && !tok.hasMoreTokens()
							|| cmd.compareTo("quit") == 0 && !tok.hasMoreTokens()
							|| cmd.compareTo("exit") == 0 && !tok.hasMoreTokens()) {
							// end the session
							break;
					}
					else if(cmd.compareTo("?") == 0 || cmd.compareTo("help") == 0) {
							// Syntax and options are shown only when help came from the arguments,
							// not when the user types help.
							if(help) {
								out.println("\r\nSyntax:");
								out.println("FTP [server]");
								out.println("\r\nOptions:");
								out.println("  -P         use secure connections");
								out.println("  -V         verbose mode");
								out.println("  -C file    process commands from file");
								out.println("\r\nServer spec:");
								out.println("  server (IP address or domain)");
								out.println("  username@server");
								out.println("  username:password@server");
							}
							out.println("\r\nCommands:");
							out.println("ascii           : ascii data mode");
							out.println("binary          : binary data mode");
							out.println("passive         : use passive mode");
							out.println("active          : use active mode (default)");
							out.println("cat FILE        : display remote file content");
							out.println("close           : disconnect");
							out.println("cd DIR          : change directory to DIR");
							out.println("delete FILE     : delete remote FILE");
							out.println("dir, ls         : list directory content");
							out.println("get REMF FILE   : get remote file REMF as local FILE");
							out.println("help, ?         : display this");
							out.println("mkdir DIR       : create remote directory DIR");
							out.println("open SERVER     : connect to SERVER");
							out.println("plain           : use unsecured communications (default)");
							out.println("put FILE REMF   : put local FILE as remote file REMF");
							out.println("pwd             : print current directory");
							out.println("rmdir DIR       : remove remote directory DIR");
							out.println("secure          : use STARTTLS if available");
							out.println("verbose         : display connection log detail");
							out.println("\r\nbye, exit, quit : end session\r\n");
							if(help) break;
					}
					else if(cmd.compareTo("open") == 0 && tok.hasMoreTokens()) {
							String username = null;
							String password = null;
							if(client.isConnected()) {
							out.println("already connected.");
							continue;
							}
							client.resetLog();
							// For "bob:pw@host" the first token "bob:pw" is split on ':' into user
							// bob and password pw, and server becomes "host"; a plain "host"
							// carries no credentials.
							StringTokenizer serv = new StringTokenizer(tok.nextToken(),"@");
							server = serv.nextToken();
							if(serv.hasMoreTokens()) {
							StringTokenizer cred = new StringTokenizer(server,":");
							username = cred.nextToken();
							if(cred.hasMoreTokens()) {
									password = cred.nextToken();
							}
							server = serv.nextToken();
							}
							// A failed connect prints nothing, and server is still cleared below.
							if(client.connect(server)) {
									if(verbose) out.println(client.getLog());
									// If security is required and auth() fails, the connection is
									// closed without attempting login.
									if(secure && !client.auth()) {
										out.println("secure connection not available.");
										client.close();
									}
									else {
										// Credentials missing from the spec are prompted for, and
										// the password is read without echo.
										if(username == null) username = cmdline.getLine("User: ");
										if(password == null) password = cmdline.getLine("Password: ",false);
										// The log is reset so that verbose output shows only the
										// login exchange.
										client.resetLog();
										// A rejected login closes the connection, which also
										// suppresses the "connected." message below.
										if(!client.login(username,password)) {
											client.close();
										}
										if(verbose) {
											out.println(client.getLog());
										}
										else if(client.isConnected()) {
											out.println("connected.");
										}
									}
							}
							// Clearing server keeps the loop's pending-open checks from opening it
							// again.
							server = null;
					}
					else if(cmd.compareTo("verbose") == 0 && !tok.hasMoreTokens()) {
							// No command turns verbose back off.
							verbose = true;
					}
					else if(cmd.compareTo("ascii") == 0 && !tok.hasMoreTokens()) {
							if(!client.isConnected()) {
									out.println("not connected.");
							}
							else {
									// type() returns the server reply, which is printed as is; "A"
									// selects ascii and "I" binary.
									out.println(client.type("A"));
							}
					}
					else if(cmd.compareTo("binary") == 0 && !tok.hasMoreTokens()) {
							if(!client.isConnected()) {
									out.println("not connected.");
							}
							else {
									out.println(client.type("I"));
							}
					}
					else if(cmd.compareTo("active") == 0 && !tok.hasMoreTokens()) {
							if(!client.isConnected()) {
									out.println("not connected.");
							}
							else {
									client.setPassive(false);
							}
					}
					else if(cmd.compareTo("passive") == 0 && !tok.hasMoreTokens()) {
							if(!client.isConnected()) {
									out.println("not connected.");
							}
							else {
									client.setPassive(true);
							}
					}
					else if(cmd.compareTo("secure") == 0 && !tok.hasMoreTokens()) {
							// Security is applied when connecting, so switching mode is refused
							// while a session is open.
							if(client.isConnected()) {
									out.println("disconnect first.");
							}
							else {
									out.println("connections will be secure.");
									secure = true;
							}
					}
					else if(cmd.compareTo("plain") == 0 && !tok.hasMoreTokens()) {
							if(client.isConnected()) {
									out.println("disconnect first.");
							}
							else {
									out.println("unsecured connections will be used.");
									secure = false;
							}
					}
					else if(cmd.compareTo("close") == 0 && !tok.hasMoreTokens()) {
							// When not connected, close does nothing and prints nothing.
							if(client.isConnected()) {
									out.println(client.quit());
									client.close();
							}
					}
					else if((cmd.compareTo("dir") == 0 || cmd.compareTo("ls") == 0) && !tok.hasMoreTokens()) {
							String listing;
							if(client.isConnected()) {
									client.resetLog();
									listing = client.dir(false);
									if(verbose) out.println(client.getLog());
									out.println(listing);
							}
							else {
									out.println("not connected.");
							}
					}
					else if(cmd.compareTo("pwd") == 0 && !tok.hasMoreTokens()) {
							if(!client.isConnected()) {
									out.println("not connected.");
							}
							else {
									out.println(client.pwd());
							}
					}
					else if(cmd.compareTo("cd") == 0 && tok.countTokens() == 1) {
							if(!client.isConnected()) {
									out.println("not connected.");
							}
							else {
									out.println(client.cwd(tok.nextToken()));
							}
					}
					else if(cmd.compareTo("cat") == 0 && tok.countTokens() == 1) {
							if(!client.isConnected()) {
									out.println("not connected.");
							}
							else {
									char[] bufr = new char[1024];
									int nread;
									client.resetLog();
									// The remote file is fetched into a fixed local temp file,
									// which is printed in 1024-char chunks and then deleted; on
									// failure only the log is printed.
									if(client.retrieve("/temp/content.$$$",tok.nextToken())) {
										if(verbose) out.println(client.getLog());
										File temp = new File("/temp/content.$$$");
										FileReader file = new FileReader(temp);
										while((nread = file.read(bufr,0,1024)) >= 0) {
											// A shorter final read is printed through a substring
											// so that leftover characters from the previous chunk
											// are not shown.
											if(nread == 1024) {
												out.print(bufr);
											}
											else {
												out.print(new String(bufr,0,nread));
											}
										}
										file.close();
										temp.delete();
									}
									else {
										out.println(client.getLog());
									}
							}
					}
					else if(cmd.compareTo("get") == 0 && (tok.countTokens() == 1 || tok.countTokens() == 2)) {
							if(!client.isConnected()) {
									out.println("not connected.");
							}
							else {
									String remfile = tok.nextToken();
									client.resetLog();
									if(tok.hasMoreTokens()) {
										client.retrieve(tok.nextToken(),remfile);
									}
									else {
										client.retrieve(remfile,remfile);
									}
									// The transfer log is printed whether or not verbose is on.
									out.println(client.getLog());
							}
					}
					else if(cmd.compareTo("put") == 0 && (tok.countTokens() == 1 || tok.countTokens() == 2)) {
							if(!client.isConnected()) {
									out.println("not connected.");
							}
							else {
									String locfile = tok.nextToken();
									client.resetLog();
									if(tok.hasMoreTokens()) {
										client.store(locfile,tok.nextToken());
									}
									else {
										client.store(locfile,locfile);
									}
									out.println(client.getLog());
							}
					}
					else if(cmd.compareTo("delete") == 0 && tok.countTokens() == 1) {
							if(!client.isConnected()) {
									out.println("not connected.");
							}
							else {
									client.resetLog();
									client.delete(tok.nextToken());
									out.println(client.getLog());
							}
					}
					else if(cmd.compareTo("mkdir") == 0 && tok.countTokens() == 1) {
							if(!client.isConnected()) {
									out.println("not connected.");
							}
							else {
									client.resetLog();
									client.mkdir(tok.nextToken());
									out.println(client.getLog());
							}
					}
					else if(cmd.compareTo("rmdir") == 0 && tok.countTokens() == 1) {
							if(!client.isConnected()) {
									out.println("not connected.");
							}
							else {
									client.resetLog();
									client.rmdir(tok.nextToken());
									out.println(client.getLog());
							}
					}
					else {
							// Unknown commands and known commands with the wrong number of
							// arguments both end up here and echo the whole line.
							out.println("invalid command: \""+line+"\"");
					}
				}
			}

			// Leaving the loop ends any open session.
			if(client.isConnected()) {
				out.println(client.quit());
			}
			}
			finally {
				// However the loop ends, also by an error, the connection and the command file are
				// closed.
				if(client.isConnected()) client.close();
				if(br != null) br.close();
			}
    }
}
