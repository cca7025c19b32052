import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/**
 * Name entry: Play, New game, typing on the keypad, confirming.
 */
@RunWith(MidletRunner.class)
@MidletRunner.Midlet("Main")
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NameTest {

    /**
     * Runs before b, which starts from menu 21 where this test ends; the fixed name order keeps
     * that true.
     */
    @Test
    public void a_anEmptyNameIsRefusedAndTheRightSoftKeyGoesBack() throws Exception {
        Play.toMainMenu();
        Play.go(Play.FIRE, 6, 21);
        // no name yet: Continue is disabled and confirming it does nothing
        assertEquals(1, Play.mainMenu().getSelectedIndex());
        Play.key(Play.UP);
        Play.key(Play.FIRE);
        Play.key(Play.FIRE);
        assertEquals(21, Play.menu());
        Play.key(Play.DOWN);
        Play.go(Play.FIRE, 18, 128);
        // With the name still empty, confirming twice leaves the entry open on menu 128.
        Play.key(Play.SOFT_LEFT);
        Play.key(Play.SOFT_LEFT);
        assertEquals(128, Play.menu());
        Play.go(Play.SOFT_RIGHT, 6, 21);
        assertEquals("", GameProfile.userName);
    }

    @Test
    public void b_aTypedNameIsSavedAndEnablesContinue() throws Exception {
        Play.go(Play.FIRE, 18, 128);
        TextInput input = (TextInput) Play.get(AppHost.menu, "textInput");
        // 5 5 = k, a new key takes the letter: 2 = a; resting takes it too: 9 9 9 = y, 7 7 7 7 = s
        type("55");
        type("2");
        type("999");
        for (int i = 0; i < 20; i++)
            Play.tick();
        type("7777");
        assertEquals("kays", input.text.toString());
        // The right soft key drops the last letter: "kays" becomes "kay", then 2 adds "a".
        Play.key(Play.SOFT_RIGHT);
        type("2");
        assertEquals("kaya", input.text.toString());
        Play.go(Play.SOFT_LEFT, 6, 19);
        assertEquals("kaya", MainMenuCanvas.loadRecord(2));
        assertEquals("0", MainMenuCanvas.loadRecord(1));
        // as after a restart: the saved name is read back and Continue is enabled
        GameProfile.userName = null;
        Play.game().loadSlot(2, false);
        Play.go(Play.SOFT_RIGHT, 6, 21);
        assertTrue(Play.mainMenu().rowAt(0).isEnabled());
        Play.key(Play.UP);
        Play.go(Play.FIRE, 6, 19);
    }

    /**
     * Each digit goes as its character code, '5' being 53, which MIDP uses as the key code of the
     * 5 key.
     */
    private static void type(String digits) throws Exception {
        for (int i = 0; i < digits.length(); i++)
            Play.key(digits.charAt(i));
    }
}
