package com.obvedor.insync.ingest.io;

import static com.obvedor.insync.ingest.io.IOExceptionType.*;

import com.obvedor.insync.ingest.exception.UncheckedIngestException;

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
 * This class provides IO support for text/binary files.
 * Any missing operations can be found here:
 * https://commons.apache.org/proper/commons-io/apidocs/org/apache/commons/io/FileUtils.html
 */
public class ConcreteIO implements IO {

    /**
     * Creates the specified file.
     *
     * @param path the path to the file
     * @param overwrite delete an existing file before creating it
     */
    @Override
    public void createFile(Path path, boolean overwrite) {
        try {
            // create parent folders if they do not exist
            Files.createDirectories(path.getParent());
            // Without overwrite, an existing file makes Files.createFile fail and surfaces as
            // CREATE_ERROR.
            if (overwrite && path.toFile().exists()) {
                Files.delete(path); // delete the file before creation if overwrite is enabled
            }
            Files.createFile(path);
        } catch (Exception e) {
            throw new UncheckedIngestException(CREATE_ERROR, e)
                .set("path", path);
        }
    }
    @Override
    public void createFile(Path path) {this.createFile(path, false);}

    /**
     * Moves a file between the source and destination path.
     *
     * @param src the path of the source file.
     * @param dst the path of the destination.
     */
    @Override
    public void moveFile(Path src, Path dst) {
        this.moveFile(src, dst, false);
    }

