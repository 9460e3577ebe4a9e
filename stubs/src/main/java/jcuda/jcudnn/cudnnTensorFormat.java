package jcuda.jcudnn;

/**
 * Stand-in for JCuda's cudnnTensorFormat: the constants the plug-in uses, with cuDNN's values.
 */
public class cudnnTensorFormat {
    public static final int CUDNN_TENSOR_NCHW = 0;
}
