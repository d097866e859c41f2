package org.mivitec.client;

import javafx.scene.canvas.GraphicsContext;
import javafx.scene.paint.Color;

import org.mivitec.xnml.XNMLScriptParser;

public class XNMLEditor extends MivitecTextEditor {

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
        Color[] colours2 = new Color[types.length];
        for (int i = 0; i < types.length; i++) {
            Color c1;
            String col = null;
            switch (types[i]) {
                case 1:
                    col = "#8A0886";
                    break;
                case 2:
                case 9:
                case 10:
                    col = "#04B404";
                    break;
                case 3:
                    col = "#7401DF";
                    break;
                case 4:
                    col = "#FF0000";
                    break;
                case 5:
                    col = "#FF8000";
                    break;
                case 6:
                    col = "#00BFFF";
                    break;
                case 7:
                    col = "#FF00BF";
                    break;
                case 8:
                    col = "#FF00BF";
                    break;
                default:
                    col = "#013ADF";
                    break;
            }
            c1 = Color.web(col);
            colours2[i] = c1;
        }
        textColours = colours2;
    }

    @Override
    protected void setStyleForCharacter(CharSequence text,
            int lineStartIndex, int charIndex, boolean isLastLine,
            int column, GraphicsContext gc){
        try {
            gc.setFill(textColours[charIndex]);
        } catch (Exception ex) {
            gc.setFill(Color.BLUE);
        }
    }
}
