package jcuda.jcudnn;

/**
 * Stand-in for JCuda's cudnnSoftmaxMode: the constants the plug-in uses, with cuDNN's values.
 */
public class cudnnSoftmaxMode {
    public static final int CUDNN_SOFTMAX_MODE_INSTANCE = 0;
}
