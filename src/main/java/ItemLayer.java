import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An animation: an ordered collection of frames with a current frame index,
 * a frame delay and a play mode (cycle, back and forth, or a frame
 * sequence).
 *
 * A frame is a Drawable, usually a Frame holding a reference to an Image
 * and the region of it to draw.
 */
public class ItemLayer
{
    /** Zeroed out rectangle */
    private final static int[] ZERO_RECT = new int[4];

    /** Shared animation holding only the default frame */
    public static ItemLayer INSTANCE;

    /**
     * Position bounds of this animation; filled from the bounding box while
     * its size is empty.
     */
    public int[] rect = new int[4];

    /** Whether the animation is visible */
    public boolean visible = true;

    /**
     * Default frame, used by the constructor without parameters.
     */
    public static Drawable DEFAULT_FRAME = new Rectangle(Short.MIN_VALUE, 1, Short.MIN_VALUE, 1);

    // temp values
    private int currentIndex = 0; // current frame
    private int sequenceIndex = 0; // for animation sequences
    private int[] sequence; // list of sequence frames for this animation

    /** Whether the animation actually runs. Animations can be stopped */
    public boolean running = false;

    // for animation repetition control
    private transient int loopCount = 0;

    // how many ticks a frame is shown
    private int frameDelay = 1;

    /** Play mode: 0 cycles, 1 goes back and forth, 2 follows the sequence */
    private int playMode = 0;

    /** Maximum number of loops before the animation stops; 0xFFFF loops forever */
    private transient int maxLoops = 0xFFFF;

    // back-and-forth direction: 3 forward, 4 backward
    private transient int direction = 3;
    private transient int frameCounter = 0;
    private transient boolean stopped = false;

    /** Whether the current frame is drawn */
    private transient boolean active = true;

    /** Linked next animation */
    public ItemLayer nextLayer = null;

    /** Ordered collection of all the animation frames */
    private Drawable[] frames = new Drawable[0];

    /** last tick the animation advanced on */
    private transient int lastTick;
    private boolean inProgress = true;

    /** Rectangle describes the bounds of this animation. */
    private int[] boundingBox;

    /**
     * This block must stay after the DEFAULT_FRAME declaration. Static initializers run in text
     * order, and an earlier block would build INSTANCE around a null frame.
     */
    static
    {
        INSTANCE = new ItemLayer();
    }

    /** Create an animation holding the default frame. */
    public ItemLayer()
    {
        // The single-frame constructor adds the frame and copies its bounds into rect, so the
        // animation starts with running set to true.
        this(DEFAULT_FRAME);
    }

    /**
     * Create an animation with the given image as the animation's frame.
     */
    public ItemLayer(Image image)
    {
        this(new Frame(image));
    }

    /**
     * Convenience for splitting animation frame image.
     */
    public ItemLayer(Image fullImage, int sx, int sy, int cellW, int cellH,
                     int frameCount)
    {
        this(fullImage, sx, sy, cellW, cellH, frameCount, 15, 127);
    }

    /**
     * Split the image into frameCount cells, running horizontally (15) or
     * vertically (16) and wrapping after numCols cells unless numCols is 127.
     */
    public ItemLayer(Image fullImage,
               int startX, int startY,
               int cellW, int cellH,
               int frameCount, int dir, int numCols)
    {
        // The start position is kept so that the cross axis can go back to it each time a row or
        // column wraps.
        final int origStartX = startX;
        final int origStartY = startY;

        // slice the image into frameCount cells
        for (int i = 0; i < frameCount; i++)
        {
            // A numCols of 127 means no wrapping: every cell lies on one row or column. A numCols
            // of 0 throws ArithmeticException from the modulo once i reaches 1.
            if (numCols != 127)
            {
                // The wrap happens before cell i when i is a multiple of numCols. Example:
                // direction 15, numCols 3, start (0,0), cells 10x8. The cells are at x 0, 10 and
                // 20, then at (0,8), (10,8) and so on.
                if (i > 0 && i % (numCols) == 0)
                {
                    switch (dir)
                    {
                    case 15:
                        startY += cellH;
                        startX = origStartX;
                        break;
                    case 16:
                        startX += cellW;
                        startY = origStartY;
                        break;
                    default:
                        // do nothing
                    }
                }
            }
            // Each cell becomes a frame at (0,0) that shows this region of the shared image.
            addFrame(new Frame(0, 0, fullImage, Game.makeRect(startX, startY, cellW, cellH), null));
            // After a cell, the position steps along the main axis. Any direction other than 15 or
            // 16 puts every cell on the same region.
            switch (dir)
            {
            case 15:
                startX += cellW;
                break;
            case 16:
                startY += cellH;
                break;
            default:
                // do nothing
            }
        }
    }

