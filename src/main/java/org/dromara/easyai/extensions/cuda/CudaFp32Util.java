package org.dromara.easyai.extensions.cuda;

import jcuda.Pointer;
import jcuda.Sizeof;
import jcuda.jcudnn.cudnnHandle;
import jcuda.jcudnn.cudnnTensorDescriptor;

import org.dromara.jcudax.JCudax;

import static jcuda.jcublas.JCublas.*;
import static jcuda.jcudnn.JCudnn.*;
import static jcuda.jcudnn.cudnnDataType.CUDNN_DATA_FLOAT;
import static jcuda.jcudnn.cudnnSoftmaxAlgorithm.CUDNN_SOFTMAX_ACCURATE;
import static jcuda.jcudnn.cudnnSoftmaxMode.CUDNN_SOFTMAX_MODE_INSTANCE;
import static jcuda.jcudnn.cudnnTensorFormat.CUDNN_TENSOR_NCHW;
import static jcuda.runtime.JCuda.*;

/**
 * Cuda
 * fp32精度支持
 */
public class CudaFp32Util {

    /**
     * 矩阵与矩阵相乘(C=ab)
     * @param h_A matrix a
     * @param h_B matrix b
     * @param M   h_A x
     * @param K   h_A y
     * @param N   h_B y
     * @return c matrix, M = a M, N = b N
     */
    public static float[] matrixMulMatrix(float[] h_A, float[] h_B, int M, int K, int N) throws Exception {
        // Beta 0 with a null C makes matrixGemm start from a zeroed result, so this is A times B
        // alone. K is the shared inner dimension.
        return matrixGemm(h_A, h_B, null,1.0f, 0.0f, M, K, N);
    }


    /**
     * 矩阵与常量相加(C=A+BE)
     * @param h_A matrix a
     * @param scalar scalar
     * @param M h_A x
     * @param N h_A y
     * @return c matrix, M = a M, N = a N
     */
    public static float[] matrixAddScalar(float[] h_A, float scalar,
                                         int M, int N) throws Exception {
        // The scalar is spread into a full M by N matrix so the addition can reuse the GEMM path.
        float[] h_B = MatrixUtil.makeFp32Array(M, N, scalar);
        return matrixAddMatrix(h_A, h_B, M, N);
    }

    /**
     * 矩阵与矩阵相加(C=A+B)
     * @param h_A matrix a
     * @param h_C matrix b
     * @param M h_A x
     * @param N h_A y
     * @return c matrix, M = a M, N = a N
     */
    public static float[] matrixAddMatrix(float[] h_A, float[] h_C, int M, int N) throws Exception {
        //将矩阵B变成N*N的单位矩阵
        float[] h_B = MatrixUtil.makeFp32UnitColumnMajorArray(N);

        //A * E + C = C
        return matrixGemm(h_A, h_B, h_C, 1.0f, 1.0f, M, N, N);
    }

    /**
     * 基于GPU的矩阵乘法
     *
     * @param h_A     矩阵A
     * @param h_B     矩阵B
     * @param h_C     矩阵C
     * @param alpha   A系数
     * @param beta    矩阵C系数
     * @param M       矩阵A的行数(M*K) 与矩阵C的行数
     * @param K       矩阵A的列数(M*K) 与矩阵B的行数(K*N)
     * @param N       矩阵B的列数(K*N) 与矩阵C的列数
     * @return c matrix[M*N]
     */
    public static float[] matrixGemm(float[] h_A, float[] h_B, float[] h_C, float alpha, float beta,
                                    int M, int K, int N) {
        Pointer d_A = new Pointer();
        Pointer d_B = new Pointer();
        Pointer d_C = new Pointer();

        // Byte sizes are widened to long before multiplying. For example, 30000 * 30000 * 4 bytes
        // is 3.6e9, which is past the int range.
        cudaMalloc(d_A, (long) M * K * Sizeof.FLOAT);
        cudaMalloc(d_B, (long) K * N * Sizeof.FLOAT);
        cudaMalloc(d_C, (long) M * N * Sizeof.FLOAT);

        // Matrices are column-major with the leading dimension equal to the row count. Each copy
        // therefore moves rows*cols contiguous values with no padding.
        cublasSetMatrix(M, K, Sizeof.FLOAT, Pointer.to(h_A), M, d_A, M);
        cublasSetMatrix(K, N, Sizeof.FLOAT, Pointer.to(h_B), K, d_B, K);

        // A null h_C is only sound with beta 0, because d_C is then never uploaded and cuBLAS does
        // not read C when beta is 0. A given h_C is overwritten with the result and returned.
        if (null == h_C) {
            h_C = new float[M*N];
        } else {
            cublasSetMatrix(M, N, Sizeof.FLOAT, Pointer.to(h_C), M, d_C, M);
        }

        // Computes C = alpha*A*B + beta*C. With B the N by N identity and alpha = beta = 1, this
        // is the element-wise sum A + C used by matrixAddMatrix.
        cublasSgemm('n', 'n', M, N, K,
                alpha, d_A, M, d_B, K,
                beta, d_C, M);

        cublasGetMatrix(M, N, Sizeof.FLOAT, d_C, M, Pointer.to(h_C), M);

        cudaFree(d_A);
        cudaFree(d_B);
        cudaFree(d_C);

        return h_C;
    }

