/**
 * Listens for events fired from the game engine.
 */
public interface GameEventListener
{
    /** A lane has filled to the top. */
    void onGameOver();

    /** The board has settled and play goes on. */
    void onContinue();

    /**
     * Checks for any pieces in the grid that match.
     * @param col The column that was just placed in
     * @param row The row that was just placed in
     * @param grid The entire game surface
     */
    public boolean[][] checkMatches(int col, int row, Sprite[][] grid);

    /**
     * Return the animation a piece plays when it is removed from the grid
     */
    public ItemLayer getDeckActor();

    /**
     * Called for a piece that is being removed from the grid.
     */
    public void onActorDone(Sprite piece);

    /** Returns the height of the board. */
    public int getBoardHeight();
}
