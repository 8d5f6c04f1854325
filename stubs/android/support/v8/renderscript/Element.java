// Stand-in for renderscript-v8's Element (not served by Maven Central): hands on to
// android.renderscript.Element.
package android.support.v8.renderscript;

public class Element {
    final android.renderscript.Element element;

    private Element(android.renderscript.Element element) {
        this.element = element;
    }

    /** Four unsigned 8-bit channels, the layout of an ARGB_8888 pixel. */
    public static Element U8_4(RenderScript rs) {
        return new Element(android.renderscript.Element.U8_4(rs.rs));
    }
}
