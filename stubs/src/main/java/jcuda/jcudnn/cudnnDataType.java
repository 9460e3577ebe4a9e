package jcuda.jcudnn;

/**
 * Stand-in for JCuda's cudnnDataType: the constants the plug-in uses, with cuDNN's values.
 */
public class cudnnDataType {
    public static final int CUDNN_DATA_FLOAT = 0;
    public static final int CUDNN_DATA_DOUBLE = 1;
}
