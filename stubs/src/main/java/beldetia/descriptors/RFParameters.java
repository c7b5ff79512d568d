/*
 * Stand-in for the chemistry toolkit's reaction fingerprint parameters, which are not available
 * here: the fingerprint length in bits, the longest path in bonds and the bits set per path.
 */
package beldetia.descriptors;

public class RFParameters {

    private int bitCount = 2;
    private int bondCount = 5;
    private int length = 512;

    public void setBitCount(int bitCount) {
        this.bitCount = bitCount;
    }

    public void setBondCount(int bondCount) {
        this.bondCount = bondCount;
    }

    public void setLength(int length) {
        this.length = length;
    }

    int getBitCount() {
        return bitCount;
    }

    int getBondCount() {
        return bondCount;
    }

    int getLength() {
        return length;
    }
}
