package de.uni_koblenz.jgralab;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the graph library's GraphIO. The file is text: the first line names the graph's
 * class, each further line is one vertex, its attributes written as name=value pairs (both
 * URL-encoded) separated by spaces. The last parameter of each method is unused (callers pass null).
 */
public class GraphIO {

    /** Returns null when the file does not exist. */
    public static Graph loadGraphFromFile(String fileName, Object unused) throws IOException, ReflectiveOperationException {
        File file = new File(fileName);
        // A missing file gives null in this stub, unlike JGraLab, which throws.
        if (!file.exists())
            return null;
        List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        Graph graph = (Graph) Class.forName(lines.get(0).trim()).getDeclaredConstructor().newInstance();
        for (String line : lines.subList(1, lines.size())) {
            Map<String, String> vertex = new HashMap<>();
            for (String pair : line.split(" ")) {
                String[] nameValue = pair.split("=", 2);
                if (nameValue.length == 2)
                    vertex.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
                            URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
            }
            graph.getVertices().add(vertex);
        }
        return graph;
    }

    /** An attribute whose value is null is left out. */
    public static void saveGraphToFile(String fileName, Graph graph, Object unused) throws IOException {
        List<String> lines = new ArrayList<>();
        lines.add(graph.getClass().getName());
        for (Map<String, String> vertex : graph.getVertices()) {
            List<String> pairs = new ArrayList<>();
            vertex.forEach((name, value) -> {
                if (value != null)
                    pairs.add(URLEncoder.encode(name, StandardCharsets.UTF_8) + "=" + URLEncoder.encode(value, StandardCharsets.UTF_8));
            });
            lines.add(String.join(" ", pairs));
        }
        Files.write(new File(fileName).toPath(), lines, StandardCharsets.UTF_8);
    }
}
