/*
 * Extracts a zip archive named in the call string into a target directory and rejects entries that
 * resolve outside it. The destination comes from a TO key in any of four letter cases, or else
 * from the TmpDir property. Failures are written to the message writer rather than thrown.
 * Extraction stops at the first failure, and files already written stay in place.
 */
package Standard;

import LuiCollection.LuiCollection_2;
import LuiCollection.LuiString;

import LuiExceptionMsg.LuiException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import luiserver.LuiAppProp;
import luiserver.LuiApplication;
import luiserver.LuiPlugin;

public class unZipFile implements LuiPlugin
{
    LuiApplication app;

    public void setContext(LuiApplication pContext)
    {
        app = pContext;
    }

    public String compute(String pString, LuiAppProp pProp) throws LuiException, SQLException
    {
        return "";
    }

    public void execute(String pString, LuiAppProp pProp) throws LuiException, SQLException
    {
        byte[] buffer = new byte[1024];
        LuiCollection_2 col = new LuiCollection_2("unZipFile:" + pString);
        String srcFile = col.Get_Element("unZipFile");
        String toDir = col.Get_Element("TO");
        // Checks TO, To, to and tO in that order and keeps the first value that is_null does not
        // reject.
        if (LuiString.is_null(toDir))
        {
            toDir = col.Get_Element("To");
        }
        if (LuiString.is_null(toDir))
        {
            toDir = col.Get_Element("to");
        }
        if (LuiString.is_null(toDir))
        {
            toDir = col.Get_Element("tO");
        }
        if (LuiString.is_null(toDir))
        {
            toDir = app.getProperty("TmpDir");
        }
        File dstDir = new File(toDir);
        if (!dstDir.exists())
        {
            dstDir.mkdir();
        }
        try (ZipInputStream zis = new ZipInputStream(new FileInputStream(srcFile)))
        {
            // The trailing separator makes the prefix test exact. With target out, an entry
            // resolving to out2/x does not start with out/ and is rejected, and an entry ../x
            // resolves outside and is rejected too.
            String dstPath = dstDir.getCanonicalPath() + File.separator;
            //get the zipped file list entry
            ZipEntry ze = zis.getNextEntry();
            while (ze != null)
            {
                String nextFileName = ze.getName();
                File nextFile = new File(toDir + File.separator + nextFileName);
                // reject entries that would be written outside the target directory
                if (!nextFile.getCanonicalPath().startsWith(dstPath))
                {
                    zis.close();
                    throw new IOException("Entry is outside of the target dir: " + nextFileName);
                }
                if (ze.isDirectory())
                {
                    nextFile.mkdir();
                } else
                {
                    // Parent directories are created for every file entry, since an archive need
                    // not list directory entries before the files inside them.
                    new File(nextFile.getParent()).mkdirs();
                    try (FileOutputStream fos = new FileOutputStream(nextFile))
                    {
                        int length;
                        // Copies the current entry in 1024-byte chunks until read reports no more
                        // data.
                        while ((length = zis.read(buffer)) > 0)
                        {
                            fos.write(buffer, 0, length);
                        }
                    }
                }
                ze = zis.getNextEntry();
            }
            zis.closeEntry();
            zis.close();
        } catch (FileNotFoundException ex)
        {
            // FileNotFoundException is caught ahead of its superclass IOException, and both report
            // the source name and the exception text.
            app.msgWriter.write("LUI-00113", new String[]
            {
                srcFile, ex.toString()
            });
        } catch (IOException ex)
        {
            app.msgWriter.write("LUI-00113", new String[]
            {
                srcFile, ex.toString()
            });
        }
    }

    public void findDependency(String pString, LuiAppProp pProp) throws LuiException, SQLException
    {
    }

    @Override
    public String quoteMask(String prefixString, String Value)
    {
        return Value.replace(";", "#$");
    }
}
