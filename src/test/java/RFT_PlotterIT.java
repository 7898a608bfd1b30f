/*
 * Integration tests that start the plotter plugin on its own thread, answer its folder chooser,
 * and press buttons in its mode dialog and in the chart windows' Edit menu. They then check the
 * JFreeChart objects behind the charts that appear. Each test first writes spreadsheet tables into
 * a per-test temporary folder, and start selects that folder in the chooser. The helpers find
 * Swing components by walking every showing window, so an assertion sees whatever is on screen at
 * that moment. Charts are read back as their titles, outline series names and the paint of each
 * dot series.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.Range;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Drives the plugin as a user does in ImageJ: run(""), the folder chooser, the mode dialog and
 * the chart windows' Edit menu. Runs on the built jar, where the outlines are.
 */
public class RFT_PlotterIT {
    /**
     * JUnit gives each test a fresh empty folder here; table writes into it and start selects it.
     */
    @TempDir
    Path dir;

    @AfterEach
    void closeWindows() {
        // Without this, charts and dialogs from an earlier test would still be showing and would
        // be picked up by showing, button and charts.
        for (Window window : Window.getWindows()) window.dispose();
    }

    @Test
    void plotOverlaysDrawsOneChartPerSegment() throws Exception {
        // Groups 0 and 1 in S1 are expected as black then blue dots, and group 2 in S2 as red.
        table("coordinates1.xls", new Object[] {"A:1", "S1", 100, 50, 0},
                new Object[] {"A:2", "S1", 60, 40, 1});
        // Written in a subfolder and as .xlsx, so the S2 chart shows that files below the top
        // folder and both formats are read.
        table("sub/coordinates2.xlsx", new Object[] {"B:1", "S2", 10, 10, 2});
        // Its S9 row must not appear among the charts, so a file with this name is expected to be
        // left out.
        table("results.xls", new Object[] {"D:1", "S9", 1, 1, 0});
        start(dir.toFile());
        click("OK");
        // An empty list counts every chart now showing as new.
        Map<String, JFreeChart> charts = charts(List.of());
        assertEquals(Set.of("S1", "S2"), charts.keySet());
        assertEquals(Set.of("inner", "outer"), laminae(charts.get("S1")));
        assertEquals(List.of(Color.BLACK, Color.BLUE), dots(charts.get("S1")));
        assertEquals(Set.of(), laminae(charts.get("S2")));
        assertEquals(List.of(Color.RED), dots(charts.get("S2")));
    }

    @Test
    void plotIndividualsDrawsOneChartPerImage() throws Exception {
        // Names are split at the colon: A:1 and A:2 belong to image A even across segments S1 and
        // S2, and B, with no colon, is its own image.
        table("coordinates.xls", new Object[] {"A:1", "S1", 100, 50, 0},
                new Object[] {"A:2", "S2", 60, 40, 1}, new Object[] {"B", "S2", 10, 10, 2});
        start(dir.toFile());
        click("Plot Individuals");
        click("OK");
        Map<String, JFreeChart> charts = charts(List.of());
        // In this mode the chart titles are image names, not segments.
        assertEquals(Set.of("A", "B"), charts.keySet());
        assertEquals(Set.of("inner", "outer"), laminae(charts.get("A")));
        assertEquals(List.of(Color.BLACK, Color.BLUE), dots(charts.get("A")));
        assertEquals(Set.of(), laminae(charts.get("B")));
    }

    @Test
    void editPointColorsRedrawsWithTheChosenColour() throws Exception {
        table("coordinates.xls", new Object[] {"A:1", "S1", 100, 50, 0},
                new Object[] {"A:2", "S1", 60, 40, 1}, new Object[] {"B:1", "S2", 10, 10, 2});
        start(dir.toFile());
        click("OK");
        // Update Plot, Plot Individuals picked, and the dialog closed without OK: still overlays.
        menu(showing(ChartPanel.class).get(0), 1);
        click("Plot Individuals");
        closeDialog();
        // Kept so that charts can tell the panels drawn after the colour change from these.
        List<ChartPanel> before = showing(ChartPanel.class);
        menu(before.get(0), 0);
        List<JComboBox> groups = showing(JComboBox.class);
        // The second combo box is expected to set the colour of group 1, so S1's dots become black
        // then orange; it is set on the event thread because Swing components belong to that
        // thread.
        SwingUtilities.invokeAndWait(() -> groups.get(1).setSelectedItem("Orange"));
        click("OK");
        Map<String, JFreeChart> charts = charts(before);
        // Still titled by segment, so closing the Update Plot dialog without OK left the mode at
        // Plot Overlays.
        assertEquals(Set.of("S1", "S2"), charts.keySet());
        assertEquals(List.of(Color.BLACK, Color.ORANGE), dots(charts.get("S1")));
    }

