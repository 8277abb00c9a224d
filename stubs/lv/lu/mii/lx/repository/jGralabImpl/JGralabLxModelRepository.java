package lv.lu.mii.lx.repository.jGralabImpl;

import eu.redseeds.scl.SCLGraph;
import lv.lu.mii.lx.repository.ILxModelRepository;

/** Stand-in for the model repository on a graph. */
public class JGralabLxModelRepository implements ILxModelRepository {

    private final SCLGraph graph;

    public JGralabLxModelRepository(SCLGraph graph) {
        this.graph = graph;
    }
}
