/*
 * Groups child sprites into one sprite that updates, draws and routes input to them as a unit.
 * Children sit in a doubly linked list sorted by ascending priority: they are drawn in that order
 * and offered events in reverse, so later children paint over and receive input before earlier
 * ones. While drawing, the container can narrow the shared Game.clip to its own clip rectangle and
 * restores it after its children are done. Its bounds come either from a fixed anchor rectangle
 * given at construction or from the union of its children's bounds, with x and y shifted by the
 * current position.
 */
import javax.microedition.lcdui.Graphics;

public class ContainerLayer extends Sprite {

    public boolean clipping = false;

    private Sprite cachedLastChild;

    private Sprite firstChild;
    public boolean paused = false;
    /**
     * 804002 makes draw return at once without painting; 804003 lets exactly one more draw through
     * and then switches to 804002.
     */
    public int state = 804001;
    private int[] backgroundColor = null;
    /**
     * Fixed rectangle from the four-argument constructor; while it is null, bounds are rebuilt
     * from the children on every insert.
     */
    private int[] anchorBounds;
    private int[] childBounds;
    private int[] clipRect = null;
    private int[] scratchRect = new int[4];
    /**
     * Reused by computeClip and, during draw, installed as Game.clip, so its contents are only
     * valid for the current draw call.
     */
    private int[] clipBuffer = new int[4];
    /**
     * Width and height are set once; x and y are rewritten from position by updateBoundsOffset.
     */
    private int[] bounds = null;
    public static final int[] EMPTY_RECT = { 0, 0, 0, 0 };
    private boolean layoutDirty = false;
    private int offsetX;
    private int offsetY;
    private int ticks;

    public ContainerLayer() {
    }

    public ContainerLayer(int x, int y, int width, int height) {
        super(new ItemLayer());
        // Each field gets its own array so changes through one never show through another.
        this.anchorBounds = new int[] { x, y, width, height };
        this.bounds = new int[] { x, y, width, height };
        this.clipRect = new int[] { x, y, width, height };
        setBounds(new int[] { x, y, width, height });
    }

    public void setBounds(int[] rect) {
        // Replaces the shared ItemLayer.INSTANCE with a fresh ItemLayer first, so the bounds land
        // on a layout this sprite has to itself.
        if (this.getLayout() == ItemLayer.INSTANCE) {
            setLayout(new ItemLayer());
        }
        this.getLayout().setBounds(rect);
    }

    public int[] getBounds() {
        // Returns the live array, not a copy, after moving its x and y to the current position.
        updateBoundsOffset(position[0], position[1]);
        if (this.bounds != null) {
            return bounds;
        }
        return EMPTY_RECT;
    }

    // Children are kept in a list ordered by ascending priority.
    public final void insertChild(Sprite child, int priority) {
        cachedLastChild = null;
        child.priority = priority;
        if (firstChild != null) {
            // The list runs forward through next and back through previous.
            for (Sprite node = firstChild; node != null; node = node.next) {
                // The strict comparison places a child after any existing ones of equal priority,
                // so ties keep insertion order: inserting 5 into 1,5,5 gives 1,5,5,5.
                if (node.priority > priority) {
                    child.next = node;
                    child.previous = node.previous;
                    if (child.previous != null) {
                        child.previous.next = child;
                    }
                    node.previous = child;
                    if (firstChild == node) {
                        firstChild = child;
                    }
                    break;
                }
                // No larger priority was found, so the child is appended at the tail.
                if (node.next == null) {
                    node.next = child;
                    child.previous = node;
                    child.next = null;
                    break;
                }
            }
        } else {
            firstChild = child;
            child.next = null;
            child.previous = null;
        }
        if (anchorBounds == null) {
            // Only containers without a fixed anchor resize to fit their children.
            updateBounds();
        }
        // Marks the sprite as attached to a container.
        child.flags |= 0x800;
    }

    public final void addChild(Sprite child) {
        insertChild(child, child.priority);
    }

