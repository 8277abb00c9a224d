/*
 * Copies each graph vertex into the t_object table of an .eap database and matches rows by
 * ea_guid: a row that is found is updated in place, and a vertex with no matching row becomes a
 * new row. The columns come from ImportEAToJGralab.ATTRIBUTES, so export writes the same columns
 * that import reads.
 */
package fenbetix.mola.ea;

import com.healthmarketscience.jackcess.CursorBuilder;
import com.healthmarketscience.jackcess.Database;
import com.healthmarketscience.jackcess.DatabaseBuilder;
import com.healthmarketscience.jackcess.Row;
import com.healthmarketscience.jackcess.Table;

import de.uni_koblenz.jgralab.Graph;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Writes the graph's vertices back into t_object: a row with the vertex's ea_guid is updated, a
 * missing one is added.
 */
public class ExportJGraLabToEA {

    /** The graph file is saved by the caller. */
    public void exportDataToEA(String eapPath, String graphPath, Graph graph) {
        try (Database db = DatabaseBuilder.open(new File(eapPath))) {
            Table elements = db.getTable("t_object");
            for (Map<String, String> vertex : graph.getVertices()) {
                Map<String, Object> values = new HashMap<>();
                for (String attribute : ImportEAToJGralab.ATTRIBUTES)
                    values.put(attribute, vertex.get(attribute));
                // The vertex holds Package_ID as a string, but the column is numeric, so it is
                // parsed here; a missing or non-numeric value throws NumberFormatException.
                values.put("Package_ID", Integer.valueOf(vertex.get("Package_ID")));

                // findRow returns the first row whose ea_guid equals the vertex's, or null when
                // there is none.
                Row row = CursorBuilder.findRow(elements, Collections.singletonMap("ea_guid", vertex.get("ea_guid")));
                if (row == null) {
                    elements.addRowFromMap(values);
                } else {
                    // Only the attribute columns are overwritten; any other column of the row
                    // keeps its value.
                    row.putAll(values);
                    elements.updateRow(row);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
