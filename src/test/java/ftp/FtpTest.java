/*
 * Starts an Apache FtpServer on loopback with one account whose home holds readme.txt and an empty
 * docs folder. It serves a plain listener and a TLS-capable listener, each on a free port. Each
 * test drives the program in this JVM through run(), which feeds console text in and captures what
 * is printed. The test then checks that text and the files on both sides. The server, its home and
 * both addresses are static and shared, so files one test creates stay there for the tests after
 * it.
 */
package ftp;

import device.Launcher;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.Listener;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Each job through the launcher, as a user runs it, against an FTP server on loopback.
 */
class FtpTest
{
	@TempDir
	static Path dir;
	static Path home;
	static FtpServer server;
	static String plain;
	static String tls;

	@BeforeAll
	static void startServer() throws Exception {
		// createDirectories returns home/docs, so getParent() makes home the folder above it, with
		// docs already inside.
		home = Files.createDirectories(dir.resolve("home/docs")).getParent();
		Files.writeString(home.resolve("readme.txt"),"hello from the server\n");
		String keystore = dir.resolve("keystore").toString();
		// The keystore must exist before the SSL configuration reads it, so a nonzero keytool exit
		// fails setup here.
		assertEquals(0,new ProcessBuilder(System.getProperty("java.home")+"/bin/keytool","-genkeypair","-keystore",keystore,
				"-storepass","secret","-keyalg","RSA","-dname","CN=localhost").start().waitFor());

		FtpServerFactory factory = new FtpServerFactory();
		BaseUser user = new BaseUser();
		user.setName("user");
		user.setPassword("secret");
		user.setHomeDirectory(home.toString());
		// Without write permission the server refuses the put, mkdir, delete and rmdir that the
		// tests expect to succeed.
		user.setAuthorities(List.of(new WritePermission()));
		factory.getUserManager().save(user);
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		// Port 0 lets the system pick a free port, which is read from each listener only after
		// server.start() has bound it.
		listener.setPort(0);
		// This listener is created before the SSL configuration is set, so it cannot secure a
		// session; secureNeedsTls relies on that.
		Listener plainListener = listener.createListener();
		SslConfigurationFactory ssl = new SslConfigurationFactory();
		ssl.setKeystoreFile(new File(keystore));
		ssl.setKeystorePassword("secret");
		listener.setSslConfiguration(ssl.createSslConfiguration());
		Listener tlsListener = listener.createListener();
		// The name default replaces the listener the factory starts with, so nothing tries to bind
		// the standard FTP port.
		factory.addListener("default",plainListener);
		factory.addListener("tls",tlsListener);
		server = factory.createServer();
		server.start();
		plain = "127.0.0.1:"+plainListener.getPort();
		tls = "127.0.0.1:"+tlsListener.getPort();
	}

	@AfterAll
	static void stopServer() {
		server.stop();
	}

	// Runs the program with the given console input and returns what it printed.
	static String run(String input, String... args) {
		InputStream in = System.in;
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Launcher wraps whatever System.in is at call time, so the console text must be installed
		// before main runs.
		System.setIn(new ByteArrayInputStream(input.getBytes()));
		System.setOut(new PrintStream(printed,true));
		try {
			// The JANOS stub calls System.exit when console input ends on an empty line, which
			// would end the whole test JVM. So each input ends with bye or quit, or the arguments
			// make the program end without reading.
			Launcher.main(args);
		}
		finally {
			System.setIn(in);
			System.setOut(out);
		}
		return printed.toString();
	}

	@Test
	void startNeedsAdministrator() throws Exception {
		// The User stub treats only user.name root as administrator, so this holds only when the
		// tests run under that name.
		assertTrue(run("bye\n").startsWith("FTP Client v2.2"));
		// A separate JVM with user.name guest is needed, because System.exit in the refused start
		// would otherwise end this test run.
		Process guest = new ProcessBuilder(System.getProperty("java.home")+"/bin/java","-Duser.name=guest",
				"-cp",System.getProperty("java.class.path"),"device.Launcher").start();
		assertEquals("Insufficient permissions",new String(guest.getInputStream().readAllBytes()).trim());
		assertEquals(1,guest.waitFor());
	}

	@Test
	void badArgumentsPrintSyntaxAndEnd() {
		// The cases are an unknown flag, one argument too many, -C without its file, and -c
		// together with -C. The empty input also proves that none of them reads the console.
		for(String[] args : new String[][] {{"-x"},{"a","b"},{"-C"},{"-c","f","-C","g"}}) {
			String out = run("",args);
			assertTrue(out.contains("Syntax:") && out.contains("Server spec:") && out.contains("Commands:"),String.join(" ",args));
		}
	}

	@Test
	void helpListsCommands() {
		String out = run("help\n?\nbye\n");
		// Three pieces mean Commands: was printed exactly twice, once for help and once for ?.
		assertEquals(3,out.split("Commands:").length);
		assertFalse(out.contains("Syntax:"));
	}

