/*
 * Implements a plugin that runs file and directory commands described by one text argument: exe
 * parses named elements such as Command, FileName and Option, resolves bare names against the
 * application's temp directory, then dispatches on Command. It returns a path, content, size, date
 * or descriptor key, or an empty string. ReadData and SaveData handle a whole file in one call.
 * Line-by-line access needs OpenFile first, then ReadString or SaveString with the returned key,
 * then CloseFile. Open streams live in fileDescrMap between calls, so the same plugin instance
 * must serve the whole sequence, and problems are reported through app.msgWriter with LUI message
 * codes.
 */
package Standard;

import LuiCollection.LuiCollection_2;
import LuiCollection.LuiString;

import LuiExceptionMsg.LuiException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import luiserver.LuiAppProp;
import luiserver.LuiApplication;
import luiserver.LuiPlugin;

public class LuiFile implements LuiPlugin {
    LuiApplication app;
    /**
     * Open files are keyed by the FileDescriptor toString() text that OpenFile returns; entries
     * are added by OpenFile and removed only by a successful CloseFile.
     */
    HashMap<String, LuiFileDescriptor> fileDescrMap = new HashMap<String, LuiFileDescriptor>();

    @Override
    public void setContext(LuiApplication pContext) {
        app = pContext;
    }

    @Override
    public String compute(String pString, LuiAppProp pProp) throws LuiException, SQLException {
         // Both entry points run the same exe; compute hands its result back to the caller.
         return exe('C', pString, pProp);
    }

    @Override
    public void execute(String pString, LuiAppProp pProp) throws LuiException, SQLException {
        // The result is dropped, so execute only matters for commands with side effects such as
        // CreateFile or SaveString.
        exe('E', pString, pProp);
    }
    
