/**
 * A Particle subtype built with mode -2 that adds type, frame, timer, phase, state and count
 * fields for other code to drive; its link and update hooks do nothing.
 */
class Effect extends Particle
{
    public int type;

    public int frame;

    public long timer;

    public int phase;

    public int state;

    public int count;

    private final PhysicsBoard owner;

    public Effect(PhysicsBoard owner, int type, int x, int y, int len, int weight) 
    {
        super(owner, x, y, len, weight, -2);
        this.owner = owner;
        
        this.frame = 0;
        this.timer = 0;
        this.type = type;
    }

    public void onLink(Particle other, Spring spring) {
    }

    public void update() {
    }

}
