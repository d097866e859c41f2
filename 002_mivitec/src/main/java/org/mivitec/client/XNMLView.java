/*
 * An editor panel for one local file. The constructor prepares the working and output directories.
 * setSourceFile then picks an XNML-aware or plain text editor by file extension, places it in
 * MainPane under a stack-trace overlay, builds a fresh ControlBox toolbar and loads the file text.
 * Both editor subclasses recompute the edited flag against lastSavedContent on every layout
 * refresh, and reloadContents and hasBeenEdited rely on that flag. Toolbar actions go through one
 * handler that saves, compiles (save, then write each generated page under the output directory),
 * searches or opens files. Errors appear in the StatusArea as a button that toggles the overlay
 * and highlights the failing line.
 */
package org.mivitec.client;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.text.DateFormat;
import java.util.Date;

import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.stage.FileChooser;

import org.mivitec.util.ResourceUtils;
import org.mivitec.util.TextMatcher;

/**
 * An editor view for the contents of a local text or XNML file.
 *
 */
public class XNMLView
	extends ThumbViewable {
	
    /**
     * Replaced on every setSourceFile call, so a save-as can swap in a new box while an old box's
     * handler is still running.
     */
    private ControlBox          controls;
    /**
     * Created at field initialisation so the constructor can install it before setSourceFile gives
     * it an editor.
     */
    private MainPane            mainPane = new MainPane();
    /**
     * The same instance is handed to mainPane.setEditor, which keeps its own reference for layout
     * and line highlighting.
     */
    private MivitecTextEditor    editor;
    private FileChooser         fileChooser;
    /**
     * edited is true while the editor text differs from lastSavedContent; load, save and compile
     * reset it to false.
     */
    private boolean             updated, edited ;
    /**
     * Text as last loaded or written; while it is null, edited(t) treats any non-null text as an
     * unsaved change.
     */
    private CharSequence         lastSavedContent ;
    private File                sourceFile;
    /**
     * outputDir is the "output" folder under the main directory, and compile writes its generated
     * pages there.
     */
    private File                myDir, outputDir;
    
    /**
     * setSourceFile runs last because it needs myDir for the relative hover path and mainPane to
     * host the editor; a null source yields an empty plain text editor.
     */
    public XNMLView(File source)	{
    	super("XNML Editor");
		setCenter(mainPane);
		
		XNDE xnde = XNDE.getInstance();
		myDir     = xnde.getMainDirectory();
		outputDir = new File(myDir,"output");
		// The boolean result of mkdirs is ignored; a failure only shows up later when compile
		// writes pages.
		outputDir.mkdirs();

		fileChooser = new FileChooser();
		fileChooser.setInitialDirectory(myDir);
		
		setStyle("-fx-background-color:#FFF");
		
		setSourceFile(source);
    }
    
    /**
     * Fills its area with the editor and floats the read-only errorDetails area over its top-right
     * corner.
     */
    class MainPane extends Region        {
        private TextArea errorDetails;
        private MivitecTextEditor    editor;
        /**
         * -1 means the last error had no known line, so highlightErrorLine then does nothing.
         */
        private int errorLine = -1 ;
        MainPane()
        {
            setCursor(Cursor.DEFAULT);
            
            errorDetails = new TextArea();
            errorDetails.setEditable(false);
            errorDetails.setStyle(
                    "-fx-border-width:2; -fx-border-color:#58ACFA; -fx-border-radius:3") ;
            
        }
        /**
         * Renders the full stack trace into errorDetails through a PrintStream over a byte buffer,
         * using the default charset both ways.
         */
        void setError(Throwable t, int line)
        {
            errorLine = line ;
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            PrintStream ps = new PrintStream(bos) ;
            t.printStackTrace(ps);
            ps.close() ;
            errorDetails.setText(new String(bos.toByteArray()));
        }
        
        void highlightErrorLine()
        {
            if (errorLine >= 0)  {
                editor.highlightLine(Math.max(0, errorLine - 1)) ;
            }
        }
        
        /**
         * Visibility and z-order change together, so the hidden overlay never sits above the
         * editor and catches clicks.
         */
        void showErrorDetails(boolean show)
        {
            {
                errorDetails.setVisible(show);
                if (show)    {
                    highlightErrorLine();
                    errorDetails.toFront();
                }
                else    {
                    errorDetails.toBack();
                }
                
            }
        }
        
        /**
         * Clearing the children first leaves exactly one editor plus the overlay, even when
         * setSourceFile swaps editors.
         */
        void setEditor(MivitecTextEditor e)      {
            getChildren().clear();
            getChildren().addAll(e, errorDetails);
            
            errorDetails.setVisible(false);
            errorDetails.toBack();
            editor = e ;
            // layoutChildren dereferences editor, so editor must be assigned before any layout
            // pass; the constructor ensures this through setSourceFile.
            this.layoutChildren();
            markUpdated();
        }
        @Override
        protected void layoutChildren() {
            super.layoutChildren();
            editor.setLayoutX(0);
            editor.setLayoutY(0);
            editor.resize(getWidth(), getHeight());
            
            // The overlay is at most 600 wide and kept 30 from the right edge: for width 1000,
            // w=600 and x=370; for width 500, w=500 and x=max(0,-30)=0.
            double w = Math.min(getWidth(), 600);
            double x = Math.max(0, getWidth() - w - 30);
            errorDetails.setLayoutX(x);
            errorDetails.setLayoutY(0);
            errorDetails.resize(w, 300);
        }
        
    }

    /**
     * Sets the content source file
     * @param f
     */
    public void setSourceFile(File f)  {
        // With no file, no source attribute is set, hover text is "??", and the toolbar has no
        // Compile button; nothing is loaded and sourceFile keeps its old value.
        if (f == null)  {
            setAttribute("source", null);
            setAttribute("hover-text", "??");
            
            editor = new WatchableTextEditor() ;
            mainPane.setEditor(editor);
            
            controls = new ControlBox(false) ;
            setTop(controls);
            markUpdated();
            return ;
        }
        
        // Choosing the same file again keeps the current editor and any unsaved text. Save relies
        // on this when it calls setSourceFile with the file it just wrote.
        if (f.equals(sourceFile)) return ;

        sourceFile = f ;
        setAttribute("source", sourceFile.getAbsolutePath());
        String p = XNDE.getRelativePath(f, myDir);
        setAttribute("hover-text", p);
        // The extension test is case-insensitive and runs on the relative path, so "Page.XNML" and
        // "a.nml" both get the XNML editor and Compile button.
        boolean xnml = p.toLowerCase().endsWith(".xnml") 
                    || p.toLowerCase().endsWith(".nml") ;
        
        // choose the editor
        if (xnml)    
            editor = new WatchableXNMLEditor();
        else
            editor = new WatchableTextEditor();
        mainPane.setEditor(editor);
        
        // add the control box
        controls = new ControlBox(xnml);
        setTop(controls);
        
        
        // Loading happens after setEditor so the text goes into the newly installed editor and not
        // the previous one.
        loadFromSourceFile();
       
        markUpdated();
    }

    /**
     * Compares length first, then character by character: "ab" against "ac" returns true at index
     * 1, and identical text returns false.
     */
    private boolean edited(CharSequence text)    {
    	if (lastSavedContent == null)
    		return text != null;
    	if (text == null)
    		return true;
    	if (text.length() != lastSavedContent.length())
    		return true;
    	for (int i = 0; i < lastSavedContent.length(); i++)
    		if (lastSavedContent.charAt(i) != text.charAt(i))
    			return true;
    	return false;
    }
    
    /**
     * Reloads the source file unless the text has unsaved edits.
     */
    @Override
    public boolean reloadContents()    {
    	// Returns false without touching the editor so the caller can tell the reload was skipped.
    	if (this.hasBeenEdited()) {
    		// keep unsaved edits
    		return false ;
    	}
        loadFromSourceFile();
        return true;
    }
    
    /**
     * Returns the text matcher for the hover text and the editor text.
     */
    @Override
    public TextMatcher.TextMatch getMatcher() {
    	// The hover path is prefixed to the text so a match can hit either the file path or its
    	// contents.
    	String text = editor.getText();
    	String s = getHoverText() + " " + text;
    	return TextMatcher.createTextMatchFor(
    			TextMatcher.stripPunctuationAndExtraSpaces(s));
    }
    

    /**
     * An XML editor that is watchable
     *
     */
    class WatchableXNMLEditor extends XNMLEditor      {
        /**
         * super runs first, then edited is recomputed from the refreshed text, so hasBeenEdited
         * follows every change the editor reports.
         */
        @Override
        protected void layoutRefreshed(CharSequence t)      {
            super.layoutRefreshed(t);
            markUpdated();
            edited = edited(t);
        }
    }

    /**
     * An Mivitec text editor that is watchable
     *
     */
    class WatchableTextEditor extends MivitecTextEditor      {
        /**
         * Same bookkeeping as WatchableXNMLEditor, for files that are neither .xnml nor .nml.
         */
        @Override
        protected void layoutRefreshed(CharSequence t)      {
            super.layoutRefreshed(t);
            markUpdated();
            edited = edited(t);
        }
    }
    
    /**
     * Returns the source file
     */
    public File getSourceFile() { return sourceFile ; }
    
    /**
     * Loads the source file into the editor
     */
    public void loadFromSourceFile()    {
        // The buffer collects a log line plus any stack trace, and it is shown only when loading
        // fails.
        ByteArrayOutputStream bos = new ByteArrayOutputStream(); 
        PrintStream ps = new PrintStream(bos) ;
        
        try      {
            ps.println("Loading XNML from local file " + sourceFile);
            String text = ResourceUtils.removeUnprintableChars(
                ResourceUtils.loadText(sourceFile)).toString();
            editor.setText(text);
            // The cleaned text becomes the baseline, so stripped unprintable characters do not
            // count as an edit.
            this.lastSavedContent = text ;
            edited = false ;
            
        }        catch (Exception e)       {
            ps.println("Failed to load source text");
            e.printStackTrace(ps);
            String msg = ResourceUtils.createString(bos.toByteArray());
            editor.setText(msg);
            markUpdated();
        }
    }
    
    @Override
    public boolean hasBeenEdited()
    {
    	return edited; 
    }
    
    @Override
    protected Bounds getSnapshotBounds()
    {
    	// Snapshot bounds come from mainPane alone with an inset of 5, which leaves out the
    	// toolbar.
    	return this.getInsetBoundsFrom(mainPane.getBoundsInParent(), 5) ;
    }
    
    /*
     * Control box at the top of the app
     */
    class ControlBox extends BorderPane implements EventHandler        {
        private TextField       search;
        private StatusArea      status ;
        private MenuItem        save, saveAs, load ;
        private Button          findNext, findPrevious;
        private Button			compile;
        
        /**
         * compile stays null for non-XNML files, so the compile branch in handle can never match
         * for them.
         */
        ControlBox(boolean xnml)
        {
            String gradient = "-fx-background-color: linear-gradient(#78ECFA 0%, #58ACFA 100%);" ;
            setStyle(gradient);
            setMinWidth(0);
            setCursor(Cursor.DEFAULT);
            
            /////////////////////////////////////////
            MenuBar menuBar = new MenuBar();
            // Keeps the menu bar inside the window instead of handing it to the OS menu bar.
            menuBar.setUseSystemMenuBar(false);
            menuBar.setStyle(gradient);
            menuBar.setPrefHeight(40);
            
            Menu fileMenu = new Menu("File");
            fileMenu.setStyle("-fx-font-size:18px");
            
            save = new MenuItem("Save");
            save.setStyle("-fx-font-size:18px");
            save.setOnAction(this);
            
            saveAs = new MenuItem("Save As");
            saveAs.setStyle("-fx-font-size:18px");
            saveAs.setOnAction(this);

            load = new MenuItem("Load");
            load.setStyle("-fx-font-size:18px");
            load.setOnAction(this);
            fileMenu.getItems().addAll(load, save, saveAs);
            menuBar.getMenus().add(fileMenu);
            ///////////////////////////////////////////
            
            findNext = new Button("Next");
            findNext.setStyle("-fx-font-size:16px");
            findNext.setOnAction(this);

            findPrevious = new Button("Previous");
            findPrevious.setStyle("-fx-font-size:16px");
            findPrevious.setOnAction(this);
            
            search = new TextField();
            search.setMinWidth(0);
            search.setStyle("-fx-font-size:18px");
            search.setPromptText("Search text for...");
            // Pressing Enter in the search field does the same as Next.
            search.setOnAction(this);
            search.setMaxWidth(500);
            
            HBox leftBox = new HBox(10);
            leftBox.setAlignment(Pos.CENTER);
            if (xnml) {
                this.compile = new Button("Compile");
                compile.setStyle("-fx-font-size:16px");
                compile.setOnAction(this);
            	leftBox.getChildren().addAll(menuBar, compile, findPrevious, findNext);
            } else
            	leftBox.getChildren().addAll(menuBar, findPrevious, findNext);

            status = new StatusArea();
            
            setLeft(leftBox);
            setCenter(search);
            setRight(status);
            
            BorderPane.setMargin(leftBox, new Insets(0, 10, 0, 10));
            BorderPane.setAlignment(search, Pos.CENTER_LEFT);
            BorderPane.setMargin(status, new Insets(0, 15, 0, 15));
            BorderPane.setAlignment(status, Pos.CENTER_RIGHT);
        }
        
        /**
         * A Text and a Button share one StackPane, and only one is visible: the text for normal
         * messages, the button for errors.
         */
        class StatusArea extends BorderPane implements EventHandler
        {
            Text       status;
            Button      statusButton;
            /**
             * Tracks the overlay state so each button click flips it.
             */
            boolean     showingErrorPane; 
            StatusArea()
            {
                setStyle("-fx-background-color:transparent;" +
                         "-fx-text-alignment:right" );
                
                status = new Text("Ready");
                status.setFill(Color.web("#141"));
                status.setStyle("-fx-font-size:18px;" +
                        "-fx-background-color:transparent;" +
                        "-fx-text-alignment:right" );
                
                statusButton = new Button("Ready") ;
                statusButton.setStyle("-fx-font-size:18px;" +
                        "-fx-background-color:rgba(0,1,1,0.2);" + 
                        "-fx-border-color:#339;" +
                        "-fx-border-width:1;" +
                        "-fx-border-radius:4;" +
                        "-fx-text-alignment:right" );
                
                statusButton.setOnAction(this);
                statusButton.setVisible(false);
                
                StackPane pane = new StackPane();
                pane.getChildren().addAll(statusButton, status);
                
                showingErrorPane = false ;
                setCenter(pane);
            }
            
            /**
             * Also hides the overlay and resets the toggle, so the next error starts with details
             * hidden.
             */
            public void setText(String s)
            {
                status.setText(s);
                status.toFront();
                statusButton.setVisible(false);
                status.setVisible(true);
                mainPane.showErrorDetails(false);
                showingErrorPane = false ;
                markUpdated();
            }

            /**
             * Stores the trace and line in mainPane but keeps the overlay hidden until the button
             * is clicked.
             */
            public void setError(String s, Throwable t, int lineNumber)
            {
                statusButton.setText(s);
                statusButton.toFront();
                statusButton.setVisible(true);
                status.setVisible(false);
                mainPane.setError(t, lineNumber);
                mainPane.showErrorDetails(false);
                showingErrorPane = false ;
                markUpdated();
            }
            
            public void handle(Event event)
            {
                showingErrorPane = !showingErrorPane ;
                mainPane.showErrorDetails(showingErrorPane);
                markUpdated();
            }
        }
        
        /**
         * Branches on the source control's identity. Each branch that finishes sets output for the
         * status line at the end. A cancelled dialog returns early and leaves the status
         * unchanged, and a compile error returns after setting its own error.
         */
        public void handle(Event event)
        {
            try
            {
                String output = "Ready" ;
                
                if (event.getSource() == compile)
                {
                	try {
	                	File f = getSourceFile();
	                	String text = editor.getText();
	                	// Compile first saves exactly as Save does, so the executor reads the
	                	// current editor text from disk.
	                	FileOutputStream fos = new FileOutputStream(f);
	                	PrintStream out = new PrintStream(fos);
	                	out.print(text);
	                	out.close();
	                	fos.close();
	                	// PrintStream swallows IOExceptions, so checkError after close is the only
	                	// sign the write failed.
	                	if (out.checkError()) throw new java.io.IOException("Failed to write " + f);
	                	lastSavedContent = text;
	                	edited = false;
	                	// The result maps page names to content. Each name is resolved under
	                	// outputDir with parent folders created, so "a/b.html" becomes
	                	// output/a/b.html, written as UTF-8.
	                	java.util.Map pages = new org.mivitec.xnml.XNMLExecutor(null).execute(f.getPath());
	                	for (Object name : pages.keySet()) {
	                		File page = new File(outputDir, (String) name);
	                		page.getParentFile().mkdirs();
	                		java.nio.file.Files.write(page.toPath(), ((String) pages.get(name)).getBytes("UTF-8"));
	                	}
	                    output = "Compiled OK at " + 
	                    	DateFormat.getTimeInstance(DateFormat.SHORT)
	                    		.format(new Date());
                	} catch (Throwable t) {
                		// Walks to the deepest cause and takes its message, keeping the innermost
                		// ScriptException seen along the way.
                		javax.script.ScriptException se = t instanceof javax.script.ScriptException ? (javax.script.ScriptException) t : null;
                		String msg = t.getMessage();
                		while (t.getCause() != null)  {
                			t = t.getCause() ;
                			msg = t.getMessage() ;
                			if (t instanceof javax.script.ScriptException) se = (javax.script.ScriptException) t;
                		}
                		
                		// message is expected as "text (location#line)"
                		int lineNumber  = -1 ;
                		String beforeBracket, beforeHash  ;
                		// A ScriptException supplies its own file and line. Only the first message
                		// line is shown, and String.valueOf turns a null message into "null".
                		if (se != null) {
                			lineNumber = se.getLineNumber();
                			output = "Compile Error: " + String.valueOf(msg).split("\n")[0]
                					+ " [" + se.getFileName() + ": " + lineNumber + "]"  ;
                		} else try {
	                		int lastBracket = msg.lastIndexOf("(") ;
	                		int nextBracket = msg.indexOf(")", lastBracket);
	                		int hash = msg.lastIndexOf("#", nextBracket) ;
	                		beforeBracket = msg.substring(0, lastBracket).trim();
	                		String afterHash = msg.substring(hash+1, nextBracket).trim();
	                		lineNumber = Integer.parseInt(afterHash);
	                		beforeHash = msg.substring(lastBracket+1, hash);
	                		output = "Compile Error: " + beforeBracket 
	                				+ " [" + beforeHash + ": " + lineNumber + "]"  ;
                		} catch (Exception ex2) {
                			output = "Compile Error: " + t ;
                			ex2.printStackTrace();
                		}
                		
                		status.setError(output, t, lineNumber);
                		// With lineNumber -1 this does nothing; otherwise the editor marks the
                		// line while the overlay stays hidden.
                		mainPane.highlightErrorLine();
                		return ;
                	}
                }
                else if (event.getSource() == search || event.getSource() == findNext)
                {
                    // Matching is case-insensitive and ignores surrounding spaces in the query,
                    // starting at the caret.
                    String searchFor = search.getText().toLowerCase().trim() ;
                    String editorText = editor.getText().toLowerCase();
                    int startAt = editor.getCaretPosition();
                    startAt = Math.max(startAt, 0);
                    int index = editorText.indexOf(searchFor, startAt) ;
                    if (index < 0) {
                        // Wraps to the start of the text when nothing follows the caret; the
                        // status reports the wrapped index, or "Not found" if it is still -1.
                        index = editorText.indexOf(searchFor) ;
                        output = "Searched from start: " + index ;
                    } else
                        output = "Found at: " + index ;

                    if (index < 0) {
                        output = "Not found";
                    } else {
                        editor.setSelectedText(index, index + searchFor.length());
                    }
                }
                else if (event.getSource() == findPrevious)
                {
                    String searchFor = search.getText().toLowerCase().trim() ;
                    String editorText = editor.getText().toLowerCase();
                    int startAt = editor.getCaretPosition();
                    startAt = Math.max(startAt, 0);
                    // lastIndexOf searches backwards from the caret. A match ending exactly at the
                    // caret is usually the current selection: with caret 10 and "abc" at 7, it
                    // searches again from 6 to step past it.
                    int index = editorText.lastIndexOf(searchFor, startAt) ;
                    if (index == editor.getCaretPosition() - searchFor.length())    {
                        index = editorText.lastIndexOf(searchFor, 
                                Math.max(editor.getCaretPosition() - searchFor.length()-1, 0));
                    }
                    if (index < 0) {
                        // Searching from the text length wraps round to the last match in the
                        // whole text.
                        index = editorText.lastIndexOf(searchFor, editorText.length()) ;
                        output = "Searched from end: " + index ;
                    } else
                        output = "Found at: " + index ;

                    if (index < 0) {
                        output = "Not found";
                    } else {
                        editor.setSelectedText(index, index + searchFor.length());
                    }
                }
                else if (event.getSource() == save || event.getSource() == saveAs)
                {
                    File f = getSourceFile();                
                    // Save As asks for a target, and cancelling the dialog returns without writing
                    // or changing the status.
                    if (event.getSource() == saveAs)  {
	                    f = fileChooser.showSaveDialog(getScene().getWindow());
	                    if (f == null) return ;
                    }
                	// The text is written with the default charset, and the baseline and edited
                	// flag are reset only after checkError passes.
                	String text = editor.getText();
                	FileOutputStream fos = new FileOutputStream(f);
                	PrintStream out = new PrintStream(fos);
                	out.print(text);
                	out.close();
                	fos.close();
                	if (out.checkError()) throw new java.io.IOException("Failed to write " + f);
                	lastSavedContent = text;
                	edited = false;
                	// A new file reloads the just-written text and may switch editor type and
                	// toolbar; the same file returns early and keeps the editor.
                	setSourceFile(f);
                    output = "Saved to " + f ;
                }
                else if (event.getSource() == load)
                {
                    // The chosen file opens in a new viewable, leaving this view and its file
                    // untouched.
                    File f = fileChooser.showOpenDialog(getScene().getWindow());
                    if (f == null) return ;
                    ThumbViewable viewable = XNDE.createViewableForContent(f.getAbsolutePath());
                    launchNewViewable(viewable);
                    output = "Loaded " + f ;
                }

                // Goes through controls instead of this box's status, so after a save-as rebuilt
                // the toolbar the message lands in the visible box.
                controls.status.setText(output);
            } catch (Exception e)  {
                // Failures outside compile, such as write errors, show as an error button with no
                // line number.
                status.setError("Error: " + e.getMessage(), e, -1);
                e.printStackTrace();
            }
            
        }

    }

}
