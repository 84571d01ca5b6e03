public class BaseUnit implements UnitTable {

    /*
     * A unit that wanders within given bounds in 16.16 fixed point,
     * or moves to a target over a given number of steps.
     */
    public int sizeX;
    public int sizeY;
    public int x;
    public int y;
    public int velX; // x speed
    public int velY; // y speed

    public int waitTicks;
    public int tickCount;

    public byte moveSteps = 0;
    public boolean moving = false;
    public int stepX; // x step per move
    public int stepY; // y step per move

    public GameStore store;

    public BaseUnit(GameStore s) {
        store = s;
        tickCount = 0;
        waitTicks = 75 + store.nextInt (250);
    }

    public void init(int ix, int iy, int w, int h, int vx, int vy) {
        sizeX = w;
        sizeY = h;
        velX = vx;
        velY = vy;
        x = ix;
        y = iy;
    }

    public void advance(int dt) {
        if (moving) {
            x += stepX;
            y += stepY;
            --moveSteps;
            if (moveSteps <= 0) {
                moving = false;
            }
        } else {
            x += GameStore.multiplyFixed(velX, dt);
            y += GameStore.multiplyFixed(velY, dt);
        }
    }

    public void moveTo(int newx, int newy, int spaces) {
        stepX = GameStore.divideFixed((newx << 16) - x, spaces << 16);
        stepY = GameStore.divideFixed((newy << 16) - y, spaces << 16);
        // turn by direction.
        if (stepX < 0 && velX >= 0 || stepX >= 0 && velX < 0) {
            velX *= -1;
        }
        if (stepY < 0 && velY > 0 || stepY > 0 && velY < 0) {
            velY *= -1;
        }

        moving = true;
        moveSteps = (byte)spaces;
    }

    public void wander(int sx, int sy, int say, int sax, int min, int max, boolean flip) {
        ++tickCount;
        if (flip && tickCount % 25 == 0) {
            tickCount = 0;
            if (velX < sx && velX >-sx) {
                velX = velX < 0 ? velX - sax : velX + sax;
            }
            if (velY < sy && velY >-sy) {
                velY = velY < 0 ? velY - say : velY + say;
            }
        }
        --waitTicks;

        if (flip && waitTicks == 0) {
            velX = (velX < 0 ? - 1 : 1) * store.nextInt(sx);
            velY = ((y >> 16) / 16 > 4 ? - 1 : 1) * (store.nextInt(sy) + 2 * sy);
            waitTicks = 75 + store.nextInt (250);
        }

        if ((velX > 0 && (x + GameStore.multiplyFixed(velX, 65536)) >> 16 > 130) ||
            (velX < 0 && (x + GameStore.multiplyFixed(velX, 65536)) >> 16 < -13)) {
            // hit x edge
            if (store.nextInt(4) == 0) {
                velX = - velX;
            } else {
                if (velX < 0) {
                    velX = -1;
                    velY >>= 1;
                } else {
                    velX = 0;
                    velY >>= 1;
                }
            }
        } else if ((flip && (waitTicks % 25) == 0) || (!flip && store.nextInt(30) == 0)) {
            velX *= store.nextInt(3) == 0 ? -1 : 1;
        }
        if ((velY > 0 && (y + GameStore.multiplyFixed(velY, 65536)) >> 16 > max) ||
            (velY < 0 && (y + GameStore.multiplyFixed(velY, 65536)) >> 16 < min)) {
            // hit y edge
            velY = - velY;
        } else if ((flip && (waitTicks % 25) == 0) || (!flip && store.nextInt(30) == 0)) {
            velY *= store.nextInt(3) == 0 ? -1 : 1;
        }
    }

}
