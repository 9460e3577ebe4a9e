package jcuda.jcudnn;

/**
 * Stand-in for JCuda's cuDNN tensor descriptor: the shape and data type set on it.
 */
public class cudnnTensorDescriptor {
    int dataType;
    int n;
    int chw;
}
