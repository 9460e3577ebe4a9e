/*
 * Unlike cuDNN, cudnnSoftmaxForward here ignores algorithm and mode and always normalizes each
 * item's c*h*w values together, where cuDNN's channel mode normalizes over c at each pixel; the
 * tensor format is ignored too.
 */
package jcuda.jcudnn;

import jcuda.Pointer;
import jcuda.Sizeof;

/**
 * Stand-in for JCuda's cuDNN binding, computing on the CPU: there is no GPU here.
 * Status-returning calls answer 0 (CUDNN_STATUS_SUCCESS).
 */
public class JCudnn {
    public static void initialize() {
    }

    public static int cudnnCreate(cudnnHandle handle) {
        return 0;
    }

    public static int cudnnDestroy(cudnnHandle handle) {
        return 0;
    }

    public static int cudnnCreateTensorDescriptor(cudnnTensorDescriptor tensorDesc) {
        return 0;
    }

    public static int cudnnDestroyTensorDescriptor(cudnnTensorDescriptor tensorDesc) {
        return 0;
    }

    public static int cudnnSetTensor4dDescriptor(cudnnTensorDescriptor tensorDesc, int format, int dataType,
                                                 int n, int c, int h, int w) {
        tensorDesc.dataType = dataType;
        tensorDesc.n = n;
        tensorDesc.chw = c * h * w;
        return 0;
    }

    /**
     * Instance mode: the c*h*w values of each of the n items are normalized together, the maximum
     * subtracted first; y = alpha*softmax(x) + beta*y.
     */
    public static int cudnnSoftmaxForward(cudnnHandle handle, int algorithm, int mode, Pointer alpha,
                                          cudnnTensorDescriptor xDesc, Pointer x, Pointer beta,
                                          cudnnTensorDescriptor yDesc, Pointer y) {
        int size = xDesc.dataType == cudnnDataType.CUDNN_DATA_DOUBLE ? Sizeof.DOUBLE : Sizeof.FLOAT;
        double a = alpha.get(size, 0);
        double b = beta.get(size, 0);
        for (int item = 0; item < xDesc.n; item++) {
            int start = item * xDesc.chw;
            double max = Double.NEGATIVE_INFINITY;
            for (int i = start; i < start + xDesc.chw; i++) {
                max = Math.max(max, x.get(size, i));
            }
            double sum = 0;
            for (int i = start; i < start + xDesc.chw; i++) {
                sum += Math.exp(x.get(size, i) - max);
            }
            for (int i = start; i < start + xDesc.chw; i++) {
                double old = b == 0 ? 0 : b * y.get(size, i);
                y.set(size, i, a * Math.exp(x.get(size, i) - max) / sum + old);
            }
        }
        return 0;
    }
}
