/*
 * Appends every live event, plus one header row, as semicolon-separated lines to a CSV file in the
 * user directory's var/log folder. Building the single instance rotates older logs first, so each
 * run starts with a new file. Rows are built on the caller's thread and handed to a one-thread
 * executor, which opens the file in append mode for each row. That queue keeps rows in the order
 * they were submitted and keeps file I/O off the caller's thread.
 */
package com.norteto.cms.ui.event;

import com.norteto.cms.ui.event.api.CombinedEventLook;
import com.norteto.cms.ui.event.table.EventTableEntry;

import java.awt.Component;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import org.openide.modules.Places;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LiveEventsLogger {
	
	private static final Logger log = LoggerFactory.getLogger(LiveEventsLogger.class);
	private static final String NAME_FILE_LOG = "events.csv";
	private static final String COLUMN_SEPARATOR = ";";
	private static final DateFormat DATE_FORMAT = DateFormat.getDateTimeInstance();
	private static LiveEventsLogger instance;
	/**
	 * Rotation runs once, when getLogger first builds the singleton. Every later write appends to
	 * this same path.
	 */
	private final File fileLog = newFileLog();
	private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
	
	public synchronized static LiveEventsLogger getLogger() {
		if (instance == null) {
			instance = new LiveEventsLogger();
		}
		return instance;
	}
	
	private LiveEventsLogger() {}

	private File newFileLog() {
		// The rotation limit comes from the system property org.netbeans.log.numberOfFiles and
		// defaults to 3 when it is unset.
		Integer size = Integer.getInteger("org.netbeans.log.numberOfFiles");
		int maxFiles = 3;
		if (size != null) {
			maxFiles = size;
		}
		int max = 0;
		File workDir = new File(Places.getUserDirectory(), "var/log");
		for (File f : workDir.listFiles()) {
			if (!f.isFile()) {
				continue;
			}
			String name = f.getName();
			if (!name.startsWith(NAME_FILE_LOG + ".")) {
				continue;
			}
			// Takes the number after the last dot, for example 2 for events.csv.2. The highest
			// number seen drives the shift below.
			String suffix = name.substring(name.lastIndexOf('.') + 1);
			int num = Integer.parseInt(suffix);
			if (num > max) {
				max = num;
			}
		}
		// Shifts backups up by one, starting from the highest, and deletes any at or beyond
		// maxFiles - 1. With maxFiles 3 and events.csv.1 and .2 present, .2 is deleted and .1
		// becomes .2. The current file then becomes .1, leaving at most three files.
		while (max > 0) {
			File f1 = new File(workDir, NAME_FILE_LOG + "." + Integer.toString(max));
			if (max < maxFiles - 1) {
				File f2 = new File(workDir,
						NAME_FILE_LOG + "." + Integer.toString(max + 1));
				f1.renameTo(f2);
			} else {
				f1.delete();
			}
			max--;
		}
		File old = new File(workDir, NAME_FILE_LOG);
		if (old.exists()) {
			File target = new File(old.getPath() + ".1");
			old.renameTo(target);
		}
		// The returned path no longer exists after the rename; the first append creates it again.
		return old;
	}
	
	public void printHeader(JTable table) {
		String[] headerTable = new String[table.getColumnCount()];
		JTableHeader header = table.getTableHeader();
		TableColumnModel col = table.getColumnModel();
		for (int i = 0; i < col.getColumnCount(); i++) {
			TableColumn tc = col.getColumn(i);
			Object headerValue = tc.getHeaderValue();
			// Each column title is taken from the header renderer's label, so the CSV header
			// matches the text shown in the table.
			Component comp = header.getDefaultRenderer()
				.getTableCellRendererComponent(table, headerValue,
					false, false, 0, i);
			headerTable[i] = ((JLabel) comp).getText();
		}
		write(headerTable);
	}
	
	/**
	 * Synchronized because the shared DateFormat is not thread-safe. Null message and notes become
	 * empty strings, so every event row keeps eight columns.
	 */
	public synchronized void write(EventTableEntry event) {
		List<String> result = new ArrayList<String>();
		result.add(DATE_FORMAT.format(event.getTimestamp()));
		result.add(event.getDeviceName());
		result.add(event.getSourceName());
		result.add(CombinedEventLook.getInstance().getTypeDescription(event.getEvent()));
		result.add((event.getMessage() != null)? event.getMessage() : "");
		result.add((event.getNote1() != null)? event.getNote1() : "");
		result.add((event.getNote2() != null)? event.getNote2() : "");
		result.add((event.getNote3() != null)? event.getNote3() : "");
		write(result.toArray(new String[0]));
	}
	
	private void write(final String[] values) {
		executor.execute(new Runnable() {
			public void run() {
				try (FileWriter fw = new FileWriter(fileLog, true)) {
					try (BufferedWriter bw = new BufferedWriter(fw)) {
						try (PrintWriter out = new PrintWriter(bw, true)) {
							// Every value, including the last, is followed by the separator, so a
							// row of eight values ends with a semicolon.
							for (String value : values) {
								out.print(value);
								out.print(COLUMN_SEPARATOR);
							}
							out.println();
						}
					}
				} catch (IOException e) {
					// A failed write is logged and only that row is lost. The executor goes on
					// with the next queued row.
					log.error("Error writing event in log file");
				}
			}
		});
	}
}
