package com.integpg.system;

import com.integpg.comm.SerialInputStream;

import java.io.IOException;

/**
 * Stand-in for the device runtime's command reader: one console line from System.in, with echo
 * on, whatever the last password prompt left. When the console input has ended, the program ends.
 */
public class JANOS
{
	public static String readCommand(int n) throws IOException {
		StringBuffer line = new StringBuffer();
		int ch;
		((SerialInputStream)System.in).setEcho(true);
		while((ch = System.in.read()) != 13) {
			if(ch == -1) {
				if(line.length() == 0) System.exit(0);
				break;
			}
			if(ch == 8) {
				if(line.length() > 0) line.setLength(line.length()-1);
			}
			else {
				line.append((char)ch);
			}
		}
		return(line.toString());
	}
}
