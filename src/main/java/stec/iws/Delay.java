package stec.iws;

//
// the time a servlet stays unavailable
//
public final class Delay
{
    private boolean permanent;
    private long until;

    // a negative number of seconds means permanently
    public Delay(int _seconds)
    {
        if (_seconds < 0) {
            permanent = true;
        } else {
            until = System.currentTimeMillis() + _seconds*1000L;
        }
    }

    // -1 when permanent, 0 when over, else the seconds left rounded up
    public final int getSecondsRemaining()
    {
        if (permanent)
            return -1;
        long left = until - System.currentTimeMillis();
        if (left <= 0)
            return 0;
        return (int) ((left + 999)/1000);
    }
}
