/**
 * A Particle subtype built with poolId -2 that adds kind, flashUntil, phase, direction, baseFrame
 * and recoil fields for other code to drive; the frame it shows is the Particle's own frame. Its
 * interact and update hooks do nothing.
 */
class Effect extends Particle
{
    public int kind;

    public long flashUntil;

    public int phase;

    public int direction;

    public int baseFrame;

    public int recoil;

    private final PhysicsBoard owner;

    public Effect(PhysicsBoard owner, int kind, int x, int y, int color, int group) 
    {
        super(owner, x, y, color, group, -2);
        this.owner = owner;
        
        this.frame = 0;
        this.flashUntil = 0;
        this.kind = kind;
    }

    public void interact(Particle other, Spring spring) {
    }

    public void update() {
    }

}
