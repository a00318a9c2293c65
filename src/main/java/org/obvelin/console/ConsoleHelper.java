/*
 * Helpers for the Eclipse console manager: add consoles, remove a chosen subset, bring one into
 * view and work with the open console views. The views are reached by reading the private
 * fConsoleViews list of the internal ConsoleManager through reflection. getConsoleViews and
 * display2 both do this, and addConsole uses getConsoleViews to pin every view around an add and
 * then restore each view's earlier pin state.
 */
package org.obvelin.console;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IConsoleManager;
import org.eclipse.ui.internal.console.ConsoleManager;
import org.eclipse.ui.internal.console.ConsoleView;

public class ConsoleHelper {
   
    /**
     * Keeps only the ConsoleView entries of the manager's view list. Any Throwable, such as a
     * missing field, is swallowed and the list gathered so far is returned, which may be empty or
     * partial.
     */
    public static List<ConsoleView> getConsoleViews() {
    	List<ConsoleView> consoleViews = new ArrayList<ConsoleView>();
        try {
            IConsoleManager consoleManager = ConsolePlugin.getDefault().getConsoleManager();
            Field declaredField = ConsoleManager.class.getDeclaredField("fConsoleViews");
            declaredField.setAccessible(true);
            List consoleViewsObj = (List)declaredField.get(consoleManager);
            for(Object object : consoleViewsObj) {
            	if (object instanceof ConsoleView) {
            		consoleViews.add((ConsoleView)object);
            	}
            }        
            return consoleViews;
        } catch (Throwable e) {
        }
    	return consoleViews;
    }
    
    /**
     * Returns false only when the plugin or its manager is unavailable. Otherwise it returns true,
     * even when nothing matched.
     */
    public static boolean removeConsoles(List<IConsole> toRemove) {
        ConsolePlugin consolePlugin = ConsolePlugin.getDefault();
        if (consolePlugin == null) {
            return false;
        }
        IConsoleManager consoleManager = consolePlugin.getConsoleManager();
        if (consoleManager == null) {
            return false;
        }

        IConsole[] current = consoleManager.getConsoles();
        List<IConsole> toremovelist = new ArrayList<IConsole>();
        if (current != null) {
            // Only consoles the manager holds that equal an entry of toRemove are removed. With A
            // and B registered and toRemove holding B and C, only B goes.
            for (IConsole console : current) {
            	if (toRemove.contains(console)) {
            		toremovelist.add(console);
            	}
            }
            consoleManager
                    .removeConsoles(toremovelist.toArray(new IConsole[toremovelist.size()]));
        }
        return true;
    }
    
    /**
     * If showing the view throws, the call is tried once more, and a second failure is only
     * printed.
     */
    public static void display(IConsole console) {
        IConsoleManager consoleManager = ConsolePlugin.getDefault()
        .getConsoleManager();    		
        try {
        	consoleManager.showConsoleView(console);	        
        } catch (Exception e) {
        	try {
        		consoleManager.showConsoleView(console);	        	
        	} catch (Exception ex) {
        		ex.printStackTrace();
        	}
        }
    }
    
    /**
     * Each view's display call is queued with asyncExec to run later on the UI thread, so this
     * returns before any view switches. Reflection failures are swallowed.
     */
    public static void display2(final IConsole console) {
        try {
        	IConsoleManager consoleManager = ConsolePlugin.getDefault().getConsoleManager();
            Field declaredField = ConsoleManager.class.getDeclaredField("fConsoleViews");
            declaredField.setAccessible(true);
            List consoleViews = (List)declaredField.get(consoleManager);
            
            for(int i = 0; i < consoleViews.size(); i++) {
            	final Object object = consoleViews.get(i);
            	Display.getDefault().asyncExec(new Runnable(){
            				public void run(){
            					if (object instanceof ConsoleView) {
                	            	ConsoleView consoleView = (ConsoleView)object;
                	            	consoleView.display(console);	                	            	
                	            } 
            				}
            		});            
            }	        
        } catch (Throwable e) {
        }
    }
    
    /**
     * Pins every unpinned view before adding, so views keep showing their current console.
     * wasPinned[i] holds the original pinned state of consoleViews.get(i) and is restored afterwards.
     */
    public static void addConsole(IConsole console) {
    	// The views are captured before the add, so a view opened during it is neither pinned nor
    	// restored.
    	List<ConsoleView> consoleViews = getConsoleViews();
    	boolean[] wasPinned = new boolean[consoleViews.size()];
    	for(int i = 0 ; i < wasPinned.length; i++) {
    		ConsoleView consoleView = consoleViews.get(i);
    		wasPinned[i] = consoleView.isPinned();
    		if (!wasPinned[i]) {
    			consoleView.setPinned(true);
    		}
    	}
    	IConsoleManager consoleManager = ConsolePlugin.getDefault().getConsoleManager();
    	consoleManager.addConsoles(new IConsole[]{console});
    	// The calling thread waits 500 ms before the pins are restored. An interruption is printed
    	// and the restore still runs.
    	try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
    	for(int i = 0; i < wasPinned.length; i++) {
    		ConsoleView consoleView = consoleViews.get(i);
    		consoleView.setPinned(wasPinned[i]);
    	}
    }

    /**
     * Registers the console and returns the same instance it was given.
     */
    public static IConsole addAndShowConsole(IConsole console) {
        IConsoleManager consoleManager = ConsolePlugin.getDefault().getConsoleManager();
        consoleManager.addConsoles(new IConsole[]{console});
        return console;
    }
    
    
}
