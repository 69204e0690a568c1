/*
 * Asks for a target file with a save dialog, forces a .csv extension, and writes the table's
 * header line and rows into it as UTF-8. Rows and columns are read through the table's view
 * indices, so sorting, filtering and moved or hidden columns are reflected. The table must be set
 * with setTable before the action runs, since both the dialog and write use it.
 */
package com.norteto.util.swing.table;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.DateFormat;
import java.util.Date;
import java.util.stream.IntStream;

import javax.swing.AbstractAction;
import javax.swing.JFileChooser;
import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.openide.util.Exceptions;
import org.openide.util.NbBundle;

/**
 * Writes a table as it is shown (visible columns and rows, in view order) to a CSV file chosen by
 * the user: the selected rows, or every row when none is selected.
 */
public class ActionCsvExport extends AbstractAction implements ListSelectionListener {

    private JTable table;

    public ActionCsvExport() {
        super(NbBundle.getMessage(ActionCsvExport.class, "CTL_ActionCsvExport"));
        putValue(SHORT_DESCRIPTION, NbBundle.getMessage(ActionCsvExport.class, "HINT_ActionCsvExport"));
    }

    public void setTable(JTable table) {
        this.table = table;
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        // The selection is read when the export runs.
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        final JFileChooser chooser = new JFileChooser();
        chooser.setFileFilter(new FileNameExtensionFilter("CSV", "csv"));
        if (chooser.showSaveDialog(table) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        File file = chooser.getSelectedFile();
        // The extension check ignores case, so "data.CSV" is kept and "data" becomes "data.csv".
        // Files.newBufferedWriter with no options creates the file or truncates an existing one.
        if (!file.getName().toLowerCase().endsWith(".csv")) {
            file = new File(file.getPath() + ".csv");
        }
        try (Writer out = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
            write(table, out);
        } catch (IOException ex) {
            // Write errors go to the platform's exception handler instead of being thrown to the
            // caller.
            Exceptions.printStackTrace(ex);
        }
    }

    static void write(JTable table, Writer out) throws IOException {
        int[] rows = table.getSelectedRows();
        // Every row is exported when nothing is selected or when row selection is switched off.
        if (rows.length == 0 || !table.getRowSelectionAllowed()) {
            rows = IntStream.range(0, table.getRowCount()).toArray();
        }
        final DateFormat dateFormat = DateFormat.getDateTimeInstance();
        final StringBuilder line = new StringBuilder();
        for (int c = 0; c < table.getColumnCount(); c++) {
            line.append(c == 0 ? "" : ",").append(cell(table.getColumnName(c)));
        }
        out.write(line.append("\r\n").toString());
        for (int row : rows) {
            line.setLength(0);
            for (int c = 0; c < table.getColumnCount(); c++) {
                final Object value = table.getValueAt(row, c);
                // Dates use the default locale's date-time format, other values use toString, and
                // null becomes an empty cell.
                line.append(c == 0 ? "" : ",").append(cell(value instanceof Date ? dateFormat.format(value) : value));
            }
            out.write(line.append("\r\n").toString());
        }
    }

    private static String cell(Object value) {
        final String s = value == null ? "" : value.toString();
        // (?s) lets . cross line breaks, so a quote, comma, CR or LF anywhere wraps the value in
        // quotes with its inner quotes doubled; for example, a "b",c becomes "a ""b"",c".
        return s.matches("(?s).*[\",\r\n].*") ? '"' + s.replace("\"", "\"\"") + '"' : s;
    }
}
