/*
 * Ant task that parses XML files matched by nested filesets into documents in each target library.
 * libraryExecute collects the matched file and directory names per fileset, turns them into File
 * objects in the same order, and walks both lists together so each file keeps its relative path.
 * Unless flatten is set, that path is mirrored as nested libraries. loadDocument parses one file,
 * optionally names it from an XQuery result, and applies the overwrite rule before appending.
 */
package com.minetra.anttasks.librarytasks;

import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;
import com.minetra.query.interfaces.MinetraXQueryValueIf;

import java.io.File;
import java.util.Date;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.FileScanner;
import org.apache.tools.ant.types.FileSet;
import org.w3c.dom.Node;
import org.w3c.dom.ls.LSParser;

public class Parse extends NewLibraryTask {
    private Boolean usenamespaces = Boolean.TRUE;
    private Boolean validate = Boolean.FALSE;
    private String namequery;
    /**
     * With "newer" (case-insensitive), an existing document is replaced only when the file is more
     * recent. A value for which getBoolean returns true always replaces. Any other value turns a
     * name clash into an error.
     */
    private String overwrite = "newer";
    private boolean flatten;
    private Vector<FileSet> filesets = new Vector<FileSet>();
    
    public Boolean getUsenamespaces() {
        return usenamespaces;
    }
    
    public void setUsenamespaces(Boolean usenamespaces) {
        this.usenamespaces = usenamespaces;
    }
    
    public Boolean getValidate() {
        return validate;
    }
    
    public void setValidate(Boolean validate) {
        this.validate = validate;
    }
    
    public String getNamequery() {
        return namequery;
    }
    
    public void setNamequery(String name) {
        this.namequery = name;
    }
    
    public String getOverwrite() {
        return overwrite;
    }
    
    public void setOverwrite(String overwrite) {
        this.overwrite = overwrite;
    }
    
    public boolean isFlatten() {
        return flatten;
    }
    
    public void setFlatten(boolean flatten) {
        this.flatten = flatten;
    }
    
    public boolean getNewer() {
        if (getOverwrite().equalsIgnoreCase("newer"))
            return true;
        return false;
    }
    
    public void addFileset(FileSet set) {
        filesets.add(set);
    }
    
    @Override
    public void libraryExecute(MinetraLibraryIf library) {
        Vector<FileScanner> dss = new Vector<FileScanner>();
        for (FileSet fs : filesets) {
            dss.add(fs.getDirectoryScanner(getProject()));
        }
        FileScanner[] scanners = new FileScanner[dss.size()];
        dss.copyInto(scanners);
        // fileNames keeps one row per fileset, while files is a single flat list in the same
        // row-major order, so row and col track which relative name belongs to files[i].
        String[][] fileNames = collectFileNames(scanners);
        File[] files = toFiles(scanners , fileNames);
        int row = 0;
        int col = 0;
        for (int i = 0; i < files.length; i++) {
            // skip filesets that matched nothing
            while (fileNames[row].length == 0)
                row ++;
            MinetraLibraryIf destinationLibrary = library;
            if (!isFlatten()){
                String fileNamez = fileNames[row][col].replace('\\' , '/');
                
                StringTokenizer tokenizer = new StringTokenizer(fileNamez,"/");
                
                // Every token except the last is a library step, created with getOptions() when
                // missing. For "x/y/d.xml", destinationLibrary ends at x/y, and the last token is
                // left for the branches below.
                while(tokenizer.hasMoreTokens()){
                    String libraryName = tokenizer.nextToken();
                    if(tokenizer.hasMoreTokens()){
                        if (destinationLibrary.get(libraryName) == null){
                            MinetraLibraryIf newLibrary = destinationLibrary.createLibrary(getOptions());
                            destinationLibrary = (MinetraLibraryIf) destinationLibrary.appendChild(newLibrary);
                            destinationLibrary.setName(libraryName);
                        } else {
                            destinationLibrary = (MinetraLibraryIf) destinationLibrary.get(libraryName);
                        }
                    }
                }
            }
            // A matched directory becomes a library named after it. With flatten set, directories
            // are skipped entirely and every document goes straight into library.
            if (files[i].isDirectory() && !isFlatten()) {
                String libraryName = files[i].getName();                
                if (destinationLibrary.get(libraryName) == null) {
                    MinetraLibraryIf newLibrary = destinationLibrary.createLibrary(getOptions());
                    destinationLibrary = (MinetraLibraryIf)destinationLibrary.appendChild(newLibrary);
                    destinationLibrary.setName(libraryName);
                }
            } else if (!files[i].isDirectory()) {
                loadDocument(destinationLibrary, files[i]);
            }
            if (fileNames[row].length -1 != col) {
                col ++;
            } else {
                row ++;
                col = 0;
            }
            
        }
    }       
    
