package jcuda.jcudnn;

/**
 * Stand-in for JCuda's cudnnSoftmaxAlgorithm: the constants the plug-in uses, with cuDNN's values.
 */
public class cudnnSoftmaxAlgorithm {
    public static final int CUDNN_SOFTMAX_ACCURATE = 1;
}
