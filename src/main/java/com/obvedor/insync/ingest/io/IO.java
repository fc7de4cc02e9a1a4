package com.obvedor.insync.ingest.io;

import com.obvedor.insync.files.GroupActionFactory;
import com.obvedor.insync.files.PermissionsActionFactory;
import com.obvedor.insync.ingest.exception.IngestException;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Path;
import java.util.List;

import org.apache.commons.io.filefilter.IOFileFilter;

/**
 * Abstracts file IO away from concrete implementation.
 */
public interface IO {  
    /**
     * Creates an empty file at the provided location.
     * 
     * @param path to a file
     * @param overwrite controls whether to overwrite an existing file
     * @throws IOException if the file cannot be written to the file system
     */
    public void createFile(Path path, boolean overwrite) throws IOException;
    
    /**
     * Creates an empty file at the provided location. Does *not* overwrite existing files.
     * @param path to a file
     * @throws IOException if the file cannot be written to the file system
     */
    public void createFile(Path path) throws IOException;
    
    /**
     * Moves file from src to dst. Overwrite is set to false.
     * @param src path to source file
     * @param dst path to destination file
     * @throws IOException if the file cannot be written to the file system
     */
    public void moveFile(Path src, Path dst) throws IOException, IngestException, Exception;
    
    /**
     * Moves file from src to dst. If the file is a directory, its contents may be moved to an already
     * existing directory with the same name at dst.
     * @param src path to source file
     * @param dst path to destination file
     * @param overwrite controls whether to overwrite existing files
     * @throws IOException if the file cannot be written to the file system
     */
    public void moveFile(Path src, Path dst, boolean overwrite)
        throws IOException, IngestException, Exception;

    /**
     * Moves file from src to dst, then sets the group and permissions of the dst's parent through
     * the permissions server.
     */
    public void moveFile(Path src, Path dst, boolean overwrite, String group, String permissions,
        GroupActionFactory groupActionFactory, PermissionsActionFactory permissionsFactory,
        String permissionsServer) throws IOException, IngestException, Exception;

    /**
     * Returns an input stream to a file. Input can either be a valid file path or a public url.
     * @param path path to a file
     * @return stream to a file
     * @throws IOException if the file cannot be read
     */
    public InputStream readFile(Path path) throws IOException;
    
    /**
     * Returns an input stream from a URI to a remote file.
     * @param uri to a remote file
     * @return stream to a file
     * @throws IOException if the file cannot be read
     */
    public InputStream readFile(URI uri) throws IOException;

    /**
     * Deletes a file. Fails fast if the file does not exist or the path is a non-empty directory.
     * @param path to a file
     * @throws IOException if the file cannot be deleted
     */
    public void delete(Path path) throws IOException;
    
    /**
     * Deletes a file or directory; with force, directories are deleted including their contents.
     * @param path to file or directory
     * @param force controls whether deletion is forced
     * @throws IOException if the file cannot be deleted
     */
    public void delete(Path path, boolean force) throws IOException;

    /**
     * Copies existing file from src to dst. Does not overwrite existing files.
     * @param src path to source file
     * @param dst path to destination file
     * @throws IOException if the file cannot be written to the file system
     */
    public void copyFile(Path src, Path dst) throws IOException;
    
    /**
     * Copies existing file from src to dst.
     * @param src path to source file
     * @param dst path to destination file
     * @param overwrite controls whether to overwrite existing files
     * @throws IOException if the file cannot be written to the file system
     */
    public void copyFile(Path src, Path dst, boolean overwrite) throws IOException;
    
    /**
     * Lists files and/or directories in a directory according to the provided filters.
     * @param folderPath path to a directory
     * @param fileFilter filter for files to be listed
     * @param dirFilter filter for directories to be listed
     * @return list of filtered paths to files and directories
     */
    public List<Path> list(Path folderPath, IOFileFilter fileFilter, IOFileFilter dirFilter);
    
    /**
     * Lists files and/or directories in a directory according to the provided file filter. Default 
     * for dirFilter is to include all directories.
     * 
     * @param folderPath path to a directory
     * @param fileFilter filter for files to be listed
     * @return list of filtered paths to files and directories
     */
    public List<Path> list(Path folderPath, IOFileFilter fileFilter);

