/*
 * Shows a grid of views, one, four, nine or sixteen cells, in a single top component reached
 * through getDefault. All sixteen cells exist for the whole lifetime, and a layout only decides
 * how many of them, from the first, are placed in the grid. Imported data, from importContent or a
 * drop on a cell, goes through converterFor, which checks the static blacklist and then the
 * registered converters. The converter's views go into cells that already show them, into the drop
 * cell, into free cells, or into the selected cell. The selected cell is highlighted, and its
 * view's lookup is published through the static SELECTION lookup.
 */
package com.norteto.ui.multipanel;

import com.norteto.cms.ui.videopanel.VideoComponent;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.Serializable;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.openide.util.Lookup;
import org.openide.util.NbBundle;
import org.openide.util.lookup.ProxyLookup;
import org.openide.windows.TopComponent;

/**
 * Grid of views (see {@link QuadLayout}). Content comes in through {@link #importContent} or by
 * drag and drop, converted by the first registered {@link ViewConverter} that accepts its flavor.
 */
public final class MultipanelTopComponent extends TopComponent {

    private static final String PREFERRED_ID = "MultipanelTopComponent";
    private static final Color SELECTED_COLOR = new Color(0x3399FF);
    /**
     * Static, so a blacklisted flavor is refused for every import until it is removed.
     */
    private static final Set<DataFlavor> IMPORT_BLACKLIST = new HashSet<>();
    private static final SelectionLookup SELECTION = new SelectionLookup();
    private static MultipanelTopComponent instance;

    /**
     * Sized for the largest grid, L16, so that changing the layout never creates or drops cells.
     */
    private final Cell[] cells = new Cell[QuadLayout.L16.side * QuadLayout.L16.side];
    private final JPanel grid = new JPanel();
    /**
     * Indexed by the layout's ordinal.
     */
    private final JToggleButton[] layoutButtons = new JToggleButton[QuadLayout.values().length];
    private QuadLayout quadLayout;
    private boolean quadLayoutEditable = true;
    private Cell selected;

    private MultipanelTopComponent() {
        setName(NbBundle.getMessage(MultipanelTopComponent.class, "CTL_MultipanelTopComponent"));
        setLayout(new BorderLayout());
        final JToolBar bar = new JToolBar();
        bar.setFloatable(false);
        for (final QuadLayout l : QuadLayout.values()) {
            final JToggleButton b = new JToggleButton(String.valueOf(l.side * l.side));
            // Each button carries its own layout l; a click while the layout is not editable only
            // resets the buttons.
            b.addActionListener(e -> setQuadLayout(l));
            layoutButtons[l.ordinal()] = b;
            bar.add(b);
        }
        for (int i = 0; i < cells.length; i++) {
            cells[i] = new Cell();
        }
        add(bar, BorderLayout.NORTH);
        add(grid, BorderLayout.CENTER);
        // Must be set before setQuadLayout, which calls selected.isShowingIn and select, and
        // select updates the old selected cell's border.
        selected = cells[0];
        setQuadLayout(QuadLayout.L4);
        // setQuadLayout does not reselect cells[0] here because it is already in the grid, so this
        // call publishes the first selection lookup and border.
        select(cells[0]);
    }

    /**
     * Lazily creates the one instance; synchronized so that concurrent callers get the same one.
     */
    public static synchronized MultipanelTopComponent getDefault() {
        if (instance == null) {
            instance = new MultipanelTopComponent();
        }
        return instance;
    }

    /** The lookup of the selected view, empty when the selected cell is empty. */
    public static Lookup getSelectionLookup() {
        return SELECTION;
    }

    public static void addToGlobalImportBlacklist(Set<DataFlavor> flavors) {
        IMPORT_BLACKLIST.addAll(flavors);
    }

    public static void removeFromGlobalImportBlacklist(Set<DataFlavor> flavors) {
        IMPORT_BLACKLIST.removeAll(flavors);
    }

    public void importContent(DataFlavor flavor, Object data) {
        importContent(flavor, data, null);
    }

