package unnamed;

/**
 * The hero's action ids by state: actions[state][variant] is an action of the hero animation
 * (SpriteTypes.dataIndexes of type 0, written by src/main/data/make_levels.py). Player reads
 * [0][0] idle; [2][0] walk, [2][1] stop; [3][3], [3][7], [3][11] the three air attacks (three
 * consecutive ids); [4][0] death; [5][0] hurt; [6][0] fall, [6][1] jump, [6][2] fall, [6][3]
 * forward jump, [6][4] fall after an air move, [6][5] air side move, [6][6] air jump, [6][9]
 * air hurt; [9][0..5] hang, fall, hang, walk, hurt, and the first of three ground attacks;
 * [10][0] landing; [11][0..1] steer idle and move; [12][0] dodge; [13][0] stagger. The combo
 * actions 18-26 are Player's own table.
 */
public interface ActionTable {
    /**
     * Each read must stay inside its row: row 3 has twelve entries, so [3][11] is its last, and
     * row 9 has six, so [9][5] is its last.
     */
    int[][] actions = {
            {0},
            {7},
            {2, 3},
            {18, 18, 18, 9, 18, 18, 18, 10, 18, 18, 18, 11},
            {8},
            {7},
            {5, 4, 5, 12, 15, 14, 13, 5, 5, 16},
            {0},
            {0},
            {17, 5, 17, 2, 7, 9},
            {6},
            {0, 2},
            {17},
            {7}
    };
}
