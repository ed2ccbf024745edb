import javax.microedition.lcdui.Graphics;

/* ========================================================================
 * Sprite Form
 * ------------------------------------------------------------------------
 * = An item drawn through its layout. It can be removed after a delay,
 * = blink, be moved by its constraints and wrap, clamp or be removed at
 * = the edges of its clip depending on the values in modes[].
 * =
 * ========================================================================
 */
public class Sprite
{

  // Various mode indicators

  private byte[] modes = new byte[7];
  /**
   * timers[0] counts down to removal, timers[1] to the listener tick carrying modes[6], timers[2]
   * is only stored and read back.
   */
  private short timers[] = new short[3];
  public Sprite next, previous;

  /**
   * Shared empty rectangle; it must not be written through this reference.
   */
  public int[] baseBounds = ContainerLayer.EMPTY_RECT;
  public ItemLayer layout;

  private Constraint horizontalConstraint, verticalConstraint;
  private int resolvedBounds[] = { 0, 0, 0, 0 }; // bounds after constraint eval.
  private int clipBounds[];

  public final int position[] = { // Internal current horizontal, vertical int
      0, 0 };

  public int previousPosition[] = { 0, 0 };

  public int priority = Integer.MAX_VALUE;
  /**
   * Bit 1 decides whether paint() draws this frame and 0x40 marks the sprite as live; this start
   * value has both bits set.
   */
  public short flags = 5441;

  public Object tag;
  public ScreenListener listener;

  private int lastPosition[] = { 0, 0 };

  public int[] screenBounds = { 0, 0, 0, 0 };
  public int[] cachedBounds = new int[4];
  public Object userData;

  public Sprite(int x, int y, ItemLayer l)
  {

    // Set position
    position[0] = x;
    position[1] = y;
    previousPosition[0] = x;
    previousPosition[1] = y;

    // Set layout
    layout = l;

    horizontalConstraint = verticalConstraint = null; // no con.

    // The layout must be non-null here, so the other constructors fall back to ItemLayer.INSTANCE.
    layout.ensureBounds();
  }

  public Sprite()
  {
    this(0, 0, ItemLayer.INSTANCE);
  }

  public Sprite(ItemLayer l)
  {
    this(0, 0, l);
  }

  public Sprite(int x, int y)
  {
    this(x, y, ItemLayer.INSTANCE);
  }

  public void setLayout(ItemLayer l)
  {
    layout = l;
    if (listener != null)
      listener.onCellAttach(this, l);
  }

  public void setFlag(int flag, boolean set)
  {
    if (set)
      flags |= flag;
    else
      flags &= ~flag;
  }

  public boolean hasFlag(int flag)
  {
    // Uses > 0, so passing a flag mask that includes the sign bit 0x8000 of the short gives false
    // when that bit is the only one matched.
    return (flags & flag) > 0;
  }

  public boolean paint(int xori, int yori, Graphics g)
  {

    // A disposed sprite draws nothing and reports false.
    if ((flags & 0x40) == 0)
      return false;

    // modes[2] is a byte, so after 127 it wraps to -128; the remainder test still fires on each
    // multiple of modes[3].
    if (modes[3] > 0) // blinking
    {

      // advance blink 'timeout'
      modes[2]++;
      // Toggles bit 1 once every modes[3] paints, e.g. with 4 the sprite shows for 4 paints then
      // hides for 4.
      if ((modes[2] % modes[3]) == 0) {
        if ((flags & 1) > 0)
          flags &= ~1;
        else
          flags |= 1;
      }
    }

    // A hidden blink phase still counts as painted, so the caller gets true.
    return ((flags & 1) > 0 ? draw(position[0] + xori,
        position[1] + yori, g) : true);
  }

  public boolean draw(int x, int y, Graphics g)
  {
    return layout.draw(g, x, y);
  }

