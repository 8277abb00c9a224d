package fenbetix.mola.ea;

import com.healthmarketscience.jackcess.Database;
import com.healthmarketscience.jackcess.DatabaseBuilder;
import com.healthmarketscience.jackcess.Row;
import com.healthmarketscience.jackcess.Table;

import eu.redseeds.scl.SCLGraph;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Reads the elements of one EA model into the graph: one vertex per t_object row of the model's
 * root package and every package below it.
 */
public class ImportEAToJGralab {

    /** The t_object columns that a vertex holds, under the same names. */
    static final String[] ATTRIBUTES = {"ea_guid", "Name", "Object_Type", "Package_ID"};

    /**
     * The graph is kept across runs, so an element whose ea_guid already has a vertex updates it.
     * The graph file is saved by the caller.
     */
    public void importDataFromEA(String eapPath, String graphPath, SCLGraph graph, String modelName) {
        try (Database db = DatabaseBuilder.open(new File(eapPath))) {
            Table packages = db.getTable("t_package");
            Set<Integer> packageIds = new HashSet<>();
            for (Row pkg : packages)
                if (pkg.getInt("Parent_ID") == 0 && modelName.equals(pkg.getString("Name")))
                    packageIds.add(pkg.getInt("Package_ID"));
            // Only rows with Parent_ID 0 count, so naming a sub-package here throws. Several roots
            // with the same name are all read.
            if (packageIds.isEmpty())
                throw new IllegalArgumentException("No model " + modelName + " in " + eapPath);

            // Adds the children of the packages found so far until no new package turns up.
            boolean grown = true;
            // Each pass adds the children of every package found so far, until a pass adds
            // nothing. For the ids 1 and 2 under 1, the first pass adds 2 and the second ends the
            // loop. Set.add returns false for an id already held, so a cycle still ends.
            while (grown) {
                grown = false;
                for (Row pkg : packages)
                    if (packageIds.contains(pkg.getInt("Parent_ID")) && packageIds.add(pkg.getInt("Package_ID")))
                        grown = true;
            }

            // putIfAbsent keeps the first vertex for an ea_guid, so a later vertex with the same
            // ea_guid is never updated.
            Map<String, Map<String, String>> vertexByGuid = new HashMap<>();
            for (Map<String, String> vertex : graph.getVertices())
                vertexByGuid.putIfAbsent(vertex.get("ea_guid"), vertex);

            for (Row element : db.getTable("t_object")) {
                if (!packageIds.contains(element.getInt("Package_ID")))
                    continue;
                // A new vertex also goes into the index, so an ea_guid repeated in t_object
                // updates that one vertex instead of adding a second.
                Map<String, String> vertex = vertexByGuid.computeIfAbsent(element.getString("ea_guid"), guid -> {
                    Map<String, String> added = new HashMap<>();
                    graph.getVertices().add(added);
                    return added;
                });
                for (String attribute : ATTRIBUTES) {
                    Object value = element.get(attribute);
                    // Every value is kept as text, so Package_ID 1 becomes "1", which the export
                    // parses back into a number. A null column stays null.
                    vertex.put(attribute, value == null ? null : value.toString());
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
