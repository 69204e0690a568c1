package com.norteto.ui.multipanel;

import java.awt.datatransfer.DataFlavor;
import java.util.List;

/** Turns imported data into views; registered in the default Lookup. */
public interface ViewConverter {

    boolean canConvert(DataFlavor flavor);

    List<ViewProvider> convertData(Object data);
}
