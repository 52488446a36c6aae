// Stand-in for the XAM engine, the host program that loads datasets such as CollaborationDataset;
// it is not served by any registry.
package nl.veltetra.xam.engine;

/** An operator of an operation; the datasets here offer none. */
public interface Operator {
}
