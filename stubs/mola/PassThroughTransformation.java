package mola;

import lv.lu.mii.lx.repository.ILxModelRepository;

/**
 * Stand-in for the compiled transformations ImportFromEA, SimpleMerge, PSMtoCode and ExportToEA:
 * the build packs it into those jars. Its procedure leaves the graph as it is.
 */
public class PassThroughTransformation {

    public PassThroughTransformation(ILxModelRepository repository) {
    }

    public void run() {
    }
}