    /**
     * Parses the command text, normalizes the path elements and runs one command; every branch
     * that does not return early ends with the empty string at the bottom.
     */
    String exe(char executeOrCompute, String pString, LuiAppProp pProp) throws LuiException, SQLException {
        // Each element fetched below is looked up by name in the collection built from the
        // labelled input.
        LuiCollection_2 mainCollection = new LuiCollection_2("Command:" + pString);
        String command = mainCollection.Get_Element("Command");
        String fileName = mainCollection.Get_Element("FileName");
        String srcFileName = mainCollection.Get_Element("SrcFileName");
        String dstFileName = mainCollection.Get_Element("DstFileName");
        String dirName = mainCollection.Get_Element("DirName");
        String srcDirName = mainCollection.Get_Element("SrcDirName");
        String dstDirName = mainCollection.Get_Element("DstDirName");
        String option = mainCollection.Get_Element("Option"); //[Y/N/C]
        String output = mainCollection.Get_Element("Output");
        String openMode = mainCollection.Get_Element("OpenMode"); //[R/A/W]
        String textLine = mainCollection.Get_Element("TextLine");
        String fileDescrStr = mainCollection.Get_Element("FileDescr");

        // A name containing no platform file separator is treated as relative to app.getTmpDir(),
        // joined by plain concatenation with no separator added; e.g. FileName "out.txt" becomes
        // getTmpDir() + "out.txt", while "/data/out.txt" on Unix is kept as given. The same rule
        // is repeated for each of the six path elements.
        if (fileName.length() > 0 && !fileName.contains(System.getProperty("file.separator"))) {
            fileName = app.getTmpDir() + fileName;
        }
        if (srcFileName.length() > 0 && !srcFileName.contains(System.getProperty("file.separator"))) {
            srcFileName = app.getTmpDir() + srcFileName;
        }
        if (dstFileName.length() > 0 && !dstFileName.contains(System.getProperty("file.separator"))) {
            dstFileName = app.getTmpDir() + dstFileName;
        }
        if (dirName.length() > 0 && !dirName.contains(System.getProperty("file.separator"))) {
            dirName = app.getTmpDir() + dirName;
        }
        if (srcDirName.length() > 0 && !srcDirName.contains(System.getProperty("file.separator"))) {
            srcDirName = app.getTmpDir() + srcDirName;
        }
        if (dstDirName.length() > 0 && !dstDirName.contains(System.getProperty("file.separator"))) {
            dstDirName = app.getTmpDir() + dstDirName;
        }

        File file = null;
        File srcFile = null;
        File dstFile = null;

        // The label lets inner switches end the whole command with break commandSwitch, which
        // jumps past this switch to the final empty-string return.
        commandSwitch:
        switch (command) {
            case "CheckFile":
                option = LuiString.NVL(option, "Y");
                output = LuiString.NVL(output, "N");
                // If msgWriter.write returns instead of throwing, execution carries on with the
                // empty name; the same holds for every missing-argument check below.
                if (fileName.length() == 0) {
                    app.msgWriter.write("LUI-00128", new String[]{"Не указано имя файла (FileName)"});
                }
                file = new File(fileName);
                // For an existing file, Output selects the result: N gives the absolute path, L
                // gives the length in bytes, and any other value gives the last-modified time as
                // Date.toString(). Option Y makes a missing file return "" instead of reporting
                // LUI-00117.
                if (file.exists()) {
                    if (output.equals("N")) {
                        return file.getAbsolutePath();
                    } else if (output.equals("L")) {
                        return String.valueOf(file.length());
                    } else {
                        long timestamp = file.lastModified();
                        return new Date(timestamp).toString();
                    }
                } else {
                    if (option.equals("Y")) {
                        return "";
                    } else {
                        app.msgWriter.write("LUI-00117", new String[]{fileName});
                    }
                }
                break;
            case "CreateFile":
                option = LuiString.NVL(option, "Y");
                if (fileName.length() == 0) {
                    app.msgWriter.write("LUI-00128", new String[]{"Не указано имя файла (FileName)"});
                }
                file = new File(fileName);
                try {
                    // createNewFile returns false when the file already exists. In that case
                    // Option Y goes straight to truncation, C first copies the file to a
                    // timestamped backup, and any other value reports LUI-00118 and leaves the
                    // file untouched.
                    if (!file.createNewFile()) {
                        switch (option) {
                            // This break leaves only the inner switch, so clearFile still runs for
                            // Y and an existing file is emptied.
                            case "Y":
                                break;
                            case "C":
                                backupFile(file);
                                break;
                            default:
                                app.msgWriter.write("LUI-00118", new String[]{fileName});
                                break commandSwitch;
                        }
                        clearFile(file);
                    }
                    return file.getAbsolutePath();
                } catch (IOException e) {
                    // Reached when createNewFile, the backup copy or the truncation throws.
                    app.msgWriter.write("LUI-00118", new String[]{fileName, e.toString()});
                }
                break;
            case "CopyFile":
                if (srcFileName.length() == 0) {
                    app.msgWriter.write("LUI-00128", new String[]{"Не указано имя копируемого файла (SrcFileName)"});
                }
                if (dstFileName.length() == 0) {
                    app.msgWriter.write("LUI-00128", new String[]{"Не указано имя для копии файла (DstFileName)"});
                }
                srcFile = new File(srcFileName);
                dstFile = new File(dstFileName);
                try {
                    // Without copy options Files.copy refuses an existing target, so copying onto
                    // an existing DstFileName ends in the LUI-00131 branch.
                    Files.copy(srcFile.toPath(), dstFile.toPath());
                    return dstFile.getAbsolutePath();
                } catch (IOException e) {
                    app.msgWriter.write("LUI-00131", new String[]{srcFileName, e.toString()});
                }
                break;
            case "RenameFile":
                if (srcFileName.length() == 0) {
                    app.msgWriter.write("LUI-00128", new String[]{"Не указано исходное имя файла (SrcFileName)"});
                }
                if (dstFileName.length() == 0) {
                    app.msgWriter.write("LUI-00128", new String[]{"Не указано новое имя файла (DstFileName)"});
                }
                srcFile = new File(srcFileName);
                dstFile = new File(dstFileName);
                // renameTo reports failure only through its boolean, so no exception detail is
                // available for LUI-00122.
                if (srcFile.renameTo(dstFile)) {
                    return dstFile.getAbsolutePath();
                } else {
                    app.msgWriter.write("LUI-00122", new String[]{srcFileName});
                }
                break;
            case "DeleteFile":
                option = LuiString.NVL(option, "Y");
                if (fileName.length() == 0) {
                    app.msgWriter.write("LUI-00128", new String[]{"Не указано имя файла (FileName)"});
                }
                file = new File(fileName);
                // delete() runs first in every case; with Option Y the path is returned even when
                // nothing was deleted, for example when the file never existed.
                if (file.delete() || option.equals("Y")) {
                    return file.getAbsolutePath();
                } else {
                    app.msgWriter.write("LUI-00123", new String[]{fileName});
                }
                break;
            case "OpenFile":
                if (fileName.length() == 0) {
                    app.msgWriter.write("LUI-00128", new String[]{"Не указано имя файла (FileName)"});
                }
                if (openMode.length() == 0) {
                    app.msgWriter.write("LUI-00128", new String[]{"Не указан режим (OpenMode), в котором необходимо открыть файл"});
                }
                // Lower-casing means R, A and W are accepted as well.
                openMode = openMode.toLowerCase();
                try {
                    file = new File(fileName);
                    // The existence check runs before the mode is examined, so it applies to w and
                    // a modes as well as r.
                    if (!file.exists()) {
                        app.msgWriter.write("LUI-00117", new String[]{fileName});
                    }
                    FileDescriptor fileDescr = null;
                    LuiFileDescriptor luiFD = null;
                    boolean appendMode = false;
                    switch (openMode) {
                        case "r":
                            FileInputStream fileInputStream = new FileInputStream(file);
                            fileDescr = fileInputStream.getFD();
                            // Reads are decoded as UTF-8; the reader wraps the stream, so closing
                            // the reader later also releases the file.
                            BufferedReader reader = new BufferedReader(new InputStreamReader(fileInputStream, StandardCharsets.UTF_8));
                            luiFD = new LuiFileDescriptor(fileDescr, file, reader, null);
                            break;
                        // There is no break here: a falls through to w with appendMode true, so a
                        // appends to the file while w truncates it.
                        case "a":
                            appendMode = true;
                        case "w":
                            FileOutputStream fileOutputStream = new FileOutputStream(file,appendMode);
                            fileDescr = fileOutputStream.getFD();
                            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(fileOutputStream, StandardCharsets.UTF_8));
                            luiFD = new LuiFileDescriptor(fileDescr, file, null, writer);
                            break;
                        default:
                            app.msgWriter.write("LUI-00121", new String[]{fileName, openMode});
                            break commandSwitch;
                    }
                    // The stored and returned key is the descriptor's toString() text; callers
                    // must pass exactly this string as FileDescr to ReadString, SaveString and
                    // CloseFile.
                    fileDescrMap.put(fileDescr.toString(), luiFD);
                    return fileDescr.toString();
                } catch (FileNotFoundException e) {
                    app.msgWriter.write("LUI-00117", new String[]{fileName, e.toString()});
                } catch (IOException e) {
                    app.msgWriter.write("LUI-00121", new String[]{fileName, openMode, e.toString()});
                }
                break;

            case "ReadData":
                option = LuiString.NVL(option, "Y");
                if (fileName.length() == 0) {
                    app.msgWriter.write("LUI-00128", new String[]{"Не указано имя файла (FileName)"});
                }
                file = new File(fileName);
                // With Option Y a missing file quietly yields "" through the break; any other
                // value reports LUI-00117 first.
                if (!file.exists()) {
                    if (!option.equals("Y")) {
                        app.msgWriter.write("LUI-00117", new String[]{fileName});
                    }
                    break;
                }
                try {
                    // The whole file is loaded into memory and decoded as UTF-8.
                    return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
                } catch (IOException e) {
                    app.msgWriter.write("LUI-00119", new String[]{fileName, e.toString()});
                }
                break;
            case "SaveData":
                option = LuiString.NVL(option, "Y");
                if (fileName.length() == 0) {
                    app.msgWriter.write("LUI-00128", new String[]{"Не указано имя файла (FileName)"});
                }
                file = new File(fileName);
                try {
                    // Option Y overwrites an existing file, C backs it up first, and any other
                    // value reports LUI-00118 and writes nothing; a new file is written whatever
                    // the option.
                    if (file.exists()) {
                        switch (option) {
                            case "Y":
                                break;
                            case "C":
                                backupFile(file);
                                break;
                            default:
                                app.msgWriter.write("LUI-00118", new String[]{fileName});
                                break commandSwitch;
                        }
                    }
                    // With no open options Files.write creates the file or truncates it, so
                    // TextLine replaces the full content rather than being appended.
                    Files.write(file.toPath(), textLine.getBytes(StandardCharsets.UTF_8));
                    return file.getAbsolutePath();
                } catch (IOException e) {
                    app.msgWriter.write("LUI-00120", new String[]{fileName, e.toString()});
                }
                break;
            case "ReadString":
                if (fileDescrStr.length() == 0) {
                    app.msgWriter.write("LUI-00128", new String[]{"Не указан дескриптор файла (FileDescr)"});
                }
                try {
                    // An unknown key makes get return null, and a descriptor opened in w or a mode
                    // has no reader; both cases end in the NullPointerException branch.
                    LuiFileDescriptor luiFD = fileDescrMap.get(fileDescrStr);
                    FileDescriptor fileDescr = luiFD.getFD();
                    if (!fileDescr.valid()) {
                        app.msgWriter.write("LUI-00119", new String[]{fileName});
                    }
                    // readLine gives null at end of file, which is mapped to "", so an empty line
                    // and end of file return the same value.
                    return LuiString.NVL(luiFD.getReader().readLine(), "");
                } catch (IOException e) {
                    app.msgWriter.write("LUI-00128", new String[]{"Чтение из файла. Что-то пошло не так.", e.toString()});
                } catch (NullPointerException e) {
                    app.msgWriter.write("LUI-00128", new String[]{"Чтение из файла. Указанный дескриптор файла не существует.", e.toString()});
                }
                break;
            case "SaveString":
                if (fileDescrStr.length() == 0) {
                    app.msgWriter.write("LUI-00128", new String[]{"Не указан дескриптор файла (FileDescr)"});
                }
                try {
                    LuiFileDescriptor luiFD = fileDescrMap.get(fileDescrStr);
                    FileDescriptor fileDescr = luiFD.getFD();
                    if (!fileDescr.valid()) {
                        app.msgWriter.write("LUI-00120", new String[]{fileName});
                    }
                    // A descriptor opened in r mode has no writer, so it also lands in the
                    // NullPointerException branch.
                    BufferedWriter writer = luiFD.getWriter();
                    // Each call writes TextLine plus a line feed and flushes at once, so the text
                    // reaches the file before the next command; nothing is returned, so the result
                    // is "".
                    writer.write(textLine);
                    writer.append('\n');
                    writer.flush();
                } catch (IOException e) {
                    app.msgWriter.write("LUI-00128", new String[]{"Запись в файл. Что-то пошло не так."," (" + e.toString() + ")"});
                } catch (NullPointerException e) {
                    app.msgWriter.write("LUI-00128", new String[]{"Запись в файл. Указанный дескриптор файла не существует.", e.toString()});
                }
                break;
            case "CloseFile":
                try {
                    if (fileDescrStr.length() == 0) {
                        app.msgWriter.write("LUI-00128", new String[]{"Не указан дескриптор файла (FileDescr)"});
                    }
                    LuiFileDescriptor luiFD = fileDescrMap.get(fileDescrStr);
                    FileDescriptor fileDescr = luiFD.getFD();
                    if (!fileDescr.valid()) {
                        app.msgWriter.write("LUI-00128", new String[]{"Ошибка закрытия файла " + fileName});
                    }
                    // The map entry is removed only after the close succeeds; if close throws, the
                    // key stays registered.
                    luiFD.closeIOStream();
                    fileDescrMap.remove(fileDescrStr);
                    return luiFD.getFile().getAbsolutePath();
                } catch (IOException e) {
                    app.msgWriter.write("LUI-00128", new String[]{"Ошибка закрытия файла " + fileName, e.toString()});
                } catch (NullPointerException e) {
                    app.msgWriter.write("LUI-00128", new String[]{"Ошибка закрытия файла. Указанный дескриптор файла не существует.", e.toString()});
                }
                break;
            case "CheckDir":
                option = LuiString.NVL(option, "Y");
                if (dirName.length() == 0) {
                    app.msgWriter.write("LUI-00128", new String[]{"Не указано имя каталога (DirName)"});
                }
                file = new File(dirName);
                // exists() is also true for a regular file of that name, so CheckDir returns its
                // path too.
                if (file.exists()) {
                    return file.getAbsolutePath();
                } else {
                    if (option.equals("Y")) {
                        return "";
                    } else {
                        app.msgWriter.write("LUI-00124", new String[]{dirName});
                    }
                }
                break;
            case "CreateDir":
                option = LuiString.NVL(option, "Y");
                if (dirName.length() == 0) {
                    app.msgWriter.write("LUI-00128", new String[]{"Не указано имя каталога (DirName)"});
                }
                file = new File(dirName);
                try {
                    // mkdir creates a single level and returns false if the directory already
                    // exists or its parent is missing; with Option Y both cases still return the
                    // path.
                    if (file.mkdir()) {
                        return file.getAbsolutePath();
                    } else {
                        if (!option.equals("Y")) {
                            app.msgWriter.write("LUI-00125", new String[]{dirName});
                        } else {
                            return file.getAbsolutePath();
                        }
                    }
                } catch (SecurityException e) {
                    app.msgWriter.write("LUI-00125", new String[]{dirName, e.toString()});
                }
                break;
            case "RenameDir":
                if (srcDirName.length() == 0) {
                    app.msgWriter.write("LUI-00128", new String[]{"Не указано исходное имя каталога (SrcDirName)"});
                }
                if (dstDirName.length() == 0) {
                    app.msgWriter.write("LUI-00128", new String[]{"Не указано новое имя каталога (DstDirName)"});
                }
                File srcDir = new File(srcDirName);
                File dstDir = new File(dstDirName);
                // As with RenameFile, failure is seen only as a false result from renameTo.
                if (srcDir.renameTo(dstDir)) {
                    return dstDir.getAbsolutePath();
                } else {
                    app.msgWriter.write("LUI-00126", new String[]{srcDirName});
                }
                break;
            case "DeleteDir":
                option = LuiString.NVL(option, "Y");
                if (dirName.length() == 0) {
                    app.msgWriter.write("LUI-00128", new String[]{"Не указано имя каталога (DirName)"});
                }
                file = new File(dirName);
                // File.delete removes a directory only when it is empty; with Option Y the path
                // comes back even when the delete failed.
                if (file.delete() || option.equals("Y")) {
                    return file.getAbsolutePath();
                } else {
                    app.msgWriter.write("LUI-00127", new String[]{dirName});
                }
                break;
        }

