/*
 * Tests for HiConsole's stream colours, replacement of closed streams, backup file and console
 * directory, plus the waitFor and read helpers that ConsoleHelperIT also uses. Colours are checked
 * only after waitFor sees them set, and file contents only after the file reaches the expected
 * length. The last test creates and deletes directories in the working directory, so it expects no
 * configuration directory there beforehand.
 */
package org.obvelin.console;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.MessageConsoleStream;
import org.junit.Test;

/**
 * Runs on the UI thread of the IDE workbench.
 */
public class HiConsoleIT {

    /** Dispatches UI events until the condition holds, failing after ten seconds. */
    static void waitFor(BooleanSupplier condition) {
        // Display.getCurrent is null off the UI thread, so a condition that starts false fails
        // with a NullPointerException unless waitFor runs on the UI thread.
        Display display = Display.getCurrent();
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            // The deadline is checked only while the condition is false, so a condition already
            // true never fails, and a false one fails about ten seconds in.
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Drains every pending event, since readAndDispatch returns false once the queue is
            // empty, then sleeps 10 ms instead of spinning.
            while (display.readAndDispatch()) {
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt becomes a test failure rather than being swallowed.
                throw new AssertionError(e);
            }
        }
    }

    static String read(File file) throws Exception {
        // Decodes with the platform default charset.
        return new String(Files.readAllBytes(file.toPath()));
    }

    @Test
    public void streamsPrintInTheirColours() {
        // Covers the named, no-argument and two-argument constructors, which must all yield the
        // same four colours.
        HiConsole[] consoles = { new HiConsole("colours"), new HiConsole(), new HiConsole("image", null) };
        assertEquals("HiConsole", consoles[1].getName());
        for (HiConsole console : consoles) {
            // Colours are applied later, so the warning stream's colour is the signal to start
            // checking.
            waitFor(() -> console.getWarningStream().getColor() != null);
            assertEquals(new RGB(0, 0, 0), console.getDefaultStream().getColor().getRGB());
            assertEquals(new RGB(255, 0, 0), console.getReceivedStream().getColor().getRGB());
            assertEquals(new RGB(0, 0, 255), console.getInfoStream().getColor().getRGB());
            assertEquals(new RGB(255, 0, 255), console.getWarningStream().getColor().getRGB());
        }
    }

    @Test
    public void updateColorChangesOnlyForANewColour() {
        HiConsole console = new HiConsole("recolour");
        MessageConsoleStream stream = console.getDefaultStream();
        waitFor(() -> stream.getColor() != null);
        Color black = stream.getColor();
        // A null stream, a null RGB and the same RGB must each leave the existing Color in place
        // and undisposed.
        HiConsole.updateColor(null, new RGB(1, 2, 3));
        HiConsole.updateColor(stream, null);
        HiConsole.updateColor(stream, new RGB(0, 0, 0));
        // The condition turns true once readAndDispatch finds no event, so this drains the queue
        // before checking that nothing changed.
        waitFor(() -> !Display.getCurrent().readAndDispatch());
        assertSame(black, stream.getColor());
        assertFalse(black.isDisposed());

        // A different RGB must replace the Color and dispose the old one.
        HiConsole.updateColor(stream, new RGB(0, 128, 0));
        waitFor(() -> stream.getColor() != black);
        assertEquals(new RGB(0, 128, 0), stream.getColor().getRGB());
        assertTrue(black.isDisposed());
    }

    @Test
    public void onlyAClosedInfoStreamIsReplaced() throws Exception {
        HiConsole console = new HiConsole("closing");
        MessageConsoleStream info = console.getInfoStream();
        MessageConsoleStream warning = console.getWarningStream();
        // getInfoStream replaces a closed stream with a new open one, while getWarningStream
        // returns the same closed stream.
        info.close();
        warning.close();
        MessageConsoleStream fresh = console.getInfoStream();
        assertNotSame(info, fresh);
        assertFalse(fresh.isClosed());
        assertSame(warning, console.getWarningStream());
    }

    @Test
    public void backupKeepsAllTextUntilDisposed() throws Exception {
        // The first console only locates the directory. A new console with the same name must then
        // truncate the stale backup to empty.
        File stale = new File(new HiConsole("backup").getConsoleDirectory(), "backup.console");
        Files.write(stale.toPath(), "stale".getBytes());
        HiConsole console = new HiConsole("backup");
        assertEquals(stale.getAbsoluteFile(), console.getBackup().getAbsoluteFile());
        assertEquals("", read(stale));

        console.getDefaultStream().print("d ");
        console.getReceivedStream().print("r ");
        console.getInfoStream().print("i ");
        console.getWarningStream().println("w");
        // "d ", "r ", "i " and "w" with a one-character line end come to 8 bytes.
        waitFor(() -> stale.length() == 8);
        assertEquals(console.getDocument().get(), read(stale));

        // 60 lines of 10000 characters add 600000 bytes, so the backup reaches 600008 and keeps
        // all text, while the document is cut to between 390000 and 500000 characters.
        String line = "x".repeat(9999) + "\n";
        for (int i = 0; i < 60; i++) {
            console.getInfoStream().print(line);
        }
        waitFor(() -> stale.length() == 600008 && console.getDocument().getLength() <= 500000);
        assertTrue(console.getDocument().getLength() >= 390000);
        assertTrue(read(stale).endsWith(line + line));

        // Adding and then removing the console disposes it, which must close the backup channel.
        ConsolePlugin.getDefault().getConsoleManager().addConsoles(new IConsole[] { console });
        ConsolePlugin.getDefault().getConsoleManager().removeConsoles(new IConsole[] { console });
        waitFor(() -> !console.out.getChannel().isOpen());
    }

    @Test
    public void consoleDirectoryFollowsTheWorkingDirectory() throws Exception {
        // Creating the console must create where.console under consoleLog in the install location.
        File install = new File(Platform.getInstallLocation().getURL().getPath(), "consoleLog");
        HiConsole console = new HiConsole("where");
        assertEquals(install.getAbsoluteFile(), console.getConsoleDirectory().getAbsoluteFile());
        assertTrue(new File(install, "where.console").isFile());

        // Once a configuration directory exists in the working directory, the console directory
        // must move to ./consoleLog and be created. File.delete removes each directory only if it
        // is empty.
        File configuration = new File("configuration");
        assertTrue(configuration.mkdir());
        try {
            assertEquals(new File("consoleLog").getAbsoluteFile(), console.getConsoleDirectory().getAbsoluteFile());
            assertTrue(new File("consoleLog").isDirectory());
        } finally {
            configuration.delete();
            new File("consoleLog").delete();
        }
    }
}