  public boolean update(byte ticks)
  {

    modes[5] = ticks;

    // not visible. No choice
    if ((flags & 0x40) == 0)
      return false;

    // Refreshes cachedBounds for the current position before it moves this tick.
    computeLayoutBounds();

    /*
     * Store previous position (used to check possible region of sprite movement as well as the exact distance to be
     * moved
     */
    previousPosition[0] = position[0];
    previousPosition[1] = position[1];

    // Update delay tick and stop *immediately* if over.
    if (timers[0] > 0) {
      // Stopping here skips the user timer, the constraints and the edge modes for this tick.
      if (--timers[0] <= 0)
        return stop();
    }

    /* Update custom user timer to 'deliver' event to the listener */
    if ((listener != null) && (timers[1] > 0)) {
      // The listener is told once, when the timer reaches zero; it stays at zero until setTimer()
      // is called again.
      if (--timers[1] <= 0) {
        // Notify listener on custom event time
        listener.onCellTick(this, modes[6]);
      }
    }

    // Use eventual constraints regardless of other states
    if (horizontalConstraint != null)
      horizontalConstraint.update();

    if (verticalConstraint != null)
      verticalConstraint.update();

    /*
     * We enquire if the listener still wishes to keep the sprite active. If so, the sprite checks its own state and
     * may stop itself.
     */
    if ((listener != null) && (listener.canMove(this) == false))
      return stop();

    if (isActive() == false)
      return stop();

    // Check if there is a following layer. If yes, pass to it and
    // notify the listener (if any)
    if (layout.running && (layout.advanceFrame(ticks) == false)) {
      if (layout.nextLayer == null)
        return stop();

      layout = layout.nextLayer;

      // Sprite passed to a new layout - notify the listener
      if (listener != null)
        listener.onCellAttach(this, layout);
    }

    // Horizontal edge mode
    switch (modes[0]) {
    // Wrapping needs clipBounds, so setClip() or setVerticalMode() must have run before an edge
    // mode is used.
    case 7:
      // Wrap around the clip
      if (position[0] < clipBounds[0]) {
        position[0] += (clipBounds[2] - clipBounds[0]);
        // Shifting the previous position by the same width keeps the movement of this tick the
        // same, so nothing sees a jump across the clip.
        previousPosition[0] += (clipBounds[2] - clipBounds[0]);
      } else if (position[0] > clipBounds[2]) {
        position[0] -= (clipBounds[2] - clipBounds[0]);
        previousPosition[0] -= (clipBounds[2] - clipBounds[0]);
      }
      break;

    case 9:
      // Lock-in horizontal position
      {
        // Only position is clamped; previousPosition keeps the value from before the move.
        if (position[0] < clipBounds[0]) {
          position[0] = clipBounds[0];
        } else if (position[0] > clipBounds[2]) {
          position[0] = clipBounds[2];
        }
      }
      break;

    case 19:
      // Kill if out of bounds
      if ((position[0] < clipBounds[0]) || (position[0] > clipBounds[2]))
        return stop();
      break;

    default:
      // Nothing to do
    }

    // Vertical edge mode
    switch (modes[1]) {
    // modes[1] has the same codes as modes[0]: 7 wraps, 9 clamps and 19 removes, all against the
    // vertical clip edges.
    case 7:
      // Wrap around the clip
      if (position[1] < clipBounds[1]) {
        position[1] += (clipBounds[3] - clipBounds[1]);
        previousPosition[1] += (clipBounds[3] - clipBounds[1]);
      } else if (position[1] > clipBounds[3]) {
        position[1] -= (clipBounds[3] - clipBounds[1]);
        previousPosition[1] -= (clipBounds[3] - clipBounds[1]);
      }
      break;

    case 9:
      // Lock-in vertical position
      {
        if (position[1] < clipBounds[1]) {
          position[1] = clipBounds[1];
        } else if (position[1] > clipBounds[3]) {
          position[1] = clipBounds[3];
        }
      }
      break;

    case 19:
      // Kill if out of bounds
      if ((position[1] < clipBounds[1]) || (position[1] > clipBounds[3]))
        return stop();
    }

    return true;
  }

