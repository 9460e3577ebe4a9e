/*
 * Runs each plug-in operation once on small matrices given row by row and prints each result row
 * by row. The four scalar calls change a in place, so each print shows a after all earlier calls;
 * destroy comes last.
 */
package org.dromara.easyai.extensions.cuda;

import java.util.Arrays;

import org.dromara.easyai.matrixTools.CudaMatrix;
import org.dromara.easyai.matrixTools.Matrix;

/**
 * 示例: does the host's part. It loads the plug-in as a CudaMatrix, runs each operation once on
 * small matrices and prints each result row by row.
 */
public class CudaMatrixExample {

    public static void main(String[] args) throws Exception {
        CudaMatrix cuda = new CudaMatrixImpl();
        cuda.init();

        Matrix a = MatrixUtil.rowMajorArrayToMatrix(new float[]{1, 2, 3, 4, 5, 6}, 2, 3);
        Matrix b = MatrixUtil.rowMajorArrayToMatrix(new float[]{7, 8, 9, 10, 11, -12}, 3, 2);
        // a is 2 by 3 and b is 3 by 2, so the product is 2 by 2, [[58, -8], [139, 10]]; for
        // example, 1*7 + 2*9 + 3*11 = 58.
        print("mulMatrix(a, b)", cuda.mulMatrix(a, b));
        cuda.mathAdd(a, 1.5f);
        print("mathAdd(a, 1.5)", a);
        cuda.mathSub(a, 1.5f);
        print("mathSub(a, 1.5)", a);
        cuda.mathMul(a, 2f);
        print("mathMul(a, 2)", a);
        cuda.mathDiv(a, 4f);
        print("mathDiv(a, 4)", a);

        // ln 3 makes row 0 exact under softmax: e^0 : e^ln3 = 1 : 3 gives (0.25, 0.75), and row
        // (1, 1) gives (0.5, 0.5).
        Matrix qkt = MatrixUtil.rowMajorArrayToMatrix(new float[]{0, (float) Math.log(3), 1, 1}, 2, 2);
        cuda.softMax(qkt);
        print("softMax(qkt)", qkt);
        Matrix error = MatrixUtil.rowMajorArrayToMatrix(new float[]{1, 0, 0, 2}, 2, 2);
        print("matrixSoftMaxPd(qkt, error, 4)", cuda.matrixSoftMaxPd(qkt, error, 4f));

        cuda.destroy();
    }

    private static void print(String title, Matrix m) {
        System.out.println(title + ":");
        float[] rows = MatrixUtil.toRowMajorArray(m);
        for (int i = 0; i < m.getX(); i++) {
            System.out.println("  " + Arrays.toString(Arrays.copyOfRange(rows, i * m.getY(), (i + 1) * m.getY())));
        }
    }
}
