/**
 * Links two particles, plus an optional third, and records their distance when created or reset. A
 * spring also carries list pointers, which reset clears so a recycled spring can be relinked; the
 * constructor without bodies leaves every measure zero until reset is called.
 */
final class Spring
{
    public Particle particleA;
    public Particle particleB;
    public Particle particleC;

    public long length;
    public long softening;
    public long stiffness;

    public Spring next;
    public Spring prev;
    public int poolId;

    private final PhysicsBoard world;

    public Spring(PhysicsBoard world, Particle particleA, Particle particleB, Particle particleC, int poolId)
    {
        this.world = world;

        this.particleA = particleA;
        this.particleB = particleB;

        this.particleC = particleC;

        // Differences are shifted down by 8 before squaring to keep the products smaller, and
        // length is shifted back up by 8.
        long dx = particleB.x - particleA.x >> 8;
        long dy = particleB.y - particleA.y >> 8;

        length = (int)PhysicsBoard.sqrt(dx * dx + dy * dy) << 8;
        // stiffness is the full-precision square: two bodies 10 units apart give (10 << 16) squared,
        // and softening is then 100 << 16.
        stiffness = (particleB.x - particleA.x) * (particleB.x - particleA.x) + (particleB.y - particleA.y) * (particleB.y - particleA.y);
        softening = stiffness >> 16;
        this.poolId = poolId;
    }

    public Spring(PhysicsBoard world, int poolId)
    {
        this.world = world;

        particleA = null;
        particleB = null;

        particleC = null;
        length = 0;
        stiffness = 0;
        softening = 0;
        this.poolId = poolId;
    }

    public void reset(Particle particleA, Particle particleB, Particle particleC, int poolId)
    {
        this.particleA = particleA;
        this.particleB = particleB;

        this.particleC = particleC;

        long dx = particleB.x - particleA.x >> 8;
        long dy = particleB.y - particleA.y >> 8;

        length = (int)PhysicsBoard.sqrt(dx * dx + dy * dy) << 8;
        stiffness = (particleB.x - particleA.x) * (particleB.x - particleA.x) + (particleB.y - particleA.y) * (particleB.y - particleA.y);
        softening = stiffness >> 16;
        this.poolId = poolId;
        next = null;
        prev = null;
    }
}