  /**
   * Always returns false, so callers can write return stop() to report that the sprite ended.
   */
  public final boolean stop()
  {

    // Dispose the sprite and notify the listener
    dispose(listener);

    return false;
  }

  public boolean isActive()
  {
    return true;
  }

  public Constraint getVerticalConstraint()
  {
    return verticalConstraint;
  }

  public void setHorizontalConstraint(Constraint c)
  {
    // The constraint must be 'attached' before being
    // inserted into a sprite constraint line
    if ((c != null) && !c.isAttached())
      throw new NullPointerException();

    // The old constraint is released before the new one is set, so it no longer acts on this
    // sprite.
    if (horizontalConstraint != null)
      horizontalConstraint.release();

    horizontalConstraint = c;

    if (horizontalConstraint != null)
      horizontalConstraint.update();

    if (userData != null)
      recomputeConstraints();
  }

  public void setVerticalConstraint(Constraint c)
  {
    // The constraint must be 'attached' before being
    // inserted into a sprite constraint line
    if ((c != null) && !c.isAttached())
      throw new NullPointerException();

    if (verticalConstraint != null)
      verticalConstraint.release();

    verticalConstraint = c;

    if (verticalConstraint != null)
      verticalConstraint.update();

    if (userData != null)
      recomputeConstraints();
  }

  public void setX(int x)
  {
    // Keeps the offset of the layout from the position, so the left edge of the bounds lands on x;
    // e.g. bounds left 7 at position 5 gives offset 2, and setX(10) sets the position to 8.
    int delta = getBounds()[0] - position[0];
    position[0] = x - delta;
  }

  public void setRight(int x)
  {
    // Offset of the right edge from the position, so the right edge lands on x.
    int delta = (getBounds()[0] + getBounds()[2]) - position[0];
    position[0] = x - delta;
  }

  public void setY(int y)
  {
    int delta = getBounds()[1] - position[1];
    position[1] = y - delta;
  }

  public void setBottom(int y)
  {
    int delta = (getBounds()[1] + getBounds()[3]) - position[1];
    position[1] = y - delta;
  }

  /**
   * Given as corner coordinates (x2, y2), not as width and height; edge modes compare against
   * these values directly.
   */
  public void setClip(int x1, int y1, int x2, int y2)
  {
    if (clipBounds == null)
      clipBounds = new int[4];

    clipBounds[0] = x1;
    clipBounds[1] = y1;
    clipBounds[2] = x2;
    clipBounds[3] = y2;
  }

  /*
   * Recompute the resolved bounds from the constraints
   */
  public final void recomputeConstraints()
  {
    // Without a constraint both edges collapse onto the current position.
    int hcl = position[0], hcr = position[0];
    if (horizontalConstraint != null) {
      hcl = horizontalConstraint.getProperty(1);
      hcr = horizontalConstraint.getProperty(0);
    }

    int vct = position[1], vcb = position[1];
    if (verticalConstraint != null) {
      vct = verticalConstraint.getProperty(1);
      vcb = verticalConstraint.getProperty(0);
    }

    // Absolute layout delta
    int dx = position[0] - getLeft();
    int dy = position[1] - getTop();

    // Relative layout delta
    int dr = getRight() - position[0];
    int db = getBottom() - position[1];

    // evaluate
    resolvedBounds[0] = hcl - dx;
    resolvedBounds[1] = vct - dy;
    resolvedBounds[2] = (hcr + dr) - resolvedBounds[0];
    resolvedBounds[3] = (vcb + db) - resolvedBounds[1];

    // Without a constraint the layout bounds are used
    if (horizontalConstraint == null) {
      resolvedBounds[0] = getLeft();
      resolvedBounds[2] = getBounds()[2];
    }

    if (verticalConstraint == null) {
      resolvedBounds[1] = getTop();
      resolvedBounds[3] = getBounds()[3];
    }

    lastPosition[0] = position[0];
    lastPosition[1] = position[1];
  }

  public ItemLayer getLayout()
  {
    return layout;
  }

