// Stand-in for renderscript-v8's Matrix3f (not served by Maven Central): hands on to
// android.renderscript.Matrix3f.
package android.support.v8.renderscript;

public class Matrix3f {
    final android.renderscript.Matrix3f matrix;

    /** Nine values, column after column. */
    public Matrix3f(float[] dataArray) {
        matrix = new android.renderscript.Matrix3f(dataArray);
    }
}
