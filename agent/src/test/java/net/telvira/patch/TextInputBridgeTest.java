/*
 * Checks onTextFocusChanged through what it prints. Gaining focus prints the shown line at once,
 * losing focus prints the hidden line only after a delay, and focus that returns within the delay
 * cancels the pending hide.
 */
package net.telvira.patch;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The launcher's GLFW (here its stand-in) says on standard output when the keyboard changes. */
class TextInputBridgeTest {
    /**
     * JUnit makes a new instance for each test, so every test starts with an empty buffer.
     */
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private PrintStream original;

    @BeforeEach
    void captureOutput() {
        original = System.out;
        System.setOut(new PrintStream(output, true));
    }

    @AfterEach
    void restoreOutput() {
        System.setOut(original);
    }

    @Test
    void showsAtOnceAndHidesAfterTheDelay() throws Exception {
        TextInputBridge.onTextFocusChanged(true);
        assertEquals("[GLFW] Android keyboard shown\n", output.toString());
        TextInputBridge.onTextFocusChanged(false);
        assertEquals("[GLFW] Android keyboard shown\n", output.toString());
        // The delayed hide is expected to have run within 400 ms.
        Thread.sleep(400);
        assertEquals("[GLFW] Android keyboard shown\n[GLFW] Android keyboard hidden\n", output.toString());
    }

    @Test
    void keepsTheKeyboardWhenFocusReturnsWithinTheDelay() throws Exception {
        TextInputBridge.onTextFocusChanged(false);
        TextInputBridge.onTextFocusChanged(true);
        Thread.sleep(400);
        // Only the show is printed; the cancelled hide never prints.
        assertEquals("[GLFW] Android keyboard shown\n", output.toString());
    }
}
