/**
 * Moves a body in 16.16 fixed point in one of two modes. advance applies velocity scaled by dt,
 * unless placeAt has set up a glide of equal steps, during which velocity is not applied. wander
 * is called once per frame and only steers: it grows, re-rolls and flips velocity using the
 * GameStore random source, and bounces off pixel limits, while advance does the actual moving. The
 * timer counts frames until wander picks a fresh random velocity.
 */
public class BaseUnit implements UnitTable {

    /*
     * A unit that wanders within given bounds in 16.16 fixed point,
     * or moves to a target over a given number of steps.
     */
    public int sizeX;
    public int sizeY;
    public int posX;
    public int posY;
    public int velX; // x speed
    public int velY; // y speed

    public int timer;
    public int frames;

    public byte moveSteps = 0;
    public boolean moving = false;
    public int stepX; // x step per move
    public int stepY; // y step per move

    public GameStore store;

    public BaseUnit(GameStore s) {
        store = s;
        frames = 0;
        timer = 75 + store.nextInt (250);
    }

    public void initBody(int ix, int iy, int w, int h, int vx, int vy) {
        sizeX = w;
        sizeY = h;
        velX = vx;
        velY = vy;
        posX = ix;
        posY = iy;
    }

    public void advance(int dt) {
        if (moving) {
            posX += stepX;
            posY += stepY;
            --moveSteps;
            if (moveSteps <= 0) {
                moving = false;
            }
        } else {
            posX += GameStore.multiplyFixed(velX, dt);
            posY += GameStore.multiplyFixed(velY, dt);
        }
    }

    public void placeAt(int newx, int newy, int spaces) {
        stepX = GameStore.divideFixed((newx << 16) - posX, spaces << 16);
        stepY = GameStore.divideFixed((newy << 16) - posY, spaces << 16);
        // turn by direction.
        if (stepX < 0 && velX >= 0 || stepX >= 0 && velX < 0) {
            velX *= -1;
        }
        if (stepY < 0 && velY > 0 || stepY > 0 && velY < 0) {
            velY *= -1;
        }

        moving = true;
        // advance decrements this once per call and ends the glide when it reaches zero or below.
        moveSteps = (byte)spaces;
    }

    public void wander(int maxVelX, int maxVelY, int accelY, int accelX, int minY, int maxY, boolean lively) {
        ++frames;
        // Every 25th frame, a lively unit speeds up away from zero on each axis, but only while
        // that axis is still inside its max bound.
        if (lively && frames % 25 == 0) {
            frames = 0;
            if (velX < maxVelX && velX >-maxVelX) {
                velX = velX < 0 ? velX - accelX : velX + accelX;
            }
            if (velY < maxVelY && velY >-maxVelY) {
                velY = velY < 0 ? velY - accelY : velY + accelY;
            }
        }
        --timer;

        if (lively && timer == 0) {
            // X keeps its direction but gets a new random magnitude. Y turns negative when the
            // pixel row divided by 16 exceeds 4 (row 80 or more) and positive otherwise.
            velX = (velX < 0 ? - 1 : 1) * store.nextInt(maxVelX);
            velY = ((posY >> 16) / 16 > 4 ? - 1 : 1) * (store.nextInt(maxVelY) + 2 * maxVelY);
            timer = 75 + store.nextInt (250);
        }

        // multiplyFixed by 65536 (1.0 in 16.16) predicts the position one time unit ahead, and
        // that prediction is tested against pixel columns -13 and 130.
        if ((velX > 0 && (posX + GameStore.multiplyFixed(velX, 65536)) >> 16 > 130) ||
            (velX < 0 && (posX + GameStore.multiplyFixed(velX, 65536)) >> 16 < -13)) {
            // hit x edge
            if (store.nextInt(4) == 0) {
                velX = - velX;
            } else {
                // When the velocity is not reversed, leftward motion is cut to -1 and rightward
                // motion stops; vertical speed is halved either way.
                if (velX < 0) {
                    velX = -1;
                    velY >>= 1;
                } else {
                    velX = 0;
                    velY >>= 1;
                }
            }
        } else if ((lively && (timer % 25) == 0) || (!lively && store.nextInt(30) == 0)) {
            velX *= store.nextInt(3) == 0 ? -1 : 1;
        }
        // Vertically, the unit reverses between the caller's minY and maxY pixel rows, using the
        // same one-unit look-ahead.
        if ((velY > 0 && (posY + GameStore.multiplyFixed(velY, 65536)) >> 16 > maxY) ||
            (velY < 0 && (posY + GameStore.multiplyFixed(velY, 65536)) >> 16 < minY)) {
            // hit y edge
            velY = - velY;
        } else if ((lively && (timer % 25) == 0) || (!lively && store.nextInt(30) == 0)) {
            velY *= store.nextInt(3) == 0 ? -1 : 1;
        }
    }

}
