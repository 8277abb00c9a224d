/*
 * Runs a fixed chain over a graph repository stored in a transformations folder under the working
 * directory: it imports the EA project into the graph, runs the ImportFromEA, SimpleMerge,
 * user-chosen, PSMtoCode and ExportToEA jars in that order, then exports the graph back into the
 * same .eap file. The graph is loaded once and cached in a static field, so later runs build on
 * the in-memory state of earlier ones, and it is saved to the same file after every stage. Each
 * jar names, in its manifest, a class built from a repository and a void procedure to call. Any
 * exception stops the chain, is printed and makes the run return false.
 */
package fenbetix.mola.ea;

import de.uni_koblenz.jgralab.Graph;
import de.uni_koblenz.jgralab.GraphIO;

import eu.redseeds.scl.SCLGraph;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import javax.swing.JLabel;
import javax.swing.JOptionPane;

import lv.lu.mii.lx.repository.ILxModelRepository;
import lv.lu.mii.lx.repository.jGralabImpl.JGralabLxModelRepository;

public class EAConverterImpl {

    private static final String GRAPH_FILE_NAME       = "transformations/sclgraph.tg";
    private static final String EA_UML_MOLA           = "transformations/ImportFromEA.jar";
    private static final String SIMPLE_MERGE_MOLA     = "transformations/SimpleMerge.jar";

    private static final String PSM_CODE              = "transformations/PSMtoCode.jar";    
    private static final String UML_EA_MOLA           = "transformations/ExportToEA.jar";
    /**
     * Model name handed to the importer on every run.
     */
    private static final String EA_UML_MODEL          = "Architecture";
    
    /**
     * Importer and exporter are created on first use and reused by all later runs.
     */
    private static ExportJGraLabToEA TG_EA_Instance   = null;
    private static ImportEAToJGralab EA_TG_Instance   = null;
    /**
     * Loaded from the graph file only on the first successful call; every later call works on this
     * in-memory graph without re-reading the file.
     */
    private static Graph tgGraph = null;
    
    // Execute transformation chain
    public static boolean ExecuteTransformation(File eapFile, File transfLib, String eaModel, JLabel statusBarLabel) 
    {
    	
    	try
    	{
	        String curDir = System.getProperty("user.dir");
	        File ea_uml_JarFile       = new File(curDir + "/" + EA_UML_MOLA);
	        File simpleMerge_JarFile  = new File(curDir + "/" + SIMPLE_MERGE_MOLA);
	        File uml_ea_JarFile       = new File(curDir + "/" + UML_EA_MOLA);
	        File psm_to_code_JarFile  = new File(curDir + "/" + PSM_CODE);
	        if (tgGraph == null) 
	        {
	            // If loading yields null, the label reports a missing repository and the run fails
	            // before touching the EA file.
	            tgGraph = GraphIO.loadGraphFromFile(curDir + "/" + GRAPH_FILE_NAME, null);
	            if (tgGraph == null)
	            {
	            	statusBarLabel.setText("Cannot locate repository file ...");
	            	return false;
	            }
	        }
	        
	        /* 1) Importing from EA */
	        statusBarLabel.setText("Extracting EA data ...");
	        JOptionPane.showMessageDialog(null, "Extracting EA data ...", "Transformation", JOptionPane.INFORMATION_MESSAGE);
	         
	        // The importer also receives the graph file path besides the in-memory graph.
	        convertEAtoTG(eapFile, tgGraph, EA_UML_MODEL);        
	        // Saving after each stage means that if a later stage throws, the file holds the
	        // result of the last stage that completed.
	        GraphIO.saveGraphToFile(curDir + "/" + GRAPH_FILE_NAME, tgGraph, null);

	        /* 2) Transform jgralab repository */
	        statusBarLabel.setText("Execute transformation ...");
	        JOptionPane.showMessageDialog(null, "Execute transformations ...", "Transformation", JOptionPane.INFORMATION_MESSAGE);
	        
	        executeTransformation((SCLGraph) tgGraph,  ea_uml_JarFile);
	        GraphIO.saveGraphToFile(curDir + "/" + GRAPH_FILE_NAME, tgGraph, null);
	        
	        executeTransformation((SCLGraph) tgGraph,  simpleMerge_JarFile);
	        GraphIO.saveGraphToFile(curDir + "/" + GRAPH_FILE_NAME, tgGraph, null);
	
	        // The user-selected library runs third, after the merge and before code generation.
	        executeTransformation((SCLGraph) tgGraph,  transfLib);
	        GraphIO.saveGraphToFile(curDir + "/" + GRAPH_FILE_NAME, tgGraph, null);
	        
	        // PSMtoCode
	        executeTransformation((SCLGraph) tgGraph,  psm_to_code_JarFile);
	        GraphIO.saveGraphToFile(curDir + "/" + GRAPH_FILE_NAME, tgGraph, null);
	        
	        // UML to EA
	        executeTransformation((SCLGraph) tgGraph,  uml_ea_JarFile);
	        GraphIO.saveGraphToFile(curDir + "/" + GRAPH_FILE_NAME, tgGraph, null);
	        
	        /*3) Exporting to EA */
	        statusBarLabel.setText("Transfering data to EA ...");
	        JOptionPane.showMessageDialog(null, "Transfering data to EA ...", "Transformation", JOptionPane.INFORMATION_MESSAGE);
	        
	        convertTGtoEA(eapFile, tgGraph);
	        GraphIO.saveGraphToFile(curDir + "/" + GRAPH_FILE_NAME, tgGraph, null);
	        
    	} catch (Exception ex) {ex.printStackTrace(); statusBarLabel.setText("Problems occurred during transformation ..."); return false;}
    	statusBarLabel.setText("Transformation completed ...");
        return true;
    }
    
