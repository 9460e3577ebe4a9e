package jcuda;

/**
 * Stand-in for JCuda's Sizeof: the byte sizes the plug-in uses.
 */
public class Sizeof {
    public static final int FLOAT = 4;
    public static final int DOUBLE = 8;
}
