/**
 * A point body for PhysicsBoard that holds current, previous and scratch positions plus link
 * pointers, list pointers and damping values. The constructor and reset put all three positions at
 * the same spot, so no displacement exists between them at the start, and they clear every link.
 * Static helpers read and write the private alive flag and last-touch time.
 */
class Particle
{
    public long posX;
    public long posY;
    public long prevX;
    public long prevY;
    public long tempX;
    public long tempY;

    public int flagsA;
    public int flagsB;

    public int radius;
    public int weight;
    public int friction;

    public long age;
    public int length;
    public int damping;
    public int currentDamping;
    public int flags;

    public long rotation;
    public long angle;

    private boolean alive;
    private long lastTouch;
    public Particle next;
    public Particle prev;

    public Particle linkA;
    public Particle linkB;

    public int mode;

    private final PhysicsBoard world;

    public Particle(PhysicsBoard world, int x, int y, int len, int weight, int mode)
    {
        this.world = world;

        this.next = null;
        this.flags = 0;
        this.prev = null;

        this.linkA = null;
        this.linkB = null;

        // positions are 16.16 fixed point
        posX = x << 16;
        posY = y << 16;

        // Bodies start three units below the given y: y 10 gives posY of 13 << 16 = 851968.
        posY += (3 << 16);

        prevX = posX;
        prevY = posY;

        tempX = posX;
        tempY = posY;

        this.length = len;
        this.damping = weight;

        currentDamping = weight;
        age = -1;

        lastTouch = -1;
        alive = true;

        this.mode = mode;
    }

    /**
     * Reuses a body in place; unlike the constructor it keeps length, and fields it does not set
     * keep their old values.
     */
    public void reset(int x, int y, int weight, int mode)
    {
        this.next = null;
        this.flags = 0;

        this.prev = null;

        this.linkA = null;
        this.linkB  = null;

        posX = x << 16;
        posY = y << 16;
        posY += (3 << 16);

        prevX = posX;
        prevY = posY;

        tempX = posX;
        tempY = posY;

        damping = weight;
        currentDamping = weight;
        age = -1;
        lastTouch = -1;
        alive = true;
        this.mode = mode;
    }

    public void setLength(int len) 
    {
        length = len;
    }

    /**
     * Each setter returns the value it stored.
     */
    static boolean setAlive(Particle particle, boolean alive)
    {
        particle.alive = alive;
        return alive;
    }

    static long getLastTouch(Particle particle)
    {
        return particle.lastTouch;
    }

    static boolean isAlive(Particle particle)
    {
        return particle.alive;
    }

    static long setLastTouch(Particle particle, long lastTouch)
    {
        particle.lastTouch = lastTouch;
        return lastTouch;
    }    
}
