/*
 * Serves CudaMatrix operations on the GPU by turning each Matrix into a float array, calling a
 * CudaFp32Util routine and writing the result back. init must run first: it sets up JCuda, cuBLAS,
 * cuDNN and JCudax, and destroy shuts down only cuBLAS. softMax and matrixSoftMaxPd move data
 * through MatrixUtil's row-major helpers, while the product and scalar methods use the matrix's
 * own getCudaMatrix and setCudaMatrix arrays. The scalar methods and softMax overwrite the matrix
 * passed in, while mulMatrix and matrixSoftMaxPd return new matrices.
 */
package org.dromara.easyai.extensions.cuda;

import jcuda.jcublas.JCublas;
import jcuda.jcudnn.JCudnn;
import jcuda.runtime.JCuda;

import org.dromara.easyai.matrixTools.CudaMatrix;
import org.dromara.easyai.matrixTools.Matrix;
import org.dromara.jcudax.JCudax;

/**
 * Cuda加速服务接口实现类
 *
 */
public class CudaMatrixImpl implements CudaMatrix {


    static {
        System.out.println("EasyAI CUDA-12.0.0 extensions loaded.");
    }

    public void init() throws Exception {
        // 初始化JCuda
        JCuda.initialize();
        // 初始化cuBLAS
        JCublas.cublasInit();
        // 初始化cuDNN
        JCudnn.initialize();
        JCudax.initialize();
        System.out.println("EasyAI CUDA-12.0.0 extensions init success.");
    }
    public void destroy() throws Exception {
        JCublas.cublasShutdown();
    }


    public void softMax(Matrix a) throws Exception {
        float[] h_A = MatrixUtil.toRowMajorArray(a);
        // cuDNN sees a.getX() instances of a.getY() values each, so every contiguous run of
        // a.getY() values is normalized on its own.
        float[] h_C = CudaFp32Util.matrixSoftmax(h_A, a.getX(), a.getY());
        MatrixUtil.setRowMajorArray(a, h_C);
    }

    public Matrix matrixSoftMaxPd(Matrix qkt, Matrix errorMatrix, float wordVectorDimension) throws Exception {
        float[] h_qkt = MatrixUtil.toRowMajorArray(qkt);
        float[] h_errorMatrix = MatrixUtil.toRowMajorArray(errorMatrix);
        // Starts zeroed at a.getX() times a.getY() and is filled by the native call.
        float[] h_grMatrix = new float[qkt.getX() * qkt.getY()];

        CudaFp32Util.matrixSoftMaxPd(h_qkt, h_errorMatrix, h_grMatrix, qkt.getX(), qkt.getY(), wordVectorDimension);

        return MatrixUtil.rowMajorArrayToMatrix(h_grMatrix, qkt.getX(), qkt.getY());
    }



    public Matrix mulMatrix(Matrix a, Matrix b) throws Exception {
        float[] h_A = a.getCudaMatrix();
        float[] h_B = b.getCudaMatrix();

        // a.getY() is the shared inner dimension, so it must match b's row count.
        float[] h_C = CudaFp32Util.matrixMulMatrix(h_A, h_B, a.getX(), a.getY(), b.getY());

        Matrix res = new Matrix(a.getX(), b.getY());
        // 考虑到左乘的结果,设置为列矩阵
        res.setCudaMatrix(h_C, a.getX(), b.getY());
        return res;
    }

    public void mathAdd(Matrix a, float scalar) throws Exception {
        float[] h_A = a.getCudaMatrix();
        float[] h_C = CudaFp32Util.matrixAddScalar(h_A, scalar, a.getX(), a.getY());
        a.setCudaMatrix(h_C, a.getX(), a.getY());
    }

    public void mathSub(Matrix a, float scalar) throws Exception {
        float[] h_A = a.getCudaMatrix();
        float[] h_C = CudaFp32Util.matrixAddScalar(h_A, -scalar, a.getX(), a.getY());
        a.setCudaMatrix(h_C, a.getX(), a.getY());
    }

    public void mathMul(Matrix a, float scalar) throws Exception {
        float[] h_A = a.getCudaMatrix();
        float[] h_C = CudaFp32Util.matrixScale(h_A, scalar, a.getX(), a.getY());
        a.setCudaMatrix(h_C, a.getX(), a.getY());
    }

    public void mathDiv(Matrix a, float scalar) throws Exception {
        float[] h_A = a.getCudaMatrix();
        // Divides by scaling with the reciprocal: a scalar of 4 scales by 0.25, and a scalar of
        // zero gives an infinite factor instead of throwing.
        float[] h_C = CudaFp32Util.matrixScale(h_A,1 / scalar, a.getX(), a.getY());
        a.setCudaMatrix(h_C, a.getX(), a.getY());
    }
}