    public void dispose(ScreenListener ls) {
        super.dispose(ls);
        Sprite following;
        for (Sprite child = this.firstChild; child != null; child = following) {
            // The next link is saved first because removeChild clears it.
            following = child.next;
            child.dispose(child.listener);
            removeChild(child);
        }
    }

    /**
     * Assumes the child is in this list; the cached tail is dropped since the list has changed.
     */
    public final void removeChild(Sprite child) {
        if (child.previous != null) {
            child.previous.next = child.next;
        }
        if (child.next != null) {
            child.next.previous = child.previous;
        }
        if (this.firstChild == child) {
            this.firstChild = child.next;
        }
        cachedLastChild = null;
        child.next = null;
        child.previous = null;
        child.flags &= ~0x800;
    }

    public void setBackgroundColor(int[] color) {
        this.backgroundColor = color;
    }

    public final boolean tryAdvance(byte step) {
        if (paused) {
            // A paused container reports success without advancing itself or any child.
            return true;
        }
        for (Sprite child = this.firstChild; child != null; child = child.next) {
            // Only children with both flag bits 256 and 1024 set are advanced.
            if ((child.flags & 256) > 0 && (child.flags & 1024) > 0) {
                child.tryAdvance(step);
            }
        }
        return super.tryAdvance(step);
    }

    public final boolean update(byte ticks) {
        if (paused) {
            return true;
        }
        this.ticks = ticks;
        for (Sprite child = this.firstChild; child != null; child = child.next) {
            // Children need only flag bit 1024 to be updated.
            if ((child.flags & 1024) > 0) {
                child.update(ticks);
            }
        }
        return super.update(ticks);
    }

    // Shrinks dst to its intersection with src, clamping negative values to zero.
    private static void intersectRects(int[] dst, int[] src) {
        int x1 = (dst[0] > src[0]) ? dst[0] : src[0];
        int y1 = (dst[1] > src[1]) ? dst[1] : src[1];
        int dst_x2 = dst[0] + dst[2];
        int src_x2 = src[0] + src[2];
        // Example: dst {10,10,50,50} and src {30,0,100,40} give x1 30, y1 10, w 60-30 = 30 and h
        // 40-10 = 30, so dst becomes {30,10,30,30}; disjoint rectangles yield a zero width or
        // height.
        int w = (dst_x2 < src_x2) ? dst_x2 - x1 : src_x2 - x1;
        int dst_y2 = dst[1] + dst[3];
        int src_y2 = src[1] + src[3];
        int h = (dst_y2 < src_y2) ? dst_y2 - y1 : src_y2 - y1;
        dst[0] = (x1 > 0) ? x1 : 0;
        dst[1] = (y1 > 0) ? y1 : 0;
        dst[2] = (w > 0) ? w : 0;
        dst[3] = (h > 0) ? h : 0;
    }

