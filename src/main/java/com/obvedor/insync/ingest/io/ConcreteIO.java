package com.obvedor.insync.ingest.io;

import com.obvedor.insync.files.FileAction;
import com.obvedor.insync.files.GroupActionFactory;
import com.obvedor.insync.files.PermissionsActionFactory;
import com.obvedor.insync.ingest.exception.IngestException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.nio.file.CopyOption;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;

/**
 * Performs file IO operations using Java built-in NIO2 capabilities, the Apache IO library, or
 * other solutions.
 */
public class ConcreteIO implements IO {    
    /**
     * Creates an empty file at the provided location.
     * 
     * @param path to a file
     * @param overwrite controls whether to overwrite an existing file
     * @throws IOException if the file cannot be written to the file system
     */    
    @Override
    public void createFile(Path path, boolean overwrite) throws IOException {
        // Missing parent directories are created first.
        Files.createDirectories(path.getParent());
        
        // Without overwrite an existing file makes Files.createFile throw
        // FileAlreadyExistsException.
        if (overwrite && path.toFile().exists()) {
            Files.delete(path);
        }
             
        Files.createFile(path);
    }
    
    /**
     * Creates an empty file at the provided location. Does *not* overwrite existing files.
     * @param path to a file
     * @throws IOException if the file cannot be written to the file system
     */    
    @Override
    public void createFile(Path path) throws IOException {
        this.createFile(path, false);
    }
    
    /**
     * Moves file from src to dst. Overwrite is set to false.
     * @param src path to source file
     * @param dst path to destination file
     * @throws IOException if the file cannot be written to the file system
     */    
    @Override
    public void moveFile(Path src, Path dst) throws IOException, IngestException, Exception {
        this.moveFile(src, dst, false);
    }
    
    /**
     * Moves file from src to dst. If the file is a dir, its contents may get moved to an already
     * existing directory with the same name at dst.
     * @param src path to source file
     * @param dst path to destination file
     * @param overwrite controls whether to overwrite existing files
     * @throws IOException if the file cannot be written to the file system
     */    
    @Override
    public void moveFile(Path src, Path dst, boolean overwrite)
            throws IOException, IngestException, Exception {
        // Empty group and permissions skip the group and permissions step, so the null factories
        // are not called.
        this.moveFile(src, dst, overwrite, "", "", null, null, "");
    }

