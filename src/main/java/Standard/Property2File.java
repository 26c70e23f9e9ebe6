/*
 * Writes the computed value of an application property to a file. execute parses its argument as
 * the collection "Property2File:"+pString and looks up the property named by the Property2File
 * element. It resolves Filename, choosing overwrite or append from Mode and rewriting line breaks
 * per LineSeparator, then writes the text as UTF-8. setContext must run first, since it sets both
 * app and ls. I/O failures are reported through the message writer, not thrown.
 */
package Standard;

import LuiCollection.LuiCollection_2;
import LuiCollection.LuiString;

import LuiExceptionMsg.LuiException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;

import luiserver.LuiAppProp;
import luiserver.LuiApplication;
import luiserver.LuiParser;
import luiserver.LuiPlugin;

/**
 * Запись значения свойства в файл
 */
public class Property2File implements LuiPlugin {

    LuiApplication app;
    /**
     * Line separator of the running JVM, used only by the "OS" line-separator mode.
     */
    String ls;
    /**
     * Temporary marker for CRLF mode; any '‡' already in the value also ends up as a line break.
     */
    public static final String RC = "‡";

    @Override
    public void setContext(LuiApplication pContext){
        app = pContext;
        ls=System.getProperty("line.separator");
    }

    /**
     * Returns null; the plugin does its work only in execute.
     */
    @Override
    public String compute(String pString, LuiAppProp pProp) throws LuiException, SQLException {
        return null;
    }

    @Override
    public void execute(String pString, LuiAppProp pProp) throws LuiException, SQLException {
        LuiCollection_2 pcol = new LuiCollection_2("Property2File:"+pString);
        String propPath  = pcol.Get_Element("Property2File");
        LuiString.Extract_Word(propPath,1,".");
        String v2f = "";
        // When the property is not found, v2f stays empty and an empty string is still written, so
        // in W mode the file is truncated.
        LuiAppProp p = app.findProperty(propPath);
        if( p != null ) {
            v2f = p.getComputedProperty();
        }
        v2f = LuiParser.reMask(v2f);
        String filename = pcol.get("Filename");
        // Without a Filename nothing is written and no error is reported.
        if( LuiString.is_null(filename) ) {
            return;
        }

        // A name with neither '/' nor '\' is a bare file name and is prefixed with the temp dir by
        // plain concatenation, e.g. "out.txt" becomes tmpdir immediately followed by "out.txt".
        if(    filename.indexOf("/") == -1
            && filename.indexOf("\\") == -1   ){
            String tmpdir = app.getTmpDir();
            filename = tmpdir + filename;
        }

        try {
            boolean append = false;
            String mode = pcol.get("Mode");
            // Only exactly "A" appends; a null Mode defaults to "W", and any other value also
            // overwrites.
            if(LuiString.NVL(mode,"W").equals("A")){
                append = true;
            }
            //create file if not exists
            File file = new File(filename);
            file.createNewFile();
            FileOutputStream fileOutputStream = new FileOutputStream(file,append);
            Writer filew = new OutputStreamWriter(fileOutputStream, StandardCharsets.UTF_8);
            // A missing LineSeparator element means "OS".
            String LineSep = LuiString.NVL(pcol.Get_Element("LineSeparator"), "OS");
            // "null" and any unlisted value leave the text unchanged, since the switch has no
            // default.
            switch( LineSep ) {
                case "null":
                    break;
                case "OS":
                    // Each '\n' is replaced, including the one inside "\r\n", so "a\r\nb" becomes
                    // "a\r" + ls + "b".
                    v2f = v2f.replace("\n",ls);
                    break;
                case "LF":
                    // "\r\n" must go first, or it would turn into two LF characters, e.g. "a\r\nb"
                    // would become "a\n\nb".
                    v2f = v2f.replace("\r\n","\n");
                    v2f = v2f.replace("\r","\n");
                    break;
                case "CR":
                    v2f = v2f.replace("\r\n","\r");
                    v2f = v2f.replace("\n","\r");
                    break;
                case "CRLF":
                    // Every break form collapses into one marker before expansion, so
                    // "a\r\nb\nc\rd" becomes "a‡b‡c‡d" and then "a\r\nb\r\nc\r\nd", with no
                    // doubled breaks.
                    v2f = v2f.replace("\r\n",RC);
                    v2f = v2f.replace("\r",RC);
                    v2f = v2f.replace("\n",RC); //need replace before replacing RC
                    v2f = v2f.replace(RC,"\r\n");
                    break;
            }
            try {
                filew.write(v2f);
            } finally {
                filew.close(); // also when the write fails
            }
        }
        catch(IOException ex) {
            // The error is logged as LUI-00097 with the file name and message, and execute then
            // returns normally.
            app.msgWriter.write("LUI-00097",new String[]{filename,ex.getMessage()});
        }

    }

    /**
     * The plugin registers no dependencies.
     */
    @Override
    public void findDependency(String pString, LuiAppProp pProp) throws LuiException, SQLException {

    }
}
