// Script event controller state: the script table pools, the event list and the player-control flag.
public class Controller {

    // Script pools for tableSet 0 (main) and 1 (alt).
    static String[] mainStrings;
    /**
     * The alt pools serve the same role as the main ones for runners whose tableSet is 1.
     */
    static String[] altStrings;
    static int[] mainInts;
    static int[] altInts;
    static short[][] mainShortArrays;
    static short[][] altShortArrays;

    // All script events.
    static ScriptRunner[] descList = new ScriptRunner[0];

    // True while the player has control (no event running).
    static boolean inputReady = true;

    // Index in descList of the running event per table set, -1 = none.
    static int currentScriptEvent = -1;
    /**
     * Same rule as currentScriptEvent, but for tableSet 1.
     */
    static int currentGlobalEvent = -1;
}