    /**
     * Moves file from src to dst, then sets the group and permissions of the dst's parent.
     * @param group group for the destination
     * @param permissions permissions for the destination
     * @param groupActionFactory instance to use to set a group
     * @param permissionsFactory instance to use to set permissions
     * @param permissionsServer server that sets the group and permissions
     */
    @Override
    public void moveFile(Path src, Path dst, boolean overwrite, String group, String permissions,
            GroupActionFactory groupActionFactory, PermissionsActionFactory permissionsFactory,
            String permissionsServer) throws IOException, IngestException, Exception {
        // Null means no option; the branches below keep null out of the varargs calls.
        final CopyOption shouldOverwrite = overwrite ? StandardCopyOption.REPLACE_EXISTING : null;
        
        // Make sure that the literal parent of the dst exists.
        try {
            Files.createDirectories(dst.getParent());
            
            if (shouldOverwrite != null) {
                Files.move(src, dst, shouldOverwrite);
            } else {
                // Without REPLACE_EXISTING an existing dst makes the move fail with
                // FileAlreadyExistsException.
                Files.move(src, dst);
            }
        } catch (DirectoryNotEmptyException e) {
            // The directory cannot be moved at once, so move its files one by one
            Files.createDirectories(dst.getParent());

            // Each file maps to dst by swapping the src prefix; e.g. src /a/in, dst /b/out, file
            // /a/in/x/y.mp4 becomes /b/out/x/y.mp4.
            final String strAbsPathSrc = src.toAbsolutePath().toString();
            final String strAbsPathDest = dst.toAbsolutePath().toString();

            // Files are copied then deleted, and each directory is deleted once its contents are
            // gone, so src is removed and existing dst directories are merged into.
            Files.walkFileTree(src, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs)
                        throws IOException {
                    File dstFile = new File(strAbsPathDest + file.toAbsolutePath().toString()
                            .substring(strAbsPathSrc.length()));
                    
                    // Creates dst subdirectories the walk reaches before any of their files are
                    // copied.
                    if (!dstFile.getParentFile().exists()) {
                        dstFile.getParentFile().mkdirs();
                    }
                    
                    // Without overwrite, a file already at dst stops the walk, leaving files
                    // visited earlier already moved.
                    if (shouldOverwrite != null) {
                        Files.copy(file, dstFile.toPath(), shouldOverwrite);
                    } else {
                        Files.copy(file, dstFile.toPath());
                    }
                    
                    Files.delete(file);
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult postVisitDirectory(Path dir, IOException exc)
                        throws IOException {
                    // A listing error is rethrown so a directory that was only partly emptied is
                    // not deleted.
                    if (exc != null) {
                        throw exc;
                    }
                    // Empty at this point, since every file below it has been moved.
                    Files.delete(dir);
                    return FileVisitResult.CONTINUE;
                }
            });
        }
        // Applied only when both group and permissions are given, and to dst's parent rather than
        // dst itself.
        if (!group.equals("") && !permissions.equals("")) {
            List<FileAction> actions = new ArrayList<FileAction>();
            actions.add(groupActionFactory.create(dst.getParent(), group, permissionsServer));
            actions.add(permissionsFactory.create(dst.getParent(), permissions, permissionsServer));
            // The group is set before the permissions, in list order.
            for (FileAction action : actions) {
                action.execute();
            }
        }
    }

    /**
     * Returns an input stream to a file. Input can either be a valid file path or a public url.
     * @param path path to a file
     * @return stream to a file
     * @throws IOException if the file cannot be read
     */    
    @Override
    public InputStream readFile(Path path) throws IOException {
        // a path made of a web address has lost one of its slashes: "http:/host/file"
        String location = path.toString();
        if (location.startsWith("http:/") || location.startsWith("https:/")) {
            return new URL(location.replaceFirst(":/+", "://")).openStream();
        }

        // Every other path is read from the local file system; the caller closes the stream.
        return Files.newInputStream(path);
    }

    /**
     * Returns an input stream from a URI to a remote file.
     * @param uri to a remote file
     * @return stream to a file
     * @throws IOException if the file cannot be read
     */    
    @Override
    public InputStream readFile(URI uri) throws IOException {
        return uri.toURL().openStream();
    }

    /**
     * Deletes a file. Fails fast if the file does not exist or the path is a non-empty directory.
     * @param path to a file
     * @throws IOException if the file cannot be deleted
     */    
    @Override
    public void delete(Path path) throws IOException {
        this.delete(path, false);
    }
    
    /**
     * Deletes a file or directory; with force, directories are deleted including their contents.
     * @param path to file or directory
     * @param force controls whether deletion is forced
     * @throws IOException if the file cannot be deleted
     */    
    @Override
    public void delete(Path path, boolean force) throws IOException {
        if (force) {
            // forceDelete removes directories with their contents and throws if the path does not
            // exist.
            FileUtils.forceDelete(path.toFile());
        } else {
            // Fails on a missing path or on a non-empty directory.
            Files.delete(path);
        }
    }

    /**
     * Copies existing file from src to dst. Does not overwrite existing files.
     * @param src path to source file
     * @param dst path to destination file
     * @throws IOException if the file cannot be written to the file system
     */    
    @Override
    public void copyFile(Path src, Path dst) throws IOException {
        this.copyFile(src, dst, false);
    }
    
    /**
     * Copies existing file from src to dst.
     * @param src path to source file
     * @param dst path to destination file
     * @param overwrite controls whether to overwrite existing files
     * @throws IOException if the file cannot be written to the file system
     */    
    @Override
    public void copyFile(Path src, Path dst, boolean overwrite) throws IOException {
        final CopyOption shouldOverwrite = overwrite ? StandardCopyOption.REPLACE_EXISTING : null;

        Files.createDirectories(dst.getParent());

        if (shouldOverwrite != null) {
            // Without REPLACE_EXISTING an existing dst makes the copy fail with
            // FileAlreadyExistsException.
            Files.copy(src, dst, shouldOverwrite);
        } else {
            Files.copy(src, dst);
        }
    }

    /**
     * Lists files and/or directories in a directory according to the provided filters, using
     * Apache Common's FileUtils. The directory itself is not included.
     * 
     * @param folderPath path to a directory
     * @param fileFilter filter for files to be listed
     * @param dirFilter filter for directories to be listed
     * @return list of filtered paths to files and directories
     */    
    @Override
    public List<Path> list(Path folderPath, IOFileFilter fileFilter, IOFileFilter dirFilter) {
        List<Path> paths = new ArrayList<Path>();
        Collection<File> files = FileUtils.listFilesAndDirs(folderPath.toFile(), fileFilter,
            dirFilter);

        for (File f : files) {
            Path path = Paths.get(f.getPath());
            
            // listFilesAndDirs includes the starting directory itself; the Path comparison drops
            // it only when f.getPath() matches folderPath as given.
            if (!path.equals(folderPath)) {
                paths.add(path);
            }
        }

        return paths;
    }
    
    /**
     * Lists files and/or directories in a directory according to the provided file filter. Default 
     * for dirFilter is to include all directories.
     * 
     * @param folderPath path to a directory
     * @param fileFilter filter for files to be listed
     * @return list of filtered paths to files and directories
     */  
    @Override
    public List<Path> list(Path folderPath, IOFileFilter fileFilter) {
        // All subdirectories are descended into by default.
        return this.list(folderPath, fileFilter, FileListingFilter.ALL_DIRS);
    }

    /**
     * Lists files and directories in a directory.
     * 
     * @param folderPath path to a directory
     * @return list of paths to files and directories
     */  
    @Override
    public List<Path> list(Path folderPath) {
        return this.list(folderPath, FileListingFilter.ALL_FILES_DIRS, FileListingFilter.ALL_DIRS);
    }
    
    /**
     * Lists files in a directory according to the provided filters, using Apache Common's FileUtils.
     * 
     * @param folderPath path to a directory
     * @param fileFilter filter for files to be listed
     * @param dirFilter filter for directories to be listed
     * @return list of filtered paths to files
     */  
    @Override
    public List<Path> listFiles(Path folderPath, IOFileFilter fileFilter, IOFileFilter dirFilter) {
        List<Path> paths = new ArrayList<Path>();
        Collection<File> files = FileUtils.listFiles(folderPath.toFile(), fileFilter,
            dirFilter);
        
        for (File f : files) {
            paths.add(Paths.get(f.getPath()));
        }
        
        return paths;
    }
            
    /**
     * Lists files in a directory according to the provided flag. If recursive, TrueFileFilter
     * (i.e., all subdirectories) will be considered when listing files.
     * 
     * @param folderPath path to a directory
     * @param fileFilter filter for files to be listed
     * @param recursive controls whether subdirectories are included
     * @return list of paths to files in the directory
     */ 
    @Override
    public List<Path> listFiles(Path folderPath, IOFileFilter fileFilter, boolean recursive) {
        // A null dirFilter makes FileUtils.listFiles skip subdirectories, so only the top level is
        // listed.
        final IOFileFilter dirFilter = recursive ? TrueFileFilter.INSTANCE : null;
        
        return this.listFiles(folderPath, fileFilter, dirFilter);
    }
    
    /**
     * Lists all files in a directory according to the provided flag. If recursive, all
     * subdirectories will be considered when listing files.
     * 
     * @param folderPath path to a directory
     * @param recursive controls whether subdirectories are included
     * @return list of paths to files in the directory
     */ 
    @Override
    public List<Path> listFiles(Path folderPath, boolean recursive) {
        return this.listFiles(folderPath, FileListingFilter.ALL_FILES, recursive);
    }
    
    /**
     * Lists files in a directory according to the provided filter. For subdirectories (dirFilter),
     * no directories will be considered.
     * 
     * @param folderPath path to a directory
     * @param fileFilter filter for files to be listed
     * @return list of paths to all files in the directory
     */ 
    @Override
    public List<Path> listFiles(Path folderPath, IOFileFilter fileFilter) {
        return this.listFiles(folderPath, fileFilter, false);
    }
    
    /**
     * Lists all files in a directory. For subdirectories, no directories will be considered.
     * 
     * @param folderPath path to a directory
     * @return list of paths to all files in the directory
     */ 
    @Override
    public List<Path> listFiles(Path folderPath) {
        return this.listFiles(folderPath, FileListingFilter.ALL_FILES);
    }
    
    /**
     * Checks whether a file or a folder exists.
     * @param path to a potential file or directory
     * @return returns true if file or directory exists
     */
    @Override
    public boolean exists(Path path) {
        return path.toFile().exists();
    }
    
    /**
     * Checks whether provided path is a file.
     * @param path to a potential file
     * @return returns true if path is not a directory
     */
    @Override
    public boolean isFile(Path path) {
        // Anything that is not a directory counts as a file, including a path that does not exist.
        return !path.toFile().isDirectory();
    }
    
    /**
     * Checks whether provided path is a directory.
     * 
     * @param path path to a potential file
     * @return returns true if path is a directory
     */
    @Override
    public boolean isDir(Path path) {
        return path.toFile().isDirectory();
    }
    
    /**
     * Writes a string to a file without overwriting existing files.
     * 
     * @param path to a file
     * @param contents of the file
     * @throws IOException on write error
     */
    @Override
    public void writeFile(Path path, String contents) throws IOException {
        this.writeFile(path, contents, false);
    }
    
    /**
     * Writes a string to a file with the option to overwrite an existing file.
     * 
     * @param path to a file
     * @param contents of the file
     * @param overwrite controls whether a file should be overwritten
     * @throws IOException on write error
     */
    @Override
    public void writeFile(Path path, String contents, boolean overwrite) throws IOException {
        // Without overwrite an existing file is left as it is and the call returns without error;
        // bytes use the platform default charset and parent directories are not created.
        if (!Files.exists(path) || overwrite) {
            Files.write(path, contents.getBytes());
        }
    }
    
    /**
     * Creates a directory for the given path.
     * 
     * @param path to a directory
     * @throws IOException on write error
     */
    @Override
    public void createDir(Path path) throws IOException {
        Files.createDirectories(path);
    }
    
    /**
     * Returns the size of a file in byte.
     * 
     * @param path to a file
     * @return byte size of file
     * @throws IOException when the file size cannot be determined
     */
    @Override
    public long filesize(Path path) throws IOException {
        return Files.size(path);
    }
    
    /**
     * Read file contents to string using the platform's default charset.
     * @param path to file
     * @return file contents as string
     * @throws IOException when file cannot be read
     */
    @Override
    public String readFileToString(Path path) throws IOException {
        // Goes through readFile(Path), so http and https paths are fetched over the network as
        // well.
        try (InputStream fileStream = this.readFile(path)) {
            return IOUtils.toString(fileStream);
        }
    }
        
    /**
     * Read stream contents to string using the platform's default charset. Closing the stream is
     * explicitly in the responsibility of the caller.
     * 
     * @param stream to read from
     * @return stream contents as string
     * @throws IOException when the stream cannot be read
     */
    @Override
    public String readInputStreamToString(InputStream stream) throws IOException {
        // The stream is read to its end but left open.
        return IOUtils.toString(stream);
    }
    
    /**
     * Read contents from url to string using the platform's default charset.
     * 
     * @param uri to an url
     * @return remote file contents as string
     * @throws IOException when file cannot be read
     */
    @Override
    public String readURIToString(URI uri) throws IOException {
        try (InputStream stream = this.readFile(uri)) {
            // Decodes with the platform default charset; the stream is closed by the try block.
            return IOUtils.toString(stream);
        }
    } 
}
