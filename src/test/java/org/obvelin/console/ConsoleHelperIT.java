/*
 * Integration tests that check ConsoleHelper against the live console manager and Console views of
 * the active workbench page. Each test registers HiConsole instances, opens views through
 * openView, calls one helper method and then polls with waitFor until the views or the registry
 * show the expected state. closeViewsAndConsoles runs after every test and hides each reported
 * view and removes every registered console, so each test starts with no Console views and an
 * empty registry.
 */
package org.obvelin.console;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.obvelin.console.HiConsoleIT.waitFor;

import java.util.Arrays;
import java.util.List;

import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IConsoleConstants;
import org.eclipse.ui.internal.console.ConsoleView;
import org.junit.After;
import org.junit.Test;

/**
 * Runs on the UI thread of the IDE workbench, with the Console view as a user opens it.
 */
public class ConsoleHelperIT {

    /**
     * JUnit builds a new instance for each test, so the active page is read again before every
     * test.
     */
    private final IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();

    /**
     * A snapshot of the consoles registered when called, wrapped as a fixed-size list for contains
     * checks.
     */
    private static List<IConsole> registered() {
        return Arrays.asList(ConsolePlugin.getDefault().getConsoleManager().getConsoles());
    }

    /**
     * A null secondary id opens the primary Console view, and a distinct id such as "2" opens a
     * separate second instance. The view is returned only after it reports the console, because
     * display is repeated on every poll until it does.
     */
    private ConsoleView openView(String secondaryId, IConsole console) throws Exception {
        ConsoleView view = (ConsoleView) page.showView(IConsoleConstants.ID_CONSOLE_VIEW, secondaryId,
                IWorkbenchPage.VIEW_ACTIVATE);
        waitFor(() -> {
            view.display(console);
            return view.getConsole() == console;
        });
        return view;
    }

    @After
    public void closeViewsAndConsoles() {
        // Every registered console is removed, not just those the test added, and the wait holds
        // until the helper reports no view at all.
        for (ConsoleView view : ConsoleHelper.getConsoleViews()) {
            page.hideView(view);
        }
        ConsolePlugin.getDefault().getConsoleManager().removeConsoles(registered().toArray(new IConsole[0]));
        waitFor(() -> ConsoleHelper.getConsoleViews().isEmpty());
    }

    @Test
    public void addConsoleLeavesViewsOnTheirConsole() throws Exception {
        HiConsole first = new HiConsole("first");
        ConsoleHelper.addAndShowConsole(first);
        ConsoleView unpinned = openView(null, first);
        ConsoleView pinned = openView("2", first);
        pinned.setPinned(true);

        HiConsole quiet = new HiConsole("quiet");
        // addConsole runs off the UI thread while waitFor keeps the UI thread dispatching events,
        // so the call can finish even if it needs the UI thread.
        Thread adder = new Thread(() -> ConsoleHelper.addConsole(quiet));
        adder.start();
        waitFor(() -> !adder.isAlive());
        // The console must be registered, yet neither view may switch to it or change its pin
        // state.
        assertTrue(registered().contains(quiet));
        assertSame(first, unpinned.getConsole());
        assertSame(first, pinned.getConsole());
        assertFalse(unpinned.isPinned());
        assertTrue(pinned.isPinned());
    }

    @Test
    public void addAndShowSwitchesAnUnpinnedView() throws Exception {
        HiConsole first = new HiConsole("first");
        ConsoleHelper.addAndShowConsole(first);
        ConsoleView view = openView(null, first);

        HiConsole second = new HiConsole("second");
        // addAndShowConsole hands back the console it was given, and the unpinned view switches to
        // it only after events are dispatched.
        assertSame(second, ConsoleHelper.addAndShowConsole(second));
        assertTrue(registered().contains(second));
        waitFor(() -> view.getConsole() == second);
    }

    @Test
    public void displayBringsUpTheConsoleView() {
        HiConsole console = new HiConsole("display");
        ConsoleHelper.addAndShowConsole(console);
        ConsoleHelper.display(console);
        // With no view opened by the test, display must bring up exactly one Console view showing
        // the console.
        waitFor(() -> ConsoleHelper.getConsoleViews().size() == 1
                && ConsoleHelper.getConsoleViews().get(0).getConsole() == console);
    }

    @Test
    public void display2ShowsTheConsoleInEveryView() throws Exception {
        HiConsole first = new HiConsole("first");
        HiConsole other = new HiConsole("other");
        // Registered straight through the manager, so no helper code runs here and both views
        // start on first.
        ConsolePlugin.getDefault().getConsoleManager().addConsoles(new IConsole[] { first, other });
        ConsoleView one = openView(null, first);
        ConsoleView two = openView("2", first);
        // Both the primary view and the secondary instance must switch, not just the active one.
        ConsoleHelper.display2(other);
        waitFor(() -> one.getConsole() == other && two.getConsole() == other);
    }

    @Test
    public void getConsoleViewsListsOpenViews() throws Exception {
        HiConsole console = new HiConsole("listed");
        ConsoleHelper.addAndShowConsole(console);
        ConsoleView view = openView(null, console);
        // The helper must list exactly the one open view, and the list must become empty once it
        // is hidden.
        assertEquals(Arrays.asList(view), ConsoleHelper.getConsoleViews());
        page.hideView(view);
        waitFor(() -> ConsoleHelper.getConsoleViews().isEmpty());
    }

    @Test
    public void removeConsolesRemovesOnlyTheGivenRegisteredOnes() {
        HiConsole removed = new HiConsole("removed");
        HiConsole kept = new HiConsole("kept");
        HiConsole never = new HiConsole("never");
        ConsolePlugin.getDefault().getConsoleManager().addConsoles(new IConsole[] { removed, kept });
        // A list that mixes a registered console with a never-registered one still yields true,
        // and only the registered one is removed while kept stays.
        assertTrue(ConsoleHelper.removeConsoles(Arrays.asList(removed, never)));
        assertFalse(registered().contains(removed));
        assertTrue(registered().contains(kept));
        assertFalse(registered().contains(never));
    }
}
