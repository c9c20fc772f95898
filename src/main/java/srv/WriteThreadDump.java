/*
 * Writes the stack of every live thread and then all system properties to thread_dump.txt in the
 * working directory, falling back to standard error when that file cannot be opened. The whole
 * dump runs synchronously inside the constructor.
 */
package srv;

import com.inet.helpdesk.core.HDLogger;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;

public class WriteThreadDump {

	/**
	 * Creates the object and dumps all threads
	 */
	public WriteThreadDump() {
		dumpThread();
	}


	/**
	 * Logs the failure and returns System.err so the dump is still written somewhere.
	 */
	private OutputStream getOutputStream(){
		try {
			return new FileOutputStream("thread_dump.txt");
		} catch (FileNotFoundException e) {
			HDLogger.error(e);
			return System.err;
		}
	}

	private void dumpThread() {
		HDLogger.debug("Write ThreadDump");
		PrintWriter out = new PrintWriter(getOutputStream());

		// Snapshot of all live threads at this moment; threads started later are not included.
		Map<Thread, StackTraceElement[]> stackMap = Thread.getAllStackTraces();

		out.println("Begin of thread dump, time is " + DateFormat.getInstance().format(new Date()));
		out.println();

		if (stackMap != null) {
			for (Map.Entry<Thread, StackTraceElement[]> entry : stackMap.entrySet()) {
				Thread thread = entry.getKey();
				StackTraceElement[] stack = entry.getValue();

				// Each thread block is a header with name and state, one tab-indented line per
				// stack frame, and a blank line.
				if (thread != null)
					out.println("Thread: '" + thread.getName() + "', State is '" + thread.getState().toString() + "'");
				if (stack != null) {
					for (StackTraceElement elem : stack) {
						out.println("\t" + elem);
					}
				}
				out.println();
			}
		}
		out.println("End of thread dump");

		out.println("_______________________________________________________________");


		// System properties follow the separator as key: value lines.
		Properties props = System.getProperties();
		Enumeration<?> enumera = props.keys();

		while (enumera.hasMoreElements()) {
			Object obj = enumera.nextElement();
			out.println(obj + ": " + props.getProperty(obj.toString()));
		}

		// Flushes the buffered writer and closes the underlying stream, which in the fallback case
		// is System.err.
		out.close();
	}
}
