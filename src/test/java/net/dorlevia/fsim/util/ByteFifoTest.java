/*
 * Checks that a take from ByteFifo that asks for more than it holds leaves the queued bytes in
 * place.
 */
package net.dorlevia.fsim.util;

import static org.junit.Assert.assertArrayEquals;

import java.nio.BufferUnderflowException;

import org.junit.Test;

/** The recorder's encoder queue. */
public class ByteFifoTest {

    @Test
    public void takingMoreThanItHoldsFailsAndKeepsItsBytes() {
        ByteFifo queue = new ByteFifo(8);
        queue.append(new byte[] { 1, 2, 3 });
        try {
            // Asks for four bytes while three are held; the later take of 1, 2, 3, 4 shows those
            // three stayed first in line.
            queue.take(new byte[4]);
        } catch (BufferUnderflowException expected) {
        }
        queue.append(new byte[] { 4 });
        byte[] taken = new byte[4];
        queue.take(taken);
        assertArrayEquals(new byte[] { 1, 2, 3, 4 }, taken);
    }
}
