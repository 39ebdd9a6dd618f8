/*
 * Ant task that copies files matched by nested filesets into each target library. XML files are
 * stored as parsed documents and all other files as blobs. Each matched path is normalized and
 * joined to the target library's full path. Unless flatten is set, the path's directories are
 * passed to createLibraries from the database root, so the file system layout is mirrored. Which
 * files count as XML is decided by extension, from xmlextensions.
 */
package com.minetra.anttasks.librarytasks;

import com.minetra.anttasks.util.LibraryChildUtils;
import com.minetra.dom.interfaces.MinetraLibraryIf;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import org.apache.commons.io.FilenameUtils;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.FileScanner;
import org.apache.tools.ant.types.FileSet;

public class Upload extends NewLibraryTask {
    private ArrayList <FileSet> filesets = new ArrayList <FileSet> ();
    private boolean flatten;
    private boolean overwrite = true;
    private Boolean validate = Boolean.FALSE;
    private String xmlextensions;
    /**
     * Filled by initXmlExtensions on each libraryExecute call; entries are only ever added, and
     * lookups are case-sensitive.
     */
    private HashSet <String> xmlExtensionSet = new HashSet <String> ();
    private Boolean usenamespaces = Boolean.TRUE;
    
    
    public boolean isFlatten() {
        return flatten;
    }
    
    public void setFlatten(boolean flatten) {
        this.flatten = flatten;
    }
    
    public void addFileset(FileSet set) {
        filesets.add(set);
    }
    
    public boolean getOverwrite() {
        return overwrite;
    }
    

    public Boolean getValidate() {
        return validate;
    }
    
    public void setValidate(Boolean validate) {
        this.validate = validate;
    }
    
    public Boolean getUsenamespaces() {
        return usenamespaces;
    }
    
    public void setUsenamespaces(Boolean usenamespaces) {
        this.usenamespaces = usenamespaces;
    }
    
    public String getXmlextensions() {
        return xmlextensions;
    }
    
    public void setXmlextensions(String extensions) {
        this.xmlextensions = extensions;
    }
    
    /**
     * Sets the same field as setXmlextensions, so either attribute name works.
     */
    public void setXmlextentions(String extensions) {
        this.xmlextensions = extensions;
    }
    
    @Override
    public void libraryExecute(final MinetraLibraryIf library) {
        // The root, not library, is passed to createLibraries, because the joined paths already
        // begin with the library's full path.
        MinetraLibraryIf root = library.getDatabase().getRoot();
        initXmlExtensions();
        
        for (FileSet fset: filesets) {
            FileScanner ds = fset.getDirectoryScanner(getProject());
            final File base = ds.getBasedir();
            
            if (!isFlatten()) {
                // Included directories are handled first, so matched directories that contain no
                // files still appear as libraries.
                for (String dir: Arrays.asList(ds.getIncludedDirectories())) {
                    String dir0 = normalizePath(dir);
                    String dbPath = FilenameUtils.concat(library.getFullPath(), dir0);
                    LibraryChildUtils.createLibraries(dbPath, root);
                }
            }
            
            for (String filename: Arrays.asList(ds.getIncludedFiles())) {
                //Normalize filename
                String filename1 = normalizePath(filename);
                String dbPath = FilenameUtils.concat(library.getFullPath(), filename1);
                // The parent part of the joined path is passed to createLibraries, and its result
                // is where the file goes.
                String prePath = FilenameUtils.getPathNoEndSeparator(dbPath);
                final MinetraLibraryIf lib;
                if (isFlatten()) {
                    lib = library;
                } else {
                    lib = LibraryChildUtils.createLibraries(prePath.trim(), root);
                }
                
                try {
                    // The stored name is the last path element, while the log lines report the
                    // original filename and the target library's path.
                    String name = FilenameUtils.getName(filename1);
                    File fileToUpload = new File(base, filename);
                    final InputStream inpStream = new FileInputStream(fileToUpload);
                    // The XML test uses the raw filename's extension, so "a.XML" stays a blob when
                    // only "xml" is listed.
                    if (isXmlFile(filename)) {
                        LibraryChildUtils.insertDocument(name, lib, inpStream, 
                                        getValidate(), getUsenamespaces(),
                                        fileToUpload.toURI().toURL().toString());
                        logWithParams(20505, new String[] {filename, library.getFullPath()});
                    } else {
                        logWithParams(20506, new String[] {filename, library.getFullPath()});
                        LibraryChildUtils.insertBlob(name, lib, inpStream);
                    }
                } catch (IOException e) {
                    throw new BuildException(e.getMessage(), e);
                }
            }

        }
    }
    
    
    private boolean isXmlFile(String filename) {
        String ext = FilenameUtils.getExtension(filename);
        return xmlExtensionSet.contains(ext);
    }
    
    /** 
     * Fills the set of extensions treated as XML; defaults to "xml".
     */
    private void initXmlExtensions() {
        // For example, "xml, xsl ,," gives {xml, xsl}. A value made only of commas and spaces
        // leaves the set empty, so every file is uploaded as a blob.
        if (getXmlextensions() == null || getXmlextensions().equals("")) {
            xmlExtensionSet.add("xml");
            return;
        }
        for (String ext: getXmlextensions().split(",")) {
            if (!ext.trim().equals(""))
                xmlExtensionSet.add(ext.trim());
        }
    }
    
    private String normalizePath(String filename) {
        String filename0 = filename.replace('\\' , '/');
        // A leading slash would make FilenameUtils.concat return the path unchanged and drop the
        // library prefix. Prefixing "." keeps the path relative, so "/a/b.xml" becomes
        // "./a/b.xml".
        if (filename0.startsWith("/"))
            filename0 = "." + filename0;
        return filename0;
    }
       
}
