package eu.redseeds.scl;

import de.uni_koblenz.jgralab.Graph;

/** Stand-in for the graph schema's graph class. */
public class SCLGraph extends Graph {
}