    /**
     * Uses the same graph file path as the importer, so the exporter sees the state saved just
     * before it.
     */
    private static void convertTGtoEA(File eapFile, Graph tgGraph) 
    {
        if (TG_EA_Instance == null)
            TG_EA_Instance = new ExportJGraLabToEA();
        String curDir = System.getProperty("user.dir");
        TG_EA_Instance.exportDataToEA(eapFile.getAbsolutePath(), 
                curDir + "/" + GRAPH_FILE_NAME, tgGraph);
    }
    
    private static void convertEAtoTG(File eapFile, Graph tgGraph, String eaModel) 
    {
        if (EA_TG_Instance == null)
            EA_TG_Instance = new ImportEAToJGralab();
        String curDir = System.getProperty("user.dir");
        EA_TG_Instance.importDataFromEA(eapFile.getAbsolutePath(), 
                curDir + "/" + GRAPH_FILE_NAME, (SCLGraph)tgGraph, eaModel);
    }
    
    
    
    // Execute transformation script
    private static void executeTransformation(SCLGraph tgGraph, File molaFile) throws ClassNotFoundException,
            NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException, IOException {

        // A fresh repository wrapper is built for each jar over the same graph, so stages pass
        // data to each other only through the graph.
        JGralabLxModelRepository repository = new JGralabLxModelRepository(tgGraph);
        JarFile molaJarfile = new JarFile(molaFile);

        // Load the MOLA plugin class specified in the manifest.
        Manifest manifest = molaJarfile.getManifest();
        // Only the manifest is needed from this handle; classes are loaded through the URL-based
        // loader below.
        molaJarfile.close();

        // A jar without a manifest raises IOException, which ExecuteTransformation turns into a
        // failed run.
        if (manifest == null)
            throw new IOException("Error, could not find manifest for jar file");
        
        // Main-Class names the class to load; the custom Transformation-Procedure attribute names
        // the method to run on it.
        String mainCl = manifest.getMainAttributes().getValue(Attributes.Name.MAIN_CLASS);
        String molaProc = manifest.getMainAttributes().getValue("Transformation-Procedure");
        
        // The URL is built from the file, so an absolute path keeps an empty host.
        MolaPluginClassLoader tmpLoader = new MolaPluginClassLoader(new URL[]{molaFile.toURI().toURL()});
        Class<?> mainClass = tmpLoader.loadClass(mainCl);

        if (mainClass == null)
            throw new IOException("Error, could not load " + mainCl);

        // The class must have a public constructor taking ILxModelRepository; otherwise
        // getConstructor throws NoSuchMethodException.
        Constructor<?> ctr = mainClass.getConstructor(ILxModelRepository.class);
        // getMethod finds only public methods, inherited ones included, and here only ones without
        // parameters.
        Method molaProcedure = mainClass.getMethod(molaProc);

        molaProcedure.setAccessible(true);

        // A procedure that does not return void is rejected with a NoSuchMethodException whose
        // message is the literal text molaProc.
        if (molaProcedure.getReturnType() != Void.TYPE || !Modifier.isPublic(molaProcedure.getModifiers()))
            throw new NoSuchMethodException("molaProc");

        // A new instance is made for this call; anything the procedure throws arrives wrapped in
        // InvocationTargetException and ends the chain.
        molaProcedure.invoke(ctr.newInstance(repository));
    }
}