    public boolean draw(int x, int y, Graphics g) {
        if (this.state == 804002) {
            return true;
        }
        if (this.state == 804003) {
            this.state = 804002;
        }
        // Background and bounds already include position, so adding this offset places them
        // relative to the draw origin: anchor x 5, position 20, draw x 100 gives bounds x 25,
        // offset 80, fill at 105.
        offsetX = x - position[0];
        offsetY = y - position[1];
        int[] savedClip = Game.clip;
        if (Game.renderMode == 2 && clipping) {
            g.setClip(savedClip[0], savedClip[1], savedClip[2], savedClip[3]);
        } else if (clipRect != null) {
            int[] clipRect = this.computeClip(x, y);
            intersectRects(clipRect, Game.clip);
            // Installing the narrowed clip makes nested containers intersect against this one in
            // turn.
            Game.clip = clipRect;
            g.setClip(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
        }
        if (this.backgroundColor != null && this.bounds != null) {
            int[] bounds = this.getBounds();
            g.setColor(this.backgroundColor[0], this.backgroundColor[1], this.backgroundColor[2]);
            g.fillRect(bounds[0] + this.offsetX, bounds[1] + this.offsetY, bounds[2], bounds[3]);
        }
        // A container still on the shared layout has nothing of its own to draw.
        if (super.layout != ItemLayer.INSTANCE) {
            super.draw(x, y, g);
        }
        Sprite following;
        for (Sprite child = this.firstChild; child != null; child = following) {
            following = child.next;
            // A child whose paint returns false is unlinked here; following was saved before
            // painting so the walk can continue.
            if (!child.paint(x, y, g)) {
                removeChild(child);
            }
        }
        if (clipRect != null) {
            // Puts back the clip that was in place before this container drew.
            Game.clip = savedClip;
            g.setClip(savedClip[0], savedClip[1], savedClip[2], savedClip[3]);
        }
        return true;
    }

    public void updateBounds() {
        if (childBounds == null) {
            this.childBounds = new int[4];
            this.bounds = new int[4];
        }
        Sprite child = this.firstChild;
        // Needs at least one child; the union starts from the first child's bounds and grows with
        // each later one.
        System.arraycopy(child.getBounds(), 0, this.childBounds, 0, 4);
        Sprite n = child.next;
        while (n != null) {
            childBounds = Game.unionRect(childBounds, n.getBounds());
            n = n.next;
        }
        System.arraycopy(childBounds, 0, bounds, 0, 4);
        // The layout gets a fresh copy for its bounds, while the bounding box shares the
        // childBounds array.
        getLayout().setBounds(Game.makeRect(childBounds[0], childBounds[1], childBounds[2], childBounds[3]));
        getLayout().setBoundingBox(childBounds);
        updateBoundsOffset(position[0], position[1]);
    }

    /**
     * Coordinates are relative to the x and y passed to draw, since computeClip adds them.
     */
    public void setClipRect(int x, int y, int width, int height) {
        if (clipRect == null) {
            clipRect = new int[4];
        }
        clipRect[0] = x;
        clipRect[1] = y;
        clipRect[2] = width;
        clipRect[3] = height;
    }

    private int[] computeClip(int x, int y) {
        if (clipRect == null) {
            return null;
        }
        clipBuffer[0] = clipRect[0] + x;
        clipBuffer[1] = clipRect[1] + y;
        clipBuffer[2] = clipRect[2];
        clipBuffer[3] = clipRect[3];
        return clipBuffer;
    }

    /**
     * Only x and y move; when neither anchor nor child bounds exist, nothing changes.
     */
    private void updateBoundsOffset(int dx, int dy) {
        if (anchorBounds != null) {
            bounds[0] = anchorBounds[0] + dx;
            bounds[1] = anchorBounds[1] + dy;
        } else if (childBounds != null) {
            bounds[0] = childBounds[0] + dx;
            bounds[1] = childBounds[1] + dy;
        }
    }

    // Walks to the tail of the child list; cached until the list changes.
    public Sprite getLastChild() {
        // A null cache is recomputed; insertChild and removeChild clear it, and an empty list
        // yields null.
        if (cachedLastChild == null) {
            Sprite last;
            for (last = firstChild; last != null; last = last.next) {
                if (last.next == null) {
                    break;
                }
            }
            cachedLastChild = last;
        }
        return cachedLastChild;
    }

    // Offers the event to children from last to first, in local coordinates.
    public boolean dispatchEvent(int id, int x, int y) {
        int localX = x - position[0];
        int localY = y - position[1];
        // The walk goes through previous links from the tail, so the highest-priority child, drawn
        // last and on top, gets the event first.
        for (Sprite child = getLastChild(); child != null; child = child.previous) {
            if (child.dispatchEvent(id, localX, localY)) {
                return true;
            }
        }
        // Reached only when no child handled the event; the container itself sees the unshifted
        // coordinates.
        return super.dispatchEvent(id, x, y);
    }

    public void resetLayout() {
        for (Sprite child = this.firstChild; child != null; child = child.next) {
            // Nested containers are reset depth first, before their own layout is stopped.
            if (child instanceof ContainerLayer) {
                ((ContainerLayer) child).resetLayout();
            }
            child.getLayout().stop();
        }
    }
}
