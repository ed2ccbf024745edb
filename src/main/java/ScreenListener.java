/**
 * Receives the events of a sprite: its end, a change of layout, the checks made each tick, the
 * notices of its constraints, its timer and input events inside it.
 */
public interface ScreenListener
{
    /** The sprite has ended. */
    public void onCellDone(Sprite sprite);

    /** The sprite passed to a new layout. */
    public void onCellAttach(Sprite sprite, ItemLayer layout);

    /** Asked each update; false ends the sprite. */
    public boolean canMove(Sprite sprite);

    /** Asked each advance; false ends the sprite. */
    public boolean canDrop(Sprite sprite);

    /** A constraint of the sprite reached an edge; false stops its processing for this tick. */
    public boolean onCellStop(Sprite sprite, int source, int event);

    /** An input event of the given type at (x, y) inside the sprite. */
    public boolean canStop(Sprite sprite, int type, int x, int y);

    /** The sprite's timer ran out, carrying the event given to setTimer. */
    public void onCellTick(Sprite sprite, int event);
}
