/**
 * Listens for events fired from the game engine.
 */
public interface GameEventListener
{
    /** Reset game back to start */
    void reset();

    /** Commit game data. */
    void commit();

    /**
     * Checks for any pieces in the grid that match.
     * @param col The column that was just placed in
     * @param row The row that was just placed in
     * @param grid The entire game surface
     */
    public boolean[][] checkMatches(int col, int row, Sprite[][] grid);

    /**
     * Return the item layer associated with this event listener
     */
    public ItemLayer getSprite();

    /**
     * Called for a new piece that has been added to the grid.
     */
    public void placePiece(Sprite newPiece);

    /** Returns the current level. */
    public int getLevel();
}
