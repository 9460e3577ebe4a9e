/*
 * Computes the legacy cuBLAS calls on the JVM over Pointer buffers. Unlike cuBLAS, the gemm calls
 * here ignore transa and transb and never transpose, and every status-returning call answers 0
 * without checking its arguments.
 */
package jcuda.jcublas;

import jcuda.Pointer;
import jcuda.Sizeof;

/**
 * Stand-in for JCuda's legacy cuBLAS binding, computing on the CPU: there is no GPU here.
 * Matrices are column-major; status-returning calls answer 0 (CUBLAS_STATUS_SUCCESS).
 */
public class JCublas {
    public static int cublasInit() {
        return 0;
    }

    public static int cublasShutdown() {
        return 0;
    }

    /** Copies a rows by cols block from A (leading dimension lda) to B (leading dimension ldb). */
    public static int cublasSetMatrix(int rows, int cols, int elemSize, Pointer A, int lda, Pointer B, int ldb) {
        for (int j = 0; j < cols; j++) {
            for (int i = 0; i < rows; i++) {
                B.set(elemSize, j * ldb + i, A.get(elemSize, j * lda + i));
            }
        }
        return 0;
    }

    public static int cublasGetMatrix(int rows, int cols, int elemSize, Pointer A, int lda, Pointer B, int ldb) {
        return cublasSetMatrix(rows, cols, elemSize, A, lda, B, ldb);
    }

    public static void cublasSgemm(char transa, char transb, int m, int n, int k, float alpha, Pointer A, int lda,
                                   Pointer B, int ldb, float beta, Pointer C, int ldc) {
        gemm(Sizeof.FLOAT, m, n, k, alpha, A, lda, B, ldb, beta, C, ldc);
    }

    public static void cublasDgemm(char transa, char transb, int m, int n, int k, double alpha, Pointer A, int lda,
                                   Pointer B, int ldb, double beta, Pointer C, int ldc) {
        gemm(Sizeof.DOUBLE, m, n, k, alpha, A, lda, B, ldb, beta, C, ldc);
    }

    public static void cublasSscal(int n, float alpha, Pointer x, int incx) {
        scal(Sizeof.FLOAT, n, alpha, x, incx);
    }

    public static void cublasDscal(int n, double alpha, Pointer x, int incx) {
        scal(Sizeof.DOUBLE, n, alpha, x, incx);
    }

    /** C = alpha*A*B + beta*C, no transposes; with beta 0, C is not read. */
    private static void gemm(int size, int m, int n, int k, double alpha, Pointer A, int lda,
                             Pointer B, int ldb, double beta, Pointer C, int ldc) {
        for (int j = 0; j < n; j++) {
            for (int i = 0; i < m; i++) {
                double sum = 0;
                for (int l = 0; l < k; l++) {
                    sum += A.get(size, l * lda + i) * B.get(size, j * ldb + l);
                }
                double c = beta == 0 ? 0 : beta * C.get(size, j * ldc + i);
                C.set(size, j * ldc + i, alpha * sum + c);
            }
        }
    }

    private static void scal(int size, int n, double alpha, Pointer x, int incx) {
        for (int i = 0; i < n; i++) {
            x.set(size, i * incx, alpha * x.get(size, i * incx));
        }
    }
}
