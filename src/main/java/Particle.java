/**
 * A point body for PhysicsBoard that holds current, previous and scratch positions plus link
 * pointers, list pointers and group values. The constructor and reset put all three positions at
 * the same spot, so no displacement exists between them at the start, and they clear every link.
 * Static helpers read and write the private linkable flag and last-touch time.
 */
class Particle
{
    public long x;
    public long y;
    public long prevX;
    public long prevY;
    public long restX;
    public long restY;

    public int screenX;
    public int screenY;

    public int prevScreenX;
    public int prevScreenY;
    public int frame;

    public long clearTime;
    public int color;
    public int group;
    public int bodyId;
    public int springCount;

    public long rotation;
    public long rotationSamples;

    private boolean linkable;
    private long clearStart;
    public Particle next;
    public Particle prev;

    public Particle neighbourA;
    public Particle neighbourB;

    public int poolId;

    private final PhysicsBoard world;

    public Particle(PhysicsBoard world, int x, int y, int color, int group, int poolId)
    {
        this.world = world;

        this.next = null;
        this.springCount = 0;
        this.prev = null;

        this.neighbourA = null;
        this.neighbourB = null;

        // positions are 16.16 fixed point
        this.x = x << 16;
        this.y = y << 16;

        // Bodies start three units below the given y: y 10 gives this.y of 13 << 16 = 851968.
        this.y += (3 << 16);

        prevX = this.x;
        prevY = this.y;

        restX = this.x;
        restY = this.y;

        this.color = color;
        this.group = group;

        bodyId = group;
        clearTime = -1;

        clearStart = -1;
        linkable = true;

        this.poolId = poolId;
    }

    /**
     * Reuses a body in place; unlike the constructor it keeps color, and fields it does not set
     * keep their old values.
     */
    public void reset(int x, int y, int group, int poolId)
    {
        this.next = null;
        this.springCount = 0;

        this.prev = null;

        this.neighbourA = null;
        this.neighbourB  = null;

        this.x = x << 16;
        this.y = y << 16;
        this.y += (3 << 16);

        prevX = this.x;
        prevY = this.y;

        restX = this.x;
        restY = this.y;

        this.group = group;
        bodyId = group;
        clearTime = -1;
        clearStart = -1;
        linkable = true;
        this.poolId = poolId;
    }

    public void setColor(int color) 
    {
        this.color = color;
    }

    /**
     * Each setter returns the value it stored.
     */
    static boolean setLinkable(Particle particle, boolean linkable)
    {
        particle.linkable = linkable;
        return linkable;
    }

    static long getClearStart(Particle particle)
    {
        return particle.clearStart;
    }

    static boolean isLinkable(Particle particle)
    {
        return particle.linkable;
    }

    static long setClearStart(Particle particle, long clearStart)
    {
        particle.clearStart = clearStart;
        return clearStart;
    }    
}
