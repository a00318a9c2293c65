/*
 * A message console that writes through four coloured output streams and copies every text change
 * of its document into a backup file. The constructor colours the streams, opens the file
 * <name>.console in the console log directory and caps the document size. It then registers the
 * console as its own document listener, so documentChanged appends each inserted piece of text to
 * the file until dispose closes it. Streams are created on first use and cached in a map under
 * string keys.
 */
package org.obvelin.console;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocumentListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.console.MessageConsole;
import org.eclipse.ui.console.MessageConsoleStream;

public class HiConsole extends MessageConsole implements IDocumentListener{

    /**
     * Colours for the default, received, warning and info streams, in that order.
     */
    protected static RGB RGB_DEFAULT = new RGB(0, 0, 0);
    protected static RGB RGB_RECEIVED = new RGB(255, 0, 0);
    protected static RGB RGB_WARNING = new RGB(255, 0, 255);
    protected static RGB RGB_INFO = new RGB(0, 0, 255);
    
    protected static String DEFAULT= "DEFAULT";
    protected static String RECEIVED= "RECEIVED";
    protected static String INFO= "INFO";
    protected static String WARNING= "WARNING";
    
    private File backup=null;
    
    
    /**
     * Stays null if the backup file could not be opened, and then nothing is mirrored.
     */
    FileOutputStream  out=null;
    public HiConsole(String name, ImageDescriptor imageDescriptor) {
        super(name, imageDescriptor);
        initConsole();
        setBackup(new File(getConsoleDirectory(),getBackupName()));
        try {
			// FileOutputStream(File) truncates an existing file, so each new console starts with
			// an empty backup.
			out=new FileOutputStream(getBackup());
		} catch (FileNotFoundException e) {
		
			e.printStackTrace();
			System.err.println("Failed to create File for console "+name);
		}
		// When the document passes 500000 characters it is trimmed back to about 400000. The trim
		// is a deletion with empty text, so the backup file still holds all inserted text.
		setWaterMarks(400000, 500000);

        getDocument().addDocumentListener(this);
    }
    
	protected String getBackupName() {
		return getName()+".console";
	}
    
    @SuppressWarnings("deprecation")
	public File getConsoleDirectory(){
        // If a configuration directory exists in the working directory, consoleLog is taken
        // relative to the working directory. Otherwise it goes under the install location's path.
        File dir = new File("configuration");
		if (dir.exists() && dir.isDirectory()) {
    		dir = new File("consoleLog");
    	} else {
	        dir = new File(Platform.getInstallLocation().getURL().getPath(), "consoleLog");
    	}
        if(!dir.exists()) {
        	dir.mkdirs();
        }
        return dir;
    }
    
	public HiConsole(String name) {
        this(name, null);
    }
    
    public HiConsole() {
        this("HiConsole", null);
    }
    
    protected HashMap<String, MessageConsoleStream> streams = new HashMap<String, MessageConsoleStream>();
    
    protected void initConsole() {
        // Each getter creates its stream on its first call, so these calls also create all four
        // streams.
        updateColor(getDefaultStream(), RGB_DEFAULT);
        updateColor(getReceivedStream(), RGB_RECEIVED);
        updateColor(getInfoStream(), RGB_INFO);
        updateColor(getWarningStream(), RGB_WARNING);
    }
    
    public MessageConsoleStream getDefaultStream() {
    	MessageConsoleStream stream = streams.get(DEFAULT);
    	if (stream == null) {
    		stream = new MessageConsoleStream(this);
    		streams.put(DEFAULT, stream);
    		updateColor(stream, RGB_DEFAULT);
    	}
    	return stream;
    }
    
    public MessageConsoleStream getReceivedStream() {
    	MessageConsoleStream stream = streams.get(RECEIVED);
    	if (stream == null) {
    		stream = new MessageConsoleStream(this);
    		streams.put(RECEIVED, stream);
    		updateColor(stream, RGB_RECEIVED);
    	}
    	return stream;
    }
    
    public MessageConsoleStream getWarningStream() {
    	MessageConsoleStream stream = streams.get(WARNING);
    	if (stream == null) {
    		stream = new MessageConsoleStream(this);
    		streams.put(WARNING, stream);
    		updateColor(stream, RGB_WARNING);
    	}
    	return stream;
    }
    
    public MessageConsoleStream getInfoStream() {
    	MessageConsoleStream stream = streams.get(INFO);
    	// Unlike the other getters, this one replaces a closed info stream with a fresh one under
    	// the same key.
    	if (stream == null || stream.isClosed()) {
    		stream = new MessageConsoleStream(this);
    		streams.put(INFO, stream);
    		updateColor(stream, RGB_INFO);
    	}
    	return stream;
    }
    
    /**
     * Returns at once for null arguments or when the stream already has this RGB. Otherwise the
     * new Color is set on the UI thread through asyncExec, and the previous Color is disposed
     * there.
     */
    public static void updateColor(final MessageConsoleStream stream,final RGB color) {
    	if (stream == null || color == null) {
    		return;
    	}
    	
    	final Color current = stream.getColor();
    	if (current != null && color.equals(current.getRGB())) {
    		return;
    	}
    	
    	Display.getDefault().asyncExec(new Runnable() {
			public void run() {
		    	stream.setColor(new Color(null, color));
		    	if (current != null) {
		    		current.dispose();
		    	}
			}
    	});
    }
    
    /**
     * Closes the backup file after the console is disposed. A failure to close is only printed.
     */
    protected void dispose() {
        super.dispose();
        if(out!=null){
        	try{
        		out.close();
        	}catch (IOException e){
        		e.printStackTrace();
        	}
        }
    }

	public boolean isClosed() {
		if (this.getDocument() == null) {
			return true;
		}
		return false;
	}

	public void documentAboutToBeChanged(DocumentEvent event) {
		
	}

	public void documentChanged(DocumentEvent event) {
		if(out!=null){
			try {
				// Only the event's inserted text is written, encoded with the platform default
				// charset.
				out.write(event.fText.getBytes());
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public File getBackup() {
		return backup;
	}

	private final void setBackup(File backup) {
		this.backup = backup;
	}
}