    /**
     * For each view: reuse the cell already showing it. Otherwise the first view takes target when
     * given, else a free cell, and the selected cell when none is free. Later views stop at the
     * first one with no free cell. Example: three new views dropped nowhere on a full L4 grid that
     * cannot grow. The first replaces the selected cell's view, and the loop ends at the second.
     */
    private void importContent(DataFlavor flavor, Object data, Cell target) {
        final ViewConverter converter = converterFor(flavor);
        if (converter == null) {
            Logger.getLogger(MultipanelTopComponent.class.getName()).log(Level.FINE, "not imported: {0}", flavor);
            return;
        }
        boolean first = true;
        for (final ViewProvider p : converter.convertData(data)) {
            Cell cell = shownIn(p);
            if (cell == null) {
                cell = first && target != null ? target : freeCell();
                if (cell == null && !first) {
                    break;
                }
                cell = cell == null ? selected : cell;
                cell.setView(p);
            } else {
                cell.setView(p); // imported again: starts anew, e.g. a stopped playback
            }
            // Only the cell of the first view is selected, including one that was already showing
            // it.
            if (first) {
                select(cell);
                first = false;
            }
        }
    }

    private static ViewConverter converterFor(DataFlavor flavor) {
        // The blacklist is checked before any converter. Otherwise the first converter in Lookup
        // order that accepts the flavor wins.
        if (IMPORT_BLACKLIST.contains(flavor)) {
            return null;
        }
        for (final ViewConverter c : Lookup.getDefault().lookupAll(ViewConverter.class)) {
            if (c.canConvert(flavor)) {
                return c;
            }
        }
        return null;
    }

    private Cell shownIn(ViewProvider p) {
        // Only visible cells are searched; cells beyond the grid are always emptied by
        // setQuadLayout.
        for (int i = 0; i < visibleCells(); i++) {
            if (p.equals(cells[i].view)) {
                return cells[i];
            }
        }
        return null;
    }

    /** The first empty cell, growing an editable layout when full; null when none is left. */
    private Cell freeCell() {
        // Each pass grows the layout by one step. Example: a full L4 grid becomes L9 and cells[4]
        // is returned. The loop ends at L16 or when the layout is not editable.
        while (true) {
            for (int i = 0; i < visibleCells(); i++) {
                if (cells[i].view == null) {
                    return cells[i];
                }
            }
            if (!quadLayoutEditable || quadLayout == QuadLayout.L16) {
                return null;
            }
            setQuadLayout(QuadLayout.values()[quadLayout.ordinal() + 1]);
        }
    }

    public void clear() {
        // Covers all sixteen cells; setView(null) stops each VideoComponent.
        for (final Cell c : cells) {
            c.setView(null);
        }
    }

    public QuadLayout getQuadLayout() {
        return quadLayout;
    }

    /** Ignored while the layout is not editable. Views beyond the new grid are removed. */
    public void setQuadLayout(QuadLayout layout) {
        // A refused change still runs updateButtons, so a toggle button clicked meanwhile returns
        // to the current layout's state.
        if (quadLayoutEditable) {
            quadLayout = layout;
            grid.removeAll();
            grid.setLayout(new GridLayout(layout.side, layout.side));
            for (int i = 0; i < cells.length; i++) {
                if (i < visibleCells()) {
                    grid.add(cells[i]);
                } else {
                    // Example L9 to L4: cells 4 to 15 lose their views and their video is stopped.
                    cells[i].setView(null);
                }
            }
            // The selection moves to the first cell when its cell has left the grid.
            if (!selected.isShowingIn(grid)) {
                select(cells[0]);
            }
            grid.revalidate();
            grid.repaint();
        }
        updateButtons();
    }

    public void setQuadLayoutEditable(boolean editable) {
        quadLayoutEditable = editable;
        updateButtons();
    }

    private void updateButtons() {
        for (final QuadLayout l : QuadLayout.values()) {
            layoutButtons[l.ordinal()].setSelected(l == quadLayout);
            layoutButtons[l.ordinal()].setEnabled(quadLayoutEditable);
        }
    }

    private int visibleCells() {
        return quadLayout.side * quadLayout.side;
    }

    /**
     * The old cell's border is updated after selected changes, because updateBorder reads selected
     * to decide on the highlight.
     */
    private void select(Cell cell) {
        final Cell old = selected;
        selected = cell;
        SELECTION.show(cell.view);
        old.updateBorder();
        cell.updateBorder();
    }

    @Override
    protected void componentClosed() {
        // Closing the window empties every cell, which stops their streams.
        clear();
    }

    @Override
    public int getPersistenceType() {
        return PERSISTENCE_ALWAYS;
    }

    @Override
    protected String preferredID() {
        return PREFERRED_ID;
    }

    @Override
    protected Object writeReplace() {
        // With PERSISTENCE_ALWAYS the window is serialized. The helper's readResolve hands back
        // the singleton rather than a second instance.
        return new ResolvableHelper();
    }

    static final class ResolvableHelper implements Serializable {

        private static final long serialVersionUID = 1L;

        public Object readResolve() {
            return MultipanelTopComponent.getDefault();
        }
    }

