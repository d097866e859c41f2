/*
 * Text editor that colours XNML script. Whenever the superclass refreshes its layout,
 * layoutRefreshed parses the whole text and turns the parser's per-character annotation codes into
 * a colour array. setStyleForCharacter then picks each character's fill from that array while
 * drawing.
 */
package org.mivitec.client;

import javafx.scene.canvas.GraphicsContext;
import javafx.scene.paint.Color;

import org.mivitec.xnml.XNMLScriptParser;

public class XNMLEditor extends MivitecTextEditor {

    /**
     * Both fields are volatile, and the colour array is replaced whole rather than edited in
     * place, so a reader sees either the old array or the new one.
     */
    private volatile String sourceName;
    private volatile Color[] textColours;

    public XNMLEditor() {
        this(16);
    }

    public XNMLEditor(int charsPerLine) {
        super(charsPerLine);
    }

    public void setSourceName(String value){
        sourceName = value;
    }

    public String getSourceName(){
        return sourceName;
    }

    @Override
    protected void layoutRefreshed(CharSequence text){
        XNMLScriptParser parser = new XNMLScriptParser(text);
        // one annotation type per character, mapped to a display colour
        int[] types = parser.getAnnotations();
        Color[] colours = new Color[types.length];
        for (int i = 0; i < types.length; i++) {
            String col = null;
            // Unlisted annotation types fall to the default blue; CONTINUATION and XNML_TAG share
            // one colour.
            switch (types[i]) {
                case XNMLScriptParser.QUOTED:
                    col = "#8A0886";
                    break;
                case XNMLScriptParser.DIRECTIVE:
                case XNMLScriptParser.MACRO_DIRECTIVE_END:
                case XNMLScriptParser.FOREACH_DIRECTIVE_END:
                    col = "#04B404";
                    break;
                case XNMLScriptParser.VERBATIM:
                    col = "#7401DF";
                    break;
                case XNMLScriptParser.COMMENT:
                    col = "#FF0000";
                    break;
                case XNMLScriptParser.VARIABLE:
                    col = "#FF8000";
                    break;
                case XNMLScriptParser.ESP:
                    col = "#00BFFF";
                    break;
                case XNMLScriptParser.CONTINUATION:
                    col = "#FF00BF";
                    break;
                case XNMLScriptParser.XNML_TAG:
                    col = "#FF00BF";
                    break;
                default:
                    col = "#013ADF";
                    break;
            }
            colours[i] = Color.web(col);
        }
        // Published only after every entry is filled, so drawing never sees a partly built array.
        textColours = colours;
    }

    @Override
    protected void setStyleForCharacter(CharSequence text,
            int lineStartIndex, int charIndex, boolean isLastLine,
            int column, GraphicsContext gc){
        try {
            // If the array is still null or shorter than the text, e.g. before the first layout or
            // between an edit and the next parse, the exception is caught and the character is
            // drawn plain blue.
            gc.setFill(textColours[charIndex]);
        } catch (Exception ex) {
            gc.setFill(Color.BLUE);
        }
    }
}
