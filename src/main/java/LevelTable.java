// Level-definition data: the value pools and the per-stage header rows read by MapScene.loadMapHeader.
public class LevelTable {

    // Pools the header operands are resolved against.
    static String[] strings;
    /**
     * GameMain.buildLevel reads rows[stage] directly, so every stage used must be below
     * rows.length.
     */
    static int[] ints;
    static short[][] shortArrays;

    // rows[stage] = the 7-short header {id, title, description, mapCode, background, bgm, requirements}.
    static short[][] rows;
}
