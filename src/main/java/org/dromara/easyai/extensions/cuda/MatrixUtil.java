package org.dromara.easyai.extensions.cuda;

import java.util.Arrays;

import org.dromara.easyai.matrixTools.Matrix;

/**
 * 矩阵数组工具类
 * Builds the arrays that the utility classes send to the device, and moves a Matrix's values
 * to and from row-major arrays. A Matrix itself is read and written column-major.
 */
public class MatrixUtil {

    /**
     * 生成每个元素都为v的数组
     * @return an M*N array with every entry v
     */
    public static float[] makeFp32Array(int M, int N, float v) {
        float[] h_A = new float[M * N];
        Arrays.fill(h_A, v);
        return h_A;
    }

    public static double[] makeFp64Array(int M, int N, double v) {
        double[] h_A = new double[M * N];
        Arrays.fill(h_A, v);
        return h_A;
    }

    /**
     * 生成N*N的单位矩阵(列存储)
     */
    public static float[] makeFp32UnitColumnMajorArray(int N) {
        float[] h_E = new float[N * N];
        for (int i = 0; i < N; i++) {
            h_E[i * N + i] = 1.0f;
        }
        return h_E;
    }

    public static double[] makeFp64UnitColumnMajorArray(int N) {
        double[] h_E = new double[N * N];
        for (int i = 0; i < N; i++) {
            h_E[i * N + i] = 1.0;
        }
        return h_E;
    }

    /**
     * 按行取出矩阵: element (i, j) at i*y + j
     */
    public static float[] toRowMajorArray(Matrix a) {
        // A column-major x by y array is the row-major y by x one.
        return transpose(a.getCudaMatrix(), a.getY(), a.getX());
    }

    /**
     * 按行写回矩阵
     */
    public static void setRowMajorArray(Matrix a, float[] v) {
        a.setCudaMatrix(transpose(v, a.getX(), a.getY()), a.getX(), a.getY());
    }

    public static Matrix rowMajorArrayToMatrix(float[] v, int x, int y) {
        Matrix res = new Matrix(x, y);
        setRowMajorArray(res, v);
        return res;
    }

    /**
     * Turns a row-major x by y array into its column-major form.
     */
    private static float[] transpose(float[] v, int x, int y) {
        float[] res = new float[x * y];
        for (int i = 0; i < x; i++) {
            for (int j = 0; j < y; j++) {
                res[j * x + i] = v[i * y + j];
            }
        }
        return res;
    }
}