    private static final class SelectionLookup extends ProxyLookup {

        void show(ViewProvider view) {
            // An empty lookup array makes the selection lookup empty when the cell has no view.
            setLookups(view == null ? new Lookup[0] : new Lookup[]{view.getLookup()});
        }
    }

    /** One place of the grid: the view's component with its border and overlay text. */
    private final class Cell extends JPanel implements ChangeListener {

        private ViewProvider view;
        private JComponent component;

        Cell() {
            super(new BorderLayout());
            setBackground(Color.DARK_GRAY);
            // Each cell has its own handler, so a drop knows its target cell.
            setTransferHandler(new Importer(this));
            addMouseListener(new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent e) {
                    select(Cell.this);
                }
            });
            updateBorder();
        }

        boolean isShowingIn(JPanel parent) {
            return getParent() == parent;
        }

        /**
         * The old view's listener is removed, its VideoComponent is stopped and its component is
         * removed before the new view is added.
         */
        void setView(ViewProvider p) {
            if (view != null) {
                view.removeChangeListener(this);
                if (component instanceof VideoComponent) {
                    ((VideoComponent) component).stop();
                }
                removeAll();
            }
            view = p;
            component = null;
            if (p != null) {
                component = p.getComponent();
                add(component);
                p.addChangeListener(this);
            }
            // The published lookup follows the view of the selected cell.
            if (selected == this) {
                SELECTION.show(p);
            }
            updateBorder();
            revalidate();
            repaint();
        }

        void updateBorder() {
            final Color c;
            // Precedence: a forced view color, then the selection color, then the view's own
            // color, then black for an empty cell.
            if (view != null && view.forceBorderColor()) {
                c = view.getBorderColor();
            } else if (selected == this) {
                c = SELECTED_COLOR;
            } else {
                c = view != null ? view.getBorderColor() : Color.BLACK;
            }
            setBorder(BorderFactory.createLineBorder(c, 2));
        }

        @Override
        public void stateChanged(ChangeEvent e) {
            // The update is posted to the Swing event thread whatever thread fires the change.
            SwingUtilities.invokeLater(() -> {
                updateBorder();
                repaint();
            });
        }

        @Override
        public boolean isOptimizedDrawingEnabled() {
            // the overlay text is painted over the child, so the child never paints alone
            return false;
        }

        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            // The background image is read from UIManager and drawn centered only in empty cells.
            // Example: a 200x100 cell and a 64x64 image give (68, 18).
            final Object bg = UIManager.get("com.norteto.ui.multipanel.bgimage");
            if (view == null && bg instanceof Image) {
                final Image img = (Image) bg;
                g.drawImage(img, (getWidth() - img.getWidth(this)) / 2, (getHeight() - img.getHeight(this)) / 2, this);
            }
        }

        @Override
        protected void paintChildren(Graphics g) {
            super.paintChildren(g);
            // Drawn black one pixel lower and to the right, then white, as a shadow that keeps the
            // text legible on any video.
            final String text = view != null ? view.getOverlayText() : null;
            if (text != null) {
                g.setColor(Color.BLACK);
                g.drawString(text, 7, 17);
                g.setColor(Color.WHITE);
                g.drawString(text, 6, 16);
            }
        }
    }

    /** Drops onto a cell: the first view goes into that cell. */
    private final class Importer extends TransferHandler {

        private final Cell cell;

        Importer(Cell cell) {
            this.cell = cell;
        }

        /**
         * The first offered flavor that has a converter, or null.
         */
        private DataFlavor flavor(DataFlavor[] flavors) {
            for (final DataFlavor f : flavors) {
                if (converterFor(f) != null) {
                    return f;
                }
            }
            return null;
        }

        @Override
        public boolean canImport(TransferSupport support) {
            if (flavor(support.getDataFlavors()) == null) {
                return false;
            }
            // Copy is chosen when the source allows it.
            if (support.isDrop() && (support.getSourceDropActions() & DnDConstants.ACTION_COPY) != 0) {
                support.setDropAction(DnDConstants.ACTION_COPY);
            }
            return true;
        }

        @Override
        public boolean importData(TransferSupport support) {
            final DataFlavor f = flavor(support.getDataFlavors());
            try {
                // getTransferData or the import may throw; the drop is logged and reported as
                // failed.
                importContent(f, support.getTransferable().getTransferData(f), cell);
                return true;
            } catch (Exception ex) {
                Logger.getLogger(MultipanelTopComponent.class.getName()).log(Level.INFO, "drop failed", ex);
                return false;
            }
        }
    }
}
