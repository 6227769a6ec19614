/*
 * Keeps an array of particles for three effects that share it but use different Particle fields:
 * falling bubbles (updateBubbles, drawStars), sparks (spawn, tick, drawImages) and image particles
 * (addParticle, advance, draw). The int constructor fills every slot; the image constructors leave
 * slots null until addParticle or spawn fills them, and updateBubbles, drawStars, advance and draw
 * need every slot filled. Once advance sets finished, advance and draw return at once.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ParticleSystem
{
	public int accelX;
	public int accelY;
	
	public int lifeFrames; // 粒子效果播放次数(每播放一次减1)
	
	public byte imageMode = 0; // 图像发生模式: 0-单图片模式, 1-多图片模式
	
	public int frameCounter; // 帧计数
	
	public boolean finished; // 是否播放完
	
	Particle particles[]; // 粒子
	
	public Image images[]; // 粒子动画图片集
	
	public String name;
	
	// 随机数器(用于产生随机数)
	public static Random RANDOM;
	static 
	{
		RANDOM = new Random();
	}
	
	/**
	 * <p>构造单图片粒子系统</p>
	 * @param img : 粒子图片
	 * @param particleNum : 粒子数
	 * @param effectRepeat : 粒子激发轮回次数
	 */
	public ParticleSystem(Image img, int particleNum, int effectRepeat)
	{
		images = new Image[1];
		images[0] = img;
		particles = new Particle[particleNum];
		lifeFrames = effectRepeat;
	}
	
	public ParticleSystem(int particleNum)
	{
		particles = new Particle[particleNum];
        for (int i = 0; i < particleNum; i++)
            particles[i] = new Particle();
	}

	public void updateBubbles()
    {
        for (int i = 0; i < particles.length; i++)
        {
            if (!particles[i].initialized) 
            {
                // New bubble: x 0..175, y 0, size 1..5, vx -3..-5 and vy 5..12, because each
                // abs(nextInt() % n) lies in 0..n-1.
                particles[i].x = Math.abs(RANDOM.nextInt() % 176);
                particles[i].y = 0;
                particles[i].size = Math.abs(RANDOM.nextInt() % 5) + 1;
                particles[i].vx = -(Math.abs(RANDOM.nextInt() % 3) + 3);
                particles[i].vy = Math.abs(RANDOM.nextInt() % 8) + 5;
                particles[i].initialized = true;
            }
            else 
            {
                particles[i].x += particles[i].vx;
                // Passing the left edge wraps x to 176; passing y 208 marks the bubble
                // uninitialized so the next call respawns it at y 0.
                if (particles[i].x < 0)
                    particles[i].x = 176;
                particles[i].y += particles[i].vy;
                if (particles[i].y > 208)
                    particles[i].initialized = false;
            }
        }
    }
	
	public void draw(Graphics gr)
	{
		if(finished) return;
		
		for(int i=0; i<particles.length; i++)
		{
			if(!particles[i].dead)
			{
				if(imageMode==0)
				{
					gr.drawImage(images[0] , particles[i].x+GameData.scrollX, particles[i].y+GameData.scrollY, Graphics.TOP|Graphics.LEFT);
				}
				else
				{
					gr.drawImage(images[particles[i].imageIndex] , particles[i].x+GameData.scrollX, particles[i].y+GameData.scrollY, Graphics.TOP|Graphics.LEFT);
				}
			}
		}
		
	}

    public void drawStars(Graphics gr, int starMode)
    {
        // One image, GameData.images[0] or [1], is chosen per call and used for every particle in
        // mode 2; mode 1 draws filled circles whose diameter is size.
        int photoId = Math.abs(RANDOM.nextInt() % 2);

        for (int i = 0; i < particles.length; i++)
        {
            if (starMode == 1)
            {
                gr.setColor(GameData.whiteColor);
                gr.fillArc(particles[i].x, particles[i].y, particles[i].size, particles[i].size, 0, 359);
            }

            if (starMode == 2)
                if (GameData.images[photoId] != null)
                    gr.drawImage(GameData.images[photoId], particles[i].x, particles[i].y, Graphics.TOP | Graphics.LEFT);

        }
    }

	public void spawn(int x, int y)
	{
		for(int i = 0; i < particles.length; i++)
		{
			particles[i] = new Particle();
	        // nextInt() % n can be negative, so a spark starts within 175 of x and 207 of y on
	        // either side, and each velocity is one of -1799..1801 in steps of 200.
	        particles[i].sparkX = (RANDOM.nextInt() % 176 + x);
	        particles[i].sparkY = (RANDOM.nextInt() % 208 + y);
	        particles[i].sparkVx = (RANDOM.nextInt() % 10) * 200 + 1;
	        particles[i].sparkVy = (RANDOM.nextInt() % 10) * 200 + 1;
	        particles[i].gravity = 50;
	        particles[i].life = 1000;
	        // drag is a multiple of 5 in 0..120; tick subtracts drag/100 from life, so only drags
	        // of 100 or more age a spark, by 1 per tick.
	        particles[i].drag = 5 * (Math.abs(RANDOM.nextInt()) % 25);
		}
	}
	
	public void tick()
	{
        if (particles == null || particles.length <= 0)
            return;

		for(int i = 0; i < particles.length; i++)
		{
			if(particles[i] == null)
				continue;

            if(particles[i].life <= 0)
                continue;

	        // Velocities are scaled: x moves sparkVx/200 pixels, y sparkVy/100, so a sparkVx of
	        // 1801 moves 9 pixels and -1799 moves -8, as division truncates toward zero.
	        particles[i].sparkX += particles[i].sparkVx / 200;
	        particles[i].sparkY += particles[i].sparkVy / 100;
	        // The product overflows for most random values, so the remainder ranges over -19..19;
	        // 0 becomes 1 to avoid division by zero, and e.g. a divisor of 5 adds 10 to sparkVy.
	        int divisor = 5 * (Math.abs(RANDOM.nextInt()) + 1) % 20;
	        if (divisor == 0)
	            divisor = 1;
	        particles[i].sparkVy += particles[i].gravity / divisor;
	        particles[i].life -= particles[i].drag / 100;
	        // A spark reaching any edge of the 0..176 by 0..208 area ends with life 0, which tick
	        // and drawImages skip.
	        if (particles[i].sparkX <= 0 || particles[i].sparkX >= 176)
	        	particles[i].life = 0;
	        if (particles[i].sparkY <= 0 || particles[i].sparkY >= 208)
	        	particles[i].life = 0;
		}
	}
	
	public void drawImages(Graphics g, Image img)
	{
		if(particles == null) return;

		for(int i = 0; i < particles.length; i++)
		{
			if(particles[i] == null)
				continue;

            if(particles[i].life <= 0) 
                continue;

			g.drawImage(img,particles[i].sparkX, particles[i].sparkY, Graphics.TOP|Graphics.LEFT);
		}
	}
	
	/**
	 * <p>构造多图片粒子系统</p>
	 * @param imgs : 粒子图片
	 * @param particleNum : 粒子数
	 * @param effectRepeat : 粒子激发轮回次数
	 */
	public ParticleSystem(Image[] imgs, int particleNum, int effectRepeat)
	{
		images = new Image[imgs.length];
		for(int i=0; i<images.length; i++)
		{
			images[i] = imgs[i];
		}
		imageMode = 1;
		particles = new Particle[particleNum];
		lifeFrames = effectRepeat;
	}
	
	public void addParticle
	(
		 int index, 		     // 粒子的位置索引 
		 int originX, int originY,   // 粒子的XY坐标 
		 int speedX,  int speedY,    // 粒子的XY轴速度 
		 int particleLife		     // 粒子生命周期
	)
	{
		 particles[index] = new Particle();
		 particles[index].x = originX+Math.abs(GameData.scrollX);
		 particles[index].y = originY+Math.abs(GameData.scrollY);
		 particles[index].vx = speedX;
		 particles[index].vy = speedY;
		 particles[index].lifespan = particleLife;
		 particles[index].repeats = lifeFrames;
		 // Images cycle by slot: with 3 images, slot 4 uses image 1.
		 particles[index].imageIndex = index%images.length;
	}
	
	public void setAcceleration(int ax, int ay)
	{
		this.accelX = ax;
		this.accelY = ay;
	}
	
	public void advance()
	{
		if(finished) 
			return;
		
		for(int i=0; i<particles.length; i++)
		{
			if(!particles[i].dead)
			{
				particles[i].x += particles[i].vx;
				particles[i].y += particles[i].vy;
				particles[i].vx += accelX;
				particles[i].vy += accelY;
				particles[i].age ++;
				if(particles[i].age > particles[i].lifespan)
				{
					particles[i].dead = true;
				}
			}
			else
			{
				// frameCounter counts visits to dead particles across calls, not frames: with 10
				// particles all dead, it passes 10 on the eleventh dead visit, in the second call.
				// Each later dead particle in that same call also loses a repeat and, if any
				// remain, asks AppMidlet.canvas.spawnParticles for a new effect at its position.
				frameCounter++;
				if(frameCounter > particles.length)
				{
					finished = true;
					particles[i].repeats-=1;
					if(particles[i].repeats<1) continue;
					AppMidlet.canvas.spawnParticles(
							particles[i].x, particles[i].y, 40, 20, 0, 1, false);
				}
			}
		}
	}

}
