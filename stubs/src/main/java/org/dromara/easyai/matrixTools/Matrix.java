package org.dromara.easyai.matrixTools;

/**
 * Stand-in for the host library's Matrix, with only the members the plug-in calls.
 * x rows by y columns, held column-major: element (i, j) at j*x + i.
 */
public class Matrix {
    private int x;
    private int y;
    private float[] data;

    public Matrix(int x, int y) {
        this.x = x;
        this.y = y;
        this.data = new float[x * y];
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public float[] getCudaMatrix() {
        return data.clone();
    }

    public void setCudaMatrix(float[] data, int x, int y) {
        this.x = x;
        this.y = y;
        this.data = data.clone();
    }
}
