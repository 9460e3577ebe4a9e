package org.dromara.easyai.matrixTools;

/**
 * Stand-in for the host library's interface that a CUDA plug-in implements.
 */
public interface CudaMatrix {
    void init() throws Exception;

    void destroy() throws Exception;

    void softMax(Matrix a) throws Exception;

    Matrix matrixSoftMaxPd(Matrix qkt, Matrix errorMatrix, float wordVectorDimension) throws Exception;

    Matrix mulMatrix(Matrix a, Matrix b) throws Exception;

    void mathAdd(Matrix a, float scalar) throws Exception;

    void mathSub(Matrix a, float scalar) throws Exception;

    void mathMul(Matrix a, float scalar) throws Exception;

    void mathDiv(Matrix a, float scalar) throws Exception;
}