    @Test
    void updatePlotReadsTheFolderAgainInTheLastMode() throws Exception {
        table("coordinates.xls", new Object[] {"A:1", "S1", 100, 50, 0},
                new Object[] {"A:2", "S1", 60, 40, 1}, new Object[] {"B:1", "S1", 10, 10, 2});
        start(dir.toFile());
        click("Plot Individuals");
        click("OK");
        // Rewriting the same file drops row A:2, so a redraw that reads the folder again gives A a
        // single dot.
        table("coordinates.xls", new Object[] {"A:1", "S1", 100, 50, 0},
                new Object[] {"B:1", "S1", 10, 10, 2});
        List<ChartPanel> before = showing(ChartPanel.class);
        menu(before.get(0), 1);
        // The dialog opened by Update Plot preselects the mode used last, Plot Individuals.
        assertTrue(button("Plot Individuals").isSelected());
        assertFalse(button("Plot Overlays").isSelected());
        click("OK");
        Map<String, JFreeChart> charts = charts(before);
        assertEquals(Set.of("A", "B"), charts.keySet());
        // One black dot for A shows the table was read again and not reused from the first run.
        assertEquals(List.of(Color.BLACK), dots(charts.get("A")));
    }

    @Test
    void cancellingTheChooserOrClosingTheDialogEndsOnlyThePlugin() throws Exception {
        // Cancelling the chooser must leave no dialog, so no button is showing anywhere.
        start(null);
        assertEquals(List.of(), showing(AbstractButton.class));

        start(dir.toFile());
        // Closing the dialog with its window button must dispose it, and the test going on to this
        // assert shows the JVM was not ended with it.
        assertFalse(closeDialog().isDisplayable());
    }

