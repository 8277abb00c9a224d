/*
 * Exercises the converter window and the EA import and export against fixtures generated at setUp:
 * a compiled Step class packed into transformation jars and a library jar, an .eap database, and a
 * temporary "user.dir". Each test opens the window through main and finds components by walking
 * the Swing tree or reads private fields by reflection. The event thread runs the handlers while
 * the test thread answers file choosers and message dialogs. All tests share the static fixtures,
 * so transformRunsTheWholeChain is ordered first, and closeWindows disposes every window after
 * each test.
 */
package fenbetix.mola;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.healthmarketscience.jackcess.ColumnBuilder;
import com.healthmarketscience.jackcess.DataType;
import com.healthmarketscience.jackcess.Database;
import com.healthmarketscience.jackcess.DatabaseBuilder;
import com.healthmarketscience.jackcess.Row;
import com.healthmarketscience.jackcess.Table;
import com.healthmarketscience.jackcess.TableBuilder;

import de.uni_koblenz.jgralab.Graph;
import de.uni_koblenz.jgralab.GraphIO;

import eu.redseeds.scl.SCLGraph;

import fenbetix.mola.ea.EAConverterImpl;
import fenbetix.mola.ea.ExportJGraLabToEA;
import fenbetix.mola.ea.ImportEAToJGralab;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.FutureTask;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.tools.ToolProvider;

import lv.lu.mii.lx.repository.ILxModelRepository;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * Drives the window as a user does, closing each message dialog as it shows. The chain runs in a
 * temporary "user.dir" that holds the transformation jars, built from the class below; each
 * appends its jar's name to the "steps" property when it runs.
 */
