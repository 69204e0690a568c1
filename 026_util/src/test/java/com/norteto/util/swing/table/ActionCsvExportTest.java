package com.norteto.util.swing.table;

import static org.junit.Assert.assertEquals;

import java.io.StringWriter;

import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import org.junit.Test;

public class ActionCsvExportTest {

    @Test
    public void writesAllRowsWithoutSelectionAndOnlySelectedOnesOtherwise() throws Exception {
        JTable table = new JTable(new DefaultTableModel(
                new Object[][]{{"a,b", "say \"hi\""}, {null, 2}}, new Object[]{"Name", "Info"}));
        StringWriter all = new StringWriter();
        ActionCsvExport.write(table, all);
        assertEquals("Name,Info\r\n\"a,b\",\"say \"\"hi\"\"\"\r\n,2\r\n", all.toString());

        table.setRowSelectionInterval(1, 1);
        StringWriter selected = new StringWriter();
        ActionCsvExport.write(table, selected);
        assertEquals("Name,Info\r\n,2\r\n", selected.toString());
    }
}
