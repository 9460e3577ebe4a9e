package jcuda.runtime;

import java.nio.ByteBuffer;

import jcuda.Pointer;

/**
 * Stand-in for the CUDA runtime of JCuda: there is no GPU here, so device memory is JVM memory.
 * Status-returning calls answer 0 (cudaSuccess).
 */
public class JCuda {
    public static void initialize() {
    }

    public static int cudaMalloc(Pointer devPtr, long size) {
        devPtr.allocate(ByteBuffer.allocate((int) size));
        return 0;
    }

    public static int cudaFree(Pointer devPtr) {
        devPtr.allocate(null);
        return 0;
    }
}
