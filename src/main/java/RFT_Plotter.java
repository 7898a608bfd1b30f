/*
 * An ImageJ plugin that asks for a folder and gathers the rows of every spreadsheet in its tree
 * whose name starts with "coordinates". It then draws RX/RY points as coloured dots over outline
 * curves stored as CSV entries in the plugin's own jar. Control runs from run to the mode dialog
 * in repaintFrame. Its OK fills allData through processDir, processFile and loadExcel, then
 * plotBySegment or plotByImage groups the rows and calls loadOutlineDataFromJar and
 * createCompositePlot once per group. The colour menu and Update Plot reuse the shared fields
 * allData, overlayMode and colorScheme, so a scan must finish before any plot.
 */
import ij.IJ;
import ij.plugin.PlugIn;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.geom.Ellipse2D;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

public class RFT_Plotter implements PlugIn {
    /**
     * Current radio choice: true gives one chart per segment, false one per image name. It
     * survives Update Plot, so the reopened dialog shows the last choice.
     */
    private boolean overlay = true;
    /**
     * Every data row from every matching spreadsheet, keyed by header text. It is cleared and
     * refilled on each OK of the mode dialog, and replotted unchanged by the colour menu's OK.
     */
    private List<Map<String, String>> allData = new ArrayList<>();
    /**
     * Default dot colour per group number 0 to 9, by index. Arrays.asList gives a fixed-size list,
     * so the colour menu can replace entries with set, but nothing can be added or removed.
     */
    private List<Color> standardColorscheme = Arrays.asList(Color.BLACK, Color.BLUE,
            Color.RED, Color.GREEN, Color.decode("#000033"), Color.decode("#ff00b6"),
            Color.decode("#005300"), Color.decode("#ffd300"), Color.decode("#009fff"),
            Color.decode("#9a4d42"));
    /**
     * The list dots are coloured from. After the first OK it is the same list object as
     * standardColorscheme, so colour edits reach it even before the colour menu's OK.
     */
    private List<Color> colorScheme = new ArrayList<>();
    private File dir;
    /**
     * Mode used at the last OK of the mode dialog. Unlike overlay, the radio buttons do not change
     * it, so a redraw from the colour menu keeps the mode of the charts already on screen.
     */
    private Boolean overlayMode = false;


    /**
     * Entry point called by ImageJ with the plugin argument. The chooser's parent frame is never
     * made visible; it only anchors the dialog.
     */
    @Override
    public void run(String arg){
        // On cancel the path from arg is used, and the plugin ends unless it names a folder.
        dir = new File(arg);
            JFrame frame = new JFrame();
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            frame.setTitle("RFT Plotter");
            frame.setSize(300, 100);
            frame.setLocationRelativeTo(null);
            JFileChooser chooser = new JFileChooser();
            chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            int returnVal = chooser.showOpenDialog(frame);
            if (returnVal == JFileChooser.APPROVE_OPTION){
                dir = chooser.getSelectedFile();
            }
            // isDirectory is false for a path that does not exist, so the plugin then ends without
            // showing anything.
            if (dir.isDirectory()){
                repaintFrame();
                }
            }