    /**
     * Create an animation with the given region as the animation's frame.
     */
    public ItemLayer(Drawable frame)
    {
        addFrame(frame);
        computeBounds();
        ensureBounds();
    }

    /**
     * Create an animation, optionally with a default frame
     */
    public ItemLayer(boolean withDefaultFrame)
    {
        // With no frame, the bounding box is all zeros and rect stays empty. draw must not be
        // called until a frame is added, because frames[0] would throw.
        if (withDefaultFrame)
            addFrame(new Rectangle());
        computeBounds();
    }

    /** Draw the current frame at the given offset. */
    public boolean draw(Graphics g, int x, int y)
    {
        // 0xFFFF is the index advanceFrame sets once maxLoops is reached. Returning false reports
        // that the animation has ended.
        if (currentIndex == 0xFFFF)
            return false;
        else if (!active)
            return true;
        // draw the current frame
        frames[currentIndex].draw(g, x, y);
        return true;
    }

    /** Mark the animation as running */
    public void start()
    {
        this.running = true;
    }

    /** Mark the animation as stopped */
    public void stop()
    {
        this.running = false;
    }

    /** Get the currently-drawn animation frame index in the frame collection. */
    public int getCurrentIndex()
    {
        return currentIndex;
    }

    /** Get the current animation frame that is being drawn */
    public final Drawable getCurrentFrame()
    {
        // After the animation ends, this returns null because 0xFFFF is past the last frame.
        if (frames == null || currentIndex >= frames.length || currentIndex < 0)
            return null;
        return frames[currentIndex];
    }

    public final Drawable getFrame(int n)
    {
        if (frames == null || n >= frames.length || n < 0)
            return null;
        return frames[n];
    }

    public void setCurrentIndex(int i)
    {
        // Out-of-range indices are ignored without notice.
        if (i >= 0 && i <= frames.length-1)
            this.currentIndex = i;
    }

    /** Add a new frame. Note: O(n) operation!! */
    public void addFrame(Drawable frame)
    {
        // The array grows by one on each call, so adding n frames costs O(n²) copies in total.
        Drawable[] tmp = new Drawable[frames.length + 1];
        System.arraycopy(frames, 0, tmp, 0, frames.length);
        tmp[frames.length] = frame;
        frames = tmp;
        // Adding a frame resets running, so call start() after all frames are in place.
        refreshState();
    }

    private final void refreshState()
    {
        computeBounds();
        ensureBounds();
        // Only a single-frame animation counts as running. Two or more frames leave it stopped.
        if (frames.length == 1)
            this.running = true;
        else
            this.running = false;
    }

    /**
     * Advance to the next animation frame regardless of pausing and return
     * whether the animation is still in progress.
     */
    public boolean advance()
    {
        // The pause level is cleared for this one call so the pause check in advanceFrame passes,
        // then it is put back.
        final int oldPauseLevel = Game.pauseLevel;
        Game.pauseLevel = 0;
        // The tick comes from Game.random. If it equals lastTick, the call does nothing.
        boolean flag = advanceFrame(Game.random(Integer.MAX_VALUE));
        Game.pauseLevel = oldPauseLevel;
        return flag;
    }

