package device;

import com.integpg.comm.SerialInputStream;

import java.io.File;

/**
 * Stand-in for the device starting the program: its console becomes System.in and its /temp
 * folder is there, then ftp.Ftp.main runs.
 */
public class Launcher
{
	public static void main(String[] args) {
		System.setIn(new SerialInputStream(System.in));
		new File("/temp").mkdirs();
		ftp.Ftp.main(args);
	}
}