    @Override
    public void moveFile(Path src, Path dst, boolean overwrite) {
        // Null stands for "no option" and is never handed to Files.move or Files.copy, which is
        // why each call site branches on it.
        final CopyOption shouldOverwrite = overwrite ? StandardCopyOption.REPLACE_EXISTING : null;

        try {
            // create output folder
            Files.createDirectories(dst.getParent());
            if (shouldOverwrite != null) {
                Files.move(src, dst, shouldOverwrite);
            } else {
                Files.move(src, dst);
            }
        } catch (DirectoryNotEmptyException e) {
            // fall back to moving the source tree file by file
            try {
                // create output folder
                Files.createDirectories(dst.getParent());
                final String strAbsPathSrc  = src.toAbsolutePath().toString();
                final String strAbsPathDest = dst.toAbsolutePath().toString();
                Files.walkFileTree(src, new SimpleFileVisitor<Path>() {
                    @Override
                    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                        // Each file keeps its position relative to src, e.g. src "/a/b", file
                        // "/a/b/c/d.txt" and dst "/x/y" give "/x/y/c/d.txt".
                        File dstFile = new File(strAbsPathDest + file.toAbsolutePath().toString().substring(strAbsPathSrc.length()));
                        // Without overwrite, a skipped file stays in the source tree, so its
                        // folders are not removed either.
                        if (dstFile.exists() && shouldOverwrite == null) {
                            // do not overwrite existing files
                            return FileVisitResult.CONTINUE;
                        }
                        if (!dstFile.getParentFile().exists()) {
                            dstFile.getParentFile().mkdirs(); // create the directory tree just in case
                        }
                        if (shouldOverwrite != null) {
                            Files.copy(file, dstFile.toPath(), shouldOverwrite);
                        } else {
                            Files.copy(file, dstFile.toPath());
                        }
                        Files.delete(file);
                        return FileVisitResult.CONTINUE;
                    }

                    @Override
                    public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                        // An error while listing a folder stops the walk and ends up as MOVE_ERROR
                        // below.
                        if (exc != null) {
                            throw exc;
                        }
                        // a folder that still holds a file that was not overwritten stays
                        dir.toFile().delete();
                        return FileVisitResult.CONTINUE;
                    }
                });
            } catch (IOException error) {
                throw new UncheckedIngestException(MOVE_ERROR, error)
                    .set("src", src).set("dst", dst).set("overwrite", overwrite);
            }
        }  catch (IOException e) {
            throw new UncheckedIngestException(MOVE_ERROR, e)
                .set("src", src).set("dst", dst).set("overwrite", overwrite);
        }
    }

    /**
     * Reads the specific file.
     *
     * @param path path to the file
     * @return the inputstream of the file
     */
    @Override
    public InputStream readFile(Path path) {
        try {
            // a path made of a web address has lost one of its slashes: "http:/host/file"
            String location = path.toString();
            if (location.startsWith("http:/") || location.startsWith("https:/")) {
                return new URL(location.replaceFirst(":/+", "://")).openStream();
            }
            return Files.newInputStream(path);
        } catch (Exception e) {
            throw new UncheckedIngestException(READ_ERROR, e)
                .set("path", path);
        }
    }

    @Override
    public InputStream readFile(URI uri) {
        try {
            return uri.toURL().openStream();
        } catch (IOException e) {
            throw new UncheckedIngestException(READ_ERROR, e)
                .set("uri", uri.toString());
        }
    }

    /**
     * Deletes the specified file.
     *
     * @param path path to the file
     */
    @Override
    public void delete(Path path) {
        this.delete(path, false);
    }
    @Override
    public void delete(Path path, boolean force) {
        try {
            if (force) {
                // Also removes a folder together with its contents. Files.delete fails on a
                // missing path or a non-empty folder.
                FileUtils.forceDelete(path.toFile());
            } else {
                Files.delete(path);
            }
        } catch (Exception e) {
            throw new UncheckedIngestException(DELETE_ERROR, e)
                .set("path", path).set("force", force);
        }
    }

    /**
     * Copy file between src and dst.
     * @param src source file
     * @param dst destination file
     */
    @Override
    public void copyFile(Path src, Path dst) {
        copyFile(src, dst, false);
    }

    /**
     * Copy file between src and dst.
     * @param src source file
     * @param dst destination file
     * @param overwrite overwrite if dest exists
     */
    @Override
    public void copyFile(Path src, Path dst, boolean overwrite) {
        // Without overwrite, an existing dst makes Files.copy fail with COPY_ERROR.
        final CopyOption shouldOverwrite = overwrite ? StandardCopyOption.REPLACE_EXISTING : null;

        try {
            // create output folder
            Files.createDirectories(dst.getParent());
            if (shouldOverwrite != null) {
                Files.copy(src, dst, shouldOverwrite);
            } else {
                Files.copy(src, dst);
            }
        } catch (IOException e) {
            throw new UncheckedIngestException(COPY_ERROR, e)
                .set("src", src).set("dst", dst).set("overwrite", overwrite);
        }
    }

    /**
     * List all files in a directory.
     *
     * @see IO#list(Path, IOFileFilter)
     * @return list of file paths.
     */
    @Override
    public List<Path> list(Path folderPath) {
        return list(folderPath, FileListingFilter.ALL_FILES_DIRS, FileListingFilter.ALL_DIRS);
    }

    /**
     * List all the files matching the given filters in the specified directory.
     *
     * @see IO#list(Path, IOFileFilter, IOFileFilter)
     * @return list of file paths.
     */
    @Override
    public List<Path> list(Path folderPath, IOFileFilter fileFilter) {
        return list(folderPath, fileFilter, FileListingFilter.ALL_DIRS);
    }

    /**
     * Works like the other list functions but allows for a dirFilter who runs recursively
     *
     * @see IO#list(Path, IOFileFilter)
     * @param folderPath path to list from
     * @param fileFilter matched to file
     * @param dirFilter matched to folder when running recursively
     * @return list of file paths.
     */
    @Override
    public List<Path> list(Path folderPath, IOFileFilter fileFilter, IOFileFilter dirFilter) {
        List<Path> paths = new ArrayList<>();
        Collection<File> files = FileUtils.listFilesAndDirs(folderPath.toFile(), fileFilter, dirFilter);
        for (File f : files) {
            Path path = Paths.get(f.getPath());
            // listFilesAndDirs also returns the starting folder. Its path is built from folderPath
            // itself, so it compares equal and is dropped.
            if (!path.equals(folderPath)) { // ignore the root dir
                paths.add(path);
            }
        }
        return paths;
    }

    /**
     * Lists all files in a directory.
     *
     * @see IO#listFiles(Path, IOFileFilter, boolean)
     * @see FileListingFilter#ALL_FILES
     *
     * @param folderPath path to list from
     * @param recursive run recursively through folders
     * @return list of file paths
     */
    @Override
    public List<Path> listFiles(Path folderPath, boolean recursive) {
        return listFiles(folderPath, FileListingFilter.ALL_FILES, recursive);
    }

    /**
     * Lists all the files matching the given filter in a directory.
     *
     * @see IO#listFiles(Path, IOFileFilter, boolean)
     *
     * @param folderPath path to list from
     * @return list of file paths.
     */
    @Override
    public List<Path> listFiles(Path folderPath, IOFileFilter fileFilter) {
        return listFiles(folderPath, fileFilter, false);
    }

    /**
     * Lists all the files in a directory.
     *
     * @see IO#list(Path)
     *
     * @param folderPath path to list from
     * @return list of file paths
     */
    @Override
    public List<Path> listFiles(Path folderPath) {
        return listFiles(folderPath, FileListingFilter.ALL_FILES);
    }

    /**
     * Lists all the files matching the given filters in the specified directory.
     *
     * @see IO#listFiles(Path, IOFileFilter)
     *
     * @param folderPath path to list from
     * @param fileFilter matched to file
     * @param dirFilter matched to folder when running recursively
     * @return list of file paths.
     */
    public List<Path> listFiles(Path folderPath, IOFileFilter fileFilter, IOFileFilter dirFilter) {
        List<Path> paths = new ArrayList<>();
        Collection<File> files = FileUtils.listFiles(folderPath.toFile(), fileFilter, dirFilter);
        for (File f : files) {
            // Only files are returned, never folders, even when the file filter would accept them.
            paths.add(Paths.get(f.getPath()));
        }
        return paths;
    }

    /**
     * Lists all the files matching the given filters in the specified directory.
     *
     * @see #listFiles(Path, IOFileFilter, IOFileFilter)
     *
     * @param folderPath path to list from
     * @param fileFilter matched to file
     * @param recursive run recursively through folders
     * @return list of file paths.
     */
    @Override
    public List<Path> listFiles(Path folderPath, IOFileFilter fileFilter, boolean recursive) {
        // A null folder filter keeps FileUtils.listFiles to the top level, with no descent into
        // subfolders.
        IOFileFilter dirFilter = recursive ? TrueFileFilter.INSTANCE : null;
        return listFiles(folderPath, fileFilter, dirFilter);
    }

    /**
     * Returns whether or not a file exists.
     *
     * @param path path to the file
     * @return true if exists, false otherwise
     */
    @Override
    public boolean exists(Path path) {
        return path.toFile().exists();
    }

    /**
     * Verifies whether the provided path is not a directory.
     * @param path path to the file
     * @return true if not a directory, false otherwise
     */
    @Override
    public boolean isFile(Path path) { return !path.toFile().isDirectory(); }

    /**
     * Verifies whether the provided path is a directory.
     * @param path to check
     * @return True if directory
     */
    @Override
    public boolean isDir(Path path) { return path.toFile().isDirectory(); }

    /**
     * Write a String to a file.
     *
     * @see IO#writeFile(Path, String, boolean)
     *
     * @param path path to the file
     * @param contents to write to the file
     */
    @Override
    public void writeFile(Path path, String contents)  {
        writeFile(path, contents, false);
    }

    /**
     * Write a String to a file and overwrites it if overwrite is enabled and a file already exists
     *
     * @param path to the file
     * @param contents to write to the file
     * @param overwrite if enabled and a file already exists, overwrite it
     */
    @Override
    public void writeFile(Path path, String contents, boolean overwrite) {
        // The check and the write are separate steps, so a file created in between is overwritten
        // anyway. The parent folder must already exist.
        if (Files.exists(path) && !overwrite) {
            throw new UncheckedIngestException(ALREADY_EXISTS_ERROR)
                .set("path", path);
        }
        try {
            // Encodes with the platform default charset and replaces any existing content.
            Files.write(path, contents.getBytes());
        } catch (Exception e) {
            throw new UncheckedIngestException(WRITE_ERROR, e)
                .set("path", path);
        }
    }

    /**
     * Creates a directory.
     *
     * @param path to the directory
     */
    @Override
    public void createDir(Path path) {
        try {
            Files.createDirectories(path);
        } catch (IOException e) {
            throw new UncheckedIngestException(CREATE_DIR_ERROR, e)
                .set("path", path);
        }
    }

    /**
     * Returns the filesize of the specified file.
     *
     * @param path to the file
     * @return Filesize
     */
    @Override
    public long filesize(Path path) {
        try {
            return Files.size(path);
        } catch (IOException e) {
            throw new UncheckedIngestException(FILE_SIZE_ERROR, e)
                .set("path", path);
        }
    }

    /**
     * Reads a file from a path and returns the content as a String.
     *
     * @param path to the file
     * @return String content
     */
    @Override
    public String readFileToString(Path path) {
        // readFile already wraps its own failures, so this catch only covers reading and closing.
        // Web addresses are handled as in readFile(Path).
        try (InputStream fileStream = readFile(path)) {
            // Decodes with the platform default charset.
            return IOUtils.toString(fileStream); // apache io utils
        } catch (IOException e) {
            throw new UncheckedIngestException(READ_STRING_ERROR, e)
                .set("path", path);
        }
    }

    /**
     * Reads the inputstream contents to a string
     *
     * @param stream the inputstream
     * @return The String representation of the inputstream contents
     */
    @Override
    public String readInputStreamToString(InputStream stream) {
        try {
            // The stream is not closed here; the caller keeps ownership of it.
            return IOUtils.toString(stream); // apache io utils
        } catch (IOException e) {
            throw new UncheckedIngestException(READ_INPUTSTREAM_ERROR, e);
        }
    }

    /**
     * Reads the content of the URI into a String
     * @param uri to read
     * @return String containing URI contents
     */
    @Override
    public String readURIToString(URI uri) {
        // Closes the stream opened by readFile(URI), which throws its own READ_ERROR if opening
        // fails.
        try (InputStream stream = readFile(uri)) {
            return IOUtils.toString(stream); // apache io utils
        } catch (IOException e) {
            throw new UncheckedIngestException(READ_STRING_ERROR, e)
                .set("uri", uri.toString());
        }
    }
}