    @Test
    void rowsThatCannotBePlottedAreSkipped() throws Exception {
        // Header only, so this file adds no chart.
        table("coordinates0.xls");
        // A:2 has a text RX and A:3 an empty Group; only A:1 is expected to give a dot.
        table("coordinates1.xls", new Object[] {"A:1", "S1", 100, 50, 0},
                new Object[] {"A:2", "S1", "x", 40, 1}, new Object[] {"A:3", "S1", 50, 50, ""});
        start(dir.toFile());
        click("OK");
        Map<String, JFreeChart> charts = charts(List.of());
        assertEquals(Set.of("S1"), charts.keySet());
        assertEquals(List.of(Color.BLACK), dots(charts.get("S1")));

        // Outlines read from a jar that holds the plugin, a T1 file with rows that are no points,
        // and a T10 file, which is not T1's.
        File jar = dir.resolve("outlines.jar").toFile();
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            out.putNextEntry(new JarEntry("RFT_Plotter.class"));
            out.write(RFT_Plotter.class.getResourceAsStream("/RFT_Plotter.class").readAllBytes());
            out.putNextEntry(new JarEntry("ROIOUTLINES/T1_edge.csv"));
            // Below the header, x,3 has a value that is not a number and 4 has only one value, so
            // only 1,2 and 5,6 are expected as points, which gives the item count of 2.
            out.write("Rxpoints,Rypoints\n1,2\nx,3\n4\n5,6\n".getBytes());
            // Its name also starts with T1, so asking for T1 must not match T10 by prefix; the
            // series count of 1 checks this.
            out.putNextEntry(new JarEntry("ROIOUTLINES/T10_edge.csv"));
            out.write("Rxpoints,Rypoints\n0,0\n".getBytes());
        }
        ClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()},
                getClass().getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                // Only RFT_Plotter is defined from the jar itself, which skips the parent-first
                // lookup that would return the class already on the test class path. Every other
                // class, JFreeChart included, still comes from the parent, so the returned
                // collection can be cast here.
                return name.equals("RFT_Plotter") ? findClass(name) : super.loadClass(name, resolve);
            }
        };
        Object plotter = loader.loadClass("RFT_Plotter").getConstructor().newInstance();
        // Called by reflection because the jar's RFT_Plotter is a different class from the one
        // this test is compiled against.
        XYSeriesCollection outline = (XYSeriesCollection) plotter.getClass()
                .getMethod("loadOutlineDataFromJar", String.class).invoke(plotter, "T1");
        assertEquals(1, outline.getSeriesCount());
        // The series key is the part of the file name between T1_ and .csv.
        assertEquals("edge", outline.getSeries(0).getKey());
        assertEquals(2, outline.getSeries(0).getItemCount());
    }

    @Test
    void aGroupOutsideTheSchemeOrAFolderGoneStopsThePlot() throws Exception {
        // Group 10 is expected to lie outside the colour scheme.
        table("coordinates.xls", new Object[] {"A:1", "S1", 100, 50, 10});
        start(dir.toFile());
        // invokeAndWait wraps any exception thrown by the button's action in an
        // InvocationTargetException, which is how an error in the plugin reaches the test.
        assertThrows(InvocationTargetException.class, () -> click("OK"));
        // The failure must come before any chart is shown.
        assertEquals(List.of(), showing(ChartPanel.class));

        File gone = dir.resolve("gone").toFile();
        gone.mkdir();
        start(gone);
        // Deleted after it was chosen but before OK, so the plugin meets a path that is no longer
        // a folder.
        gone.delete();
        Throwable error = assertThrows(InvocationTargetException.class, () -> click("OK"));
        assertEquals("File is not a directory", error.getCause().getMessage());
    }

    @Test
    void axisEqualGivesBothAxesTheSameScale() throws Exception {
        XYSeries data = new XYSeries("data");
        // The data spans 50 across (25 to 75) and 20 up (20 to 40), centred on (50, 30).
        data.add(25, 20);
        data.add(75, 40);
        XYPlot plot = new XYPlot(new XYSeriesCollection(data), new NumberAxis(), new NumberAxis(),
                new XYLineAndShapeRenderer());
        plot.getDomainAxis().setRange(0, 100);
        plot.getRangeAxis().setRange(0, 60);
        Method axisEqual = RFT_Plotter.class.getDeclaredMethod("axisEqual", XYPlot.class);
        axisEqual.setAccessible(true);
        // Called twice, so the expected ranges are the ones a repeat call on an already adjusted
        // plot leaves.
        axisEqual.invoke(null, plot);
        axisEqual.invoke(null, plot);
        // The domain keeps its width of 100, and the range shrinks to width 40 around 30; 100 over
        // 40 is 2.5, the same ratio as the data's 50 over 20.
        assertEquals(new Range(0, 100), plot.getDomainAxis().getRange());
        assertEquals(new Range(10, 50), plot.getRangeAxis().getRange());
    }

    /** Writes a coordinates table: the header row, then rows of Name, Segment, RX, RY, Group. */
    private void table(String name, Object[]... rows) throws Exception {
        File file = dir.resolve(name).toFile();
        // Creates folders such as sub for nested names; an existing file with the same name is
        // overwritten, which the Update Plot test relies on.
        file.getParentFile().mkdirs();
        // WorkbookFactory.create(true) makes an XSSF workbook for .xlsx, and false makes an HSSF
        // one for .xls.
        try (Workbook book = WorkbookFactory.create(name.endsWith(".xlsx"));
             FileOutputStream out = new FileOutputStream(file)) {
            Row header = book.createSheet().createRow(0);
            String[] columns = {"Name", "Segment", "RX", "RY", "Group"};
            for (int c = 0; c < columns.length; c++) header.createCell(c).setCellValue(columns[c]);
            for (int r = 0; r < rows.length; r++) {
                // Data rows start at 1, under the header.
                Row row = book.getSheetAt(0).createRow(r + 1);
                for (int c = 0; c < rows[r].length; c++) {
                    // Integers become numeric cells; any other value must be a String, and an
                    // empty string still creates a cell.
                    if (rows[r][c] instanceof Integer) row.createCell(c).setCellValue((Integer) rows[r][c]);
                    else row.createCell(c).setCellValue((String) rows[r][c]);
                }
            }
            book.write(out);
        }
    }

    /** Runs the plugin as ImageJ does and picks folder in its chooser, or cancels when null. */
    private static void start(File folder) throws Exception {
        // The plugin runs on a separate thread so that this thread stays free to find and answer
        // its chooser.
        Thread plugin = new Thread(() -> new RFT_Plotter().run(""));
        plugin.start();
        JFileChooser chooser = null;
        // Polls every 100 ms for up to 100 tries, about 10 seconds, until a chooser is showing;
        // one must appear in that time, because answer is used below without a null check.
        for (int i = 0; i < 100 && chooser == null; i++, Thread.sleep(100)) {
            List<JFileChooser> shown = showing(JFileChooser.class);
            if (!shown.isEmpty()) chooser = shown.get(0);
        }
        // Copied to an effectively final local so that the lambda can use it.
        JFileChooser answer = chooser;
        SwingUtilities.invokeAndWait(() -> {
            if (folder == null) {
                answer.cancelSelection();
            } else {
                answer.setSelectedFile(folder);
                answer.approveSelection();
            }
        });
        // Waits up to 10 seconds for run to return, and goes on even if it has not.
        plugin.join(10000);
    }

    private static AbstractButton button(String command) {
        for (AbstractButton button : showing(AbstractButton.class)) {
            // The first showing button whose action command matches wins; for a button with no
            // command set, the command is its label text.
            if (button.getActionCommand().equals(command)) return button;
        }
        throw new AssertionError("No button " + command);
    }

    private static void click(String command) throws Exception {
        AbstractButton button = button(command);
        // doClick runs on the event thread, and invokeAndWait returns only after the action
        // listeners finish, rethrowing their exceptions wrapped.
        SwingUtilities.invokeAndWait(button::doClick);
    }

    /** Closes the mode dialog with its window button, and returns it. */
    private static Window closeDialog() throws Exception {
        // OK is looked up among showing buttons, so the dialog must be on screen.
        Window dialog = SwingUtilities.getWindowAncestor(button("OK"));
        // WINDOW_CLOSING acts like the title bar's close button, so the dialog's own close
        // handling runs instead of a direct dispose.
        SwingUtilities.invokeAndWait(() ->
                dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING)));
        return dialog;
    }

    /** Picks item 0 (Edit Point Colors) or 1 (Update Plot) of the chart window's Edit menu. */
    private static void menu(ChartPanel panel, int item) throws Exception {
        // Menu 0 of the frame's menu bar is the Edit menu; doClick fires the item without opening
        // the menu.
        JFrame frame = (JFrame) SwingUtilities.getWindowAncestor(panel);
        SwingUtilities.invokeAndWait(() -> frame.getJMenuBar().getMenu(0).getItem(item).doClick());
    }

    private static <T extends Component> List<T> showing(Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Window window : Window.getWindows()) {
            // Only showing windows are searched, so disposed or hidden dialogs drop out.
            if (window.isShowing()) collect(window, type, found);
        }
        return found;
    }

    private static <T extends Component> void collect(Component c, Class<T> type, List<T> found) {
        // Depth first with each parent before its children, so the order follows each window's
        // component tree.
        if (type.isInstance(c)) found.add(type.cast(c));
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) collect(child, type, found);
        }
    }

    /** The charts shown now but not before, by title. */
    private static Map<String, JFreeChart> charts(List<ChartPanel> before) {
        Map<String, JFreeChart> charts = new HashMap<>();
        for (ChartPanel panel : showing(ChartPanel.class)) {
            if (!before.contains(panel)) {
                JFreeChart chart = panel.getChart();
                // Fails if two new charts share a title.
                assertEquals(null, charts.put(chart.getTitle().getText(), chart));
            }
        }
        return charts;
    }

    private static Set<Object> laminae(JFreeChart chart) {
        // A set, so the order and repeats of outlines don't count.
        return new HashSet<>(series(chart, false));
    }

    private static List<Object> dots(JFreeChart chart) {
        return series(chart, true);
    }

    /** The outlines' lamina names, or the dots' colours in row order. */
    private static List<Object> series(JFreeChart chart, boolean dots) {
        List<Object> found = new ArrayList<>();
        XYPlot plot = chart.getXYPlot();
        for (int i = 0; i < plot.getDatasetCount(); i++) {
            XYDataset dataset = plot.getDataset(i);
            // A dataset counts as dots when the key of its first series starts with Dot; only
            // series 0 of each dataset is looked at, and null dataset slots are skipped.
            if (dataset != null && dataset.getSeriesKey(0).toString().startsWith("Dot") == dots) {
                // Colours come from the renderer at the same index as the dataset, so the list
                // follows dataset order.
                found.add(dots ? plot.getRenderer(i).getSeriesPaint(0) : dataset.getSeriesKey(0));
            }
        }
        return found;
    }
}
