/*
 * Unit tests for Utils and NumberField: the fiscal-code and VAT-number validators, the stamp-duty
 * amount on either side of its change, leap years, splitting text into pieces of bounded length,
 * recursive folder copy and delete on temporary directories, and which keys a NumberField lets
 * through. Each test stands alone. The key tests go through the typed helper, which calls the
 * field's listener methods directly with no window shown.
 */
package utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.jupiter.api.Test;

import controls.NumberField;

class UtilsTest {

    /**
     * Each valid code is paired with one that differs only in its last character, so each pair
     * passes or fails solely on the check character the validator computes.
     */
    @Test
    void codiceFiscaleAndPartitaIvaCheckCharacters() {
        assertTrue(Utils.isValidCFPersonaFisica("RSSMRA85T10A562S"));
        assertFalse(Utils.isValidCFPersonaFisica("RSSMRA85T10A562T"));
        assertTrue(Utils.isValidCFDitta("01234567897"));
        assertFalse(Utils.isValidCFDitta("01234567890"));
        assertTrue(Utils.isValidPI("12345678903"));
        assertFalse(Utils.isValidPI("12345678901"));
    }

    @Test
    void stampDutyChangesOnFirstJuly2013() {
        // Calendar.JUNE and Calendar.JULY are used because GregorianCalendar months count from
        // zero. The two dates are the last day with the old amount and the first day with the new
        // one, and the float values are compared exactly.
        assertEquals(1.81F, Utils.calcolaBollo(new GregorianCalendar(2013, Calendar.JUNE, 30)));
        assertEquals(2.0F, Utils.calcolaBollo(new GregorianCalendar(2013, Calendar.JULY, 1)));
    }

    @Test
    void leapYears() {
        // 1900 is divisible by 100 but not by 400, so it is not leap. 2000 is divisible by 400, so
        // it is leap. 2024 is divisible by 4 only, so it is leap, and 2023 is divisible by none of
        // them.
        assertFalse(Utils.isAnnoBisestile(1900));
        assertTrue(Utils.isAnnoBisestile(2000));
        assertTrue(Utils.isAnnoBisestile(2024));
        assertFalse(Utils.isAnnoBisestile(2023));
    }

    @Test
    void splitBreaksAtSpacesOrAtTheLimit() {
        // With a limit of 12, Consulenza (10 characters) plus a space and fiscale would make 18,
        // so the break falls at the space and no piece keeps it.
        assertEquals(List.of("Consulenza", "fiscale", "annuale"), Utils.splitEveryNChars("Consulenza fiscale annuale", 12));
        // A 26-letter word with no space is cut at the limit itself, giving pieces of 10, 10 and
        // 6.
        assertEquals(List.of("Precipitev", "olissimevo", "lmente"), Utils.splitEveryNChars("Precipitevolissimevolmente", 10));
        // A text of exactly 16 characters with a limit of 16 stays one piece, so the limit is
        // inclusive.
        assertEquals(List.of("Noleggio furgone"), Utils.splitEveryNChars("Noleggio furgone", 16));
    }

    @Test
    void copyAndDeleteFolders() throws Exception {
        // The copy is made beside the temporary source, with -copia added to its name. It must
        // reproduce a file one folder deep, which shows that the copy recurses.
        File src = Files.createTempDirectory("src").toFile();
        new File(src, "seg0").mkdir();
        Files.writeString(new File(src, "seg0/c10.dat").toPath(), "dati");
        File dest = new File(src.getParentFile(), src.getName() + "-copia");
        Utils.copyDir(src, dest);
        assertEquals("dati", Files.readString(new File(dest, "seg0/c10.dat").toPath()));
        // deleteDir must report true and leave nothing behind, even though the folder is not
        // empty.
        assertTrue(Utils.deleteDir(dest));
        assertFalse(dest.exists());
        // Removes the source so the run leaves no temporary folders; its result is not checked.
        Utils.deleteDir(src);
    }

    @Test
    void numberFieldAcceptsDigitsOnly() {
        NumberField field = new NumberField(false);
        assertFalse(typed(field, KeyEvent.VK_A, 'a'));
        assertTrue(typed(field, KeyEvent.VK_5, '5'));
        // With false, a comma is refused like any other non-digit.
        assertFalse(typed(field, KeyEvent.VK_COMMA, ','));

        NumberField decimals = new NumberField("1", true);
        assertTrue(typed(decimals, KeyEvent.VK_COMMA, ','));
        // Once the text already holds a comma, a period is refused as well.
        decimals.setText("1,");
        assertFalse(typed(decimals, KeyEvent.VK_PERIOD, '.'));
    }

    /** Sends a key through the field's listener as typing would; true when the character is let through. */
    private static boolean typed(NumberField field, int code, char c) {
        // The typed event carries VK_UNDEFINED as its key code, as AWT does for KEY_TYPED, while
        // the pressed and released events carry the real code. Calling all three in delivery order
        // lets the test hold whichever listener method does the filtering, and only the typed
        // event's consumed flag decides the result.
        KeyEvent typed = new KeyEvent(field, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, c);
        field.keyPressed(new KeyEvent(field, KeyEvent.KEY_PRESSED, 0, 0, code, c));
        field.keyTyped(typed);
        field.keyReleased(new KeyEvent(field, KeyEvent.KEY_RELEASED, 0, 0, code, c));
        return !typed.isConsumed();
    }
}