    /**
     * Shows the small mode dialog, both at start-up and from each chart's Update Plot item. Every
     * OK rescans the whole folder tree before plotting.
     */
    private void repaintFrame(){
        JFrame frame = new JFrame();
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        frame.setTitle("RFT Plotter");
        frame.setSize(300, 100);
        frame.setLocationRelativeTo(null);
        frame.setLayout(new BoxLayout(frame.getContentPane(), BoxLayout.Y_AXIS));
        JPanel radioPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
        JRadioButton overlayButton = new JRadioButton("Plot Overlays");
        overlayButton.setActionCommand("Plot Overlays");
        overlayButton.setSelected(overlay);
        radioPanel.add(overlayButton);
        JRadioButton individualButton = new JRadioButton("Plot Inividuals");
        individualButton.setActionCommand("Plot Individuals");
        individualButton.setSelected(!overlay);
        radioPanel.add(individualButton);
        // The two radio buttons are not in a ButtonGroup, so each listener clears the other to
        // keep one selected and records the choice in overlay.
        overlayButton.addActionListener(e -> {
            individualButton.setSelected(false);
            overlay = true;
        });
        individualButton.addActionListener(e -> {
            overlayButton.setSelected(false);
            overlay = false;
        });
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
        JButton okButton = new JButton("OK");
        okButton.setActionCommand("OK");
        // The OK listener uses the folder as it was when this dialog was built.
        File finalDir = dir;
        okButton.addActionListener(e -> {
            frame.dispose();
            IJ.log("Starting plotter");
            // Clearing first stops rows of an earlier scan from being plotted twice when Update
            // Plot reruns it.
            allData.clear();
            processDir(finalDir);
            IJ.log("Finished Processing data. All data size: " + allData.size());
            // The list object is shared, not copied, so later colour edits also change
            // colorScheme.
            colorScheme = standardColorscheme;
            if (overlay == true){
                // Recorded so that the colour menu's redraw can repeat the same grouping later.
                overlayMode = true;
                plotBySegment(allData);
            } else {
                overlayMode = false;
                plotByImage(allData);
            }
        });
        buttonPanel.add(okButton);
        frame.add(radioPanel);
        frame.add(buttonPanel);
        frame.setVisible(true);
    }

    /**
     * Walks the tree depth first and appends each matching workbook's rows to allData. The caller
     * must pass a folder, since a plain file throws. listFiles returns null on an I/O error, which
     * quietly ends that branch.
     */
    private void processDir(File directory) {
        IJ.log("Processing " + directory);
        if (!directory.isDirectory()) {
            throw new RuntimeException("File is not a directory");
        }

        File[] files = directory.listFiles();
        if (files == null) return;

        // The extension test is case sensitive but the prefix test is not: Coordinates_A.xlsx is
        // read, coordinates_a.XLSX is not.
        for (File file : files) {
            if (file.isDirectory()) {
                // Recurse into subdirectory
                processDir(file);
            } else if (file.isFile() &&
                    (file.getName().endsWith(".xls") || file.getName().endsWith(".xlsx")) &&
                    file.getName().toLowerCase().startsWith("coordinates")) {
                // Process the file matching criteria
                allData.addAll(processFile(file));
            }
        }
        IJ.log("allData size: " + allData.size());
    }

    private void plotByImage(List<Map<String, String>> rowData){
        IJ.log("Plot By Image called, ");
        Set<String> uniqueNames = new HashSet<>();
        for (Map<String, String> row : rowData) {
            // The image name is the part of Name before the first colon, so 'img1:roi3' groups
            // under 'img1', and a Name without a colon is used whole. A row lacking the Name
            // column throws here.
            uniqueNames.add(row.get("Name").split(":")[0]);
        }
        IJ.log("Unique Names: " + uniqueNames);
        // HashSet iteration opens one chart window per name in no set order.
        for (String name : uniqueNames) {

            List<Map<String, String>> nameData = new ArrayList<>();
            for (Map<String, String> row : allData) {
                if (row.get("Name").split(":")[0].equals(name)) {
                    nameData.add(row);
                }
            }
            // The outline comes from the first row's Segment only, so all points of one image are
            // drawn over that segment's outline.
            String segment = nameData.get(0).get("Segment");
            XYSeriesCollection outline = loadOutlineDataFromJar(segment);
            IJ.log("outline laminae: " + outline.getSeriesCount());
            createCompositePlot(nameData, outline);
        }

    }
    /**
     * Groups rows by exact Segment text and opens one chart per segment, with every image's points
     * for that segment on it.
     */
    private void plotBySegment(List<Map<String, String>> rowData) {
        IJ.log("Plot By Segment called, ");
        Set<String> uniqueSegments = new HashSet<>();
        for (Map<String, String> row : rowData) {
            uniqueSegments.add(row.get("Segment"));
        }
        IJ.log("unique segments: " + uniqueSegments);
        for (String segment : uniqueSegments) {
            List<Map<String, String>> segmentData = new ArrayList<>();
            for (Map<String, String> row : allData) {
                if (row.get("Segment").equals(segment)) {
                    segmentData.add(row);
                }
            }
            XYSeriesCollection outline = loadOutlineDataFromJar(segment);
            IJ.log("outline laminae: " + outline.getSeriesCount());
            createCompositePlot(segmentData, outline);
        }
    }
    /**
     * Returns one workbook's rows. An empty result, from a read error or from a sheet holding only
     * a header, also shows a message and contributes nothing.
     */
    private List<Map<String, String>> processFile(File file)
    {
        IJ.log("Processing " + file);
        List<Map<String, String>> coordData = loadExcel(file);
        if (coordData.isEmpty()) {
            IJ.showMessage("Failed to read allData.");
            return Collections.emptyList();
        }
        return coordData;
    }

