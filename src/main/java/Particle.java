/** One particle of a ParticleSystem: a bubble, a star, an image or a spark. */
public class Particle {
    public int x;
    public int y;
    public int vx;
    public int vy;
    public int size;
    public boolean initialized;
    public boolean dead;
    public int age;
    public int lifespan;
    public int repeats;
    public int imageIndex;
    public int sparkX;
    public int sparkY;
    public int sparkVx;
    public int sparkVy;
    public int gravity;
    public int life;
    public int drag;
}
