/*
 * Prints one event's detail view on a single page. A caller builds the view with
 * buildComponentToPrint and passes it to the constructor, which places it in a frame that is never
 * shown. prePrinting then turns panel backgrounds white and packs that frame, which gives the
 * component the size that print divides by. printReport shows the print dialog, and the print job
 * calls back into print, which scales the view to fit the page and paints it with double buffering
 * switched off.
 */
package com.norteto.cms.ui.event;

import com.norteto.cms.ui.event.spi.EventDisplayer;
import com.norteto.cms.ui.event.spi.EventDisplayerFactoryProvider;
import com.norteto.cms.ui.event.table.EventTableEntry;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.text.DateFormat;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.RepaintManager;

import org.openide.util.Exceptions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Printing detail of event
 */
public class EventDetailPrintReport implements Printable {

    private Component componentToBePrinted;
    private final static DateFormat DATE_FORMAT = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
    private final static Logger log = LoggerFactory.getLogger(EventDetailPrintReport.class);
    private JFrame win;

    public EventDetailPrintReport(Component componentToBePrinted) {
        this.componentToBePrinted = componentToBePrinted;
        // The frame is a parent for the component so that pack can lay it out and size it.
        win = new JFrame("To make content displayable");
        win.getContentPane().add(componentToBePrinted);
    }

    public void printReport() {

        PrinterJob printerJob = PrinterJob.getPrinterJob();

        printerJob.setPrintable(this);
        // If the user cancels the dialog, printDialog returns false and nothing is printed.
        if (printerJob.printDialog()) {
            try {
                printerJob.print();
            } catch (PrinterException pe) {
                Exceptions.printStackTrace(pe);
            }
        }

    }

    @Override
    public int print(Graphics g, PageFormat pageFormat, int pageIndex) {
        // Only page index 0 exists, because the whole view is scaled onto one page.
        if (pageIndex > 0) {
            return (NO_SUCH_PAGE);
        } else {
            Graphics2D g2d = (Graphics2D) g;
            g2d.translate(pageFormat.getImageableX(), pageFormat.getImageableY());

            double scaleY = pageFormat.getImageableHeight() / componentToBePrinted.getHeight();
            double scaleX = pageFormat.getImageableWidth() / componentToBePrinted.getWidth();
            // Taking the smaller factor keeps the aspect ratio. For example, a 468x648 area and a
            // 600x400 component give scaleX 0.78 and scaleY 1.62, so 0.78 is used and the width
            // fits.
            double scale = Math.min(scaleY, scaleX);

            g2d.scale(scale, scale);

            // The global RepaintManager flag is off only for this paint call and is switched back
            // on right after it.
            disableDoubleBuffering(componentToBePrinted);

            componentToBePrinted.paint(g2d);

            enableDoubleBuffering(componentToBePrinted);

            return (PAGE_EXISTS);
        }
    }

    /**
     * Turns double buffering off globally while printing.
     *
     * @see #enableDoubleBuffering(Component)
     */
    public void disableDoubleBuffering(Component c) {
        RepaintManager currentManager = RepaintManager.currentManager(c);
        currentManager.setDoubleBufferingEnabled(false);
    }

    /**
     * Re-enables double buffering globally.
     */
    public void enableDoubleBuffering(Component c) {
        RepaintManager currentManager = RepaintManager.currentManager(c);
        currentManager.setDoubleBufferingEnabled(true);
    }

    /**
     * Create component with event detail
     *
     * @param event - event
     * @return Component to print
     */
    public static Component buildComponentToPrint(EventTableEntry event) {
        if (event != null) {


            // The factory is looked up by the event's type, and that factory then creates the
            // displayer for the same type.
            EventDisplayer disp = EventDisplayerFactoryProvider.getInstance().getEventDisplayerFactory(event.getType()).createEventDisplayer(event.getType());
            disp.setEvent(event);
            return disp;

        } else {
            return null;
        }
    }

    public void prePrinting() {
        whiten(componentToBePrinted);
        win.pack();
    }

    private void whiten(Component component) {

        // Only JPanels and the panels nested inside them are recolored; other components and their
        // children are left unchanged.
        if (component instanceof JPanel) {
            JPanel panel = (JPanel) component;
            panel.setBackground(Color.WHITE);
            Component[] components = panel.getComponents();
            for (Component child : components) {
                this.whiten(child);
            }
        }
    }
}
