package jcuda.jcudnn;

/**
 * Stand-in for JCuda's cuDNN handle: the CPU stand-in keeps no context in it.
 */
public class cudnnHandle {
}
