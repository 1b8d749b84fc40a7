package com.integpg.comm;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Stand-in for the device runtime's serial console: the process's standard input, read ahead by
 * a thread so that available() never blocks. A newline is handed on as the carriage return a
 * serial terminal sends; with echo on, what is read is echoed. A terminal's own line editing and
 * echo are off for the run.
 */
public class SerialInputStream extends InputStream
{
	private LinkedBlockingQueue<Integer> queue = new LinkedBlockingQueue<Integer>();
	private boolean echo = true;

	public SerialInputStream(final InputStream in) {
		// stty answers only when standard input is a terminal.
		final String saved = stty("-g");
		if(saved.length() > 0) {
			stty("-icanon -echo");
			Runtime.getRuntime().addShutdownHook(new Thread(() -> stty(saved)));
		}
		Thread reader = new Thread(() -> {
			int ch;
			do {
				try {
					ch = in.read();
				}
				catch(IOException e) {
					ch = -1;
				}
				queue.add(ch == 10 ? 13 : ch);
			} while(ch != -1);
		});
		reader.setDaemon(true);
		reader.start();
	}

	private static String stty(String args) {
		try {
			Process p = new ProcessBuilder(("stty "+args).split(" ")).redirectInput(ProcessBuilder.Redirect.INHERIT).start();
			return new String(p.getInputStream().readAllBytes()).trim();
		}
		catch(IOException e) {
			return "";
		}
	}

	public void setEcho(boolean echo) {
		this.echo = echo;
	}

	// The end of input stays queued, so available() does not fall back to 0.
	public int available() {
		return queue.size();
	}

	public int read() throws IOException {
		int ch;
		try {
			ch = queue.take();
		}
		catch(InterruptedException e) {
			throw new IOException(e);
		}
		if(ch == -1) {
			queue.add(ch);
		}
		else if(echo) {
			System.out.write(ch);
			System.out.flush();
		}
		return ch;
	}
}