@Timeout(120)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class Mola_EA_IntegrationTest {

    /**
     * The constructor takes ILxModelRepository, so compiling this source needs that type's classes
     * on the classpath; run() takes the jar name from the class's code source, so the same class
     * records a different name in each jar it is packed into.
     */
    private static final String STEP = """
            public class Step {
                public Step(lv.lu.mii.lx.repository.ILxModelRepository repository) {}
                public void run() {
                    String jar = getClass().getProtectionDomain().getCodeSource().getLocation().getPath();
                    System.setProperty("steps", System.getProperty("steps", "") + new java.io.File(jar).getName() + ";");
                }
                public int count() { return 0; }
            }
            """;
    private static final String PROBLEMS = "Problems occurred during transformation!";

    /**
     * Static, so one directory serves every test and exists before setUp runs.
     */
    @TempDir
    static File dir;
    private static String userDir;
    private static byte[] step;
    private static File library;
    private static File eap;
    private static File graphFile;

    @BeforeAll
    static void setUp() throws Exception {
        File source = new File(dir, "Step.java");
        Files.writeString(source.toPath(), STEP);
        // The directory or jar that ILxModelRepository was loaded from becomes the compile
        // classpath for Step.
        String classes = new File(ILxModelRepository.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
        // run returns 0 only on success; with no -d option the compiler writes Step.class next to
        // Step.java, where the next line reads it.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", classes, source.getPath()));
        step = Files.readAllBytes(new File(dir, "Step.class").toPath());

        File transformations = new File(dir, "transformations");
        transformations.mkdir();
        // The four chain jars all declare "run" as their procedure.
        for (String name : new String[] {"ImportFromEA", "SimpleMerge", "PSMtoCode", "ExportToEA"})
            jar(new File(transformations, name + ".jar"), "run");
        // The library jar sits outside "transformations", so choosing it tests that the chooser
        // accepts a file from another directory.
        library = jar(new File(dir, "Library.jar"), "run");
        eap = eap(new File(dir, "model.eap"), "Architecture");
        graphFile = new File(transformations, "sclgraph.tg");
        userDir = System.getProperty("user.dir");
        // Set after every fixture is built, and restored by restoreUserDir once all tests have
        // run.
        System.setProperty("user.dir", dir.getPath());
    }

    @AfterAll
    static void restoreUserDir() {
        System.setProperty("user.dir", userDir);
    }

    @AfterEach
    void closeWindows() throws Exception {
        // Disposing on the event thread through invokeAndWait ensures every frame and leftover
        // dialog is gone before the next test opens a window.
        SwingUtilities.invokeAndWait(() -> {
            for (Window window : Window.getWindows())
                window.dispose();
        });
    }

    @Test
    void mainOpensTheWindow() throws Exception {
        Mola_EA_Integration window = open();
        assertEquals(new Dimension(350, 250), window.getSize());
        // all walks the tree depth-first with each parent before its children, so the button texts
        // come in layout order.
        assertEquals(2, all(window, JTextField.class).size());
        assertEquals(List.of("...", "...", "Transform", "Cancel"),
                all(window, JButton.class).stream().map(JButton::getText).collect(Collectors.toList()));
        JLabel status = field(window, "statusBarLabel");
        assertTrue(status.isShowing());
    }

    @Test
    void browseButtonsPickFilesFromTransformations() throws Exception {
        Mola_EA_Integration window = open();
        choose(window, "browseTransfBtn", library, "MOLA files");
        choose(window, "browseEABtn", eap, "EA files");
        JTextField libraryName = field(window, "transfTxtField");
        JTextField eapName = field(window, "eaFileTxtField");
        assertEquals("Library.jar", libraryName.getText());
        assertEquals("model.eap", eapName.getText());
    }

    @Test
    void transformNamesTheMissingFile() throws Exception {
        Mola_EA_Integration window = open();
        // With neither file chosen, only the library is reported; once the library is chosen, the
        // .eap file is reported.
        assertEquals(List.of("Invalid transformation library!"), click(window, "transformBtn"));
        choose(window, "browseTransfBtn", library, "MOLA files");
        assertEquals(List.of("Invalid .eap file!"), click(window, "transformBtn"));
    }

    @Test
    void cancelClosesTheWindow() throws Exception {
        Mola_EA_Integration window = open();
        click(window, "cancelBtn");
        assertFalse(window.isDisplayable());
    }

    /** Runs first: the graph is loaded once per JVM. */
    @Test
    @Order(1)
    void transformRunsTheWholeChain() throws Exception {
        JLabel status = new JLabel();
        // A null third argument makes the call fail before any step and leaves the asserted status
        // text.
        assertFalse(EAConverterImpl.ExecuteTransformation(eap, library, null, status));
        assertEquals("Cannot locate repository file ...", status.getText());

        // The shipped graph file, holding an element left by an earlier run.
        Graph earlier = GraphIO.loadGraphFromFile("transformations/sclgraph.tg", null);
        // The {D} element sits in package 2, which belongs to the model, so it must survive the
        // import and reach the .eap file on export.
        earlier.getVertices().add(Map.of("ea_guid", "{D}", "Name", "Invoice", "Object_Type", "Class", "Package_ID", "2"));
        GraphIO.saveGraphToFile(graphFile.getPath(), earlier, null);

        // Cleared so that only the jars of this run are recorded.
        System.clearProperty("steps");
        assertEquals(List.of("Extracting EA data ...", "Execute transformations ...", "Transfering data to EA ...",
                "Transformation completed!", "Transformation completed"), transform(library, eap));
        // The chosen library runs between SimpleMerge and PSMtoCode.
        assertEquals("ImportFromEA.jar;SimpleMerge.jar;Library.jar;PSMtoCode.jar;ExportToEA.jar;", System.getProperty("steps"));
        // {A} and {B} come from the model's root package and its sub-package, {D} from the saved
        // graph; {C} belongs to the other root package and stays out.
        assertEquals(Set.of("{A}", "{B}", "{D}"), guids(GraphIO.loadGraphFromFile(graphFile.getPath(), null)));
        // The export added a row for {D} and left {C} as it was.
        assertEquals(Map.of("{A}", "Order", "{B}", "Shop", "{C}", "Elsewhere", "{D}", "Invoice"), names(eap));
    }

    @Test
    void failingStepEndsTheChain() throws Exception {
        String status = "Problems occurred during transformation ...";
        // A file whose root package is named Design ends the run after extraction, before any
        // transformation executes.
        assertEquals(List.of("Extracting EA data ...", PROBLEMS, status),
                transform(library, eap(new File(dir, "design.eap"), "Design")));

        System.clearProperty("steps");
        List<String> failedStep = List.of("Extracting EA data ...", "Execute transformations ...", PROBLEMS, status);
        // A jar without a manifest fails at the library step: the recorded steps show that only
        // the two jars before it ran.
        assertEquals(failedStep, transform(jar(new File(dir, "NoManifest.jar"), null), eap));
        assertEquals("ImportFromEA.jar;SimpleMerge.jar;", System.getProperty("steps"));
        // The steps property is not cleared before this run, so only the dialogs and status are
        // compared.
        assertEquals(failedStep, transform(jar(new File(dir, "Count.jar"), "count"), eap));
    }

    @Test
    void importAndExportMatchElementsByGuid() throws Exception {
        // A separate file keeps the shared model.eap unchanged for the other tests.
        File model = eap(new File(dir, "rules.eap"), "Architecture");
        SCLGraph graph = new SCLGraph();
        ImportEAToJGralab importer = new ImportEAToJGralab();
        // The importer never reads graphPath, so null is accepted.
        importer.importDataFromEA(model.getPath(), null, graph, "Architecture");
        assertEquals(Set.of("{A}", "{B}"), guids(graph));
        // {A} is the first t_object row in the model, so the empty graph gets its vertex first.
        Map<String, String> order = graph.getVertices().get(0);

        SCLGraph renamed = new SCLGraph();
        // Only {A} is exported, so the rows of {B} and {C} are left as they were.
        renamed.getVertices().add(Map.of("ea_guid", "{A}", "Name", "Purchase", "Object_Type", "Class", "Package_ID", "1"));
        new ExportJGraLabToEA().exportDataToEA(model.getPath(), null, renamed);
        assertEquals(Map.of("{A}", "Purchase", "{B}", "Shop", "{C}", "Elsewhere"), names(model));

        importer.importDataFromEA(model.getPath(), null, graph, "Architecture");
        // The second import finds both guids already in the graph and updates those vertices
        // instead of adding new ones, so the vertex held in order now carries the exported name.
        assertEquals(2, graph.getVertices().size());
        assertEquals("Purchase", order.get("Name"));
        // Only a root package is a model.
        assertThrows(IllegalArgumentException.class, () -> importer.importDataFromEA(model.getPath(), null, graph, "Components"));
    }

    /** Picks both files in a new window, clicks Transform; returns the dialogs' texts and then the status bar's. */
    private static List<String> transform(File library, File eap) throws Exception {
        Mola_EA_Integration window = open();
        choose(window, "browseTransfBtn", library, "MOLA files");
        choose(window, "browseEABtn", eap, "EA files");
        List<String> texts = click(window, "transformBtn");
        JLabel status = field(window, "statusBarLabel");
        // The status bar text goes after the dialog texts, matching the lists the callers expect.
        texts.add(status.getText());
        SwingUtilities.invokeAndWait(window::dispose);
        return texts;
    }

    private static Mola_EA_Integration open() throws Exception {
        // main may return before the window shows, so await polls until it appears.
        Mola_EA_Integration.main(new String[0]);
        return await(Mola_EA_Integration.class);
    }

    private static void choose(Mola_EA_Integration window, String button, File file, String filter) throws Exception {
        JButton browse = field(window, button);
        // invokeLater, because the click opens a modal chooser that blocks until approved; waiting
        // for it here would never return.
        SwingUtilities.invokeLater(browse::doClick);
        JFileChooser chooser = await(JFileChooser.class);
        // The chooser must open in the "transformations" directory of the temporary user.dir.
        assertEquals(new File("transformations").getCanonicalFile(), chooser.getCurrentDirectory());
        assertEquals(filter, chooser.getFileFilter().getDescription());
        SwingUtilities.invokeAndWait(() -> {
            chooser.setSelectedFile(file);
            chooser.approveSelection();
        });
        // An empty task on the event queue returns only after the events queued before it have
        // run, so the click handler has finished with the chosen file before the caller reads the
        // text field.
        SwingUtilities.invokeAndWait(() -> {});
    }

    /** Clicks the button and closes each message dialog until the click is handled; returns their texts. */
    private static List<String> click(Mola_EA_Integration window, String button) throws Exception {
        JButton clicked = field(window, button);
        // Wrapping doClick in a FutureTask tells the test thread when the handler has returned,
        // since each modal message dialog blocks it.
        FutureTask<Void> job = new FutureTask<>(clicked::doClick, null);
        SwingUtilities.invokeLater(job);
        List<String> texts = new ArrayList<>();
        // Polls every 50 ms, records each showing message and presses OK on it, until the handler
        // returns.
        while (!job.isDone()) {
            for (JOptionPane pane : showing(JOptionPane.class)) {
                // The cast assumes every message dialog carries a plain String message.
                texts.add((String) pane.getMessage());
                SwingUtilities.invokeAndWait(() -> pane.setValue(JOptionPane.OK_OPTION));
            }
            Thread.sleep(50);
        }
        // Rethrows, wrapped in ExecutionException, any exception the click handler threw.
        job.get();
        return texts;
    }

    private static <T> T await(Class<T> type) throws InterruptedException {
        // 200 tries of 50 ms give a component about ten seconds to show before the AssertionError.
        for (int i = 0; i < 200; i++) {
            List<T> found = showing(type);
            if (!found.isEmpty())
                return found.get(0);
            Thread.sleep(50);
        }
        throw new AssertionError("No " + type.getSimpleName() + " showed");
    }

    private static <T> List<T> showing(Class<T> type) {
        List<T> found = new ArrayList<>();
        // Hidden or disposed windows from earlier steps are skipped.
        for (Window window : Window.getWindows())
            if (window.isShowing())
                found.addAll(all(window, type));
        return found;
    }

    private static <T> List<T> all(Component component, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(component))
            found.add(type.cast(component));
        if (component instanceof Container container)
            for (Component child : container.getComponents())
                found.addAll(all(child, type));
        return found;
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object owner, String name) throws ReflectiveOperationException {
        // getDeclaredField sees only fields declared by the owner's own class, not inherited ones;
        // a wrong T surfaces as a ClassCastException at the caller.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(owner);
    }

    /** A jar holding the Step class; with a manifest naming it and the procedure unless procedure is null. */
    private static File jar(File file, String procedure) throws IOException {
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(file))) {
            if (procedure != null) {
                // Main-Class names Step and Transformation-Procedure names the method to call;
                // NoManifest.jar gets only the class entry.
                out.putNextEntry(new JarEntry("META-INF/MANIFEST.MF"));
                out.write(("Manifest-Version: 1.0\nMain-Class: Step\nTransformation-Procedure: " + procedure + "\n")
                        .getBytes(StandardCharsets.UTF_8));
            }
            out.putNextEntry(new JarEntry("Step.class"));
            out.write(step);
        }
        return file;
    }

    /** A root package named model with the sub-package "Components", a second root "Other", and one element in each. */
    private static File eap(File file, String model) throws IOException {
        try (Database db = DatabaseBuilder.create(Database.FileFormat.V2000, file)) {
            Table packages = new TableBuilder("t_package")
                    .addColumn(new ColumnBuilder("Package_ID", DataType.LONG))
                    .addColumn(new ColumnBuilder("Name", DataType.TEXT))
                    .addColumn(new ColumnBuilder("Parent_ID", DataType.LONG)).toTable(db);
            // Package ids: 1 is the model root, 2 is its child Components, and 3 is the second
            // root Other; importing the model therefore collects packages 1 and 2.
            packages.addRow(1, model, 0);
            packages.addRow(2, "Components", 1);
            packages.addRow(3, "Other", 0);
            Table elements = new TableBuilder("t_object")
                    .addColumn(new ColumnBuilder("ea_guid", DataType.TEXT))
                    .addColumn(new ColumnBuilder("Name", DataType.TEXT))
                    .addColumn(new ColumnBuilder("Object_Type", DataType.TEXT))
                    .addColumn(new ColumnBuilder("Package_ID", DataType.LONG)).toTable(db);
            // One element per package: {A} in 1, {B} in 2 and {C} in 3, so {C} never belongs to
            // the model.
            elements.addRow("{A}", "Order", "Class", 1);
            elements.addRow("{B}", "Shop", "Component", 2);
            elements.addRow("{C}", "Elsewhere", "Class", 3);
        }
        return file;
    }

    private static Map<String, String> names(File eap) throws IOException {
        // Maps each row's ea_guid to its Name; a repeated guid keeps the last row read.
        Map<String, String> names = new HashMap<>();
        try (Database db = DatabaseBuilder.open(eap)) {
            for (Row row : db.getTable("t_object"))
                names.put(row.getString("ea_guid"), row.getString("Name"));
        }
        return names;
    }

    private static Set<String> guids(Graph graph) {
        // Collecting to a set merges vertices that share a guid, so a duplicate vertex would not
        // change the result.
        return graph.getVertices().stream().map(vertex -> vertex.get("ea_guid")).collect(Collectors.toSet());
    }
}