    /**
     * Reads the first sheet into one map per row, keyed by the text of row 0. Non-text header
     * cells become their value or formula text, and a missing header cell gives the key ''.
     * Columns sharing a header collapse, with the rightmost value kept. Any exception is logged
     * and the rows read so far are returned, so a failure partway gives a partial list.
     */
    private List<Map<String, String>> loadExcel(File file) {
        List<Map<String, String>> data = new ArrayList<>();
        try (FileInputStream fis = new FileInputStream(file);
             Workbook workbook = WorkbookFactory.create(fis)) { // reads .xls and .xlsx

            Sheet sheet = workbook.getSheetAt(0);
            Row header = sheet.getRow(0);
            List<String> columns = new ArrayList<>();
            for (int c = 0; c < header.getLastCellNum(); c++) {
                Cell cell = header.getCell(c);
                if (cell == null) {
                    columns.add("");
                    continue;
                }
                switch (cell.getCellType()) {
                    case STRING:
                        columns.add(cell.getStringCellValue());
                        break;
                    case NUMERIC:
                        columns.add(String.valueOf(cell.getNumericCellValue()));
                        break;
                    case BOOLEAN:
                        columns.add(String.valueOf(cell.getBooleanCellValue()));
                        break;
                    case FORMULA:
                        columns.add(cell.getCellFormula());
                        break;
                    default:
                        columns.add("");
                }
            }
            System.out.println("Loaded columns: " + columns);

            // Read data rows
            for (int r = 1; r <= sheet.getLastRowNum(); r++) {
                // Rows start at 1 to skip the header, and the <= reaches getLastRowNum, which is
                // the last row's index. Absent rows are skipped without leaving a gap in the list.
                Row row = sheet.getRow(r);
                if (row == null) continue;
                Map<String, String> map = new HashMap<>();
                // Only as many cells as there are header columns are read; cells to the right of
                // the last header are ignored. Values stay text and are parsed later, for example
                // Group through Double.parseDouble.
                for (int c = 0; c < columns.size(); c++) {
                    Cell cell = row.getCell(c);
                    if (cell == null) {
                        map.put(columns.get(c), "");
                    } else {
                        map.put(columns.get(c), cell.toString());
                    }
                }
                data.add(map);
            }

        } catch (Exception ex) {
            IJ.log("Excel read error: " + ex.getMessage());
        }
        return data;
    }

