/*
 * Describes an editable table. The provider states the column count, names, classes, editability
 * and preferred widths, the row count bounds and whether rows may be moved. It reads or writes the
 * whole table as a Configuration. ConfigurationImpl is a ready Configuration held as a list of
 * Object arrays, one cell per column, with cell types checked against the provider's column
 * classes. InvalidValue may carry a separate localized message for display.
 */
package com.norteto.cms.device.spi;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public interface ConfigurationTableProvider {
    String getName();
    int getColumnCount();
    String getColumnName(int column);
    Class<?> getColumnClass(int column);
    boolean isColumnEditable(int column);
    int getColumnPreferredWidth(int column);
    int getMinRowCount();
    int getMaxRowCount();
    boolean canMoveRows();
    Configuration getConfiguration() throws IOException;
    void setConfiguration(Configuration configuration) throws InvalidValue, IOException;

    @SuppressWarnings("serial")
    public static class InvalidValue extends Exception {
        private final String localizedMessage;

        public InvalidValue(String message, String localizedMessage) {
            super(message);
            this.localizedMessage = localizedMessage;
        }

        @Override
        public String getLocalizedMessage() {
            // Falls back to the plain message when no localized text was given.
            return (localizedMessage != null) ? localizedMessage : getMessage();
        }
    }

    interface Configuration {
        public int getRowCount() throws IOException;
        public void setValueAt(Object value, int row, int column) throws InvalidValue, IOException;
        public Object getValueAt(int row, int column) throws IOException;
        public void addRow() throws IOException;
        public void removeRow(int row) throws IOException;
        public void swapRows(int i, int j) throws IOException;
    }

    /**
     * Each row is an array whose length equals the column count, and each non-null cell is an
     * instance of its column's class. This is checked by assertions when rows are supplied or
     * created, and by setValueAt on writes.
     */
    static class ConfigurationImpl implements Configuration {
        protected final ConfigurationTableProvider tableProvider;
        protected final List<Object[]> rows;

        public ConfigurationImpl(ConfigurationTableProvider tableProvider, List<Object[]> initialRows, boolean copy) {
            assert tableProvider != null && initialRows != null;
            this.tableProvider = tableProvider;
            // When copy is true, each row array is cloned so later edits leave the caller's arrays
            // alone, but the cell objects stay shared. When copy is false, the caller's list
            // itself is edited.
            this.rows = copy ? clone(initialRows) : initialRows;
            // Inside an assert, so the full row check runs only when assertions are enabled.
            assert checkRows();
        }

        @Override
        public int getRowCount() {
            return rows.size();
        }

        @Override
        public void setValueAt(Object value, int row, int column) throws InvalidValue {
            // Null is always accepted. Otherwise the value must be an instance of the column
            // class: an Integer passes for a Number column, while a String in an Integer column
            // throws ClassCastException. A row or column out of range fails with an index
            // exception from the list or the array.
            if (value != null && !tableProvider.getColumnClass(column).isAssignableFrom(value.getClass()))
                throw new ClassCastException();
            rows.get(row)[column] = value;
        }

        @Override
        public Object getValueAt(int row, int column) {
            Object value = rows.get(row)[column];
            assert value == null || tableProvider.getColumnClass(column).isAssignableFrom(value.getClass());
            return value;
        }

        @Override
        public void addRow() {
            rows.add(newRow());
        }

        @Override
        public void removeRow(int row) {
            // An int argument selects List.remove by index, so the later rows shift up by one.
            rows.remove(row);
        }

        @Override
        public void swapRows(int i, int j) {
            Collections.swap(rows, i, j);
        }

        public List<Object[]> getRowListCopy() {
            // Clones each row array, so the caller may edit the copy without touching this table's
            // rows.
            return clone(rows);
        }

        /**
         * Rejects a null row, a wrong length, or any cell whose class is not assignable to its
         * column class.
         */
        protected final boolean checkRow(Object[] row) {
            if (row == null || row.length != tableProvider.getColumnCount())
                return false;
            for (int i = 0; i < row.length; ++i) {
                Object value = row[i];
                if (value != null && !tableProvider.getColumnClass(i).isAssignableFrom(value.getClass()))
                    return false;
            }
            return true;
        }

        private boolean checkRows() {
            for (Object[] row : rows)
                if (!checkRow(row))
                    return false;
            return true;
        }

        /**
         * Fills a default per column: Boolean gives FALSE, and a Number subtype is built from the
         * string "0" through its String constructor. Columns Boolean, Integer and Double therefore
         * give [FALSE, 0, 0.0]. Any other class needs a public no-argument constructor.
         */
        private Object[] newRow() {
            Object[] row = new Object[tableProvider.getColumnCount()];
            for (int i = 0; i < row.length; ++i) {
                try {
                    Class<?> c = tableProvider.getColumnClass(i);
                    if (c == Boolean.class)
                        row[i] = Boolean.FALSE;
                    else if (Number.class.isAssignableFrom(c))
                        row[i] = c.getConstructor(String.class).newInstance("0");
                    else
                        row[i] = c.newInstance();
                } catch (Exception e) {
                    // Any reflection failure ends here. A column class of Number itself, for
                    // example, has no String constructor.
                    throw new UnsupportedOperationException(e);
                }
            }
            assert checkRow(row);
            return row;
        }

        /**
         * Copies one level deep: a new list of cloned arrays, whose cell objects are shared with
         * the source.
         */
        private static List<Object[]> clone(List<Object[]> rows) {
            List<Object[]> copy = new ArrayList<Object[]>(rows.size());
            for (Object[] row : rows)
                copy.add(row.clone());
            return copy;
        }
    }
}
