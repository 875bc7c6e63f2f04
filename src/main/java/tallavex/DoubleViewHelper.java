package tallavex;

/** Start-up flag that Config's resetState sets; no screen in the tree reads it yet. */
public class DoubleViewHelper {
    static boolean matrixEditorActive;
}