    private void loadDocument(MinetraLibraryIf library, File file) {
        String fileName = file.getName();
        MinetraDocumentIf document = null;
        try {
          LSParser builder = library.createLSParser();
          builder.getDomConfig().setParameter("namespaces", getUsenamespaces());
          builder.getDomConfig().setParameter("validate", getValidate());
          logWithParams(20505, new String[] { fileName, library.getFullPath()});
          // Any parse or URL failure becomes a BuildException, which ends the task before this
          // document is added.
          document = (MinetraDocumentIf)builder.parseURI(file.toURI().toURL().toString());
        } catch (Exception e) {
            throw new BuildException(e.getMessage(), e);
        }
        // With a name query, the document takes its name from the query result instead of its file
        // name, so several files can resolve to the same name.
        if (getNamequery() != null) {
            fileName = queryName(document);
        }
        if (library.get(fileName) != null) {
            if (getBoolean(getOverwrite()))
                library.removeChild(library.get(fileName));
            else if (getNewer()) {
                // The stored document is replaced only when its last-modified time is strictly
                // earlier than the file's. Equal or later times keep it and log message 20504.
                if(((MinetraDocumentIf)library.get(fileName)).getLastModified().before(new Date(file.lastModified())))
                    library.removeChild(library.get(fileName));
                else {
                    logWithParams(20504, new String[] { fileName, library.getName()});
                    return;
                }
            }
            else
                handleError(20007, fileName);
        }
        library.appendChild(document);
        document.setName(fileName);
    }
    
    private String queryName(MinetraDocumentIf document) {
        // Only the first result item is used: an element yields its node name, and any other item
        // yields its string value.
        Iterator result =  document.executeXQuery(getNamequery());
        MinetraXQueryValueIf value= (MinetraXQueryValueIf)result.next();
        String name = "";
        if(value.getNodeType()==Node.ELEMENT_NODE){
            name = value.asNode().getNodeName();
        }else {
            name = value.asString();
        }
        return name;
    }
    
    public static File[] toFiles(FileScanner[] scanners, String[][] fileNames) {
        Vector<File> files = new Vector<File>();
        for (int i = 0; i < fileNames.length; i++) {
            File thisBaseDir = scanners[i].getBasedir();
            for (int j = 0; j < fileNames[i].length; j++) {
                files.add(new File(thisBaseDir, fileNames[i][j]));
            }
        }
        File[] toret = new File[files.size()];
        files.copyInto(toret);
        return toret;
    }
    
    /**
     * Within each row, the included files come first and the included directories follow. A file
     * such as x/d.xml is therefore handled before directory x, and the tokenizer loop creates x
     * for it.
     */
    public static String[][] collectFileNames(FileScanner[] scanners) {
        String[][] result = new String[scanners.length][];
        for (int i = 0; i < scanners.length; i++) {
            String[] files = scanners[i].getIncludedFiles();
            String[] dirs = scanners[i].getIncludedDirectories();
            result[i] = new String[files.length + dirs.length];
            System.arraycopy(files, 0, result[i], 0, files.length);
            System.arraycopy(dirs, 0, result[i], files.length, dirs.length);
        }
        return result;
    }
}