  public boolean tryAdvance(byte ticks)
  {

    if ((flags & 0x40) == 0)
      return false;

    boolean result = canAdvance();

    if (result && (listener != null))
      result = listener.canDrop(this);

    // A refusal from canAdvance() or the listener removes the sprite.
    return (result ? true : stop());
  }

  public boolean canAdvance()
  {
    return true;
  }

  /**
   * The listener in the parameter is notified, not the field, which is cleared first; a null
   * argument disposes silently.
   */
  public void dispose(ScreenListener listener)
  {

    // Unreference listener
    this.listener = null;

    if (horizontalConstraint != null) {
      horizontalConstraint.release();
      horizontalConstraint = null;
    }

    if (verticalConstraint != null) {
      verticalConstraint.release();
      verticalConstraint = null;
    }

    // Clearing 0x40 makes paint(), update() and tryAdvance() return false from then on.
    setFlag(0x40, false);

    if (listener != null) {

      listener.onCellDone(this);
    }
  }

  public int[] getBounds()
  {
    // Without layout bounds, the default layout bounds are used
    int[] b = layout.rect;
    // Layouts with no bounds of their own fall back to defaultBounds, written to cachedBounds
    // instead of screenBounds.
    if (b == null) {
      return computeLayoutBounds();
    }

    // The returned array is reused on every call, so callers must copy it to keep a result.
    screenBounds[0] = position[0] + b[0];
    screenBounds[1] = position[1] + b[1];
    screenBounds[2] = b[2];
    screenBounds[3] = b[3];
    return screenBounds;
  }

  public final int getLeft()
  {
    return (getBounds()[0]);
  }

  public final int getRight()
  {
    return (getBounds()[0] + getBounds()[2]);
  }

  public final int getTop()
  {
    return (getBounds()[1]);
  }

  public final int getBottom()
  {
    return (getBounds()[1] + getBounds()[3]);
  }

  /*
   * Sets the vertical edge mode
   */
  public final void setVerticalMode(byte m)
  {
    // The clip array is created so that an edge mode has something to compare against; until
    // setClip() runs the clip is all zeros.
    if (clipBounds == null)
      clipBounds = new int[4];

    modes[1] = m;
  }

  public int[] computeLayoutBounds()
  {
    int[] lb = layout.getBoundingBox();
    cachedBounds[0] = lb[0] + position[0];
    cachedBounds[1] = lb[1] + position[1];
    cachedBounds[2] = lb[2];
    cachedBounds[3] = lb[3];
    return cachedBounds;
  }

  /**
   * Shows the sprite steadily; a blink period of 0 stops the toggling in paint().
   */
  public final void enableStatic()
  {
    flags |= 1;
    modes[3] = 0;
    flags |= 0x1000;
  }

  public final void startBlink(byte bl)
  {
    modes[3] = bl;
    flags |= 1;
  }

  public final void stopBlink()
  {
    flags &= ~1;
    modes[3] = 0;
    flags &= ~0x1000;
  }

  public void onKeyHold(int keyCode)
  {
  }

  public void onKey(int keyCode)
  {
  }

  public void remove()
  {

    dispose(listener);

    // After being disposed, the sprite is put in a 'remove later' state
    setFlag(0x400, true);
  }

  public short getCode()
  {
    return timers[2];
  }

  public void setCode(short x)
  {
    timers[2] = x;
  }

  public void setDelay(short newDelay)
  {
    // A delay of 0 still ends the sprite on the next update, not never.
    if (newDelay == 0)
      timers[0] = 1;
    else
      timers[0] = newDelay;
  }

  /* Set the user timer delay, before notifying the listener with a specific user event */
  public void setTimer(short delay, byte userEvent)
  {
    timers[1] = delay;

    // Remember user event passes to the sprite to
    // be notified back when on the timer expires
    modes[6] = userEvent;
  }

  public boolean dispatchEvent(int type, int x, int y)
  {

    if (listener == null)
      return false;

    // Only events inside the default layout bounds reach the listener.
    if (Game.inside(x, y, computeLayoutBounds()))
      return listener.canStop(this, type, x, y);

    return false;
  }
}
