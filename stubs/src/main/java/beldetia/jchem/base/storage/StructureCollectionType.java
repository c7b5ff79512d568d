/*
 * Stand-in for the chemistry toolkit's kinds of structure collections, which are not available
 * here.
 */
package beldetia.jchem.base.storage;

public enum StructureCollectionType {
    MOLECULES
}