    /**
     * Builds one line series per CSV entry named ROIOUTLINES/<segment>_<lamina>.csv inside the
     * archive this class was loaded from. The archive is streamed to list entry names, and each
     * match is read again through getResourceAsStream. An IOException is printed and the series
     * built so far are returned; with no code source or no match the collection is empty.
     */
    public XYSeriesCollection loadOutlineDataFromJar(String segment) {
        IJ.log("Loading outline data: " + segment);
        String resourcePath = "/ROIOUTLINES/";
        XYSeriesCollection lineSeriesCollection = new XYSeriesCollection();
        try {
            CodeSource src = this.getClass().getProtectionDomain().getCodeSource();
            if (src != null) {
                URL jar = src.getLocation();
                try (JarInputStream jarStream = new JarInputStream(jar.openStream())) {
                    JarEntry entry;

                    while ((entry = jarStream.getNextJarEntry()) != null) {
                        String entryName = entry.getName();
                        IJ.log("Checking JAR entry: " + entryName);

                        // The underscore in the prefix keeps segment L4 from also matching
                        // L40_x.csv. For ROIOUTLINES/L4_dorsal.csv the lamina is 'dorsal': the cut
                        // is at the first underscore in the whole entry name, which follows the
                        // segment only when the segment has none.
                        if (entryName.startsWith("ROIOUTLINES/" + segment + "_") && entryName.endsWith(".csv")) {
                            // Extract lamina name from filename
                            String lamina = entryName.substring(entryName.indexOf("_") + 1, entryName.length() - 4); // strip segment_ and .csv
                            InputStream entryStream = this.getClass().getResourceAsStream("/" + entryName);
                            if (entryStream != null) {
                                List<Map<String, String>> parsed = parseCsv(entryStream);

                                // Create a separate XYSeries for this lamina
                                XYSeries lineSeries = new XYSeries(lamina, false); // false = keep points in file order

                                // Each CSV row needs numeric Rxpoints and Rypoints. A missing
                                // column gives null and text that is not a number throws; either
                                // way only that point is dropped.
                                for (Map<String, String> row : parsed) {
                                    try {
                                        double x = Double.parseDouble(row.get("Rxpoints"));
                                        double y = Double.parseDouble(row.get("Rypoints"));
                                        lineSeries.add(x, y);
                                    } catch (NumberFormatException | NullPointerException e) {
                                        System.err.println("Skipping invalid row: " + row);
                                    }
                                }

                                // Add the series to the collection
                                lineSeriesCollection.addSeries(lineSeries);
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        IJ.log("Loaded outline points for segment " + segment);
        return lineSeriesCollection;
    }

    /**
     * Splits on plain commas with no quote handling; the first line names the columns. Each row
     * maps only as many headers as it has values, so a short row lacks the last keys. String.split
     * also drops trailing empty fields, so '1,2,,' gives two values. Closing the reader closes the
     * given stream too.
     */
    private List<Map<String, String>> parseCsv(InputStream is) throws IOException {
        List<Map<String, String>> rows = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(is))) {
            String headerLine = reader.readLine();
            // An empty stream gives no rows.
            if (headerLine == null) return rows;

            String[] headers = headerLine.split(",");
            String line;
            while ((line = reader.readLine()) != null) {
                String[] values = line.split(",");
                Map<String, String> row = new HashMap<>();
                for (int i = 0; i < headers.length && i < values.length; i++) {
                    row.put(headers[i].trim(), values[i].trim());
                }
                rows.add(row);
            }
        }
        return rows;
    }

    /**
     * Runs on every resize of a chart window. ratioX and ratioY are axis span per data span, and
     * the axis with the larger ratio is shrunk about its centre to the other ratio. Example: an x
     * axis of 0..100 over data width 50 gives 2, and a y axis of 0..60 over data height 20 gives
     * 3, so y becomes 20*2 = 40 wide around 30, that is 10..50.
     */
    private static void axisEqual(XYPlot plot) {
        ValueAxis domainAxis = plot.getDomainAxis();
        ValueAxis rangeAxis = plot.getRangeAxis();
        if (domainAxis == null || rangeAxis == null) return;

        double xMin = domainAxis.getLowerBound();
        double xMax = domainAxis.getUpperBound();
        double yMin = rangeAxis.getLowerBound();
        double yMax = rangeAxis.getUpperBound();

        double xRange = xMax - xMin;
        double yRange = yMax - yMin;

        // The data ranges cover every dataset mapped to the axis, outlines and dots alike. A
        // zero-width range makes the ratio infinite.
        double w = plot.getDataRange(domainAxis).getUpperBound() - plot.getDataRange(domainAxis).getLowerBound();
        double h = plot.getDataRange(rangeAxis).getUpperBound() - plot.getDataRange(rangeAxis).getLowerBound();

        double ratioX = xRange / w;
        double ratioY = yRange / h;

        if (ratioY > ratioX) {
            // shrink y range to the x scale
            double newYRange = ratioX * h;
            double yCenter = (yMin + yMax) / 2;
            rangeAxis.setRange(yCenter - newYRange / 2, yCenter + newYRange / 2);
        } else {
            // shrink x range to the y scale
            double newXRange = ratioY * w;
            double xCenter = (xMin + xMax) / 2;
            domainAxis.setRange(xCenter - newXRange / 2, xCenter + newXRange / 2);
        }
    }

    /**
     * Draws one chart window with the outline laminae as black lines and every data point as a
     * coloured dot. filteredData must not be empty, since the title reads its first row; both
     * callers pass only groups that matched at least one row.
     */
    private void createCompositePlot(List<Map<String, String>> filteredData, XYSeriesCollection outline) {
        IJ.log("createCompositePlot called with " + filteredData.size() + " rows");
        String title = null;

        // Follows the mode of the last OK, as the colour menu's redraw does.
        if(overlayMode == true){
            title = filteredData.get(0).get("Segment");
        } else{
            title = filteredData.get(0).get("Name").split(":")[0];
        }
        JFreeChart chart = null;
        try {
            // No dataset is passed here; outlines and dots are attached later by index. Legend and
            // URLs are off, and tooltips are on.
            chart = ChartFactory.createXYLineChart(
                    title,
                    null,
                    null,
                    null,
                    PlotOrientation.VERTICAL,
                    false,
                    true,
                    false);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        XYPlot plot = chart.getXYPlot();


        // All outline datasets share one renderer. Each dataset holds a single series, so the
        // series-0 settings make every lamina a black line without markers.
        XYLineAndShapeRenderer lineRenderer = new XYLineAndShapeRenderer();
        lineRenderer.setSeriesPaint(0, Color.BLACK);
        lineRenderer.setSeriesShapesVisible(0, false);
        for (int i = 0; i < outline.getSeriesCount(); i++) {
            XYSeriesCollection dataset = new XYSeriesCollection();
            dataset.addSeries(outline.getSeries(i));
            plot.setDataset(i, dataset);
            plot.setRenderer(i, lineRenderer);
            IJ.log("Set Renderer for series " + i);
        }

        plot.setBackgroundPaint(Color.WHITE);
        // With y inverted, larger values sit lower, as in image coordinates.
        plot.getRangeAxis().setInverted(true);

        // These bounds are read before any dots are added, so they come from the outline series
        // alone.
        double xMin = plot.getDomainAxis().getLowerBound();
        double xMax = plot.getDomainAxis().getUpperBound();
        double yMin = plot.getRangeAxis().getLowerBound();
        double yMax = plot.getRangeAxis().getUpperBound();

        double xRange = xMax - xMin;
        double yRange = yMax - yMin;

        // Widens the shorter axis to the longer span around its centre. Example: x 0..200 and y
        // 50..150 give spans of 200 and 100, so y becomes 100±100, that is 0..200.
        if (xRange > yRange) {

            double center = (yMin + yMax) / 2.0;
            double newMin = center - (xRange / 2.0);
            double newMax = center + (xRange / 2.0);

            plot.getRangeAxis().setLowerBound(newMin);
            plot.getRangeAxis().setUpperBound(newMax);
        } else {

            double center = (xMin + xMax) / 2.0;
            double newMin = center - (yRange / 2.0);
            double newMax = center + (yRange / 2.0);
            plot.getDomainAxis().setLowerBound(newMin);
            plot.getDomainAxis().setUpperBound(newMax);

        }

        // autoSort false keeps points in row order, so index i of dotSeries matches index i of
        // groups.
        XYSeries dotSeries = new XYSeries("DotPlot", false);
        ArrayList<Integer> groups = new ArrayList<>();
        for (Map<String, String> row : filteredData) {
            try {
                double x = Double.parseDouble(row.get("RX"));
                double y = Double.parseDouble(row.get("RY"));
                // Group is parsed before the point is added, so if it fails neither list grows and
                // the two stay aligned. A value such as '2.0' or '2.7' becomes group 2 by
                // truncation.
                groups.add((int) Double.parseDouble(row.get("Group")));
                dotSeries.add(x, y, false);
            } catch (NumberFormatException | NullPointerException e) {
                System.err.println("Skipping dot row: " + row);
            }
        }

        // Each dot gets its own dataset and renderer so that it can take its own colour. These
        // datasets are appended after the outline indices, one per point.
        for (int i = 0; i < dotSeries.getItemCount(); i++) {
            XYSeriesCollection dotDataset = new XYSeriesCollection();
            XYSeries tempSeries = new XYSeries("Dot" + i);
            tempSeries.add(dotSeries.getX(i), dotSeries.getY(i));
            dotDataset.addSeries(tempSeries);

            XYItemRenderer dotRenderer = new XYLineAndShapeRenderer(false, true);

            try {
                // The group number indexes the ten-entry colour list, so only groups 0 to 9 can be
                // drawn; any other number stops the chart with a RuntimeException.
                dotRenderer.setSeriesPaint(0, colorScheme.get(groups.get(i)));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            dotRenderer.setSeriesShape(0, new Ellipse2D.Double(-2, -2, 4, 4));
            int dotIndex = plot.getDatasetCount();
            plot.setDataset(dotIndex, dotDataset);
            plot.setRenderer(dotIndex, dotRenderer);
        }
        IJ.log("Outline lamiane: " + outline.getSeriesCount());
        IJ.log("Dot points: " + dotSeries.getItemCount());

        JFrame frame = new JFrame(title);
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        frame.getContentPane().add(new ChartPanel(chart));
        frame.pack();
        frame.setLocationRelativeTo(null);


        // After pack, the window is resized to a square of its larger side, keeping its top-left
        // corner.
        double frameWidth = frame.getBounds().getWidth();
        double frameHeight = frame.getBounds().getHeight();

        if (frameWidth > frameHeight) {
            frame.setBounds((int) frame.getBounds().getX(), (int) frame.getBounds().getY(), (int) frameWidth, (int) frameWidth);
        } else {
            frame.setBounds((int) frame.getBounds().getX(), (int) frame.getBounds().getY(), (int) frameHeight, (int) frameHeight);
        }

        JMenuBar menuBar = new JMenuBar();
        JMenu editMenu = new JMenu("Edit");
        JMenuItem colorSchemeItem = new JMenuItem("Edit Point Colors");
        colorSchemeItem.addActionListener(e -> {
            createColorMenu();
        });
        JMenuItem updateItem = new JMenuItem("Update Plot");
        // Update Plot closes only this chart and reopens the mode dialog, whose OK rescans the
        // folder; other chart windows stay open.
        updateItem.addActionListener(e -> {
            frame.dispose();
            repaintFrame();
        });
        editMenu.add(colorSchemeItem);
        editMenu.add(updateItem);
        menuBar.add(editMenu);
        frame.setJMenuBar(menuBar);
        // Refits the axis ratio to the data each time the window size changes.
        frame.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                axisEqual(plot);
            }
        });
        frame.setVisible(true);
    }

    /**
     * Opens a picker for the ten group colours. The dropdowns start at the names in list order and
     * are not read from the stored colours. The index is set before each listener is added, so
     * only user changes write into the list.
     */
    private void createColorMenu(){
        JFrame colorSelector = new JFrame();
        // Each dropdown change is written into standardColorscheme at once, before OK is pressed.
        colorSelector.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        String[] colorNames = {"Black", "Blue", "Red", "Green", "Orange","Cyan", "Magenta", "Gray", "Dark Gray", "Pink"};
        JComboBox<String> colorDropdown0 = new JComboBox<>(colorNames);
        colorDropdown0.setSelectedIndex(0);
        colorDropdown0.addActionListener(e -> {
            standardColorscheme.set(0, decodeColor(colorDropdown0.getSelectedItem().toString()));
        });
        JComboBox<String> colorDropdown1 = new JComboBox<>(colorNames);
        colorDropdown1.setSelectedIndex(1);
        colorDropdown1.addActionListener(e -> {
            standardColorscheme.set(1, decodeColor(colorDropdown1.getSelectedItem().toString()));
        });
        JComboBox<String> colorDropdown2 = new JComboBox<>(colorNames);
        colorDropdown2.setSelectedIndex(2);
        colorDropdown2.addActionListener(e -> {
            standardColorscheme.set(2, decodeColor(colorDropdown2.getSelectedItem().toString()));
        });
        JComboBox<String> colorDropdown3 = new JComboBox<>(colorNames);
        colorDropdown3.setSelectedIndex(3);
        colorDropdown3.addActionListener(e -> {
            standardColorscheme.set(3, decodeColor(colorDropdown3.getSelectedItem().toString()));
        });
        JComboBox<String> colorDropdown4 = new JComboBox<>(colorNames);
        colorDropdown4.setSelectedIndex(4);
        colorDropdown4.addActionListener(e -> {
            standardColorscheme.set(4, decodeColor(colorDropdown4.getSelectedItem().toString()));
        });
        JComboBox<String> colorDropdown5 = new JComboBox<>(colorNames);
        colorDropdown5.setSelectedIndex(5);
        colorDropdown5.addActionListener(e -> {
            standardColorscheme.set(5, decodeColor(colorDropdown5.getSelectedItem().toString()));
        });
        JComboBox<String> colorDropdown6 = new JComboBox<>(colorNames);
        colorDropdown6.setSelectedIndex(6);
        colorDropdown6.addActionListener(e -> {
            standardColorscheme.set(6, decodeColor(colorDropdown6.getSelectedItem().toString()));
        });
        JComboBox<String> colorDropdown7 = new JComboBox<>(colorNames);
        colorDropdown7.setSelectedIndex(7);
        colorDropdown7.addActionListener(e -> {
            standardColorscheme.set(7, decodeColor(colorDropdown7.getSelectedItem().toString()));
        });
        JComboBox<String> colorDropdown8 = new JComboBox<>(colorNames);
        colorDropdown8.setSelectedIndex(8);
        colorDropdown8.addActionListener(e -> {
            standardColorscheme.set(8, decodeColor(colorDropdown8.getSelectedItem().toString()));
        });
        JComboBox<String> colorDropdown9 = new JComboBox<>(colorNames);
        colorDropdown9.setSelectedIndex(9);
        colorDropdown9.addActionListener(e -> {
            standardColorscheme.set(9, decodeColor(colorDropdown9.getSelectedItem().toString()));
        });
        JButton okButton = new JButton("OK");
        // Replots allData in the mode of the last mode-dialog OK without rereading any files,
        // opening new windows beside the old ones.
        okButton.addActionListener(e -> {
            colorSelector.dispose();
            colorScheme = standardColorscheme;
            if (overlayMode){

                plotBySegment(allData);
            } else{
                plotByImage(allData);
            }
        });
        JPanel groupPanel0 = new JPanel(new FlowLayout(FlowLayout.LEFT));
        JLabel groupLabel0 = new JLabel("Group 0");
        groupPanel0.add(groupLabel0);
        groupPanel0.add(colorDropdown0);
        JPanel groupPanel1 = new JPanel(new FlowLayout(FlowLayout.LEFT));
        JLabel groupLabel1 = new JLabel("Group 1");
        groupPanel1.add(groupLabel1);
        groupPanel1.add(colorDropdown1);
        JPanel groupPanel2 = new JPanel(new FlowLayout(FlowLayout.LEFT));
        JLabel groupLabel2 = new JLabel("Group 2");
        groupPanel2.add(groupLabel2);
        groupPanel2.add(colorDropdown2);
        JPanel groupPanel3 = new JPanel(new FlowLayout(FlowLayout.LEFT));
        JLabel groupLabel3 = new JLabel("Group 3");
        groupPanel3.add(groupLabel3);
        groupPanel3.add(colorDropdown3);
        JPanel groupPanel4 = new JPanel(new FlowLayout(FlowLayout.LEFT));
        JLabel groupLabel4 = new JLabel("Group 4");
        groupPanel4.add(groupLabel4);
        groupPanel4.add(colorDropdown4);
        JPanel groupPanel5 = new JPanel(new FlowLayout(FlowLayout.LEFT));
        JLabel groupLabel5 = new JLabel("Group 5");
        groupPanel5.add(groupLabel5);
        groupPanel5.add(colorDropdown5);
        JPanel groupPanel6 = new JPanel(new FlowLayout(FlowLayout.LEFT));
        JLabel groupLabel6 = new JLabel("Group 6");
        groupPanel6.add(groupLabel6);
        groupPanel6.add(colorDropdown6);
        JPanel groupPanel7 = new JPanel(new FlowLayout(FlowLayout.LEFT));
        JLabel groupLabel7 = new JLabel("Group 7");
        groupPanel7.add(groupLabel7);
        groupPanel7.add(colorDropdown7);
        JPanel groupPanel8 = new JPanel(new FlowLayout(FlowLayout.LEFT));
        JLabel groupLabel8 = new JLabel("Group 8");
        groupPanel8.add(groupLabel8);
        groupPanel8.add(colorDropdown8);
        JPanel groupPanel9 = new JPanel(new FlowLayout(FlowLayout.LEFT));
        JLabel groupLabel9 = new JLabel("Group 9");
        groupPanel9.add(groupLabel9);
        groupPanel9.add(colorDropdown9);
        JPanel bottomPanel = new JPanel(new BorderLayout(10, 1));
        bottomPanel.add(okButton);
        JPanel centerPanel = new JPanel(new GridLayout(10,1));
        centerPanel.add(groupPanel0);
        centerPanel.add(groupPanel1);
        centerPanel.add(groupPanel2);
        centerPanel.add(groupPanel3);
        centerPanel.add(groupPanel4);
        centerPanel.add(groupPanel5);
        centerPanel.add(groupPanel6);
        centerPanel.add(groupPanel7);
        centerPanel.add(groupPanel8);
        centerPanel.add(groupPanel9);
        colorSelector.add(centerPanel, BorderLayout.CENTER);
        colorSelector.add(bottomPanel,BorderLayout.SOUTH);
        // The frame is shown before pack sizes it.
        colorSelector.setVisible(true);
        colorSelector.pack();
    }
    /**
     * Maps the dropdown names to AWT colours; any other text gives black.
     */
    private Color decodeColor(String name){
        switch (name){
            case "Blue": return Color.BLUE;
            case "Black": return Color.BLACK;
            case "Red": return Color.RED;
            case "Green": return Color.GREEN;
            case "Orange": return Color.ORANGE;
            case "Cyan": return Color.CYAN;
            case "Magenta": return Color.MAGENTA;
            case "Gray": return Color.GRAY;
            case "Dark Gray": return Color.DARK_GRAY;
            case "Pink": return Color.PINK;
            default: return Color.BLACK;
        }
    }
}