    /**
     * 矩阵与常数相乘(C = AE)
     * @param h_A matrix a
     * @param alpha scalar
     * @param M h_A x
     * @param N h_A y
     * @return a matrix, M = a M, N = a N
     */
    public static float[] matrixScale(float[] h_A, float alpha, int M, int N) {
        // 显存初始化
        Pointer d_A = new Pointer();
        // Scaling treats the buffer as one flat run of M*N values, so the layout does not matter.
        // h_A itself is overwritten and returned.
        cudaMalloc(d_A, (long) M * N * Sizeof.FLOAT);

        // 拷贝到gpu
        cublasSetMatrix(M, N, Sizeof.FLOAT, Pointer.to(h_A), M, d_A, M);

        // cublas 计算
        cublasSscal(M * N, alpha, d_A, 1);

        // 拷贝回cpu
        cublasGetMatrix(M, N, Sizeof.FLOAT, d_A, M, Pointer.to(h_A), M);

        // 释放gpu显存
        cudaFree(d_A);

        return h_A;
    }

    /**
     * 按列计算softMax
     * @param h_A input matrix
     * @param M x
     * @param N y
     * @return c matrix M = h_A M, N = h_A N
     */
    public static float[] matrixSoftmax(float[] h_A, int M, int N) {
        // A new cuDNN handle is created and destroyed on every call, so nothing is kept between
        // calls.
        cudnnHandle handle = new cudnnHandle();
        cudnnCreate(handle);

        // 显存初始化
        Pointer d_A = new Pointer();
        Pointer d_C = new Pointer();
        cudaMalloc(d_A, (long) M * N * Sizeof.FLOAT);
        cudaMalloc(d_C, (long) M * N * Sizeof.FLOAT);

        // 拷贝到gpu
        cublasSetMatrix(M, N, Sizeof.FLOAT, Pointer.to(h_A), M, d_A, M);

        // 把张量A、C的shape设置为l*c*h*w
        // 这里默认给定的矩阵是按照列存储的
        cudnnTensorDescriptor inputDesc = new cudnnTensorDescriptor();
        cudnnCreateTensorDescriptor(inputDesc);
        // In instance mode, shape M,1,1,N makes cuDNN normalize each consecutive run of N values
        // on its own, M runs in all. For example, {0, ln 3} becomes {0.25, 0.75}.
        cudnnSetTensor4dDescriptor(inputDesc, CUDNN_TENSOR_NCHW, CUDNN_DATA_FLOAT, M, 1, 1, N);
        cudnnTensorDescriptor outputDesc = new cudnnTensorDescriptor();
        cudnnCreateTensorDescriptor(outputDesc);
        // Alpha 1 and beta 0 make d_C hold the softmax alone, so its old contents are never read.
        cudnnSetTensor4dDescriptor(outputDesc, CUDNN_TENSOR_NCHW, CUDNN_DATA_FLOAT, M, 1, 1, N);

        // softmax求稳定版本
        // 先减去最大值，再exp(x)/sum(exp(x))
        // 将CUDNN_SOFTMAX_ACCURATE替换成CUDNN_SOFTMAX_FAST可以获得更快的计算速度，但精度可能会下降
        cudnnSoftmaxForward(handle, CUDNN_SOFTMAX_ACCURATE, CUDNN_SOFTMAX_MODE_INSTANCE, Pointer.to(new float[]{1.0f}),
                inputDesc, d_A, Pointer.to(new float[]{0.0f}), outputDesc, d_C);

        // 把d_C拷贝到h_C
        float[] h_C = new float[M * N];
        cublasGetMatrix(M, N, Sizeof.FLOAT, d_C, M, Pointer.to(h_C), M);

        // 消耗描述符
        cudnnDestroyTensorDescriptor(inputDesc);
        cudnnDestroyTensorDescriptor(outputDesc);

        // 释放显存
        cudaFree(d_A);
        cudaFree(d_C);

        // 销毁cuDNN上下文,释放cuDNN资源
        cudnnDestroy(handle);

        return h_C;
    }


    /**
     * This passes straight through to JCudax. The caller reads the result from grMatrix
     * afterwards.
     */
    public static void matrixSoftMaxPd(float[] qkt,float[] errorMatrix, float[] grMatrix, int x, int y, float wordVectorDimension) {
        JCudax.matrixSoftMaxPdFp32(qkt,errorMatrix,grMatrix,x,y,wordVectorDimension);
    }
}
