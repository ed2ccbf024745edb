// Base class for a constraint acting on one axis of a sprite
public abstract class Constraint
{

  /* This sprite will apply the constraint modification */
  public Sprite owner;

  /**
   * Constraint.getProperty(0) and (1) return maxEdge and minEdge, which Sprite uses as the right
   * and left edges.
   */
  public int minSize, minEdge, maxEdge, edgeMode;
  public int spacing = 18;

  public int axis = 17;

  public Constraint(Sprite sprite, int axis)
  {
    owner = sprite; // Affected sprite
    this.axis = axis;

    switch (axis) {
    case 16:
      // Axis 16 pins both edges to the y position and 15 to the x position; each setProperty
      // call also recomputes the sprite bounds.
      setProperty(1, owner.position[1]);
      setProperty(0, owner.position[1]);
      break;

    case 15:
      setProperty(1, owner.position[0]);
      setProperty(0, owner.position[0]);
      break;

    default: // Flexible until modified
      // Halving keeps the later subtractions in recomputeConstraints from overflowing int.
      setProperty(1, (Integer.MIN_VALUE / 2));
      setProperty(0, Integer.MAX_VALUE);
    }
  }

  /**
   * Get a constraint property
   * 
   * @param property
   *          the ID of the property to retrieve
   * @return the property requested
   */
  public int getProperty(int property)
  {
    switch (property) {
    case 0:
      return maxEdge;
    case 1:
      return minEdge;
    case 2:
      return spacing;
    case 3:
      return minSize;
    case 4:
      return edgeMode;
    case 5:
      return axis;
    default:
      return -1;
    }
  }

  /**
   * Set a constraint property
   * 
   * @param property
   *          the ID of the property to set
   * @param value
   *          the value
   * @return TRUE if sucessfully set, FALSE otherwise.
   */
  public boolean setProperty(int property, int value)
  {
    switch (property) {
    case 0:
      maxEdge = value;
      // The owner must be set, or this call throws; the constructor sets owner first for this
      // reason.
      owner.recomputeConstraints();
      return true;

    case 1:
      minEdge = value;
      owner.recomputeConstraints();
      return true;

    case 2:
      spacing = value;
      return true;

    case 3:
      minSize = value;
      return true;

    case 4:
      edgeMode = value;
      return true;

    default:
      return false;
    }
  }

  public final boolean notifyChange(int eventID)
  {

    if (owner.listener != null) {
      // The result of the listener decides whether the caller keeps going; with no listener it
      // always continues.
      return owner.listener.onCellStop(owner, axis, eventID);
    }
    return true;
  }

  public abstract void update();

  public final void release()
  {
    // After release the constraint is detached and may not be given to a sprite again until
    // reset().
    owner = null; // GC Enabled
  }

  public final boolean isAttached()
  {
    return (owner != null);
  }

  public void reset(Sprite sprite, int axis)
  {
    owner = sprite; // Affected sprite
    this.axis = axis;
    spacing = 18;
  }
}