	@Test
	void openLogsInAndAsksWhatIsMissing() {
		String out = run("open user:secret@"+plain+"\nopen "+plain+"\nbye\n");
		assertTrue(out.contains("connected.") && out.contains("already connected."));
		// With only an address, the program asks for user and password. The password is neither
		// echoed nor logged, so it is never printed.
		out = run("user\nsecret\npwd\nbye\n",plain);
		assertTrue(out.contains("User: user") && out.contains("Password: \n") && out.contains("ftp> pwd"));
		assertFalse(out.contains("secret"));
		assertTrue(run("pwd\nbye\n","user:wrong@"+plain).contains("not connected."));
	}

	@Test
	void secureNeedsTls() {
		String out = run("secure\ndir\nbye\n","-vP","user:secret@"+tls);
		assertTrue(out.contains("disconnect first.") && out.contains("readme.txt"));
		assertFalse(out.contains("not available"));
		// -p against the plain listener must fail, because that listener has no SSL configuration.
		assertTrue(run("bye\n","-p","user:secret@"+plain).contains("secure connection not available."));
	}

	@Test
	void verboseShowsTheLog() {
		String out = run("verbose\nopen user:secret@"+plain+"\nls\nbye\n");
		// 220 is the greeting and 230 the accepted login; the log masks the password.
		assertTrue(out.contains("220") && out.contains("PASS *******") && out.contains("230") && out.contains("LIST"));
		assertFalse(out.contains("PASS secret"));
	}

	@Test
	void binaryPassiveTransfer() throws Exception {
		// CR, LF and 255 would be rewritten or rejected by an ASCII-mode transfer, so an exact
		// match proves binary mode was used.
		byte[] data = {0,13,10,(byte)255,10};
		Files.write(home.resolve("data.bin"),data);
		Path local = dir.resolve("data.bin");
		String out = run("binary\npassive\nget data.bin "+local+"\nascii\nbye\n","user:secret@"+plain);
		assertTrue(out.contains("200 Command TYPE okay.") && out.contains("PASV"));
		assertArrayEquals(data,Files.readAllBytes(local));
	}

	@Test
	void navigate() {
		String out = run("pwd\ndir\ncd docs\npwd\nbye\n","user:secret@"+plain);
		// The server root is the account home, so pwd reports / before the cd and /docs after it.
		assertTrue(out.contains("\"/\"") && out.contains("readme.txt") && out.contains("\"/docs\""));
	}

	@Test
	void catPrintsRemoteFile() {
		String out = run("cat readme.txt\ncat missing.txt\nbye\n","user:secret@"+plain);
		assertTrue(out.contains("hello from the server") && out.contains("550"));
		// Launcher creates /temp, and cat must leave no content file behind there.
		assertFalse(Files.exists(Path.of("/temp/content.$$$")));
	}

	@Test
	void getDownloads() throws Exception {
		Path local = dir.resolve("got.txt");
		assertTrue(run("get readme.txt "+local+"\nbye\n","user:secret@"+plain).contains("226"));
		assertEquals("hello from the server\n",Files.readString(local));
	}

	@Test
	void putUploads() throws Exception {
		Path local = Files.writeString(dir.resolve("up.txt"),"uploaded\n");
		// The second put names a local file that does not exist, so its failure must appear in the
		// output as FileNotFoundException.
		String out = run("put "+local+" up.txt\nput "+dir.resolve("none.txt")+"\nbye\n","user:secret@"+plain);
		assertEquals("uploaded\n",Files.readString(home.resolve("up.txt")));
		assertTrue(out.contains("FileNotFoundException"));
	}

	@Test
	void remoteFiles() throws Exception {
		Files.writeString(home.resolve("old.txt"),"old\n");
		String out = run("mkdir made\ndelete old.txt\nbye\n","user:secret@"+plain);
		assertTrue(Files.isDirectory(home.resolve("made")) && !Files.exists(home.resolve("old.txt")));
		// 257 answers the MKD and 250 the DELE.
		assertTrue(out.contains("257") && out.contains("250"));
		// rmdir succeeds only because made is still empty.
		run("rmdir made\nbye\n","user:secret@"+plain);
		assertFalse(Files.exists(home.resolve("made")));
	}

	@Test
	void closeAndQuit() {
		String out = run("close\npwd\nopen user:secret@"+plain+"\nquit\n","user:secret@"+plain);
		// Three pieces mean two 221 replies, from close and from quit. The pwd between them fails
		// while disconnected.
		assertEquals(3,out.split("221").length);
		assertTrue(out.contains("not connected."));
	}

	@Test
	void commandFile() throws Exception {
		Path commands = Files.writeString(dir.resolve("commands"),"pwd\n");
		// The command file has no bye, yet 221 appears, so the program quits by itself when the
		// file ends.
		String out = run("","-C",commands.toString(),"user:secret@"+plain);
		assertTrue(out.contains("257") && out.contains("221"));
	}

	@Test
	@Timeout(value = 10, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
	void mistakes() {
		String out = run("foo\npwd\nopen 127.0.0.1:1\nbye now\nbye\n");
		assertTrue(out.contains("invalid command: \"foo\"") && out.contains("not connected."));
		// bye takes no arguments, so bye now is rejected and the final bye ends the run.
		assertTrue(out.contains("invalid command: \"bye now\""));
	}
}
