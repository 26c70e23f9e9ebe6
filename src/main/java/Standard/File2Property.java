/*
 * Reads a text file as UTF-8 and stores its whole content in an application property. execute
 * takes File2Property as the file name and Property as the property path, which app.findProperty
 * resolves. Lines are joined with "\n", so the stored value has no trailing newline. compute
 * returns null and findDependency does nothing.
 */
package Standard;

import LuiCollection.LuiCollection_2;
import LuiCollection.LuiString;

import LuiExceptionMsg.LuiException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import luiserver.LuiApplication;
import luiserver.LuiPlugin;

public class File2Property implements LuiPlugin
 {LuiApplication app;
  @Override
  public void  setContext(LuiApplication pContext)
    {app=pContext;
     }
  @Override
  public String  compute(String pString, luiserver.LuiAppProp pProp) throws LuiException, java.sql.SQLException
   {return null;}
  @Override
  public void  execute(String pString, luiserver.LuiAppProp pProp) throws LuiException, java.sql.SQLException
   {LuiCollection_2 pcol=new LuiCollection_2("File2Property:"+pString);
    String filename=pcol.get("File2Property");
    if(LuiString.is_null(filename))return;
    // A bare name with neither "/" nor "\" is taken from the application's temp directory.
    if(filename.indexOf("/")==-1 && filename.indexOf("\\")==-1)
      {String tmpdir=app.getTmpDir();
       filename=tmpdir+filename;
       }
    String propPath=pcol.Get_Element("Property");
    LuiString.Extract_Word(propPath, 1, ".");
    luiserver.LuiAppProp p=app.findProperty(propPath);
    // An unknown property path means nothing is read.
    if(p==null)return;
    String s="";
    StringBuilder propVal=new StringBuilder("");
    try
     {File file=new File(filename);
      FileInputStream fileInputStream=new FileInputStream(file);
      BufferedReader reader=new BufferedReader(new InputStreamReader(fileInputStream,StandardCharsets.UTF_8));
      do
       {s=reader.readLine();
        // The separator is added only once the builder is non-empty, so leading empty lines
        // disappear: lines "", "a", "b" give "a\nb".
        if(propVal.length()==0)
          {if(s!=null)
             propVal.append(s);
           }
        else if(s!=null)
          {propVal.append("\n");
           propVal.append(s);
            }
        }
      while(s!=null);
      reader.close();
      p.setProperty(propVal.toString());
      }
     catch(java.io.IOException ex)
      {app.msgWriter.write("LUI-00119",new String[]{filename,ex.getMessage()});}
    }
  @Override
  public void     findDependency(String pString, luiserver.LuiAppProp pProp) throws LuiException, java.sql.SQLException
  {}
  }