    /**
     * Advancing the animation frame takes care of:
     *
     * -if paused or already advanced on this tick, keeps the frame
     * -waits the frame delay
     * -updates the animation loop counter
     * -if too many loops, returns false
     */
    public final boolean advanceFrame(int tickCnt)
    {
        // if paused, already advanced on this tick or ended, don't advance
        if (Game.pauseLevel != 0 || lastTick == tickCnt || !inProgress)
            return inProgress;
        // The tick is recorded before the delay check, so each distinct tick counts once toward
        // the delay. With frameDelay 3, the frame changes on every third distinct tick. A delay of
        // 1 or less changes it on every tick.
        lastTick = tickCnt;

        // hold on for frame delay
        if (++frameCounter < frameDelay)
            return true;
        // reset frame delay
        frameCounter = 0;

        // different animation paradigms
        switch (playMode)
        {
        case 0:
            // Cycle mode counts a loop each time the index wraps to 0. Example: 3 frames and
            // maxLoops 2 show 0,1,2,0,1,2 and then end at the second wrap. A maxLoops of 0 or less
            // ends at the first wrap.
            ++currentIndex;
            if (currentIndex >= frames.length)
            {
                currentIndex = 0;
                if (++loopCount >= maxLoops && maxLoops != 0xFFFF)
                {
                    // stop the animation
                    currentIndex = 0xFFFF;
                    // Once this is false, every later call also returns false until setMaxLoops
                    // restarts the animation.
                    inProgress = false;
                    return false;
                }
            }
            break;
        // Back and forth with 3 frames shows 0,1,2,1,0,1,2. A loop counts only when the index
        // returns to frame 0.
        case 1:
            switch (direction)
            {
            case 3:
                if (currentIndex == frames.length - 1)
                {
                    // This guard keeps a single-frame animation at index 0 in both directions.
                    currentIndex = currentIndex > 0 ? currentIndex - 1 : 0;
                    direction = 4;
                }
                else
                    ++currentIndex;
                break;
            case 4:
                if (currentIndex == 0)
                {
                    currentIndex = currentIndex < frames.length - 1 ? currentIndex + 1: frames.length - 1;
                    direction = 3;
                    if (++loopCount >= maxLoops && maxLoops != 0xFFFF)
                    {
                        // stop the animation
                        currentIndex = 0xFFFF;
                        inProgress = false;
                        return false;
                    }
                }
                else
                    --currentIndex;
                break;
            }
            break; // back and forth
        case 2:
            // Sequence mode shows frames by their index in sequence. sequence must be set and hold
            // valid frame indices before using mode 2. The index moves before it is read, so the
            // first advance shows sequence[1], and sequence[0] appears only after a wrap.
            ++sequenceIndex;
            if (sequenceIndex >= sequence.length)
            {
                // restart loop
                sequenceIndex = 0;
                if (++loopCount >= maxLoops && maxLoops != 0xFFFF)
                {
                    // stop the animation
                    currentIndex = 0xFFFF;
                    inProgress = false;
                    return false;
                }
            }
            currentIndex = sequence[sequenceIndex];
            break; // sequence
        }

        return true;
    }

    /** Get the animation's frames */
    public Drawable[] getFrames()
    {
        return frames;
    }

    /**
     * Set animation frames and restart at the first one.
     */
    public void setFrames(Drawable[] frames)
    {
        // Only the frame index restarts. Loop count, direction, frame counter and sequence
        // position keep their values. The array is kept, not copied, and must not be null.
        currentIndex = 0;
        this.frames = frames;
        refreshState();
    }

