/*
 * Transforms one input block into an output buffer that the caller supplies.
 */
package unnamed;

/**
 * One step over the words of a shared CipherState.
 */
interface BlockTransform {
    void processBlock(byte[] in, byte[] out);
}
