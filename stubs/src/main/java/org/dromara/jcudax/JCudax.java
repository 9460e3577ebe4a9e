package org.dromara.jcudax;

/**
 * Stand-in for JCudax, the maker's CUDA kernels, computing on the CPU: there is no GPU here.
 * Arrays are row-major, x rows of y values.
 */
public class JCudax {
    public static void initialize() {
    }

    /**
     * The error carried back through each row's softmax and the 1/sqrt(d) scaling of the scores:
     * gr[i][j] = qkt[i][j] * (err[i][j] - sum over k of err[i][k] * qkt[i][k]) / sqrt(d).
     */
    public static void matrixSoftMaxPd(double[] qkt, double[] errorMatrix, double[] grMatrix, int x, int y,
                                       double wordVectorDimension) {
        double scale = Math.sqrt(wordVectorDimension);
        for (int i = 0; i < x; i++) {
            double dot = 0;
            for (int k = 0; k < y; k++) {
                dot += errorMatrix[i * y + k] * qkt[i * y + k];
            }
            for (int j = 0; j < y; j++) {
                grMatrix[i * y + j] = qkt[i * y + j] * (errorMatrix[i * y + j] - dot) / scale;
            }
        }
    }

    public static void matrixSoftMaxPdFp32(float[] qkt, float[] errorMatrix, float[] grMatrix, int x, int y,
                                           float wordVectorDimension) {
        double[] gr = new double[grMatrix.length];
        matrixSoftMaxPd(toDouble(qkt), toDouble(errorMatrix), gr, x, y, wordVectorDimension);
        for (int i = 0; i < gr.length; i++) {
            grMatrix[i] = (float) gr[i];
        }
    }

    private static double[] toDouble(float[] values) {
        double[] d = new double[values.length];
        for (int i = 0; i < values.length; i++) {
            d[i] = values[i];
        }
        return d;
    }
}
