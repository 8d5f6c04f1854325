// Stand-in for renderscript-v8's ScriptIntrinsicColorMatrix (not served by Maven Central): hands
// on to android.renderscript.ScriptIntrinsicColorMatrix.
package android.support.v8.renderscript;

/**
 * Unlike the library's class, this lacks setGreyscale, setAdd, the YUV presets and Matrix4f
 * matrices.
 */
public class ScriptIntrinsicColorMatrix {
    private final android.renderscript.ScriptIntrinsicColorMatrix script;

    private ScriptIntrinsicColorMatrix(android.renderscript.ScriptIntrinsicColorMatrix script) {
        this.script = script;
    }

    public static ScriptIntrinsicColorMatrix create(RenderScript rs, Element e) {
        return new ScriptIntrinsicColorMatrix(android.renderscript.ScriptIntrinsicColorMatrix.create(rs.rs, e.element));
    }

    public void setColorMatrix(Matrix3f m) {
        script.setColorMatrix(m.matrix);
    }

    public void forEach(Allocation ain, Allocation aout) {
        script.forEach(ain.allocation, aout.allocation);
    }
}
