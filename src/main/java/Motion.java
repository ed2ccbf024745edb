public class Motion extends Constraint {

    /* Number of consecutive bounces */
    public int bounces = 0, maxBounces = 127; // maximal bounces allowed before
                                                // behavior triggers
    public int current, lastPosition;
    public int minValue, maxValue, speed;

    public Motion(Sprite sprite, int axis)
    {
      super(sprite, axis);
      reset(sprite, axis);
    }
    
    public void reset(Sprite sprite, int axis){
      super.reset(sprite,axis);
      
      minSize = 0;
      speed = 0;
      minEdge = Integer.MIN_VALUE;
      maxEdge = Integer.MAX_VALUE;
      // Motion works in fixed point: current, speed, minValue and maxValue are fixed, while
      // positions are int.
      minValue = Game.MIN_VALUE;
      maxValue = Game.MAX_VALUE;
      
      edgeMode = 10;
      maxBounces = 127; // maximal bounces allowed before behavior triggers
      
      // Axis 15 moves x, any other value moves y.
      if (axis == 15)
        current = Game.toFixed(sprite.position[0]);
      else
        current = Game.toFixed(sprite.position[1]);
    }
    
    public void update() {

        if ((speed == 0) || (super.owner == null))
            return;

        // Resync when the sprite was moved elsewhere
        if (axis == 15) {
            // When the position no longer matches the last value written, another piece of code
            // moved the sprite, so motion continues from there.
            if (lastPosition != owner.position[0])
                current = Game.toFixed(owner.position[0]);
        } else {
            if (lastPosition != owner.position[1])
                current = Game.toFixed(owner.position[1]);
        }

        current += speed;

        if ((current < minValue) && (speed < 0)) {

            bounces++;
            // A maxBounces of 127 means unlimited; the sprite always bounces then.
            if ((bounces > maxBounces) && (maxBounces != 127)) {


              switch (edgeMode) {

              case 7:

                // The edge mode chooses the final behaviour: 7 wraps, 9 stops at the edge, any other
                // value lifts the limit.
                if (notifyChange(7)) {
                  // Jump to the other edge
                  if (speed < 0)
                    current = maxValue;
                } else
                  return; // listener aborted further processing
                break;

              case 9:

                /* When sprite out of bounds, speed is set to 0. */
                current = minValue;
                if (notifyChange(9))
                  speed = 0;
                else
                  return;
                break;

              default: // Resets the limit and notifies listener
                minValue = Game.MIN_VALUE;
                if (notifyChange(10) == false)
                  return;
                break;
              }
            } else {
              // Bounce back from the edge
              current = minValue;

              // Notification 1 marks a bounce off the minimum and 0 a bounce off the maximum.
              speed = Math.abs(speed);
              if (notifyChange(1) == false)
                return;
            }

        } else if ((current > maxValue) && (speed > 0)) {

          bounces++;

          // if bounces are greater than maximal allowed,
          // perform ultimate behavior specified
          if ((bounces > maxBounces) && (maxBounces != 127)) {
            switch (edgeMode) {
            case 7:

              if (notifyChange(7)) {
                // Jump to the other edge
                if (speed > 0)
                  current = minValue;
              } else
                return;

              break;

            case 9:
              current = maxValue;
              if (notifyChange(9))
                speed = 0;
              else
                return;

              break;

            default:
              maxValue = Game.MAX_VALUE;
              if (notifyChange(10) == false)
                return;
            }
          } else {

            // Bounce back from the edge
            current = maxValue;

            speed = -speed;
            if (notifyChange(0) == false)
              return;
          }
        }

        // An early return above leaves the position unchanged for this tick.
        lastPosition = Game.fromFixed(current);

        if (getProperty(5) == 15)
          owner.position[0] = lastPosition;
        else
          owner.position[1] = lastPosition;
      }

      /**
       * Set a constraint property
       * 
       * @param property
       *          the ID of the property to set
       * @param value
       *          the property to set
       * @return TRUE if successfully set, FALSE otherwise.
       */
      public boolean setProperty(int property, int value)
      {
        switch (property) {

        case 0:
          maxEdge = value;
          // Edges are given in pixels and stored fixed; note that unlike the base class this does
          // not recompute the owner bounds.
          maxValue = Game.toFixed(value);
          return true;

        case 1:
          minEdge = value;
          minValue = Game.toFixed(value);
          return true;

        // Speed is given in pixels per tick; the two large keys set or read fixed-point values
        // directly.
        case 3:
          speed = Game.toFixed(value);
          return true;

        case 2212041:
          current = value;
          return true;

        case 10220220:
          speed = value;
          return true;

        case 10220222:
          maxBounces = value;
          return true;

        default:
          super.setProperty(property, value);
          return true;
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
        case 3:
          return Game.fromFixed(speed);

        case 2212041:
          return current;

        case 10220220:
          return speed;

        case 10220222:
          return maxBounces;

        default:
          return super.getProperty(property);
        }
      }
}
