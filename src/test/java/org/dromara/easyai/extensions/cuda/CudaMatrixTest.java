/*
 * Checks each operation through the CudaMatrix interface on Matrix objects built from row-major
 * values. Most operations are also checked through a static CudaFp32Util or CudaFp64Util call on
 * raw arrays. One instance is initialised once, with its console output captured, and all tests
 * share it.
 */
package org.dromara.easyai.extensions.cuda;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.dromara.easyai.matrixTools.CudaMatrix;
import org.dromara.easyai.matrixTools.Matrix;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * One test a job, through the plug-in as the host loads it and through the static utilities.
 * Raw arrays are column-major: (i, j) of an x by y matrix at j*x + i.
 */
public class CudaMatrixTest {
    /**
     * ln 3 makes softmax exact: a row (0, ln 3) normalizes to (1/4, 3/4), since e^0 : e^ln3 = 1 :
     * 3.
     */
    private static final float LN3 = (float) Math.log(3);
    private static CudaMatrix cuda;
    private static String startOutput;

    @BeforeClass
    public static void start() throws Exception {
        // Swaps System.out for a buffer while the plug-in is built and initialised, and restores
        // it in finally even if init throws, so loadAndInitPrintTheirLines can inspect what was
        // printed.
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured, true));
        try {
            cuda = new CudaMatrixImpl();
            cuda.init();
        } finally {
            System.setOut(out);
        }
        startOutput = captured.toString();
    }

    @AfterClass
    public static void stop() throws Exception {
        cuda.destroy();
    }

    @Test
    public void loadAndInitPrintTheirLines() {
        // (?s) lets .* span line breaks, and the two lines must appear in this order; the captured
        // text is the failure message.
        assertTrue(startOutput, startOutput.matches("(?s).*extensions loaded\\..*extensions init success\\..*"));
    }

    @Test
    public void mulMatrixIsTheProductOfNonSquareMatricesEitherWayRound() throws Exception {
        Matrix a = matrix(2, 3, 1, 2, 3, 4, 5, 6);
        Matrix b = matrix(3, 2, 7, 8, 9, 10, 11, -12);
        assertRows(cuda.mulMatrix(a, b), 2, 2, 58, -8, 139, 10);
        Matrix row = matrix(1, 3, 1, 2, 3);
        Matrix column = matrix(3, 1, 4, 5, 6);
        // A 1 by 3 row times a 3 by 1 column is 4 + 10 + 18 = 32; the other order gives their 3 by
        // 3 outer product.
        assertRows(cuda.mulMatrix(row, column), 1, 1, 32);
        assertRows(cuda.mulMatrix(column, row), 3, 3, 4, 8, 12, 5, 10, 15, 6, 12, 18);
        // These are the column-major forms of the same a and b; the result {58, 139, -8, 10} is
        // the 2 by 2 product read down each column.
        assertArrayEquals(new double[]{58, 139, -8, 10}, CudaFp64Util.matrixMulMatrix(
                new double[]{1, 4, 2, 5, 3, 6}, new double[]{7, 9, 11, 8, 10, -12}, 2, 3, 2), 1e-12);
    }

    @Test
    public void gemmScalesTheProductAndTheGivenC() {
        // Computes alpha*A*B + beta*C with alpha 2 and beta -0.5: the first entry is 2*58 - 0.5*2
        // = 115 and the last is 2*10 - 0.5*8 = 16.
        float[] c = CudaFp32Util.matrixGemm(new float[]{1, 4, 2, 5, 3, 6}, new float[]{7, 9, 11, 8, 10, -12},
                new float[]{2, 4, 6, 8}, 2f, -0.5f, 2, 3, 2);
        assertArrayEquals(new float[]{115, 276, -19, 16}, c, 1e-4f);
        double[] d = CudaFp64Util.matrixGemm(new double[]{1, 4, 2, 5, 3, 6}, new double[]{7, 9, 11, 8, 10, -12},
                new double[]{2, 4, 6, 8}, 2, -0.5, 2, 3, 2);
        assertArrayEquals(new double[]{115, 276, -19, 16}, d, 1e-12);
    }

    @Test
    public void addMatrixAddsEntryByEntry() throws Exception {
        assertArrayEquals(new float[]{11, 24, 32, 45, 53, 66}, CudaFp32Util.matrixAddMatrix(
                new float[]{1, 4, 2, 5, 3, 6}, new float[]{10, 20, 30, 40, 50, 60}, 2, 3), 1e-4f);
        assertArrayEquals(new double[]{11, 24, 32, 45, 53, 66}, CudaFp64Util.matrixAddMatrix(
                new double[]{1, 4, 2, 5, 3, 6}, new double[]{10, 20, 30, 40, 50, 60}, 2, 3), 1e-12);
    }

    @Test
    public void addAndSubShiftEachEntry() throws Exception {
        Matrix a = matrix(2, 3, 1, 2, 3, 4, 5, 6);
        cuda.mathAdd(a, 1.5f);
        assertRows(a, 2, 3, 2.5f, 3.5f, 4.5f, 5.5f, 6.5f, 7.5f);
        cuda.mathSub(a, 0.5f);
        assertRows(a, 2, 3, 2, 3, 4, 5, 6, 7);
        assertArrayEquals(new double[]{0, 1, 2}, CudaFp64Util.matrixAddScalar(new double[]{1, 2, 3}, -1, 1, 3), 1e-12);
    }

    @Test
    public void mulAndDivScaleEachEntryAndDivisionByZeroGivesInfinityOrNaN() throws Exception {
        Matrix a = matrix(2, 2, 1, -2, 3, 4);
        cuda.mathMul(a, 3f);
        assertRows(a, 2, 2, 3, -6, 9, 12);
        cuda.mathDiv(a, 2f);
        assertRows(a, 2, 2, 1.5f, -3, 4.5f, 6);
        Matrix b = matrix(1, 3, 2, 0, -1);
        // IEEE float division gives 2/0 as +Infinity, 0/0 as NaN and -1/0 as -Infinity; JUnit's
        // float assertEquals counts NaN equal to NaN.
        cuda.mathDiv(b, 0f);
        assertRows(b, 1, 3, Float.POSITIVE_INFINITY, Float.NaN, Float.NEGATIVE_INFINITY);
        // 0.8 * -2.5 = -2 and -2 * -2.5 = 5.
        assertArrayEquals(new double[]{-2, 5}, CudaFp64Util.matrixScale(new double[]{0.8, -2}, -2.5, 2, 1), 1e-12);
    }

    @Test
    public void softMaxNormalizesEachRowOnItsOwn() throws Exception {
        Matrix a = matrix(3, 2, 0, LN3, LN3, 0, 2, 2);
        cuda.softMax(a);
        assertRows(a, 3, 2, 0.25f, 0.75f, 0.75f, 0.25f, 0.5f, 0.5f);
        // The expected values normalize each run of three consecutive entries together, so this
        // array is taken as two rows of three.
        double e = Math.exp(1) + Math.exp(2) + Math.exp(3);
        assertArrayEquals(new double[]{Math.exp(1) / e, Math.exp(2) / e, Math.exp(3) / e, 1 / 3.0, 1 / 3.0, 1 / 3.0},
                CudaFp64Util.matrixSoftmax(new double[]{1, 2, 3, 0, 0, 0}, 2, 3), 1e-12);
    }

    @Test
    public void softMaxPdCarriesTheErrorBackThroughEachRow() throws Exception {
        Matrix qkt = matrix(2, 3, 0.5f, 0.25f, 0.25f, 0.2f, 0.3f, 0.5f);
        Matrix error = matrix(2, 3, 1, 0, 2, 0, 1, 0);
        // Each row follows qkt*(err - dot)/sqrt(4), where dot is the row's sum of err*qkt: row 0
        // has dot 0.5 + 0.5 = 1, so 0.25*(0 - 1)/2 = -0.125.
        assertRows(cuda.matrixSoftMaxPd(qkt, error, 4f), 2, 3, 0, -0.125f, 0.125f, -0.03f, 0.105f, -0.075f);
        double[] gr = new double[4];
        // Fills gr in place; the rows are (0.25, 0.75) and (0.5, 0.5), for example 0.25*(1 -
        // 0.25)/2 = 0.09375.
        CudaFp64Util.matrixSoftMaxPd(new double[]{0.25, 0.75, 0.5, 0.5}, new double[]{1, 0, 0, 2}, gr, 2, 2, 4);
        assertArrayEquals(new double[]{0.09375, -0.09375, -0.25, 0.25}, gr, 1e-12);
    }

    private static Matrix matrix(int x, int y, float... rows) {
        return MatrixUtil.rowMajorArrayToMatrix(rows, x, y);
    }

    /** Checks m's shape and its values, given row by row, through the host's column-major view. */
    private static void assertRows(Matrix m, int x, int y, float... rows) {
        assertEquals(x, m.getX());
        assertEquals(y, m.getY());
        // getCudaMatrix is column-major, so the expected row-major entry (i, j) is compared with
        // index j*x + i.
        float[] columns = m.getCudaMatrix();
        for (int i = 0; i < x; i++) {
            for (int j = 0; j < y; j++) {
                assertEquals("(" + i + ", " + j + ")", rows[i * y + j], columns[j * x + i], 1e-5f);
            }
        }
    }
}