        return "";
    }

    @Override
    public void findDependency(String pString, LuiAppProp pProp) throws LuiException, SQLException {
        // Every call throws, so dependency lookup cannot be used with this plugin.
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
    /**
     * Opening a FileOutputStream without append truncates the file to zero length; the empty write
     * adds nothing, and try-with-resources closes both writers.
     */
    public void clearFile(File file) throws IOException {
        try (Writer fstream = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8); BufferedWriter out = new BufferedWriter(fstream)) {
            out.write("");
            out.flush();
        }
    }
    
    /**
     * Copies the file beside itself under a seconds-resolution timestamp, e.g. data.txt becomes
     * data.txt.<yyyyMMddHHmmss>.bak. Two backups within the same second collide, Files.copy then
     * throws, and the calling command reports it.
     */
    public void backupFile(File file) throws IOException {
        Date currentDate = new Date();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        File target = new File(file.getPath() + "." + dateFormat.format(currentDate) + ".bak");
        Files.copy(file.toPath(), target.toPath());
    }
    
    /**
     * Per-open-file record kept in fileDescrMap; exactly one of reader and writer is set,
     * depending on the mode OpenFile used.
     */
    private class LuiFileDescriptor {
        FileDescriptor fileDescr = null;
        File file = null;
        BufferedReader reader = null;
        BufferedWriter writer = null;
        
        public LuiFileDescriptor (FileDescriptor pFileDescr, File pFile, BufferedReader pReader, BufferedWriter pWriter) {
            this.fileDescr = pFileDescr;
            this.file = pFile;
            this.reader = pReader;
            this.writer = pWriter;
        }
        
        public FileDescriptor getFD() {
            return this.fileDescr;
        }
        
        public File getFile() {
            return this.file;
        }
        
        public BufferedReader getReader() {
            return this.reader;
        }
        
        public BufferedWriter getWriter() {
            return this.writer;
        }
        
        /**
         * Closes whichever stream is present; closing the buffered wrapper closes the underlying
         * file stream too.
         */
        public void closeIOStream() throws IOException {
            if (this.reader != null) {
                this.reader.close();
            }
            if (this.writer != null) {
                this.writer.close();
            }
        }
    }
}
