import org.junit.Test;

/** Job 16: exit asks to confirm; -7 there returns, confirming leads on, and -7 then quits. */
public class ExitTest {
    @Test
    public void confirmThenRightSoftKeyQuits() {
        Phone.start();
        Quit.toTitleEntry(4);
        Quit.assertState(38);
        Phone.press(Phone.RIGHT_SOFT);
        Quit.assertState(2);
        Phone.press('5');
        Quit.assertState(38);
        Phone.press(Phone.FIRE);
        Quit.assertState(39);
        Quit.quitsOn(Phone.RIGHT_SOFT);
    }
}