    /**
     * Lists all files and directories in a directory. No directory will be excluded.
     * 
     * @param folderPath path to a directory
     * @return list of paths to all files and directories in provided directory
     */
    public List<Path> list(Path folderPath);
    
    /**
     * Lists files in a directory according to the provided filters.
     * 
     * @param folderPath path to a directory
     * @param fileFilter filter for files to be listed
     * @param dirFilter filter for directories to be listed
     * @return list of filtered paths to files
     */
    public List<Path> listFiles(Path folderPath, IOFileFilter fileFilter, IOFileFilter dirFilter);
    
    /**
     * Lists files in a directory according to the provided flag. If recursive, all
     * subdirectories will be considered when listing files.
     * 
     * @param folderPath path to a directory
     * @param fileFilter filter for files to be listed
     * @param recursive controls whether subdirectories are included
     * @return list of paths to files in the directory
     */
    public List<Path> listFiles(Path folderPath, IOFileFilter fileFilter, boolean recursive);
    
    /**
     * Lists all files in a directory according to the provided flag. If recursive, all
     * subdirectories will be considered when listing files.
     * 
     * @param folderPath path to a directory
     * @param recursive controls whether subdirectories are included
     * @return list of paths to files in the directory
     */
    public List<Path> listFiles(Path folderPath, boolean recursive);
    
    /**
     * Lists files in a directory according to the provided filter. For subdirectories, no 
     * directories will be considered.
     * 
     * @param folderPath path to a directory
     * @param fileFilter filter for files to be listed
     * @return list of paths to all files in the directory
     */
    public List<Path> listFiles(Path folderPath, IOFileFilter fileFilter);
    
    /**
     * Lists all files in a directory. For subdirectories, no directories will be considered.
     * 
     * @param folderPath path to a directory
     * @return list of paths to all files in the directory
     */
    public List<Path> listFiles(Path folderPath);
    
    /**
     * Checks whether the provided path exists.
     * @param path to a potential file or directory
     * @return returns true if file or directory exists
     */
    public boolean exists(Path path);
    
    /**
     * Checks whether provided path is a file.
     * @param path to a potential file
     * @return returns true if path is not a directory
     */
    public boolean isFile(Path path);
    
    /**
     * Checks whether provided path is a directory.
     * 
     * @param path path to a potential file
     * @return returns true if path is a directory
     */
    public boolean isDir(Path path);
    
    /**
     * Writes a string to a file without overwriting existing files.
     * 
     * @param path to a file
     * @param contents of the file
     * @throws IOException on write error
     */
    public void writeFile(Path path, String contents) throws IOException;
    
    /**
     * Writes a string to a file with the option to overwrite an existing file.
     * 
     * @param path to a file
     * @param contents of the file
     * @param overwrite if the file should be overwritten
     * @throws IOException on write error
     */
    public void writeFile(Path path, String contents, boolean overwrite) throws IOException;
    
    /**
     * Creates a directory for the given path.
     * 
     * @param path to a directory
     * @throws IOException on write error
     */
    public void createDir(Path path) throws IOException;
    
    /**
     * Returns the size of a file in byte.
     * 
     * @param path to a file
     * @return byte size of file
     * @throws IOException when the file size cannot be determined
     */
    public long filesize(Path path) throws IOException;
    
    /**
     * Read file contents to string.
     * @param path to file
     * @return file contents as string
     * @throws IOException when file cannot be read
     */
    public String readFileToString(Path path) throws IOException;

    /**
     * Read stream contents to string. Closing the stream is explicitly in the
     * responsibility of the caller.
     * 
     * @param stream to read from
     * @return stream contents as string
     * @throws IOException when the stream cannot be read
     */
    public String readInputStreamToString(InputStream stream) throws IOException;
    
    /**
     * Read contents from url to string.
     * 
     * @param uri to an url
     * @return remote file contents as string
     * @throws IOException when file cannot be read
     */
    public String readURIToString(URI uri) throws IOException;
}
