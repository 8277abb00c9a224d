package lv.lu.mii.lx.repository;

/** Stand-in for the model repository API that a transformation works through. */
public interface ILxModelRepository {
}
