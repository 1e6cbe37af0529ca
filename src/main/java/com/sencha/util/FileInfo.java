/*
 * Snapshot of a file's type, size and modification time, serializable through Gson field names,
 * with an optional tree of child entries keyed by file name. loadChildren fills that tree from the
 * directory listing, recursing into subdirectories on request. getAllZipSources walks the tree to
 * produce one ZipUtil.Source per regular file, each placed relative to a given root directory.
 */
package com.sencha.util;

import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FileInfo {
    
    @SerializedName("name")
    private String _name;
    @SerializedName("lastModified")
    private long _lastModified;
    @SerializedName("size")
    private long _size;
    @SerializedName("isFile")
    private boolean _isFile;
    @SerializedName("isDirectory")
    private boolean _isDirectory;
    /**
     * Null until loadChildren sees a non-empty listing; entries keep the order returned by
     * listFiles.
     */
    @SerializedName("children")
    private Map<String, FileInfo> _children;
    
    
    /**
     * transient keeps the File out of serialized output, so a deserialized instance has a null
     * file.
     */
    private transient File _file;
    
    
//  PUBLIC CONSTRUCTORS
    
    public FileInfo(File file) {
        // Values are captured once here and don't follow later changes on disk; for a missing path
        // File reports false, false, 0 and 0.
        _file = file;
        _isFile = file.isFile();
        _isDirectory = file.isDirectory();
        _size = file.length();
        _lastModified = file.lastModified();
    }

    
//  PUBLIC INSTANCE METHODS
    
    public File getFile() { return _file; }
    
    /**
     * The constructor never sets _name, so this stays null unless setName is called.
     */
    public String isName() { return _name; }
    public void setName(String name) { _name = name; }
    
    public long getLastModified() { return _lastModified; }
    public void setLastModified(long lastModified) { _lastModified = lastModified; }
    
    public long getSize() { return _size; }
    public void setSize(long size) { _size = size; }
    
    public boolean isFile() { return _isFile; }
    public void setFile(boolean isFile) { _isFile = isFile; }
    
    public boolean isDirectory() { return _isDirectory; }
    public void setDirectory(boolean isDirectory) { _isDirectory = isDirectory; }
    
    public FileInfo loadChildren(boolean recurse) {
        if(isDirectory()) {
            // listFiles returns null for an unreadable directory or I/O error; that case and an
            // empty listing leave _children unchanged.
            File[] children = _file.listFiles();
            
            if(children != null && children.length > 0) {
                Map<String, FileInfo> childInfos = new LinkedHashMap<String, FileInfo>();
                FileInfo fi;
                
                for(File f : children) {
                    fi = new FileInfo(f);
                    
                    if(fi.isDirectory() && recurse) {
                        // Recursion only descends into directories, so a child file never lists
                        // anything.
                        fi.loadChildren(recurse);
                    }
                    
                    childInfos.put(f.getName(), fi);
                }
                
                _children = childInfos;
            }
        }
        
        return this;
    }
    
    public List<ZipUtil.Source> getAllZipSources() {
        return getAllZipSources(_file);
    }
    
    @SuppressWarnings("serial")
    public List<ZipUtil.Source> getAllZipSources(File from) {
        if(isFile()) {
            return new ArrayList<ZipUtil.Source>() {{
                add(new ZipUtil.Source(_file, _file.getParentFile(), ""));
            }};
        }
        
        List<ZipUtil.Source> sources = new ArrayList<ZipUtil.Source>();
        
        // Reloads the whole tree on every call, so repeated calls read the disk again.
        loadChildren(true);
        
        // empty or unreadable directories have no children
        if(_children != null) {
            for(FileInfo child : _children.values()) {
                if(child.isFile()) {
                    sources.add(new ZipUtil.Source(child.getFile(), from, ""));
                }
                else {
                    sources.addAll(child.getAllZipSources(from));
                }
            }
        }
        
        return sources;
    }
    
}