    /**
     * By default an animation loops infinitely (0xFFFF). This can be used
     * to restrict the amount of loops to a certain number.
     */
    public void setMaxLoops(int maxLoops)
    {
        // The count restarts, so the limit applies from this call on.
        this.maxLoops = maxLoops;
        this.loopCount = 0;
        this.inProgress = true;
        // The index moves back to the first frame, going forward, only when it is out of range,
        // for example 0xFFFF after the animation ended.
        if (currentIndex > frames.length-1 || currentIndex < 0)
        {
            this.direction = 3;
            this.currentIndex = 0;
        }
    }

    /**
     * Sets the number of ticks the animation pauses before changing
     * indexes. Defaults to 1: no pausing.
     */
    public void setFrameDelay(int i)
    {
        this.frameDelay = i;
    }

    /** Gets the number of ticks the animation pauses before changing indexes */
    public int getFrameDelay()
    {
        return frameDelay;
    }

    // associated position binds
    public void setBounds(int[] bounds)
    {
        System.arraycopy(bounds, 0, rect, 0, 4);
    }

    public final void ensureBounds()
    {
        // The bounding box is copied only while rect has zero width and height, so a size given
        // through setBounds is kept.
        if (rect[2] == 0 && rect[3] == 0)
            System.arraycopy(getBoundingBox(), 0, rect, 0, 4);
    }

    /** Get the bounding box dimensions of this animation. */
    public final int[] getBoundingBox()
    {
        return boundingBox;
    }

    /**
     * This writes into the live array that getBoundingBox returns. It needs computeBounds to have
     * run, since until then boundingBox is null.
     */
    public void setBoundingBox(int[] r)
    {
        boundingBox[0] = r[0];
        boundingBox[1] = r[1];
        boundingBox[2] = r[2];
        boundingBox[3] = r[3];
    }

    private final void computeBounds()
    {
        if (boundingBox==null)
            boundingBox = new int[4];

        if (frames.length == 0)
        {
            boundingBox[0] = 0;
            boundingBox[1] = 0;
            boundingBox[2] = 0;
            boundingBox[3] = 0;
            return;
        }
        // Get the bbox from the first frame animation
        final int[] animBbox = frames[0].getBounds();
        // A first frame without bounds leaves the previous box unchanged.
        if (animBbox == null)
            return;

        // copy the animBbox to the instance boundingbox
        boundingBox[0] = animBbox[0];
        boundingBox[1] = animBbox[1];
        boundingBox[2] = animBbox[2];
        boundingBox[3] = animBbox[3];

        // Go through all frames and refine the animation bbox.
        int i = 1;
        int[] frameRect;
        // This grows the box to the union of all frame bounds. Example: the first frame is
        // [0,0,10,10] and the next is [-5,2,10,10]. x becomes -5 and the width becomes 15, so the
        // right edge stays at 10.
        for (; i < frames.length; i++)
        {
            frameRect = frames[i].getBounds();

            // when the top left corner moves out, grow the size by the
            // same amount so the far edge stays in place
            if (frameRect[0] < boundingBox[0])
            {
                boundingBox[2] += (boundingBox[0] - frameRect[0]);
                boundingBox[0] = frameRect[0];
            }

            if (frameRect[1] < boundingBox[1])
            {
                boundingBox[3] += (boundingBox[1] - frameRect[1]);
                boundingBox[1] = frameRect[1];
            }

            // check the corner rules of the frame rect towards the animation bbox rect
            if (frameRect[0] + frameRect[2] - boundingBox[0] > boundingBox[2])
                boundingBox[2] = frameRect[0] + frameRect[2] - boundingBox[0];
            if (frameRect[1] + frameRect[3] - boundingBox[1] > boundingBox[3])
                boundingBox[3] = frameRect[1] + frameRect[3] - boundingBox[1];
        }
    }

    public void clear()
    {
        // The old array is emptied in place, so any array obtained from getFrames or passed to
        // setFrames loses its frames too.
        for (int i = 0; i < frames.length; i++)
            frames[i] = null;
        frames = new Drawable[0];
        computeBounds();
        // With no frames, bounds become zero and running becomes false. currentIndex is left as it
        // was.
        refreshState();
    }
}
