/*
 * Abstract base for screens: subclasses supply the key, command, timer, paint and hide handlers
 * and a state id. The base keeps an active flag, a redraw flag and two byte-sized fields packed
 * into one int.
 */
import javax.microedition.lcdui.Graphics;

public abstract class BaseScreen implements UnitTable {
    public boolean active = false;
    public boolean pendingRedraw = false;

    private int flags = 0;

    protected abstract void onKeyPressed(int keyCode);
    protected abstract void onKeyHeld(int keyCode);
    protected abstract int getStateId();
    protected abstract void paintScreen(Graphics g);
    protected abstract void onCommand(int cmdId);
    protected abstract void onHide();

    public void setActive(boolean b) {
        active = b;
    }

    public boolean isActive() {
        return active;
    }

    protected abstract void onTimer(long ms);

    /**
     * Field 0 is the low byte of flags and field 1 the next byte up; any other index reads 0.
     */
    protected int readField(int index) {
        int val = 0;
        switch (index) {
        case 0:
            val = flags & 0xff;
            break;
        case 1:
            val = ((flags >> 8) & 0xff);
            break;
        }
        return val;
    }

    protected void setField(int index, int val) {
        switch (index) {
        case -1:
            flags = 0;
            break;
        case 0:
            flags = 0;
            flags |= (val);
            break;
        case 1:
            // Keeps field 0's byte so only field 1 is replaced, e.g. flags 0x0305 with val 7
            // becomes 0x0705; index -1 clears both fields.
            flags &= 0xff;
            flags |= (val << 8);
            break;
        }
    }
}
