package de.uni_koblenz.jgralab;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the graph library's Graph: only the vertices, each a set of named string
 * attributes.
 */
public class Graph {

    private final List<Map<String, String>> vertices = new ArrayList<>();

    public List<Map<String, String>> getVertices() {
        return vertices;
    }
}
