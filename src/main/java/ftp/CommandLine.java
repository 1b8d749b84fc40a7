/*
 * Reads one line from the serial console, polling every 25 ms until input arrives. Only printable
 * ASCII is kept, and backspace is handled. The line ends on carriage return or at end of stream.
 */
package ftp;

import com.integpg.comm.SerialInputStream;

import java.io.IOException;
import java.io.PrintStream;

/**
 * Custom IO routines
 */
public class CommandLine
{
	private SerialInputStream in = (SerialInputStream)System.in;
	private PrintStream out;
	private StringBuffer buf;
	private int pos;
	
	public CommandLine() {
		out = System.out;
		buf = new StringBuffer(128);
		pos = 0;
	}
	
	public String getLine(String prompt) throws IOException {
		return getLine(prompt,true);
	}
	
	public String getLine(String prompt, boolean echo) throws IOException {
		out.print(prompt);
		
		buf.setLength(0);
		pos = 0;
		
		in.setEcho(echo);
		
		int ch;
		while(true) {
			try {
				while(in.available() == 0) Thread.sleep(25);
			}
			catch(InterruptedException e) {
				// interrupted, carry on...
			}
			// Either terminator returns the collected text without it; an immediate Enter gives an
			// empty string.
			if((ch = in.read()) == -1 || ch == 13) {
				out.println();
				return(buf.toString());
			}
			// Backspace removes only the last character; at the start of the line a space is
			// printed instead.
			if(ch == 8) {
				if(pos == 0) {
					out.print(" ");
				}
				else {
					if(pos == buf.length()) {
						buf.setLength(--pos);
						out.print(" \b");
					}
				}
			}
			else if(ch >= 32 && ch < 127) {
				buf.append((char)ch);
				pos = buf.length();
			}
		}
	}
}
