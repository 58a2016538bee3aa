/*
 * Fixed-capacity byte queue: append copies bytes onto the end, take removes bytes from the front
 * and shifts the rest down, and toArray copies out the queued bytes.
 */
package net.dorlevia.fsim.util;

import java.nio.BufferOverflowException;
import java.nio.BufferUnderflowException;

public final class ByteFifo
{
    public byte[] buffer;
    public int size = 0;

    public ByteFifo(int capacity)
    {
        buffer = new byte[capacity];
    }

    public final void append(byte[] input)
    {
        // Rejects the whole input when it would not fit, leaving buffer and size untouched.
        if ((size + input.length) > buffer.length) throw new BufferOverflowException();
        System.arraycopy(input, 0, buffer, size, input.length);
        size += input.length;
    }

    public final void take(byte[] output)
    {
        // Checked before size is reduced, so an underflow leaves the queue as it was.
        if (output.length > size) throw new BufferUnderflowException();
        size -= output.length;
        System.arraycopy(buffer, 0, output, 0, output.length);
        // Shifts the remaining bytes down to index 0; e.g. size 5, take 2: bytes 2..4 move to 0..2
        // and size becomes 3.
        System.arraycopy(buffer, output.length, buffer, 0, buffer.length - output.length);
    }

    public final byte[] toArray()
    {
        byte[] output = new byte[size];
        System.arraycopy(buffer, 0, output, 0, size);
        return output;
    }
}
