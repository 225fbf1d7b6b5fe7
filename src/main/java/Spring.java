/**
 * Links two particles, plus an optional third, and records their distance when created or set. A
 * spring also carries list pointers, which set clears so a recycled spring can be relinked; the
 * constructor without bodies leaves every measure zero until set is called.
 */
final class Spring
{
    public Particle bodyA;
    public Particle bodyB;
    public Particle bodyC;

    public long restLength;
    public long scaledDist;
    public long distSq;

    public Spring nextSpring;
    public Spring prevSpring;
    public int kind;

    private final PhysicsBoard world;

    public Spring(PhysicsBoard world, Particle bodyA, Particle bodyB, Particle bodyC, int kind)
    {
        this.world = world;

        this.bodyA = bodyA;
        this.bodyB = bodyB;

        this.bodyC = bodyC;

        // Differences are shifted down by 8 before squaring to keep the products smaller, and
        // restLength is shifted back up by 8.
        long dx = bodyB.posX - bodyA.posX >> 8;
        long dy = bodyB.posY - bodyA.posY >> 8;

        restLength = (int)PhysicsBoard.sqrt(dx * dx + dy * dy) << 8;
        // distSq is the full-precision square: two bodies 10 units apart give (10 << 16) squared,
        // and scaledDist is then 100 << 16.
        distSq = (bodyB.posX - bodyA.posX) * (bodyB.posX - bodyA.posX) + (bodyB.posY - bodyA.posY) * (bodyB.posY - bodyA.posY);
        scaledDist = distSq >> 16;
        this.kind = kind;
    }

    public Spring(PhysicsBoard world, int kind)
    {
        this.world = world;

        bodyA = null;
        bodyB = null;

        bodyC = null;
        restLength = 0;
        distSq = 0;
        scaledDist = 0;
        this.kind = kind;
    }

    public void set(Particle bodyA, Particle bodyB, Particle bodyC, int kind)
    {
        this.bodyA = bodyA;
        this.bodyB = bodyB;

        this.bodyC = bodyC;

        long dx = bodyB.posX - bodyA.posX >> 8;
        long dy = bodyB.posY - bodyA.posY >> 8;

        restLength = (int)PhysicsBoard.sqrt(dx * dx + dy * dy) << 8;
        distSq = (bodyB.posX - bodyA.posX) * (bodyB.posX - bodyA.posX) + (bodyB.posY - bodyA.posY) * (bodyB.posY - bodyA.posY);
        scaledDist = distSq >> 16;
        this.kind = kind;
        nextSpring = null;
        prevSpring = null;
    }
}
