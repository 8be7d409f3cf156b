// Level-definition data: the value pools and the per-stage header rows read by MapScene.loadMapHeader.
public class LevelTable {

    // Pools the header operands are resolved against.
    static String[] data;
    static int[] mode;
    static short[][] lists;

    // rows[stage] = the 7-short header {id, title, description, mapCode, background, bgm, requirements}.
    static short[][] rows;
}
