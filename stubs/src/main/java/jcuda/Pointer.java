package jcuda;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.DoubleBuffer;
import java.nio.FloatBuffer;

/**
 * Stand-in for JCuda's Pointer: no GPU here, so device memory is a buffer in the JVM.
 * A pointer is either device memory, given its buffer by cudaMalloc, or a host array,
 * read and written in place.
 */
public class Pointer {
    private FloatBuffer floats;
    private DoubleBuffer doubles;

    public static Pointer to(float[] values) {
        Pointer p = new Pointer();
        p.floats = FloatBuffer.wrap(values);
        return p;
    }

    public static Pointer to(double[] values) {
        Pointer p = new Pointer();
        p.doubles = DoubleBuffer.wrap(values);
        return p;
    }

    /** Makes this pointer device memory held in the given buffer; null releases it. */
    public void allocate(ByteBuffer device) {
        ByteBuffer b = device == null ? null : device.order(ByteOrder.nativeOrder());
        floats = b == null ? null : b.asFloatBuffer();
        doubles = b == null ? null : b.asDoubleBuffer();
    }

    /** Element i, a float or a double as elemSize says. */
    public double get(int elemSize, int i) {
        return elemSize == Sizeof.FLOAT ? floats.get(i) : doubles.get(i);
    }

    public void set(int elemSize, int i, double v) {
        if (elemSize == Sizeof.FLOAT) {
            floats.put(i, (float) v);
        } else {
            doubles.put(i, v);
        }
    }
}
